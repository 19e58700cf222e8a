/*
 * Checks the friendStatus number written to the friend table at bob's login for each presence his
 * friends carry. Carol and alice, both befriended with bob, take turns setting presences in rounds
 * of two. Each round starts the service, logs bob in, waits for the matching friend rows and
 * resets Host. The After hook ends the carol friendship again.
 */
package com.zs.chat;

import static com.zs.chat.IncomingEventsTest.await;
import static com.zs.chat.IncomingEventsTest.friends;
import static com.zs.chat.IncomingEventsTest.strangers;

import com.zs.chat.start.Host;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;

/** The friend table written at login (UserManager) holds each friend's presence as 0 to 4. */
public class PresenceStatusTest extends AppTestBase {

    /**
     * The expected pairs are chat 2, away 3, dnd 4, unavailable 0 and available 1.
     */
    @Test
    public void loginStoresFriendsStatusByPresence() throws Exception {
        XMPPConnection carol = friends("carol", "bob");
        XMPPConnection alice = friends("alice", "bob");
        XMPPConnection[] who = {carol, alice, carol, alice, carol};
        Presence.Mode[] modes = {Presence.Mode.chat, Presence.Mode.away, Presence.Mode.dnd, null,
                Presence.Mode.available};
        int[] status = {2, 3, 4, 0, 1};
        // The who array alternates carol and alice, so a round of two sets each account at most
        // once; for i = 4, end = min(6, 5) = 5 and only carol's available presence is tested.
        for (int i = 0; i < who.length; i += 2) {
            int end = Math.min(i + 2, who.length);
            for (int j = i; j < end; j++) {
                // A null mode stands for going offline, so an unavailable presence is sent.
                who[j].sendPacket(modes[j] == null ? new Presence(Presence.Type.unavailable)
                        : new Presence(Presence.Type.available, null, 0, modes[j]));
                new VCard().load(who[j]); // a round trip: the server has taken the presence
            }
            Host.startService();
            Host.service.login("bob", "bob123");
            for (int j = i; j < end; j++) {
                // The resource is stripped from the full address so that the bare jid matches the
                // friend table.
                String jid = who[j].getUser().replaceAll("/.*", "");
                await(1, "friend", "jid=? and friendStatus=?", jid, String.valueOf(status[j]));
            }
            // Resetting after each round makes the next login write the friend table afresh.
            Host.reset();
        }
        Host.quit(carol);
        Host.quit(alice);
    }

    @After
    public void unfriend() throws Exception {
        strangers("bob", "carol");
    }
}
