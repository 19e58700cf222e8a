/*
 * Tests the group chat detail screen, once as the room's owner and once as a plain member. Carol
 * acts through the app while bob and alice are raw XMPP clients. Each button on
 * GroupChatDetailActivity is tapped, its next screen is followed with Host.follow and any dialog
 * is answered with ChatTest.confirm. The outcome is checked through toasts, provider rows,
 * MainApplication.hasJoined and what the peers see of the room. List rows are read through
 * RequestsTest.row, so they are laid out before their views are searched.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zs.chat.Activity.AddMembersActivity;
import com.zs.chat.Activity.GroupChatDetailActivity;
import com.zs.chat.Activity.MainActivity;
import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Activity.ManaMembersActivity;
import com.zs.chat.Activity.MembersListActivity;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.start.Host;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RoomDetailsTest extends AppTestBase {

    @Test
    public void ownerManagesRoom() throws Exception {
        String jid = "t2detail@conference.zschat";
        XMPPConnection bob = peer("bob", "bob123");
        XMPPConnection alice = peer("alice", "alice123");
        // Alice's normal-type messages are collected from the start, so the room invitation sent
        // later is caught.
        PacketCollector invites = alice.createPacketCollector(new MessageTypeFilter(Message.Type.normal));
        assertNotNull(Host.login("carol", "carol123"));
        Activity chat = CreateRoomTest.create("t2detail", null, false);
        ((EditText) chat.findViewById(R.id.et_chat_content)).setText("清除我");
        // One message is sent so that there is a chat row for the clear-history step to delete.
        chat.findViewById(R.id.btn_chat_send).performClick();
        MultiUserChat bobRoom = new MultiUserChat(bob, jid);
        bobRoom.join("bob");
        MultiUserChat mine = MainApplication.hasJoined.get(jid);
        // Waits on carol's own room object until it sees bob, so the member list below shows both
        // people.
        assertTrue(Host.idleUntil(() -> mine.getOccupantsCount() == 2, 5000));
        GroupChatDetailActivity detail = detail(jid);
        // The detail screen shows only the room's local name, without the conference domain.
        assertEquals("t2detail", ((TextView) detail.findViewById(R.id.tv_groupid)).getText().toString());

        detail.findViewById(R.id.look_members).performClick();
        Activity members = Host.follow(detail);
        assertTrue(members instanceof MembersListActivity);
        List<String> names = nicks((ListView) members.findViewById(R.id.lv_look_member));
        // The member list must hold exactly bob and carol's own nickname in this room.
        assertTrue(names.contains("bob") && names.contains(MainApplication.hasJoineds.get(jid)) && names.size() == 2);

        String[] roster = {"t2x@zschat", "t2y@zschat"};
        // Two roster items without subscription give the friend picker popup something to list.
        rosterItems(false, roster);
        detail.findViewById(R.id.add_members).performClick();
        Activity add = Host.follow(detail);
        assertTrue(add instanceof AddMembersActivity);
        ((EditText) add.findViewById(R.id.et_friendId)).setText("alice");
        add.findViewById(R.id.iv_invite).performClick();
        add.findViewById(R.id.iv_chooseFriend).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView friends = (ListView) popup.findViewById(R.id.lv_pop_list);
        View row = friends.getAdapter().getView(0, null, friends);
        row.performClick();
        assertTrue(((CheckBox) row.findViewById(R.id.cb_item)).isChecked());
        // Passing the first row back as the recycled view checks that reuse does not carry its
        // checked state to the second item.
        row = friends.getAdapter().getView(1, row, friends);
        assertFalse(((CheckBox) row.findViewById(R.id.cb_item)).isChecked());
        popup.findViewById(R.id.btn_confirm).performClick();
        ListView chosen = (ListView) add.findViewById(R.id.lv_choosedList);
        // The confirmed choice appears as the first entry of the chosen list.
        assertEquals(friends.getAdapter().getItem(0), chosen.getAdapter().getItem(0));
        // The two roster items are removed again, and the call waits until they are gone.
        rosterItems(true, roster);
        add.findViewById(R.id.btn_invite).performClick();
        // Robolectric does not deliver activity results by itself, so the add screen's result is
        // handed to the detail screen by hand.
        shadowOf(detail).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // A room invitation arrives at alice sent from the room's JID.
        assertEquals(jid, ((Message) invites.nextResult(5000)).getFrom());

        detail.findViewById(R.id.mana_members).performClick();
        ManaMembersActivity manage = (ManaMembersActivity) Host.follow(detail);
        ListView manageList = (ListView) manage.findViewById(R.id.lv_mana_member);
        // Bob is selected and then removed after confirming. His client must then leave the room,
        // and one member is left both in the list and in the back_occ result.
        pick(manageList, "bob");
        manage.findViewById(R.id.remove_member).performClick();
        ChatTest.confirm();
        assertTrue(Host.idleUntil(() -> !bobRoom.isJoined(), 5000));
        assertEquals(1, manageList.getAdapter().getCount());
        assertEquals(1, shadowOf(manage).getResultIntent().getStringArrayListExtra("back_occ").size());

        assertEquals(1, ChatTest.count(DbProvider.chatUri, "msgTo='t2detail'"));
        // Clearing history deletes carol's chat rows for this room, matched by its local name.
        detail.findViewById(R.id.del_message).performClick();
        ChatTest.confirm();
        assertEquals(0, ChatTest.count(DbProvider.chatUri, "msgTo='t2detail'"));

        // As owner, disbanding succeeds: it shows a toast, returns to MainActivity and forgets the
        // room.
        detail.findViewById(R.id.disband_group).performClick();
        ChatTest.confirm();
        assertEquals("解散群成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MainApplication.hasJoined.containsKey(jid));
        // Alice can no longer look the room up, so it was destroyed on the server.
        assertTrue(gone(alice, jid));
        Host.quit(bob);
        Host.quit(alice);
    }

    @Test
    public void memberIsRefusedAndLeaves() throws Exception {
        String jid = "t2member@conference.zschat";
        XMPPConnection bob = peer("bob", "bob123");
        MultiUserChat room = RequestsTest.room(bob, "t2member", null);
        assertNotNull(Host.login("carol", "carol123"));
        // Carol joins bob's open room directly through the service, with no password.
        assertTrue(Host.service.agreeInvition(jid, null));
        String nick = MainApplication.hasJoineds.get(jid);
        Activity chat = ChatTest.open(jid);
        ((EditText) chat.findViewById(R.id.et_chat_content)).setText("我走了");
        chat.findViewById(R.id.btn_chat_send).performClick();
        GroupChatDetailActivity detail = detail(jid);

        // A plain member may not disband. The refusal is shown as a toast and the room stays
        // joined.
        detail.findViewById(R.id.disband_group).performClick();
        ChatTest.confirm();
        assertEquals("你无权执行此操作", ShadowToast.getTextOfLatestToast());
        assertTrue(MainApplication.hasJoined.containsKey(jid));

        detail.findViewById(R.id.mana_members).performClick();
        ManaMembersActivity manage = (ManaMembersActivity) Host.follow(detail);
        ListView manageList = (ListView) manage.findViewById(R.id.lv_mana_member);
        // Each pair is a nickname to remove and the toast expected when trying: bob because carol
        // is not the owner, and carol herself because nobody may remove themselves.
        String[][] picks = {{"bob", "您无权执行此操作"}, {nick, "您不能将自己移除聊天室"}};
        for (String[] p : picks) {
            pick(manageList, p[0]);
            manage.findViewById(R.id.remove_member).performClick();
            ChatTest.confirm();
            assertEquals(p[1], ShadowToast.getTextOfLatestToast());
            // Tapping again clears the selection, so the next attempt starts with only one member
            // selected.
            pick(manageList, p[0]);
        }
        assertEquals(2, manageList.getAdapter().getCount());
        // The refusals changed nothing on the server: bob's room still has two occupants.
        assertTrue(Host.idleUntil(() -> room.getOccupantsCount() == 2, 5000));

        // Leaving must also delete carol's chat and recent rows for this room, and bob's room
        // drops back to one occupant.
        detail.findViewById(R.id.exit_group).performClick();
        ChatTest.confirm();
        assertEquals("离开聊天室成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MainApplication.hasJoined.containsKey(jid));
        assertEquals(0, ChatTest.count(DbProvider.chatUri, "msgTo='t2member'"));
        assertEquals(0, ChatTest.count(DbProvider.recentUri, "msgChat='t2member'"));
        assertTrue(Host.idleUntil(() -> room.getOccupantsCount() == 1, 5000));
        for (Class<? extends Activity> screen : List.of(ManaMembersActivity.class, MembersListActivity.class)) {
            // Once the room is left, both member screens show a toast and finish at once when
            // opened for it.
            Activity left = Host.show(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("groupJid", jid));
            assertEquals("你已离开此聊天室", ShadowToast.getTextOfLatestToast());
            assertTrue(left.isFinishing());
        }
        Host.quit(bob);
    }

    /** Adds roster items of the logged-in user with no subscription, or removes them. */
    static void rosterItems(boolean remove, String... jids) {
        for (String jid : jids) {
            RosterPacket set = new RosterPacket();
            set.setType(IQ.Type.SET);
            RosterPacket.Item item = new RosterPacket.Item(jid, null);
            if (remove) {
                item.setItemType(RosterPacket.ItemType.remove);
            }
            set.addRosterItem(item);
            XMPPConnectionManger.conn.sendPacket(set);
        }
        assertTrue(Host.idleUntil(() -> (XMPPConnectionManger.conn.getRoster().getEntry(jids[jids.length - 1]) == null) == remove, 5000));
    }

    /**
     * Opens the detail screen for a room, passed as the groupJid extra.
     */
    private static GroupChatDetailActivity detail(String jid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatDetailActivity.class);
        intent.putExtra("groupJid", jid);
        return Host.show(GroupChatDetailActivity.class, intent);
    }

    /**
     * Reads each member row's nickname in adapter order, laying rows out through RequestsTest.row.
     */
    private static List<String> nicks(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) RequestsTest.row(list, i).findViewById(R.id.tv_memberNick)).getText().toString());
        }
        return names;
    }

    /** Taps the member row showing this nickname, which toggles its selection. */
    private static void pick(ListView list, String nick) {
        // The nickname must be in the list, since the index found picks the row that is tapped.
        int i = nicks(list).indexOf(nick);
        RequestsTest.row(list, i).findViewById(R.id.member_item).performClick();
    }

    /**
     * Reports the room as gone when the disco info lookup for it throws an XMPPException, and as
     * present when it returns.
     */
    private static boolean gone(XMPPConnection conn, String jid) {
        try {
            MultiUserChat.getRoomInfo(conn, jid);
            return false;
        } catch (XMPPException e) {
            return true;
        }
    }
}
