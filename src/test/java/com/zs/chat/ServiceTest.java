/*
 * Tests the background service's connection handling and its alerts for new messages, against a
 * local server. Covered are reconnect alarms with backoff, being pushed offline and logging in
 * again after a network change, and the keep-alive ping with its pong timeout. Also covered are
 * logging in again with no screen bound, destroyed screens staying silent, and the sound,
 * vibration and notification for incoming chat messages. Alarms are found by the action of their
 * PendingIntent and fired by hand through ShadowAlarmManager. Host.idle or Host.idleUntil follows
 * each trigger, so the work it posts actually runs.
 */
package com.zs.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import com.zs.chat.Activity.AddMembersActivity;
import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.EditInfoActivity;
import com.zs.chat.Activity.FriendDetailActivity;
import com.zs.chat.Activity.GroupChatDetailActivity;
import com.zs.chat.Activity.MainActivity;
import com.zs.chat.Activity.MineActivity;
import com.zs.chat.Listener.mConnectionListener;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.start.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ServiceTest extends AppTestBase {

    /**
     * Actions carried by the service's alarms; alarm looks a scheduled alarm up by these strings.
     */
    private static final String RECONNECT = "com.zs.chat.RECONNECT_ALARM";
    private static final String PING = "com.zs.chat.PING_ALARM";
    private static final String PONG = "com.zs.chat.PONG_TIMEOUT_ALARM";

    @Test
    public void reconnectBacksOffOnlyWhileAutoConnectIsOn() {
        MService service = Host.startService();
        // Stored credentials with auto connect on stand in for an earlier login, without
        // connecting.
        SharePrefrenceUtil.setUserId("alice");
        SharePrefrenceUtil.setPassword("alice123");
        SharePrefrenceUtil.setAutoConnect(true);
        SharePrefrenceUtil.setRememberPassword(true);
        mConnectionListener lost = new mConnectionListener(service);
        // Each failure doubles the reconnect delay from 5 seconds up to a cap of 600: after 320
        // the next doubling would give 640, which is cut to 600 and stays there.
        for (int seconds : new int[]{5, 10, 20, 40, 80, 160, 320, 600, 600}) {
            fail(lost, "Connection reset");
            // Half a second of slack covers the time that passes between scheduling and measuring.
            assertEquals(seconds, delay(alarm(RECONNECT)), 0.5);
        }
        ScheduledAlarm pending = alarm(RECONNECT);
        // Auto connect is turned off after the alarm is scheduled, so firing it must not connect.
        SharePrefrenceUtil.setAutoConnect(false);
        alarms().fireAlarm(pending);
        Host.idle();
        assertNull(XMPPConnectionManger.conn);
        fail(lost, "Connection reset");
        assertNull(alarm(RECONNECT));
        SharePrefrenceUtil.setAutoConnect(true);
        fail(lost, "Connection reset");
        assertNotNull(alarm(RECONNECT));
        // Logging out cancels a pending reconnect alarm.
        service.logout();
        Host.idle();
        assertNull(alarm(RECONNECT));
        SharePrefrenceUtil.setAutoConnect(true);
        // A failed authentication schedules no reconnect and turns auto connect off.
        fail(lost, "SASLError using DIGEST-MD5: not-authorized");
        assertNull(alarm(RECONNECT));
        assertFalse(SharePrefrenceUtil.getAutoConnect());
    }

    @Test
    public void lostSessionReconnectsAndNetworkChangeLogsInAgain() throws Exception {
        assertNotNull(Host.login("alice", "alice123"));
        // A second login as alice, using the resource Smack, after which the app is expected to
        // report being pushed offline.
        XMPPConnection other = client("alice", "alice123", "Smack");
        try {
            assertTrue(Host.idleUntil(() -> "此账号已在别处登录，你已被迫下线！".equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertFalse(Host.service.isActive());
            ScheduledAlarm again = alarm(RECONNECT);
            // The first reconnect after being pushed offline comes 5 seconds later.
            assertEquals(5, delay(again), 0.5);
            alarms().fireAlarm(again);
            assertTrue(Host.idleUntil(() -> "已连接到服务器".equals(ShadowToast.getTextOfLatestToast()), 20000));
            assertTrue(Host.service.isActive());
            // Reconnecting in turn pushes the other client off.
            assertTrue(Host.idleUntil(() -> !other.isConnected(), 5000));
        } finally {
            Host.quit(other);
        }

        // No active network, keeping the previous one so it can be restored.
        NetworkInfo network = network(null);
        Host.quit(XMPPConnectionManger.conn);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        // With no network, the connectivity change ends in a toast and an inactive service, with
        // no reconnect alarm.
        assertEquals("当前账号出现异常，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(Host.service.isActive());
        assertNull(alarm(RECONNECT));
        network(network);
        // With the network back, the same broadcast logs in again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.idleUntil(() -> "已连接到服务器".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(Host.service.isActive());
    }

    @Test
    public void pingIsAnsweredAndMissingPongLogsOut() {
        assertNotNull(Host.login("alice", "alice123"));
        XMPPConnection conn = XMPPConnectionManger.conn;
        List<String> sent = new CopyOnWriteArrayList<>();
        List<String> answered = new CopyOnWriteArrayList<>();
        // Records the IDs of outgoing pings and of every incoming IQ, since a reply carries the ID
        // of its request.
        conn.addPacketSendingListener(p -> sent.add(p.getPacketID()), new PacketTypeFilter(Ping.class));
        conn.addPacketListener(p -> answered.add(p.getPacketID()), new PacketTypeFilter(IQ.class));
        // The ping alarm repeats every 180000 ms, which is three minutes.
        assertEquals(180000, alarm(PING).interval);
        alarms().fireAlarm(alarm(PING));
        // A ping answered in time leaves no pong-timeout alarm behind.
        assertTrue(Host.idleUntil(() -> sent.size() == 1 && answered.contains(sent.get(0)) && alarm(PONG) == null, 10000));

        // From here each ping goes out with the fixed ID t3-lost. The server's reply arrives under
        // that ID, yet the pong-timeout alarm is still expected.
        conn.addPacketInterceptor(p -> p.setPacketID("t3-lost"), new PacketTypeFilter(Ping.class));
        alarms().fireAlarm(alarm(PING));
        assertTrue(Host.idleUntil(() -> answered.contains("t3-lost"), 10000));
        ScheduledAlarm pong = alarm(PONG);
        // The pong timeout is set 33 seconds out.
        assertEquals(33, delay(pong), 0.5);
        alarms().fireAlarm(pong);
        // Firing the timeout drops the connection: the manager's connection becomes null and the
        // old one is closed.
        assertTrue(Host.idleUntil(() -> XMPPConnectionManger.conn == null, 5000));
        assertFalse(conn.isConnected());
        // A plain login afterwards must succeed again.
        Host.service.login("alice", "alice123");
        assertTrue(LoginTest.toastSaid("已连接到服务器"));
    }

    @Test
    public void loginWithNoScreenListeningCanBeTriedAgain() throws Exception {
        XMPPConnection bob = ContactsTest.befriend();
        try {
            // Only the service is started, so no screen is bound to it.
            Host.startService();
            // Online, offline, then online again checks that logging in works again after a
            // dropped connection with no screen listening.
            aliceOnline(bob);
            aliceOffline(bob);
            aliceOnline(bob);
        } finally {
            Host.quit(bob);
        }
    }

    @Test
    public void closedScreensNoLongerHearConnectionStates() throws Exception {
        Host.quit(ContactsTest.befriend());
        Application app = RuntimeEnvironment.getApplication();
        // Screens that are each opened, put in the background and destroyed in turn; two of them
        // need the extra that names their room or friend.
        Intent[] screens = {new Intent(app, MainActivity.class), new Intent(app, MineActivity.class), new Intent(app, EditInfoActivity.class),
                new Intent(app, AddMembersActivity.class), new Intent(app, GroupChatDetailActivity.class).putExtra("groupJid", "t3@conference.zschat"),
                new Intent(app, FriendDetailActivity.class).putExtra("jid", "bob@zschat")};
        assertNotNull(Host.login("alice", "alice123"));
        XMPPConnection live = XMPPConnectionManger.conn;
        for (Intent screen : screens) {
            Class<? extends Activity> type = Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
            // destroyed while still bound: Robolectric, unlike Android, calls onServiceDisconnected when a screen unbinds
            Robolectric.buildActivity(type, screen).setup().windowFocusChanged(true).pause().destroy();
            // Cleared so that only a toast from this round can fail the check.
            ShadowToast.reset();
            // the service reports a lost connection
            XMPPConnectionManger.conn = null;
            // The connection is nulled only while the failure is posted, then restored so the next
            // screen starts on a live connection.
            Host.service.postConnectionFailed("t3 lost");
            Host.idle();
            XMPPConnectionManger.conn = live;
            // The screen's simple name is the failure message, telling which screen still reacted.
            assertNull(type.getSimpleName(), ShadowToast.getLatestToast());
        }
    }

    /** Logs the service in as alice unless it is, and waits until bob sees her online. */
    private static void aliceOnline(XMPPConnection bob) {
        // The condition calls login again on every poll while the service is inactive, so a failed
        // attempt is retried until the 10 second limit.
        assertTrue(Host.idleUntil(() -> {
            if (!Host.service.isActive()) {
                Host.service.login("alice", "alice123");
            }
            return bob.getRoster().getPresence("alice@zschat").isAvailable();
        }, 10000));
    }

    /** Drops alice's connection, as a lost network does, and waits until bob sees her gone. */
    private static void aliceOffline(XMPPConnection bob) {
        Host.quit(XMPPConnectionManger.conn);
        assertTrue(Host.idleUntil(() -> !bob.getRoster().getPresence("alice@zschat").isAvailable(), 5000));
    }

    @Test
    public void newMessagePlaysSoundVibratesAndNotifies() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // An empty media info for any source lets every player start; the create listener keeps
        // each player's shadow for the checks below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        assertNotNull(Host.login("alice", "alice123"));
        Application app = RuntimeEnvironment.getApplication();
        // Recent chats are emptied, so the unread counts start from zero.
        app.getContentResolver().delete(DbProvider.recentUri, null, null);
        NotificationManager notifications = (NotificationManager) Host.service.getSystemService(Context.NOTIFICATION_SERVICE);
        XMPPConnection bob = peer("bob", "bob123");
        try {
            send(bob, "t3 hello");
            // With one unread message, notification 1 shows its text and opens the chat with bob.
            assertTrue(Host.idleUntil(() -> text(shadowOf(notifications).getNotification(1)).equals("t3 hello"), 10000));
            Intent open = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
            assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("bob@zschat", open.getStringExtra("nowChat"));
            // The sound is the raw resource office, addressed by its android.resource URI.
            assertEquals(DataSource.toDataSource("android.resource://com.zs.chat/" + R.raw.office), players.get(0).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
            Vibrator vibrator = (Vibrator) Host.service.getSystemService(Context.VIBRATOR_SERVICE);
            assertArrayEquals(new long[]{500, 500, 500, 500}, shadowOf(vibrator).getPattern());

            ContentValues carol = new ContentValues();
            for (String[] v : new String[][]{{"msgId", "1"}, {"msgContent", "earlier"}, {"msgChat", "carol"},
                    {"msgLoginUser", "alice"}, {"msgIsRead", "unRead"}, {"msgIsGroupChat", "false"}}) {
                carol.put(v[0], v[1]);
            }
            // An unread recent row from carol is added, so the next message gives a summary: two
            // friends, with bob's two messages and carol's one row making three unread.
            app.getContentResolver().insert(DbProvider.recentUri, carol);
            send(bob, "t3 again");
            assertTrue(Host.idleUntil(() -> text(shadowOf(notifications).getNotification(1)).equals("共2位好友，发来3条未读消息"), 10000));
            Notification several = shadowOf(notifications).getNotification(1);
            // The summary notification has a generic title and opens MainActivity rather than one
            // chat.
            assertEquals("您有新消息点击查看", several.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(MainActivity.class.getName(), shadowOf(several.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            Host.quit(bob);
        }
    }

    /**
     * Calls the listener's error callback directly, as a dropped socket would, then idles so
     * whatever it scheduled is visible.
     */
    private static void fail(mConnectionListener listener, String reason) {
        listener.connectionClosedOnError(new Exception(reason));
        Host.idle();
    }

    /**
     * The body is a JSON object with message id, type, times, content and both user names, sent as
     * a chat message to alice@zschat.
     */
    private static void send(XMPPConnection from, String content) throws Exception {
        JSONObject body = new JSONObject().put("msgId", System.currentTimeMillis()).put("msgType", "text")
                .put("createTime", System.currentTimeMillis()).put("content", content).put("fromUser", "bob").put("toUser", "alice");
        Message message = new Message("alice@zschat", Message.Type.chat);
        message.setBody(body.toString());
        from.sendPacket(message);
    }

    private static String text(Notification n) {
        // Gives an empty string while no notification has been posted yet, so the polling equals
        // check cannot fail on null.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static XMPPConnection client(String user, String password, String resource) throws Exception {
        // A separate client on the local server's port with TLS disabled, logging in with an
        // explicit resource.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", port, "zschat");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection conn = new XMPPConnection(config);
        conn.connect();
        conn.login(user, password, resource);
        return conn;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.service.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent's saved intent has this action, or
     * null when none is scheduled.
     */
    private static ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    private static double delay(ScheduledAlarm alarm) {
        // Seconds from now until the alarm fires; for example, a trigger 5000 ms ahead gives 5.0.
        return (alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0;
    }

    /** Sets the active network of the app and of the service; returns the one before. */
    private static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = cm.getActiveNetworkInfo();
        // Both the app's and the service's ConnectivityManager are set, so either context sees the
        // same network.
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf((ConnectivityManager) Host.service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        return before;
    }
}
