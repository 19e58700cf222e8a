/*
 * Drives the friend-search screen against a live chat server. Each test makes carol and bob
 * strangers, logs carol in, stores one local group through the content provider, then searches,
 * taps an apply button, picks a group in the chooser list and confirms. The first test checks that
 * the request reaches bob as a subscribe presence and that bob lands in carol's roster under the
 * picked group. The second checks the empty-input toast, the no-result image for one's own
 * account, and that picking the default group gives an empty group set. bobEntry, search and
 * tapGroup are the shared steps both tests use.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zs.chat.Activity.FindFriendactivity;
import com.zs.chat.Beans.MyRosterGroup;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.start.Host;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FindFriendTest extends AppTestBase {

    @Test
    public void applyWithGroupSendsRequest() throws Exception {
        IncomingEventsTest.strangers("carol", "bob");
        XMPPConnection bob = RequestsTest.manualPeer("bob", "bob123");
        // The collector is opened on bob's connection before carol logs in, so a subscribe
        // presence sent later in the test is caught; nextResult below waits up to 5000 ms for it.
        PacketCollector asked = RequestsTest.presences(bob, "carol@zschat", Presence.Type.subscribe);
        assertNotNull(Host.login("carol", "carol123"));
        ContentValues group = new ContentValues();
        group.put("myGroupName", "t2同事");
        RuntimeEnvironment.getApplication().getContentResolver().insert(DbProvider.groupUri, group);
        FindFriendactivity find = Host.show(FindFriendactivity.class, null);
        // Searching the single letter "o" must return only bob (count 1), even though carol's own
        // name also contains "o", so the searcher is left out of her own results.
        search(find, "o");
        ListView results = (ListView) find.findViewById(R.id.lv_findFriend);
        assertEquals(1, results.getAdapter().getCount());
        View row = RequestsTest.row(results, 0);
        assertEquals("bob", ((TextView) row.findViewById(R.id.tv_jid)).getText().toString());
        Button apply = (Button) row.findViewById(R.id.btn_apply);
        apply.performClick();
        // Tapping apply makes the group chooser panel visible; the request is finished separately
        // with btn_confirm after a group is tapped.
        assertEquals(View.VISIBLE, find.findViewById(R.id.ll_showResult).getVisibility());
        tapGroup(find, "t2同事");
        find.findViewById(R.id.btn_confirm).performClick();
        assertEquals("添加好友请求发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已申请", apply.getText().toString());
        // 200 is the result code the activity is expected to set after a successful send, read
        // through the Robolectric shadow.
        assertEquals(200, shadowOf(find).getResultCode());
        assertNotNull(asked.nextResult(5000));
        // The group picked in the panel must become the roster group of carol's new entry for bob.
        assertEquals("t2同事", bobEntry().getGroups().iterator().next().getName());
        Host.quit(bob);
    }

    @Test
    public void searchRulesAndDefaultGroup() throws Exception {
        IncomingEventsTest.strangers("carol", "bob");
        assertNotNull(Host.login("carol", "carol123"));
        ContentValues group = new ContentValues();
        group.put("myGroupName", "t2同学");
        RuntimeEnvironment.getApplication().getContentResolver().insert(DbProvider.groupUri, group);
        FindFriendactivity find = Host.show(FindFriendactivity.class, null);
        search(find, "");
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        search(find, "carol");
        // Searching carol's own account shows the no-result image instead of a list row.
        assertEquals(View.VISIBLE, find.findViewById(R.id.iv_nofriendfound).getVisibility());
        search(find, "bob");
        ListView results = (ListView) find.findViewById(R.id.lv_findFriend);
        assertEquals(View.VISIBLE, results.getVisibility());
        RequestsTest.row(results, 0).findViewById(R.id.btn_apply).performClick();
        // Tapping the custom group and then the default group leaves the last tap in force, so the
        // entry is expected to have no group at all.
        tapGroup(find, "t2同学");
        tapGroup(find, "我的好友");
        find.findViewById(R.id.btn_confirm).performClick();
        assertTrue(bobEntry().getGroups().isEmpty());
        // Once bob is in carol's roster, a second search for him is expected to show the no-result
        // image.
        search(find, "bob");
        assertEquals(View.VISIBLE, find.findViewById(R.id.iv_nofriendfound).getVisibility());
    }

    /**
     * The roster push for the new entry arrives asynchronously after confirm, so this polls the
     * app's shared connection for up to 5000 ms before returning the entry.
     */
    private static RosterEntry bobEntry() {
        Roster roster = XMPPConnectionManger.conn.getRoster();
        assertTrue(Host.idleUntil(() -> roster.getEntry("bob@zschat") != null, 5000));
        return roster.getEntry("bob@zschat");
    }

    /**
     * An empty string here makes the search tap produce the empty-account toast instead of a
     * search.
     */
    private static void search(FindFriendactivity find, String text) {
        ((EditText) find.findViewById(R.id.et_inputNumber)).setText(text);
        find.findViewById(R.id.iv_search).performClick();
    }

    /**
     * Clicks every row whose MyRosterGroup.gropupName equals the name, passing the row index as
     * both position and id with no view; if no row matches, nothing is clicked.
     */
    private static void tapGroup(FindFriendactivity find, String name) {
        ListView groups = (ListView) find.findViewById(R.id.lv_mygrouplist);
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            if (name.equals(((MyRosterGroup) groups.getAdapter().getItem(i)).gropupName)) {
                groups.performItemClick(null, i, i);
            }
        }
    }
}
