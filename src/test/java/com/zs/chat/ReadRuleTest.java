/*
 * Checks the msgIsRead flag of recent rows against the chat that is open at the time. readState
 * waits for a message's recent row and returns its flag. The live test sends from alice directly
 * and from carol through a room: with no chat open both are unRead, and opening either chat marks
 * only its own messages Read. The offline test queues two messages before bob's service starts,
 * opens alice's chat, and expects only alice's message to be Read.
 */
package com.zs.chat;

import static com.zs.chat.ChatTest.open;
import static com.zs.chat.IncomingEventsTest.await;
import static com.zs.chat.IncomingEventsTest.friends;
import static com.zs.chat.MessageBodiesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.start.Host;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/** The recent row of a received message is read only while ChatActivity is on top with that chat open. */
public class ReadRuleTest extends AppTestBase {

    /**
     * The room address matches the t4read room that carol creates below.
     */
    private static final String ROOM = "t4read@conference.zschat";

    private static String readState(long id) throws InterruptedException {
        ContentValues row = await(1, "recentRecord", "msgId=?", String.valueOf(id)).get(0);
        return row.getAsString("msgIsRead");
    }

    @Test
    public void liveMessagesAreReadOnlyInTheirOpenChat() throws Exception {
        XMPPConnection alice = friends("alice", "bob");
        XMPPConnection carol = peer("carol", "carol123");
        RequestsTest.room(carol, "t4read", null);
        assertNotNull(Host.login("bob", "bob123"));
        // Bob joins the room so that carol's room messages reach him.
        assertTrue(Host.service.agreeInvition(ROOM, null));
        assertEquals("unRead", readState(send(alice, "bob@zschat", "text", "a", "bob")));
        assertEquals("unRead", readState(send(carol, ROOM, "text", "b", "t4read")));

        // With alice's chat open, alice's next message is Read while the room message stays
        // unRead.
        open("alice@zschat");
        assertEquals("Read", readState(send(alice, "bob@zschat", "text", "c", "bob")));
        assertEquals("unRead", readState(send(carol, ROOM, "text", "d", "t4read")));

        open(ROOM);
        assertEquals("Read", readState(send(carol, ROOM, "text", "e", "t4read")));
        assertEquals("unRead", readState(send(alice, "bob@zschat", "text", "f", "bob")));
        Host.quit(alice);
        Host.quit(carol);
    }

    @Test
    public void offlineMessagesFetchedByAnOpenChatAreReadForThatChatOnly() throws Exception {
        XMPPConnection alice = friends("alice", "bob");
        XMPPConnection carol = peer("carol", "carol123");
        long fromAlice = send(alice, "bob@zschat", "text", "g", "bob");
        long fromCarol = send(carol, "bob@zschat", "text", "h", "bob");
        // No Host.login is used here: only credentials are saved before the service starts, and
        // alice's chat is opened right away, so the queued messages are handled with that chat on
        // top.
        SharePrefrenceUtil.setUserId("bob");
        SharePrefrenceUtil.setPassword("bob123");
        Host.startService();
        open("alice@zschat");
        assertEquals("Read", readState(fromAlice));
        assertEquals("unRead", readState(fromCarol));
        // The message from carol, who is not bob's friend here, still gets a recent row under
        // bob's login.
        assertEquals("bob", await(1, "recentRecord", "msgId=?", String.valueOf(fromCarol)).get(0).getAsString("msgLoginUser"));
        Host.quit(alice);
        Host.quit(carol);
    }
}
