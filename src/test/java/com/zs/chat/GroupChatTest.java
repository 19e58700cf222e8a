/*
 * Runs carol through one group-chat room on a live server. bob creates the room, and carol joins
 * through the service's invitation accept. She then sends a message from the chat screen and
 * receives one from bob; both must land in the chat table and in the list. The more button must
 * open the room detail screen with the room jid, and a kick by bob must close the chat and remove
 * the room from MainApplication.hasJoined.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.GroupChatDetailActivity;
import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.start.Host;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Test;

public class GroupChatTest extends AppTestBase {

    @Test
    public void roomChatUntilKicked() throws Exception {
        String jid = "t2group@conference.zschat";
        XMPPConnection bob = peer("bob", "bob123");
        MultiUserChat room = RequestsTest.room(bob, "t2group", null);
        assertNotNull(Host.login("carol", "carol123"));
        assertTrue(Host.service.agreeInvition(jid, null));
        // hasJoineds maps the room jid to the nickname carol joined with; her messages then arrive
        // as jid/nick, and the same nickname is used for the kick.
        String nick = MainApplication.hasJoineds.get(jid);
        ChatActivity chat = ChatTest.open(jid);
        ((EditText) chat.findViewById(R.id.et_chat_content)).setText("大家好");
        chat.findViewById(R.id.btn_chat_send).performClick();
        Message got = room.nextMessage(5000);
        assertEquals(jid + "/" + nick, got.getFrom());
        // The body is JSON whose toUser holds the room's local name t2group, not the full room
        // jid.
        JSONObject body = new JSONObject(got.getBody());
        assertEquals("大家好", body.getString("content"));
        assertEquals("t2group", body.getString("toUser"));
        ChatTest.say(bob, jid, Message.Type.groupchat, ChatTest.body("text", "欢迎", "bob", "t2group"));
        assertTrue(Host.idleUntil(() -> ChatTest.count(DbProvider.chatUri, "msgContent='欢迎'") == 1, 5000));
        assertEquals(1, ChatTest.count(DbProvider.chatUri, "msgContent='大家好'"));
        ListView list = (ListView) chat.findViewById(R.id.lv_chat);
        Host.idle();
        // Two rows are expected, carol's message and then bob's; bob's row uses the received group
        // layout, which also shows the sender's name.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("欢迎", ChatTest.text(list, 1, R.id.text_content_jieshou_group));
        assertEquals("bob", ChatTest.text(list, 1, R.id.text_left_fromuser));
        chat.findViewById(R.id.iv_more).performClick();
        Intent detail = shadowOf(chat).getNextStartedActivity();
        assertEquals(GroupChatDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(jid, detail.getStringExtra("groupJid"));
        room.kickParticipant(nick, "t2");
        assertTrue(Host.idleUntil(chat::isFinishing, 5000));
        assertFalse(MainApplication.hasJoined.containsKey(jid));
        Host.quit(bob);
    }
}
