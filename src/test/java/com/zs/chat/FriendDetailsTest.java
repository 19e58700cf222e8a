/*
 * Exercises the friend detail screen against a live server, with carol logged in to the app and
 * bob as a second client. The first test edits bob's vCard from his own connection, checks that
 * the screen shows its email, phone and company and places a call to the phone number, and
 * restores the original card in a finally block. The second reaches the screen from a received
 * message's avatar, saves a remark and the default group, checks the stored roster item from a
 * fresh carol connection, and then deletes the friend. fromChat is the shared way in, through the
 * chat screen's more button.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zs.chat.Activity.FriendDetailActivity;
import com.zs.chat.Activity.MainActivity;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.start.Host;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FriendDetailsTest extends AppTestBase {

    @Test
    public void vCardShownAndPhoneCalled() throws Exception {
        // The client returned by friends is closed at once, since only the mutual subscription is
        // needed; bob is reopened with peer.
        Host.quit(IncomingEventsTest.friends("carol", "bob"));
        XMPPConnection bob = peer("bob", "bob123");
        // A separate copy of bob's card is loaded before any edit, so the finally block can save
        // it back even when an assertion fails midway.
        VCard before = new VCard();
        before.load(bob);
        try {
            VCard card = new VCard();
            card.load(bob);
            // The work email is what the screen shows as the phone number; clearing it makes the
            // first phone tap hit the empty-number branch.
            card.setEmailWork(null);
            card.save(bob);
            assertNotNull(Host.login("carol", "carol123"));
            RoomDetailsTest.rosterItems(false, "t2ghost@zschat");
            Intent ghost = new Intent(RuntimeEnvironment.getApplication(), FriendDetailActivity.class).putExtra("jid", "t2ghost@zschat");
            Host.show(FriendDetailActivity.class, ghost);
            // Opening the screen for t2ghost must end with the load-failure toast.
            assertEquals("获取好友资料失败", ShadowToast.getTextOfLatestToast());
            RoomDetailsTest.rosterItems(true, "t2ghost@zschat");
            FriendDetailActivity detail = fromChat();
            detail.findViewById(R.id.et_phoneNum).performClick();
            // After the phone tap and ChatTest.confirm, the empty work email gives the
            // empty-number toast instead of a call.
            ChatTest.confirm();
            assertEquals("号码为空", ShadowToast.getTextOfLatestToast());
            card.setEmailHome("bob@t2.example");
            card.setEmailWork("13800000000");
            card.setOrganization("t2公司");
            card.save(bob);
            // The screen is reopened after the save so that it loads the updated card.
            detail = fromChat();
            assertEquals("bob@t2.example", text(detail, R.id.et_email));
            assertEquals("13800000000", text(detail, R.id.et_phoneNum));
            assertEquals("t2公司", text(detail, R.id.et_company));
            // The nickname view falls back to the account name bob when the card has no nickname.
            assertEquals(card.getNickName() == null ? "bob" : card.getNickName(), text(detail, R.id.tv_nickname));
            detail.findViewById(R.id.et_phoneNum).performClick();
            ChatTest.confirm();
            // With a number present, confirming starts an ACTION_CALL intent whose data is the
            // tel: URI built from the work-email field.
            Intent call = shadowOf(detail).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:13800000000", call.getDataString());
        } finally {
            before.save(bob);
            Host.quit(bob);
        }
    }

    @Test
    public void remarkGroupAndDelete() throws Exception {
        XMPPConnection other = IncomingEventsTest.friends("carol", "bob");
        // Re-creating bob's entry on carol's side puts him in group t2组 before carol logs in, so
        // the spinner starts on that group.
        other.getRoster().createEntry("bob@zschat", "", new String[]{"t2组"});
        Host.quit(other);
        XMPPConnection bob = peer("bob", "bob123");
        assertNotNull(Host.login("carol", "carol123"));
        // One stored message from bob gives the chat list a row whose received avatar can be
        // tapped to reach the detail screen.
        ChatTest.say(bob, "carol@zschat", Message.Type.chat, ChatTest.body("text", "看我头像", "bob", "carol"));
        assertTrue(Host.idleUntil(() -> ChatTest.count(DbProvider.chatUri, null) == 1, 5000));
        Activity chat = ChatTest.open("bob@zschat");
        RequestsTest.row((ListView) chat.findViewById(R.id.lv_chat), 0).findViewById(R.id.text_avatar_jieshou).performClick();
        FriendDetailActivity detail = (FriendDetailActivity) Host.follow(chat);
        Spinner group = (Spinner) detail.findViewById(R.id.sp_group);
        assertEquals("t2组", group.getSelectedItem());
        // Index 0 of the spinner stands for the default group, so the saved item ends with no
        // groups; idle runs the queued main-thread work for the selection before the remark is
        // typed.
        group.setSelection(0);
        Host.idle();
        ((EditText) detail.findViewById(R.id.et_remark)).setText("小鲍");
        detail.findViewById(R.id.btn_resize).performClick();
        assertTrue(Host.idleUntil(detail::isFinishing, 5000));
        assertEquals("更新信息成功", ShadowToast.getTextOfLatestToast());
        // The save must also send a broadcast with action FriendDetailActivity carrying
        // refresh=true.
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "FriendDetailActivity".equals(i.getAction())).findFirst().get();
        assertTrue(refresh.getBooleanExtra("refresh", false));
        // A second carol connection reads the roster from the server, so the remark and the empty
        // group are checked as stored there.
        XMPPConnection carol = peer("carol", "carol123");
        RosterEntry saved = carol.getRoster().getEntry("bob@zschat");
        assertEquals("小鲍", saved.getName());
        assertTrue(saved.getGroups().isEmpty());
        Host.quit(carol);

        detail = fromChat();
        // Deleting must start MainActivity and remove the item on both sides: bob disappears from
        // carol's roster and bob's entry for carol drops to subscription none.
        detail.findViewById(R.id.btn_delfriend).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Host.idleUntil(() -> XMPPConnectionManger.conn.getRoster().getEntry("bob@zschat") == null, 5000));
        assertTrue(Host.idleUntil(() -> bob.getRoster().getEntry("carol@zschat").getType() == RosterPacket.ItemType.none, 5000));
        // Reopening the screen for someone who is no longer a friend must show the not-a-friend
        // toast and finish at once.
        detail = fromChat();
        assertEquals("TA不是您的好友", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        Host.quit(bob);
    }

    /** Opens the chat with bob and taps its title action, as the user reaches the friend's details. */
    private static FriendDetailActivity fromChat() {
        Activity chat = ChatTest.open("bob@zschat");
        chat.findViewById(R.id.iv_more).performClick();
        return (FriendDetailActivity) Host.follow(chat);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
