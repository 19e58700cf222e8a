/*
 * Checks what the service stores from incoming message bodies in the app's JSON format. send
 * builds a body that carries every optional field, chooses groupchat or chat from the recipient
 * address, and returns the msgId used to find the stored rows. The first test sends eight
 * messages, two of each kind, half before bob logs in and half after, then checks each chatRecord
 * and recentRecord row. The second test checks that bob's own room message, echoed back by the
 * room, is stored only once.
 */
package com.zs.chat;

import static com.zs.chat.IncomingEventsTest.await;
import static com.zs.chat.IncomingEventsTest.friends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.EditText;

import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.start.Host;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Test;

public class MessageBodiesTest extends AppTestBase {

    /**
     * Seeded from the clock and increased before each use, so the ids are distinct and increasing
     * within a run.
     */
    private static long lastId = System.currentTimeMillis();

    /** Sends a body in the app's format (as ChatActivity writes it) from the peer; returns its msgId. */
    static long send(XMPPConnection from, String to, String type, String content, String toUser) throws Exception {
        // createTime is 5000 below the id; for id 10000 the stored msgCreateTime must be 5000.
        long id = ++lastId;
        // Any address containing "@conference." is treated as a room and gets
        // Message.Type.groupchat.
        boolean room = to.contains("@conference.");
        JSONObject json = new JSONObject().put("msgId", id).put("msgType", type).put("createTime", id - 5000)
                .put("content", content).put("fromUser", from.getUser().replaceAll("@.*", "")).put("toUser", toUser)
                .put("voiceTime", "7").put("longitude", "116.39").put("latitude", "39.91")
                .put("location", "东长安街1号").put("locationPath", "天安门");
        Message m = new Message(to, room ? Message.Type.groupchat : Message.Type.chat);
        m.setBody(json.toString());
        from.sendPacket(m);
        return id;
    }

    @Test
    public void offlineAndLiveBodiesOfEachTypeAreStored() throws Exception {
        XMPPConnection alice = friends("alice", "bob");
        // Each entry holds the type, the content sent, and the summary expected in the recent row.
        String[][] kinds = {{"text", "你好", "你好"}, {"image", "http://127.0.0.1/a.png", "[图片消息]"},
                {"voice", "http://127.0.0.1/a.amr", "[语音消息]"}, {"location", "北京市东城区", "[位置消息]"}};
        long[] ids = new long[8];
        for (int i = 0; i < 8; i++) {
            // Bob logs in only before message 4, so messages 0 to 3 wait as offline messages and 4
            // to 7 arrive live.
            if (i == 4) {
                assertNotNull(Host.login("bob", "bob123"));
            }
            // i % 4 cycles through the kinds; for example i = 5 sends an image.
            ids[i] = send(alice, "bob@zschat", kinds[i % 4][0], kinds[i % 4][1], "bob");
        }
        for (int i = 0; i < 8; i++) {
            String[] k = kinds[i % 4];
            ContentValues c = await(1, "chatRecord", "msgId=?", String.valueOf(ids[i])).get(0);
            assertEquals(k[0], c.getAsString("msgType"));
            assertEquals(k[1], c.getAsString("msgContent"));
            assertEquals("alice", c.getAsString("msgFrom"));
            assertEquals("bob", c.getAsString("msgTo"));
            assertEquals(ids[i] - 5000, (long) c.getAsLong("msgCreateTime"));
            boolean voice = k[0].equals("voice");
            boolean location = k[0].equals("location");
            // Every body carries voice and location fields, but only voice rows keep the voice
            // time and the unRead flag, and only location rows keep the coordinates and place
            // names.
            assertEquals(voice ? "7" : null, c.getAsString("strVoiceTime"));
            assertEquals(voice ? "unRead" : null, c.getAsString("msgIsRead"));
            assertEquals(location ? "116.39" : null, c.getAsString("Longitude"));
            assertEquals(location ? "39.91" : null, c.getAsString("Latitude"));
            assertEquals(location ? "东长安街1号" : null, c.getAsString("Location"));
            assertEquals(location ? "天安门" : null, c.getAsString("locationPath"));
            ContentValues r = await(1, "recentRecord", "msgId=?", String.valueOf(ids[i])).get(0);
            assertEquals(k[0], r.getAsString("msgType"));
            // The recent row shows the summary for media types and the text itself for text
            // messages.
            assertEquals(k[2], r.getAsString("msgContent"));
            assertEquals("alice", r.getAsString("msgChat"));
            assertEquals("bob", r.getAsString("msgLoginUser"));
            assertEquals("false", r.getAsString("msgIsGroupChat"));
        }
        Host.quit(alice);
    }

    @Test
    public void ownGroupchatEchoIsStoredOnce() throws Exception {
        XMPPConnection alice = peer("alice", "alice123");
        String room = "t4echo@conference.zschat";
        MultiUserChat muc = RequestsTest.room(alice, "t4echo", null);
        assertNotNull(Host.login("bob", "bob123"));
        assertTrue(Host.service.agreeInvition(room, null));
        ChatActivity chat = ChatTest.open(room);
        ((EditText) chat.findViewById(R.id.et_chat_content)).setText("t4 回声");
        chat.findViewById(R.id.btn_chat_send).performClick();
        // Waits up to 10 s for alice's connection to receive bob's room message, which proves the
        // send reached the room.
        Message got = muc.nextMessage(10000);
        assertNotNull(got);
        assertTrue(got.getBody().contains("t4 回声"));
        // Alice's reply is sent after bob's message and awaited before bob's rows are counted,
        // giving the echo of bob's own message time to be handled.
        long id = send(alice, room, "text", "t4 收到", "t4echo");
        ContentValues fromAlice = await(1, "chatRecord", "msgId=?", String.valueOf(id)).get(0);
        assertEquals("alice", fromAlice.getAsString("msgFromJid"));
        assertEquals("true", await(1, "recentRecord", "msgId=?", String.valueOf(id)).get(0).getAsString("msgIsGroupChat"));
        // Exactly one chat row and one recent row carry bob's text, so the echo did not add a
        // second copy.
        assertEquals(1, await(1, "chatRecord", "msgContent=?", "t4 回声").size());
        assertEquals(1, await(1, "recentRecord", "msgContent=?", "t4 回声").size());
        Host.quit(alice);
    }
}
