package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.CreateGroupChatActivity;
import com.zs.chat.Activity.MainApplication;
import com.zs.chat.start.Host;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CreateRoomJobTest extends JobBase {

    @Test
    public void createdRoomIsConfiguredAndInvitesGoOut() throws Exception {
        XMPPConnection bob = peer("bob", "bob123");
        PacketCollector invites = bob.createPacketCollector(new AndFilter(new PacketTypeFilter(Message.class),
                new PacketExtensionFilter("x", "http://jabber.org/protocol/muc#user")));
        assertNotNull(Host.login("carol", "carol123"));
        Activity chat = create("t2create", "t2pw", true, "bob");
        assertEquals("创建群聊成功", ShadowToast.getTextOfLatestToast());
        assertTrue(chat instanceof ChatActivity);
        assertEquals("t2create@conference.zschat", chat.getIntent().getStringExtra("nowChat"));
        assertTrue(MainApplication.hasJoined.get("t2create@conference.zschat").isJoined());
        Message invite = (Message) invites.nextResult(5000);
        assertEquals("t2create@conference.zschat", invite.getFrom());
        RoomInfo info = MultiUserChat.getRoomInfo(bob, "t2create@conference.zschat");
        assertTrue(info.isPasswordProtected());
        assertTrue(info.isPersistent());
        assertEquals(1, info.getOccupantsCount());
        Host.quit(bob);
    }

    @Test
    public void mistakesAreRefused() {
        assertNotNull(Host.login("carol", "carol123"));
        CreateGroupChatActivity create = Host.show(CreateGroupChatActivity.class, null);
        EditText member = (EditText) create.findViewById(R.id.et_invite_member);
        create.findViewById(R.id.iv_invite).performClick();
        assertEquals("请输入您要邀请的帐号", ShadowToast.getTextOfLatestToast());
        member.setText("carol");
        create.findViewById(R.id.iv_invite).performClick();
        assertEquals("不可以邀请自己", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) create.findViewById(R.id.lv_invited_member)).getAdapter().getCount());
        String[][] cases = {{"t2bad", "", "", "密码不能为空！"}, {"t2bad", "a", "", "确认密码不能为空"},
                {"t2bad", "a", "b", "两次输入密码不一致"}, {"", "a", "a", "聊天室名称不能为空"}};
        for (String[] c : cases) {
            ((EditText) create.findViewById(R.id.roomName)).setText(c[0]);
            ((EditText) create.findViewById(R.id.et_inputPwd)).setText(c[1]);
            ((EditText) create.findViewById(R.id.et_confirmPwd)).setText(c[2]);
            create.findViewById(R.id.btn_confirm_build).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(create.isFinishing());
        assertTrue(MainApplication.hasJoined.isEmpty());
    }

    /** Fills CreateGroupChatActivity as the user does, taps build and opens the chat it starts. */
    static Activity create(String name, String password, boolean persistent, String... invitees) {
        CreateGroupChatActivity create = Host.show(CreateGroupChatActivity.class, null);
        ((EditText) create.findViewById(R.id.roomName)).setText(name);
        ((CheckBox) create.findViewById(R.id.cb_isSetPwd)).setChecked(password != null);
        ((CheckBox) create.findViewById(R.id.cb_persistent)).setChecked(persistent);
        if (password != null) {
            ((EditText) create.findViewById(R.id.et_inputPwd)).setText(password);
            ((EditText) create.findViewById(R.id.et_confirmPwd)).setText(password);
        }
        for (String invitee : invitees) {
            ((EditText) create.findViewById(R.id.et_invite_member)).setText(invitee);
            create.findViewById(R.id.iv_invite).performClick();
        }
        create.findViewById(R.id.btn_confirm_build).performClick();
        assertTrue(create.isFinishing());
        return Host.follow(create);
    }
}
