/*
 * Checks two storage layers of the app. The first test drives DbProvider through a ContentResolver
 * across five tables, doing insert, query, update and delete on one row each while a content
 * observer collects change notifications. It then checks sort order on the friend table. The
 * second test uses the DbUtil and DbUtilAboutChat stores, each given its own database file, to
 * check per-contact message lists, unread counts, sessions and deletion.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zs.chat.Beans.ChatMsg;
import com.zs.chat.Beans.Msg;
import com.zs.chat.Database.DbUtil;
import com.zs.chat.Database.DbUtilAboutChat;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.start.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StoredDataTest extends AppTestBase {

    @Test
    public void providerInsertsQueriesUpdatesAndDeletesItsFiveTables() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // uris, rows and changed are parallel arrays indexed by table. In rows[t], the first pair
        // is the key used in where-clauses, the second pair is the value read back after insert,
        // and changed[t] names the column that gets updated.
        Uri[] uris = {DbProvider.chatUri, DbProvider.recentUri, DbProvider.groupUri, DbProvider.friendUri, DbProvider.subribeUri};
        String[][] rows = {
                {"msgId", "7", "msgContent", "hi", "msgFrom", "bob", "msgTo", "alice"},
                {"msgId", "7", "msgContent", "hi", "msgChat", "bob", "msgLoginUser", "alice"},
                {"myGroupName", "同事", "ContainCount", "2"},
                {"jid", "bob@zschat", "friendName", "Bob", "relativeGroup", "我的好友"},
                {"subFrom", "bob@zschat", "subTo", "alice@zschat", "subType", "subscribe"}};
        String[] changed = {"msgContent", "msgContent", "ContainCount", "friendName", "subDeal"};
        final List<Uri> notified = new ArrayList<>();
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notified.add(uri);
            }
        };
        // Registered on the bare authority with notifyForDescendants true, so every table Uri
        // under it reaches the observer.
        resolver.registerContentObserver(Uri.parse("content://" + DbProvider.AUTHORITY), true, observer);
        for (int t = 0; t < uris.length; t++) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < rows[t].length; i += 2) {
                values.put(rows[t][i], rows[t][i + 1]);
            }
            Uri row = resolver.insert(uris[t], values);
            // The returned row Uri must extend the table Uri with a slash and a row part.
            assertTrue(uris[t] + " -> " + row, row.toString().startsWith(uris[t] + "/"));
            // Reads column rows[t][2] of the row whose rows[t][0] matches rows[t][1]; for the chat
            // table that is msgContent where msgId=7, expected to be hi.
            assertEquals(rows[t][3], read(resolver, uris[t], rows[t][2], rows[t][0] + "=?", rows[t][1]));
            ContentValues update = new ContentValues();
            update.put(changed[t], "t3-new");
            assertEquals(1, resolver.update(uris[t], update, rows[t][0] + "=?", new String[]{rows[t][1]}));
            assertEquals("t3-new", read(resolver, uris[t], changed[t], rows[t][0] + "=?", rows[t][1]));
            assertEquals(1, resolver.delete(uris[t], rows[t][0] + "=?", new String[]{rows[t][1]}));
            // With no where-clause the read returns the first row of the whole table, so null here
            // means the table is empty after the delete.
            assertNull(read(resolver, uris[t], changed[t], null, null));
        }
        // Observer callbacks are posted through a Handler on the main looper, so they are counted
        // only after the looper is idled.
        Host.idle();
        // Each table gives three notifications (insert, update, delete), so five tables give 15.
        // Index 3 is the recent table's insert, right after the chat table's three.
        assertEquals(15, notified.size());
        assertEquals(DbProvider.recentUri, notified.get(3));

        // The duplicate Amy checks that rows with equal sort keys both come back from the DESC
        // query.
        String[] friendNames = {"Amy", "Zoe", "Amy"};
        for (int i = 0; i < friendNames.length; i++) {
            ContentValues friend = new ContentValues();
            friend.put("jid", "t3f" + i + "@zschat");
            friend.put("friendName", friendNames[i]);
            resolver.insert(DbProvider.friendUri, friend);
        }
        Cursor sorted = resolver.query(DbProvider.friendUri, new String[]{"friendName"}, null, null, "friendName DESC");
        List<String> names = new ArrayList<>();
        while (sorted.moveToNext()) {
            names.add(sorted.getString(0));
        }
        sorted.close();
        assertEquals(List.of("Zoe", "Amy", "Amy"), names);
    }

    @Test
    public void xutilsStoresKeepMessagesAndUnreadCounts() {
        DbUtil.init(RuntimeEnvironment.getApplication(), "t3msg.db");
        long now = System.currentTimeMillis();
        String[][] come = {{"bob", "one"}, {"carol", "hey"}, {"bob", "two"}, {"bob", "three"}};
        for (int i = 0; i < come.length; i++) {
            Msg msg = new Msg(0, come[i][0], come[i][1], 0);
            // msgTime grows by one per message, so bob's third message, three, is his latest.
            msg.msgTime = now + i;
            DbUtil.saveComeMsg(msg);
        }
        assertEquals(3, DbUtil.getMsgesByWithJid("bob").size());
        Msg last = DbUtil.getRecentMsgByComeWithJid("bob");
        assertEquals("three", last.msgContent);
        // bob received three messages and none were cleared yet, so his latest row carries an
        // unread count of 3; carol's single message gives 1.
        assertEquals(3, last.msgNewCount);
        assertEquals(1, DbUtil.getRecentMsgByComeWithJid("carol").msgNewCount);
        List<String> sessions = new ArrayList<>();
        for (Msg m : DbUtil.getSession()) {
            sessions.add(m.msgWithJid);
        }
        assertEquals(2, sessions.size());
        assertTrue(sessions.contains("bob") && sessions.contains("carol"));
        // Clearing through bob's latest message resets the count on all of bob's rows, while
        // carol's stays at 1.
        DbUtil.clearComeNewMsgCount(last);
        for (Msg m : DbUtil.getMsgesByWithJid("bob")) {
            assertEquals(0, m.msgNewCount);
        }
        assertEquals(1, DbUtil.getRecentMsgByComeWithJid("carol").msgNewCount);
        DbUtil.deleteMsgRecord("bob");
        assertEquals(0, DbUtil.getMsgesByWithJid("bob").size());
        assertEquals(1, DbUtil.getMsgesByWithJid("carol").size());

        DbUtilAboutChat.init(RuntimeEnvironment.getApplication(), "t3chat.db");
        DbUtilAboutChat.saveMsg(new ChatMsg("hello", "bob@zschat"));
        DbUtilAboutChat.saveMsg(new ChatMsg("again", "bob@zschat"));
        DbUtilAboutChat.saveMsg(new ChatMsg("yo", "carol@zschat"));
        List<ChatMsg> bob = DbUtilAboutChat.getMsgesByJid("bob@zschat");
        assertEquals(2, bob.size());
        // hello was saved first, so the list is expected oldest first.
        assertEquals("hello", bob.get(0).content);
        assertEquals(2, DbUtilAboutChat.getMsgesSession().size());
    }

    /**
     * Queries one column and returns the first row's value as a string, or null when no row
     * matches; a null arg passes no where-arguments.
     */
    private static String read(ContentResolver resolver, Uri uri, String column, String where, String arg) {
        Cursor cursor = resolver.query(uri, new String[]{column}, where, arg == null ? null : new String[]{arg}, null);
        String value = cursor.moveToNext() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }
}
