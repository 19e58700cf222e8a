/*
 * Checks the recent-chats list on the main screen. The say helper sends alice a text from another
 * account in the app's JSON body format, and the text and clearRecent helpers are shared with
 * other tests. The test first clears the list, then expects bob's two messages to merge into one
 * row with an unread count and a matching badge. Opening that row must start ChatActivity for bob
 * and clear both counts. A final clear must empty the list and show the empty view.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.MainActivity;
import com.zs.chat.start.Host;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RecentChatsTest extends AppTestBase {

    /** The other person sends alice a text message with the app's body format. */
    static void say(XMPPConnection from, String text) throws Exception {
        // The same millisecond value serves as both msgId and createTime.
        long now = System.currentTimeMillis();
        // fromUser is the account's user name before the "@".
        JSONObject body = new JSONObject().put("msgId", now).put("msgType", "text").put("createTime", now)
                .put("content", text).put("fromUser", from.getUser().split("@")[0]).put("toUser", "alice");
        Message m = new Message("alice@zschat", Message.Type.chat);
        m.setBody(body.toString());
        from.sendPacket(m);
    }

    /**
     * The found view must be a TextView or the cast fails.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the title bar's right icon on the recent tab and confirms. */
    static void clearRecent(MainActivity main) {
        main.findViewById(R.id.iv_more).performClick();
        // Confirms with the positive button of the newest dialog, which is the one the "more" icon
        // has just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void recentChatsShowConversationUnreadCountAndClear() throws Exception {
        XMPPConnection bob = ContactsTest.befriend();
        try {
            MainActivity main = (MainActivity) Host.login("alice", "alice123");
            ListView lv = (ListView) main.findViewById(R.id.lv_recent_chat);
            TextView badge = (TextView) main.findViewById(R.id.tv_red);
            // Clearing first makes the single-row check independent of conversations left by
            // earlier tests.
            clearRecent(main);
            say(bob, "t1第一条");
            say(bob, "t1第二条");
            // Waits up to 10 s until both messages are merged into one row showing "2条未读".
            assertTrue(Host.idleUntil(() -> lv.getAdapter().getCount() == 1
                    && text(lv.getAdapter().getView(0, null, lv), R.id.tv_unread_count).equals("2条未读"), 10000));
            View row = lv.getAdapter().getView(0, null, lv);
            assertTrue(text(row, R.id.tv_recent_username).startsWith("bob"));
            // The row shows the latest message, and the time appears as two digits, a colon and
            // two digits.
            assertEquals("t1第二条", text(row, R.id.tv_recent_content));
            assertTrue(text(row, R.id.tv_recent_time).matches("\\d\\d:\\d\\d"));
            assertEquals(View.VISIBLE, row.findViewById(R.id.tv_unread_count).getVisibility());
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals("2", badge.getText().toString());

            // Tapping the row starts ChatActivity with the peer's address in the nowChat extra.
            lv.performItemClick(row, 0, 0);
            Intent chat = shadowOf(main).getNextStartedActivity();
            assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals("bob@zschat", chat.getStringExtra("nowChat"));
            // Once the chat is opened, the row's unread count becomes GONE and the title badge
            // becomes INVISIBLE.
            assertTrue(Host.idleUntil(() -> lv.getAdapter().getView(0, null, lv)
                    .findViewById(R.id.tv_unread_count).getVisibility() == View.GONE, 5000));
            assertEquals(View.INVISIBLE, badge.getVisibility());

            clearRecent(main);
            // After the second clear the adapter empties and the empty-list view is shown.
            assertTrue(Host.idleUntil(() -> lv.getAdapter().getCount() == 0, 5000));
            assertEquals(View.VISIBLE, main.findViewById(R.id.tv_recent_empty).getVisibility());
        } finally {
            Host.quit(bob);
        }
    }
}
