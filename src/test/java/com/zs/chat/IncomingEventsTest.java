/*
 * Checks that the app's background listeners write incoming server events into its local tables,
 * with bob logged in to the app and carol as a plain client. A subscribe request becomes a subribe
 * row, and roster pushes become friend rows. Each presence mode becomes a friendStatus value
 * written twice, and a room invitation becomes another subribe row. Room joins, leaves and a kick
 * add and remove member rows. Tables are polled directly through DbUtils by await, and the After
 * hook resets both accounts; strangers and friends are also used by the other test classes.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Database.DbUtils;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.start.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;

public class IncomingEventsTest extends AppTestBase {

    @Test
    public void listenersStoreIncomingEvents() throws Exception {
        strangers("bob", "carol");
        assertNotNull(Host.login("bob", "bob123"));
        XMPPConnection carol = peer("carol", "carol123");
        carol.getRoster().createEntry("bob@zschat", "bob", null);
        // subType unhandle and subDeal "false" are the stored state of a request that has not been
        // answered.
        ContentValues req = await(1, "subribe", "subFrom=?", "carol@zschat").get(0);
        assertEquals("bob", req.getAsString("subTo"));
        assertEquals("unhandle", req.getAsString("subType"));
        assertEquals("false", req.getAsString("subDeal"));

        // bob's other device accepts (a plain client answers subscribed) and subscribes back: roster pushes
        XMPPConnection bob = peer("bob", "bob123");
        // One friend row for carol must exist before the entry is renamed and grouped; the next
        // wait then also requires that group in the row.
        await(1, "friend", "jid=?", "carol@zschat");
        bob.getRoster().createEntry("carol@zschat", "卡罗尔", new String[] {"同事"});
        ContentValues friend = await(1, "friend", "jid=? and relativeGroup=?", "carol@zschat", "同事").get(0);
        assertEquals("卡罗尔", friend.getAsString("friendRemark"));

        // both presence listeners write each status; a message after it is stored once they have run
        assertTrue(Host.idleUntil(() -> bob.getRoster().getPresence("carol@zschat").isAvailable(), 10000));
        flush(carol);
        List<Integer> seen = new CopyOnWriteArrayList<>();
        // The observer reads carol's friendStatus on every change notification, so each write is
        // recorded, not only the last. The list is a CopyOnWriteArrayList because, with a null
        // handler, onChange runs on whichever thread notifies.
        ContentObserver watch = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                seen.add(rows("friend", "jid=?", "carol@zschat").get(0).getAsInteger("friendStatus"));
            }
        };
        MainApplication.mcontext.getContentResolver().registerContentObserver(DbProvider.friendUri, false, watch);
        Presence.Mode[] modes = {Presence.Mode.available, Presence.Mode.chat, Presence.Mode.away, Presence.Mode.xa,
                Presence.Mode.dnd, null};
        // Expected value per mode, in order: available 1, chat 2, away and xa both 3, dnd 4, and
        // unavailable (null mode) 0.
        int[] status = {1, 2, 3, 3, 4, 0};
        for (int i = 0; i < modes.length; i++) {
            seen.clear();
            carol.sendPacket(modes[i] == null ? new Presence(Presence.Type.unavailable)
                    : new Presence(Presence.Type.available, null, 0, modes[i]));
            flush(carol);
            // Exactly two notifications with the same value are expected, one from each of the two
            // presence listeners.
            assertEquals(List.of(status[i], status[i]), seen);
        }
        MainApplication.mcontext.getContentResolver().unregisterContentObserver(watch);
        carol.sendPacket(new Presence(Presence.Type.available));

        String room = "t4events@conference.zschat";
        MultiUserChat muc = RequestsTest.room(carol, "t4events", null);
        muc.invite("bob@zschat", "t4");
        // The invitation is stored with subFrom set to the room jid and subTo set to bob.
        ContentValues inv = await(1, "subribe", "subFrom=?", room).get(0);
        assertEquals("bob", inv.getAsString("subTo"));
        assertEquals("unhandle", inv.getAsString("subType"));

        assertTrue(Host.service.agreeInvition(room, null));
        // After the accept, the room's existing occupant carol gets a member row tied to the room.
        await(1, "member", "friendName=? and relative=?", "carol", room);
        XMPPConnection alice = peer("alice", "alice123");
        MultiUserChat aliceMuc = new MultiUserChat(alice, room);
        aliceMuc.join("alice");
        await(1, "member", "friendName=? and relative=?", "alice", room);
        aliceMuc.leave();
        // alice's row must go when she leaves, while carol's single row stays.
        await(0, "member", "friendName=? and relative=?", "alice", room);
        assertEquals(1, rows("member", "friendName=? and relative=?", "carol", room).size());
        muc.kickParticipant(MainApplication.hasJoineds.get(room), "t4");
        // A kick of bob's nickname removes every member row for the room.
        await(0, "member", "relative=?", room);
        Host.quit(alice);
        Host.quit(bob);
        Host.quit(carol);
    }

    /**
     * MessageBodiesTest.send returns the id of the text sent from carol to bob, and the wait is
     * for that msgId row. Since it follows the earlier packets, the presence handling has had its
     * turn once the row appears.
     */
    private static void flush(XMPPConnection carol) throws Exception {
        await(1, "chatRecord", "msgId=?", String.valueOf(MessageBodiesTest.send(carol, "bob@zschat", "text", "t4", "bob")));
    }

    /**
     * Runs after each test, even a failed one, so the next test starts with the two accounts
     * unlinked.
     */
    @After
    public void unfriend() throws Exception {
        strangers("bob", "carol");
    }

    /** Leaves the two accounts with no roster items and no pending request between them. */
    static void strangers(String a, String b) throws Exception {
        XMPPConnection ca = peer(a, a + "123");
        XMPPConnection cb = peer(b, b + "123");
        // Each ordered pair runs once in each direction. The regex strips the resource from the
        // other side's full jid, for example bob@zschat/Smack becomes bob@zschat. p[0] then sends
        // unsubscribed to that bare jid and removes any roster entry for it.
        for (XMPPConnection[] p : new XMPPConnection[][] {{ca, cb}, {cb, ca}}) {
            String other = p[1].getUser().replaceAll("/.*", "");
            Presence no = new Presence(Presence.Type.unsubscribed);
            no.setTo(other);
            p[0].sendPacket(no);
            RosterEntry e = p[0].getRoster().getEntry(other);
            if (e != null) {
                p[0].getRoster().removeEntry(e);
            }
        }
        Host.quit(ca);
        Host.quit(cb);
    }

    /** Makes the two accounts mutual friends, keeping names and groups of existing items; returns a's client. */
    static XMPPConnection friends(String a, String b) throws Exception {
        XMPPConnection ca = peer(a, a + "123");
        XMPPConnection cb = peer(b, b + "123");
        XMPPConnection[] both = {ca, cb};
        for (int i = 0; i < 2; i++) {
            String other = both[1 - i].getUser().replaceAll("/.*", "");
            RosterEntry e = both[i].getRoster().getEntry(other);
            // A subscribe is sent only from a side whose entry is missing or not of type both, so
            // existing names and groups are kept.
            if (e == null || e.getType() != RosterPacket.ItemType.both) {
                Presence ask = new Presence(Presence.Type.subscribe);
                ask.setTo(other);
                both[i].sendPacket(ask);
            }
        }
        Roster r = ca.getRoster();
        assertTrue(Host.idleUntil(() -> r.getEntry(b + "@zschat") != null
                && r.getEntry(b + "@zschat").getType() == RosterPacket.ItemType.both, 10000));
        Host.quit(cb);
        // After b's client closes, the wait for b to show offline in a's roster means callers
        // start with b seen as unavailable.
        assertTrue(Host.idleUntil(() -> !r.getPresence(b + "@zschat").isAvailable(), 10000));
        return ca;
    }

    static List<ContentValues> rows(String table, String where, String... args) {
        List<ContentValues> list = new ArrayList<>();
        // Queries the raw database, not the content provider, with all columns and ordered by _id,
        // so rows come back in insert order.
        Cursor c = DbUtils.getInstance(MainApplication.mcontext).db.query(table, null, where, args, null, null, "_id");
        while (c.moveToNext()) {
            ContentValues v = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, v);
            list.add(v);
        }
        c.close();
        return list;
    }

    /** Waits (without running the main looper) until the table holds n such rows; returns them. */
    static List<ContentValues> await(int n, String table, String where, String... args) throws InterruptedException {
        // Polls every 20 ms for up to 10 s until exactly n rows match, so n of 0 waits for
        // deletion. On timeout, the assertion message names the table and the where clause.
        long end = System.currentTimeMillis() + 10000;
        List<ContentValues> list = rows(table, where, args);
        while (list.size() != n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            list = rows(table, where, args);
        }
        assertEquals(table + " " + where, n, list.size());
        return list;
    }
}
