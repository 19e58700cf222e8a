/*
 * Tests group chat creation with carol logged in and bob as a Smack peer. The first test fills
 * CreateGroupChatActivity through create(), then checks the toast, the thread that sent the room
 * presence, the chat started, the joined-room record, bob's invitation and the room's settings on
 * the server. The second enters bad invitees and bad form values and expects a refusal toast for
 * each, with no room joined. create() drives the screen like a user and waits for it to finish
 * before returning the activity it started.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.CreateGroupChatActivity;
import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Manager.RoomManager;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.start.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CreateRoomTest extends AppTestBase {

    @Test
    public void createdRoomIsConfiguredAndInvitesGoOut() throws Exception {
        XMPPConnection bob = peer("bob", "bob123");
        // Matches messages with the muc#user x extension, the form room invitations take.
        PacketCollector invites = bob.createPacketCollector(new AndFilter(new PacketTypeFilter(Message.class),
                new PacketExtensionFilter("x", "http://jabber.org/protocol/muc#user")));
        assertNotNull(Host.login("carol", "carol123"));
        List<Thread> creators = new CopyOnWriteArrayList<>();
        // Records the thread of each presence sent to t2create; the room join sends such a
        // presence.
        XMPPConnectionManger.conn.addPacketInterceptor(p -> creators.add(Thread.currentThread()),
                p -> p instanceof Presence && String.valueOf(p.getTo()).startsWith("t2create@"));
        Activity chat = create("t2create", "t2pw", true, "bob");
        assertEquals("创建群聊成功", ShadowToast.getTextOfLatestToast());
        assertFalse(creators.isEmpty());
        // At least one such presence was sent, and none came from the main thread.
        assertFalse(creators.contains(Looper.getMainLooper().getThread()));
        assertTrue(chat instanceof ChatActivity);
        assertEquals("t2create@conference.zschat", chat.getIntent().getStringExtra("nowChat"));
        assertTrue(MainApplication.hasJoined.get("t2create@conference.zschat").isJoined());
        // The invitation comes from the room's JID.
        Message invite = (Message) invites.nextResult(5000);
        assertEquals("t2create@conference.zschat", invite.getFrom());
        RoomInfo info = MultiUserChat.getRoomInfo(bob, "t2create@conference.zschat");
        assertTrue(info.isPasswordProtected());
        assertTrue(info.isPersistent());
        // Only carol has joined; bob was invited but is not an occupant.
        assertEquals(1, info.getOccupantsCount());
        // Calls RoomManager.createRoom directly with just a name; the room it makes has no
        // password.
        assertTrue(RoomManager.createRoom("t2plain"));
        assertFalse(MultiUserChat.getRoomInfo(bob, "t2plain@conference.zschat").isPasswordProtected());
        Host.quit(bob);
    }

    @Test
    public void mistakesAreRefused() {
        assertNotNull(Host.login("carol", "carol123"));
        CreateGroupChatActivity create = Host.show(CreateGroupChatActivity.class, null);
        EditText member = (EditText) create.findViewById(R.id.et_invite_member);
        create.findViewById(R.id.iv_invite).performClick();
        // An empty invitee is refused before the self check.
        assertEquals("请输入您要邀请的帐号", ShadowToast.getTextOfLatestToast());
        member.setText("carol");
        create.findViewById(R.id.iv_invite).performClick();
        assertEquals("不可以邀请自己", ShadowToast.getTextOfLatestToast());
        // Neither refused invitee is added to the list.
        assertEquals(0, ((ListView) create.findViewById(R.id.lv_invited_member)).getAdapter().getCount());
        // Each case is room name, password, confirmation and the expected toast; the room name is
        // checked after the passwords.
        String[][] cases = {{"t2bad", "", "", "密码不能为空！"}, {"t2bad", "a", "", "确认密码不能为空"},
                {"t2bad", "a", "b", "两次输入密码不一致"}, {"", "a", "a", "聊天室名称不能为空"}};
        for (String[] c : cases) {
            ((EditText) create.findViewById(R.id.roomName)).setText(c[0]);
            ((EditText) create.findViewById(R.id.et_inputPwd)).setText(c[1]);
            ((EditText) create.findViewById(R.id.et_confirmPwd)).setText(c[2]);
            // the build runs on its own thread: tap until its toast comes
            ShadowToast.reset();
            // The click repeats only while no toast has appeared, and the reset above means a
            // toast left by the previous case cannot match.
            assertTrue(Host.idleUntil(() -> {
                if (ShadowToast.getLatestToast() == null) {
                    create.findViewById(R.id.btn_confirm_build).performClick();
                }
                return c[3].equals(ShadowToast.getTextOfLatestToast());
            }, 5000));
        }
        // No case finishes the screen or records a joined room.
        assertFalse(create.isFinishing());
        assertTrue(MainApplication.hasJoined.isEmpty());
    }

    /** Fills CreateGroupChatActivity as the user does, taps build and opens the chat it starts. */
    static Activity create(String name, String password, boolean persistent, String... invitees) {
        // Shown with a null intent.
        CreateGroupChatActivity create = Host.show(CreateGroupChatActivity.class, null);
        ((EditText) create.findViewById(R.id.roomName)).setText(name);
        ((CheckBox) create.findViewById(R.id.cb_isSetPwd)).setChecked(password != null);
        ((CheckBox) create.findViewById(R.id.cb_persistent)).setChecked(persistent);
        if (password != null) {
            ((EditText) create.findViewById(R.id.et_inputPwd)).setText(password);
            ((EditText) create.findViewById(R.id.et_confirmPwd)).setText(password);
        }
        // Each invitee is typed and added with the invite button, one after another.
        for (String invitee : invitees) {
            ((EditText) create.findViewById(R.id.et_invite_member)).setText(invitee);
            create.findViewById(R.id.iv_invite).performClick();
        }
        create.findViewById(R.id.btn_confirm_build).performClick();
        // The activity finishes once the room is built; follow then returns the chat it started.
        assertTrue(Host.idleUntil(create::isFinishing, 10000));
        return Host.follow(create);
    }
}
