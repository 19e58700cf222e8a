/*
 * Checks the contacts tab with alice logged into the app and bob, and at times a second alice
 * session, as Smack peers. befriend makes a mutual subscription; contacts logs in and opens the
 * tab. The friend test finds entries in the expandable list, taps them, and adds a roster entry
 * for alice herself, shown only after a pull to refresh. The room test has bob create open and
 * password rooms, then checks lock icons, occupant counts, refresh, and joining with a wrong and a
 * right password. Both tests close their peers in finally blocks.
 */
package com.zs.chat;

import static com.zs.chat.LoginTest.toastSaid;
import static com.zs.chat.RecentChatsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.MainActivity;
import com.zs.chat.Beans.MyFriend;
import com.zs.chat.Beans.Room;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Pager.BuddyListFriend;
import com.zs.chat.start.Host;

import java.time.Duration;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactsTest extends AppTestBase {

    /** Makes alice and bob friends both ways (whatever they were); returns bob's client, online. */
    static XMPPConnection befriend() throws Exception {
        // Both peers use accept_all, so each request is approved and both entries move to
        // subscription type both.
        XMPPConnection alice = peer("alice", "alice123");
        XMPPConnection bob = peer("bob", "bob123");
        bob.getRoster().createEntry("alice@zschat", null, null);
        alice.getRoster().createEntry("bob@zschat", null, null);
        // Waits up to 5000 ms for both sides; only bob's connection is handed back.
        Host.idleUntil(() -> both(alice, "bob@zschat") && both(bob, "alice@zschat"), 5000);
        Host.quit(alice);
        return bob;
    }

    private static boolean both(XMPPConnection c, String jid) {
        RosterEntry e = c.getRoster().getEntry(jid);
        return e != null && e.getType() == RosterPacket.ItemType.both;
    }

    /** Logs alice in and opens the contacts tab. */
    static MainActivity contacts() {
        MainActivity main = (MainActivity) Host.login("alice", "alice123");
        main.findViewById(R.id.btn_contacts).performClick();
        Host.idle();
        // Drops activities started during login, so later getNextStartedActivity calls see only
        // those from the test.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Pulls the view down from its top and lets go. */
    static void pull(View v) {
        // Idles the main looper first so pending layout and refresh work settle before the
        // gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // A drag from y 5 to y 800 at x 50: one down, five moves 20 ms apart, and an up at 200 ms.
        float[] ys = {5, 30, 60, 200, 500, 800};
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 800, 0));
    }

    /** Group and child position of a friend in the list, or null. */
    private static int[] find(ExpandableListView elv, String jid) {
        ExpandableListAdapter ad = elv.getExpandableListAdapter();
        // Returns the first match scanning groups in order, then children; null if the JID is
        // absent.
        for (int g = 0; g < ad.getGroupCount(); g++) {
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                if (jid.equals(((MyFriend) ad.getChild(g, c)).getJID())) {
                    return new int[]{g, c};
                }
            }
        }
        return null;
    }

    private static void tap(ExpandableListView elv, int[] at) {
        // The group must be expanded before a child has a flat list position.
        elv.expandGroup(at[0]);
        int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1]));
        // A fresh child view is built for the click; the flat position is what the list's item
        // click handling uses.
        elv.performItemClick(elv.getExpandableListAdapter().getChildView(at[0], at[1], false, null, elv), flat, 0);
    }

    /** Roster set of alice's own entry (no subscription), or its removal. */
    private static void selfEntry(XMPPConnection alice, boolean remove) {
        // A roster set naming alice's own JID, with a null name and no subscription.
        RosterPacket set = new RosterPacket();
        set.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item("alice@zschat", null);
        // With remove the same item asks the server to drop the entry.
        if (remove) {
            item.setItemType(RosterPacket.ItemType.remove);
        }
        set.addRosterItem(item);
        // Sent from the peer session; the app's session on the same account sees the change, as
        // the test asserts.
        alice.sendPacket(set);
    }

    @Test
    public void friendsListShowsRosterRefreshesAndOpensChat() throws Exception {
        XMPPConnection bob = befriend();
        XMPPConnection alice = null;
        try {
            MainActivity main = contacts();
            // A second BuddyListFriend page, built apart from the one main shows.
            ExpandableListView built = ((PullToRefreshExpandableListView) new BuddyListFriend(main).getView()
                    .findViewById(R.id.expali_buddylist_friend_listvew)).getRefreshableView();
            Thread.sleep(500);
            // Half a second later it still has no groups; they appear only once the main thread is
            // idled.
            assertEquals(0, built.getExpandableListAdapter().getGroupCount());
            Host.idle();
            assertTrue(built.getExpandableListAdapter().getGroupCount() > 0);
            PullToRefreshExpandableListView ptr = (PullToRefreshExpandableListView) main.findViewById(R.id.expali_buddylist_friend_listvew);
            ExpandableListView elv = ptr.getRefreshableView();
            assertTrue(Host.idleUntil(() -> find(elv, "bob@zschat") != null, 10000));

            alice = peer("alice", "alice123");
            selfEntry(alice, false);
            // The self entry reaches the app's roster, but the list keeps its old contents.
            assertTrue(Host.idleUntil(() -> XMPPConnectionManger.conn.getRoster().getEntry("alice@zschat") != null, 5000));
            assertNull(find(elv, "alice@zschat"));
            pull(ptr);
            // After the pull the refresh must end with alice listed.
            assertTrue(Host.idleUntil(() -> !ptr.isRefreshing() && find(elv, "alice@zschat") != null, 10000));

            int[] at = find(elv, "bob@zschat");
            ExpandableListAdapter ad = elv.getExpandableListAdapter();
            assertEquals("我的好友", text(ad.getGroupView(at[0], false, null, elv), R.id.text_parent_name));
            View row = ad.getChildView(at[0], at[1], false, null, elv);
            assertTrue(text(row, R.id.text_friends_username).startsWith("bob"));
            // Bob's peer is logged in, so his row shows the online state.
            assertEquals("[在线]", text(row, R.id.text_friends_state));
            tap(elv, at);
            Intent chat = shadowOf(main).getNextStartedActivity();
            assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals("bob@zschat", chat.getStringExtra("nowChat"));
            assertTrue(chat.getStringExtra("chat_title").startsWith("bob"));

            tap(elv, find(elv, "alice@zschat"));
            assertTrue(toastSaid("不可以选择自己"));
            // Tapping one's own entry gives a toast and starts nothing.
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            if (alice != null) {
                // Removing the self entry keeps alice's roster as it was for later tests.
                selfEntry(alice, true);
                Host.quit(alice);
            }
            Host.quit(bob);
        }
    }

    /** bob creates and opens a room, with a password if given. */
    private static MultiUserChat room(XMPPConnection bob, String name, String password) throws Exception {
        // Rooms live on the conference subdomain; bob joins as nickname bob.
        MultiUserChat muc = new MultiUserChat(bob, name + "@conference.zschat");
        muc.create("bob");
        // Always submitted; with no password it carries no fields and the room stays open.
        Form form = new Form(Form.TYPE_SUBMIT);
        if (password != null) {
            // Both fields are needed: one turns on password protection, the other sets the secret.
            FormField pw = new FormField("muc#roomconfig_passwordprotectedroom");
            pw.addValue("1");
            form.addField(pw);
            FormField secret = new FormField("muc#roomconfig_roomsecret");
            secret.addValue(password);
            form.addField(secret);
        }
        muc.sendConfigurationForm(form);
        return muc;
    }

    private static int roomAt(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (name.equals(((Room) lv.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        // -1 when no row has that name.
        return -1;
    }

    private static void tapRoom(ListView lv, String name, String password) {
        int i = roomAt(lv, name);
        // Clicks with position i and id i on a freshly built row view.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        // Only password rooms get the dialog; its view is the EditText for the password.
        if (password != null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("输入进群密码", shadowOf(dialog).getTitle().toString());
            ((EditText) shadowOf(dialog).getView()).setText(password);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    private static Intent started(MainActivity main) {
        // Waits up to 10000 ms; getNextStartedActivity then returns the intent, or null if none
        // was started.
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void roomsListJoinsOpenAndPasswordRoomsAndRefreshes() throws Exception {
        XMPPConnection bob = peer("bob", "bob123");
        try {
            room(bob, "t1open", null);
            MultiUserChat locked = room(bob, "t1lock", "t1pw");
            MainActivity main = contacts();
            main.findViewById(R.id.rb_contacts_group).performClick();
            ListView lv = (ListView) main.findViewById(R.id.iv_buddylist_group_listview);
            View open = lv.getAdapter().getView(roomAt(lv, "t1open"), null, lv);
            // Only bob is in the room, so the count reads 1.
            assertEquals("1人", text(open, R.id.tv_group_chat_occupants));
            assertEquals(View.GONE, open.findViewById(R.id.iv_group_chat_lock).getVisibility());
            View lock = lv.getAdapter().getView(roomAt(lv, "t1lock"), null, lv);
            assertEquals(View.VISIBLE, lock.findViewById(R.id.iv_group_chat_lock).getVisibility());

            assertEquals(-1, roomAt(lv, "t1new"));
            // Created after the list loaded, so only a refresh can show it.
            room(bob, "t1new", null);
            pull(main.findViewById(R.id.srl_container));
            Thread.sleep(1500);
            // 1500 ms after the pull the list is still unchanged; t1new shows only once the
            // refresh-complete toast has been seen.
            assertEquals(-1, roomAt(lv, "t1new"));
            assertTrue(toastSaid("刷新完成"));
            assertTrue(roomAt(lv, "t1new") >= 0);

            tapRoom(lv, "t1lock", "bad");
            // A wrong password ends in a failure toast with the reason, and no chat starts.
            assertTrue(Host.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("进群失败,原因:"), 10000));
            assertNull(shadowOf(main).getNextStartedActivity());
            tapRoom(lv, "t1lock", "t1pw");
            Intent chat = started(main);
            assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals("t1lock@conference.zschat", chat.getStringExtra("nowChat"));
            assertEquals("t1lock", chat.getStringExtra("roomName"));
            // The room then holds bob and alice.
            assertTrue(Host.idleUntil(() -> locked.getOccupantsCount() == 2, 5000));

            // An open room joins without a dialog.
            tapRoom(lv, "t1open", null);
            chat = started(main);
            assertEquals("t1open@conference.zschat", chat.getStringExtra("nowChat"));
        } finally {
            Host.quit(bob);
        }
    }
}
