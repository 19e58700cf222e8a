/*
 * Drives the screen that lists friend requests and room invitations, end to end. A second client
 * for bob sends carol a subscription request and a room invitation, and the test waits until both
 * are stored as rows under subribeUri. It then taps agree or disagree on the rendered rows of
 * SubribeActivity and checks the app's answers from bob's side. The helpers room, manualPeer,
 * presences and row are static so RoomDetailsTest can reuse them. Each collector from presences is
 * opened before the request goes out, since a Smack collector only gathers packets that arrive
 * after it exists.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.SubribeActivity;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.start.Host;


import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;

public class RequestsTest extends AppTestBase {

    @Test
    public void agreeFriendAndInvitation() throws Exception {
        IncomingEventsTest.strangers("carol", "bob");
        assertNotNull(Host.login("carol", "carol123"));
        XMPPConnection bob = manualPeer("bob", "bob123");
        // Both collectors exist before createEntry, so carol's answers cannot arrive before
        // anything is listening for them.
        PacketCollector subscribed = presences(bob, "carol@zschat", Presence.Type.subscribed);
        PacketCollector subscribe = presences(bob, "carol@zschat", Presence.Type.subscribe);
        // Adding carol to bob's roster sends her a subscribe request, which the app stores as a
        // pending friend request.
        bob.getRoster().createEntry("carol@zschat", "", null);
        MultiUserChat room = room(bob, "t2req", "t2pw");
        room.invite("carol@zschat", "bob邀请您加入群聊");
        // Two pending rows are expected: the friend request and the room invitation.
        assertTrue(Host.idleUntil(() -> ChatTest.count(DbProvider.subribeUri, "subDeal='false'") == 2, 5000));
        // The invitation row keeps the room JID and its password, which is what agreeing needs to
        // join.
        assertEquals(1, ChatTest.count(DbProvider.subribeUri, "subFrom='t2req@conference.zschat' and subPwd='t2pw'"));
        SubribeActivity requests = Host.show(SubribeActivity.class, null);
        row(requests, "bob").findViewById(R.id.tv_deal_agree).performClick();
        // Agreeing is expected to both accept bob's request (subscribed) and ask back (subscribe).
        assertNotNull(subscribed.nextResult(5000));
        assertNotNull(subscribe.nextResult(5000));
        // The row stays in the list and switches to its handled view instead of disappearing.
        assertEquals(View.VISIBLE, row(requests, "bob").findViewById(R.id.tv_subrible_deal).getVisibility());
        // Type to means bob now holds a subscription to carol's presence, granted by her
        // subscribed answer.
        assertTrue(Host.idleUntil(() -> bob.getRoster().getEntry("carol@zschat").getType() == RosterPacket.ItemType.to, 5000));
        row(requests, "t2req").findViewById(R.id.tv_deal_agree).performClick();
        // Unlike a friend request, agreeing to an invitation closes the list and opens the room's
        // chat.
        assertTrue(requests.isFinishing());
        Activity chat = Host.follow(requests);
        assertTrue(chat instanceof ChatActivity);
        assertEquals("t2req@conference.zschat", chat.getIntent().getStringExtra("nowChat"));
        // The two occupants are bob and carol, so carol really joined.
        assertTrue(Host.idleUntil(() -> room.getOccupantsCount() == 2, 5000));
        Host.quit(bob);
    }

    @Test
    public void storedRequestsAndRefusals() throws Exception {
        IncomingEventsTest.strangers("carol", "bob");
        XMPPConnection bob = manualPeer("bob", "bob123");
        PacketCollector subscribed = presences(bob, "carol@zschat", Presence.Type.subscribed);
        PacketCollector unsubscribed = presences(bob, "carol@zschat", Presence.Type.unsubscribed);
        // The request is sent before carol logs in, so it has to reach her on login.
        bob.getRoster().createEntry("carol@zschat", "", null);
        assertNotNull(Host.login("carol", "carol123"));
        Presence again = new Presence(Presence.Type.subscribe);
        again.setTo("carol@zschat");
        // A second subscribe from bob; the total of two rows checked below shows the repeat adds
        // no extra row.
        bob.sendPacket(again);
        MultiUserChat room = room(bob, "t2rej", null);
        room.invite("carol@zschat", "bob邀请您加入群聊");
        assertTrue(Host.idleUntil(() -> ChatTest.count(DbProvider.subribeUri, null) == 2, 5000));
        assertEquals(1, ChatTest.count(DbProvider.subribeUri, "subFrom='bob@zschat' and subTo='carol' and subType='unhandle' and subDeal='false'"));
        // An open room stores no password for the invitation.
        assertEquals(1, ChatTest.count(DbProvider.subribeUri, "subFrom='t2rej@conference.zschat' and subPwd is null and subDeal='false'"));
        // Nothing has answered bob yet, so the request was not accepted automatically.
        assertNull(subscribed.pollResult());
        SubribeActivity requests = Host.show(SubribeActivity.class, null);
        row(requests, "bob").findViewById(R.id.tv_deal_disagree).performClick();
        row(requests, "t2rej").findViewById(R.id.tv_deal_disagree).performClick();
        assertEquals(2, ChatTest.count(DbProvider.subribeUri, "subType='disagree' and subDeal='true'"));
        // Refusing an invitation leaves the list open, whereas agreeing closed it.
        assertFalse(requests.isFinishing());
        assertEquals(View.GONE, row(requests, "t2rej").findViewById(R.id.layout_undeal).getVisibility());
        assertNull(XMPPConnectionManger.conn.getRoster().getEntry("bob@zschat"));
        assertNotNull(unsubscribed.nextResult(5000));
        // The pending status clears once carol's unsubscribed answer is processed, and the entry
        // ends with no subscription either way.
        assertTrue(Host.idleUntil(() -> bob.getRoster().getEntry("carol@zschat").getStatus() == null, 5000));
        assertEquals(RosterPacket.ItemType.none, bob.getRoster().getEntry("carol@zschat").getType());
        assertEquals(1, room.getOccupantsCount());
        // Swiping the first row and tapping its menu item is expected to delete that request from
        // both the list and the provider.
        swipeAndTapMenu((ListView) requests.findViewById(R.id.list_subribe), 0);
        assertEquals(1, ((ListView) requests.findViewById(R.id.list_subribe)).getAdapter().getCount());
        assertEquals(1, ChatTest.count(DbProvider.subribeUri, null));
        Host.quit(bob);
    }

    /** Swipes a row left as a finger would, then taps the first menu item the swipe shows. */
    static void swipeAndTapMenu(ListView list, int position) {
        // Each move repositions the list through row, so top and height are real on-screen values.
        ViewGroup row = (ViewGroup) row(list, position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, y, 0));
        // The finger goes down at x 1000 and moves in nine steps of 100 to x 100, a 900 pixel drag
        // to the left. All events share the down time t.
        for (int x = 900; x >= 100; x -= 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, y, 0));
        // The row's second child is the menu revealed by the swipe. A fully opened row is scrolled
        // by exactly the menu's width.
        ViewGroup menu = (ViewGroup) row.getChildAt(1);
        assertEquals(menu.getWidth(), row.getScrollX());
        menu.getChildAt(0).performClick();
    }

    /**
     * Finds the row whose sender text equals from exactly, laying the list out again for each
     * index. If nothing matches it throws an AssertionError naming the sender, so a missing
     * request fails with a message.
     */
    private static View row(SubribeActivity requests, String from) {
        ListView list = (ListView) requests.findViewById(R.id.list_subribe);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (from.equals(((TextView) row.findViewById(R.id.tv_subrible_from)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + from);
    }


    /** A room owned by the peer, open or with a password. */
    static MultiUserChat room(XMPPConnection owner, String name, String password) throws Exception {
        MultiUserChat muc = new MultiUserChat(owner, name + "@conference.zschat");
        // The room is created with the owner's local name as nickname, for example bob for
        // bob@zschat/Smack.
        muc.create(StringUtils.parseName(owner.getUser()));
        Form form = muc.getConfigurationForm().createAnswerForm();
        // Password protection is turned on only when a password is given, and the secret is set
        // only in that case.
        form.setAnswer("muc#roomconfig_passwordprotectedroom", password != null);
        if (password != null) {
            form.setAnswer("muc#roomconfig_roomsecret", password);
        }
        // Under the multi-user chat rules a newly created room stays locked until its
        // configuration form is submitted.
        muc.sendConfigurationForm(form);
        return muc;
    }

    /** The other person, answering subscription requests by hand. */
    static XMPPConnection manualPeer(String user, String password) throws Exception {
        return peer(user, password, Roster.SubscriptionMode.manual);
    }

    /** Collects the presences of one type that the peer receives from an account. */
    static PacketCollector presences(XMPPConnection conn, String from, Presence.Type type) {
        // Matching on the start of from accepts any resource, for example carol@zschat/Smack.
        // Presences with no sender are skipped.
        return conn.createPacketCollector(p -> p instanceof Presence && ((Presence) p).getType() == type
                && p.getFrom() != null && p.getFrom().startsWith(from));
    }

    /** The list's row at a position, laid out as on screen. */
    static View row(ListView list, int position) {
        // Measuring and laying the list out at 1080 by 6000 makes it create child views for the
        // rows that fit. A tall list lets far positions exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        // Children are numbered from the first visible position, so with first visible 2, position
        // 5 is child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
