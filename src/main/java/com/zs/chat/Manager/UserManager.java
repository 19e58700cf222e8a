/*
 * Manages one XMPP login session for the chat service: it logs in through XMPPConnectionManger,
 * stores the account and its vCard data in preferences, and moves the server's offline messages
 * into the chat and recent-contact tables of DbProvider. It also attaches the message, presence,
 * roster, invitation and pong listeners, and copies a snapshot of the roster into the friend and
 * group tables. A keep-alive sends an XMPP ping on a repeating alarm and ends the session if no
 * reply arrives in time. State is shared through the static singleton, the static mRoster,
 * XMPPConnectionManger.conn and MainApplication's maps. login must run before the listeners or
 * alarms exist; logout undoes them.
 */
package com.zs.chat.Manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Beans.MyMessage;
import com.zs.chat.Beans.ParentItem;
import com.zs.chat.Database.DbUtils;
import com.zs.chat.Listener.mConnectionListener;
import com.zs.chat.Listener.mInvitationListener;
import com.zs.chat.Listener.mMessageListener;
import com.zs.chat.Listener.mPacketSendFailedListener;
import com.zs.chat.Listener.mPresenceListener;
import com.zs.chat.Listener.mRosterListener;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.FileUtil;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.carbons.Carbon;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * A process-wide singleton bound to the MService passed on first use. After logout it keeps no
 * service, so callers must use clearInstance before getting a usable instance again.
 */
public class UserManager
{
    /**
     * These action strings name both the broadcast intents and the IntentFilters of the receivers,
     * so each alarm reaches only its own receiver.
     */
    private static final String  PING_ALARM          = "com.zs.chat.PING_ALARM";
    private static final String  PONG_TIMEOUT_ALARM  = "com.zs.chat.PONG_TIMEOUT_ALARM";
    public static final String   onDestroyAction     = "com.zsChat.onDestroy";
    /**
     * Milliseconds. The pong deadline is this plus 3000, which is 33000 ms after a ping is sent.
     */
    private static final int PACKET_TIMEOUT = 30000;
    /**
     * Static and shared with other code. Null means the roster has not been loaded this session;
     * registerRosterListener loads it only while it is null, and logout sets it back to null.
     */
    public static        Roster  mRoster;
    private static UserManager userManager;
    /**
     * These intents are kept as fields so the PendingIntents built from them in
     * registerPongListener are the same ones that logout and the pong listener later cancel.
     */
    private Intent mPingAlarmIntent        = new Intent(PING_ALARM);
    private Intent mPongTimeoutAlarmIntent = new Intent(PONG_TIMEOUT_ALARM);
    private ConnectionListener    connectionListener;
    private PacketListener        mMessageListener;
    private InvitationListener    invitationListener;
    private AlertDialog           dialog;
    private MService              mService;
    private RosterListener        mRosterListener;
    private PacketListener        mPresenceListener;
    private PacketListener        mPacketSendFailedListener;
    private PacketListener        mPongListener;
    private PendingIntent         mPingAlarmPendIntent;
    private PendingIntent         mPongTimeoutAlarmPendIntent;
    /**
     * Both receivers are registered in registerPongListener and unregistered in logout. The
     * unregister step runs only when the matching PendingIntent field is set, which keeps the two
     * calls paired.
     */
    private BroadcastReceiver     mPingAlarmReceiver        = new PingAlarmReceiver();
    private PongTimeoutAlarmReceiver mPongTimeoutAlarmReceiver = new PongTimeoutAlarmReceiver();
    /**
     * Non-null while a ping is waiting for its reply. sendServerPing refuses to send another ping
     * until the pong listener sets it back to null.
     */
    private String mPingID;
    /**
     * Wall-clock time when the last ping was sent; used only to log the round-trip latency.
     */
    private long mPingTimestamp;

    private UserManager(MService mService)
    {
        this.mService = mService;
    }

    /**
     * Runs once when the class loads, so the parsers below are registered before any stanza on a
     * connection opened through this class is parsed.
     */
    static
    {
        registerSmackProviders();
    }

    /**
     * Maps each element name and namespace pair to a parser in Smack's global ProviderManager. The
     * two "received" elements do not clash because their namespaces differ: carbons:2 gets the
     * carbon parser and urn:xmpp:receipts gets the delivery-receipt parser.
     */
    static void registerSmackProviders()
    {
        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider(
            "query", "http://jabber.org/protocol/disco#info",
            new DiscoverInfoProvider()
        );
        pm.addExtensionProvider(
            "delay", "urn:xmpp:delay", new DelayInfoProvider()
        );
        pm.addExtensionProvider(
            "x", "jabber:x:delay", new DelayInfoProvider()
        );

        pm.addExtensionProvider(
            "forwarded",
            "urn:xmpp:forward:0",
            new Forwarded.Provider()
        );
        pm.addExtensionProvider("sent", "urn:xmpp:carbons:2", new Carbon.Provider());
        pm.addExtensionProvider("received", "urn:xmpp:carbons:2", new Carbon.Provider());


        // XEP-0184
        pm.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
        pm.addExtensionProvider("request", "urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());

        // XEP-0199 ping
        pm.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());


    }
    /**
     * The argument is used only when no instance exists. Later calls return the same object and
     * ignore the service passed in, until clearInstance is called.
     */
    public static UserManager getInstance(MService mService)
    {
        if (userManager == null)
        {
            userManager = new UserManager(mService);
        }
        return userManager;
    }
    /**
     * Drops only the reference. The connection, listeners and alarms are not touched; logout is
     * what detaches them.
     */
    public static void clearInstance()
    {
        userManager = null;
    }
    /**
     * Logs in, saves the account, moves stored offline messages into the local database, registers
     * all stanza listeners and announces presence. It returns true or throws, so false is never
     * returned.
     */
    public boolean login(String userId, String password) throws XMPPException
    {
        XMPPConnection conn = XMPPConnectionManger.openConnection();
        // Removing the previous connection listener before adding a new one keeps a repeated login
        // on the same instance from leaving two mConnectionListener objects attached.
        if (connectionListener != null)
        {
            conn.removeConnectionListener(connectionListener);
            connectionListener = null;
        }
        connectionListener = new mConnectionListener(mService);
        conn.addConnectionListener(connectionListener);
        // Throws XMPPException when authentication fails, so no account data, offline messages or
        // listeners are handled for a failed login.
        conn.login(userId, password);
        saveInfo(conn, userId, password);
        // Offline messages are first collected into a list, keeping only those with a non-empty
        // body. The server store is deleted next, and only then is each kept message written to
        // the database.
        OfflineMessageManager offlineMessageManager = new OfflineMessageManager(conn);
        Iterator<Message> iterator                  = offlineMessageManager.getMessages();
        List<Message>     messageList               = new ArrayList<>();
        while (iterator.hasNext())
        {
            Message message = iterator.next();
            LogUtils.e("UserManager ------", "OfflineMessageManager====" + message.toXML());
            if(!TextUtils.isEmpty(message.getBody())) {
                messageList.add(message);
            }
        }
        offlineMessageManager.deleteMessages();
        for (Message message : messageList)
        {
            putMessageToDb(message,message.getBody());
        }
        messageList.clear();
        // Listeners are attached only after the offline batch has been stored. Available presence
        // is sent last, once the server's offline store has already been emptied.
        registerAllListener();
        Presence presence = new Presence(Presence.Type.available);
        conn.sendPacket(presence);
        return true;
    }
    /**
     * Writes one incoming message as a row in the chat table and as a row in the recent-contacts
     * table. It skips messages whose sender is the bare server name, and group messages that the
     * checks below filter out.
     */
    private void putMessageToDb(Message message,String messageBody)
    {
        if (!TextUtils.equals(message.getFrom(),XMPPConnectionManger.conn.getServiceName()))
        {//移除掉openfire自动发送的系统消息"欢迎xxx到XXXX"
            if (message.getType() == Message.Type.groupchat)
            {//跳过自己在群里发出的消息和未加入群的消息
                // The room and the sender are split out of the full "from" address by ChatUtils.
                // The message is dropped if the sender equals the nickname recorded for that room
                // in hasJoineds, or if the room is not a key of hasJoined.
                String fromGroup = ChatUtils.getJid(message.getFrom());
                String fromUser = ChatUtils.getFromJid(message.getFrom());
                if (TextUtils.equals(MainApplication.hasJoineds.get(fromGroup), fromUser)
                        || !MainApplication.hasJoined.keySet().contains(fromGroup))
                {
                    return;
                }
            }
            ContentValues values = new ContentValues();
            MyMessage myMessage;
            // The body is first parsed generically to read its type. Voice and location bodies are
            // parsed again with their own parsers to get the extra fields; every other type keeps
            // the generic parse.
            if (TextUtils.equals(ChatUtils.getMessage(messageBody).getMsgType(), "voice")) {//插入语音消息
                myMessage = ChatUtils.getVoiceMessage(messageBody);
                values.put("strVoiceTime", myMessage.getVoiceTime());
                // In the chat table, only voice rows get a msgIsRead value.
                values.put("msgIsRead", "unRead");
            } else if (TextUtils.equals(ChatUtils.getMessage(messageBody).getMsgType(), "location")) {//插入地址消息
                myMessage = ChatUtils.getLocationMessage(messageBody);
                values.put("Longitude", myMessage.getLongitude());
                values.put("Latitude", myMessage.getLatitude());
                values.put("Location", myMessage.getLocation());
                values.put("locationPath",myMessage.getLocationPath());
            } else {
                myMessage = ChatUtils.getMessage(messageBody);
            }
            values.put("msgId", myMessage.getMsgId());
            values.put("msgType", myMessage.getMsgType());
            values.put("msgCreateTime", myMessage.getCreateTime());
            values.put("msgContent", myMessage.getContent());
            values.put("msgFrom", myMessage.getFromUser());
            values.put("msgTo", myMessage.getToUser());
            // For group messages, msgFromJid records which member sent the message, since msgFrom
            // and msgTo come from the body.
            if (message.getType() == Message.Type.groupchat)
            {
                values.put("msgFromJid", ChatUtils.getFromJid(message.getFrom()));
            }
            MainApplication.mcontext.getContentResolver().insert(DbProvider.chatUri, values);



            //更新近期联系人数据库
            ContentValues recentValues = new ContentValues();
            recentValues.put("msgId", myMessage.getMsgId());
            recentValues.put("msgType", myMessage.getMsgType());
            // The recent row is stamped with the local receipt time, not the message's own
            // creation time.
            recentValues.put("msgCreateTime", System.currentTimeMillis());
            // The preview text is a fixed label for voice, image and location, and the real
            // content for text. Any other type leaves msgContent unset.
            if (TextUtils.equals("voice", myMessage.getMsgType())) {
                recentValues.put("msgContent", "[语音消息]");
            } else if (TextUtils.equals("image", myMessage.getMsgType())) {
                recentValues.put("msgContent", "[图片消息]");
            } else if (TextUtils.equals("text", myMessage.getMsgType())) {
                recentValues.put("msgContent", myMessage.getContent());
            } else if (TextUtils.equals("location", myMessage.getMsgType())) {
                recentValues.put("msgContent", "[位置消息]");
            }
            // By default the conversation key is the sender. For group messages it is replaced
            // below by toUser, the room.
            recentValues.put("msgChat", myMessage.getFromUser());
            LogUtils.e("UserManager ------", "nowChat====" + MainApplication.nowChat);
            // With no open chat recorded, every message counts as unread.
            if (MainApplication.nowChat == null) {
                recentValues.put("msgIsRead", "unRead");
            } else {
                // nowChat must contain "@" here. For "alice@host" nowChatName becomes "alice",
                // which is compared with the room name stored in toUser.
                String nowChatName = MainApplication.nowChat.substring(0, MainApplication.nowChat.indexOf("@"));
                LogUtils.e("UserManager ------", "temp=" + nowChatName);
                boolean isSingleChatRead = false;
                boolean isRoomChatRead = false;
                // A one-to-one message counts as read only while ChatActivity is in the foreground
                // and nowChat is the sender at this server. For sender "alice" on server "host",
                // nowChat must equal "alice@host".
                if (".Activity.ChatActivity".equals(ChatUtils.whoRunningForeground(MainApplication.mcontext))
                        && MainApplication.nowChat.equals(myMessage.getFromUser() + "@" + XMPPConnectionManger.conn.getServiceName())) {
                    isSingleChatRead = true;
                }
                if (MainApplication.nowChat.endsWith("@conference." + XMPPConnectionManger.conn.getServiceName())
                        && ".Activity.ChatActivity".equals(ChatUtils.whoRunningForeground(MainApplication.mcontext))
                        && (nowChatName.equals(myMessage.getToUser()))) {
                    isRoomChatRead = true;
                }
                if (isSingleChatRead || isRoomChatRead) {
                    recentValues.put("msgIsRead", "Read");
                } else {
                    recentValues.put("msgIsRead", "unRead");
                }
            }

            // Tags the row with the logged-in account, so rows from different accounts can share
            // one table.
            recentValues.put("msgLoginUser", SharePrefrenceUtil.getUserId());
            if (message.getType() == Message.Type.groupchat) {//如果是群消息的处理
                recentValues.put("msgChat", myMessage.getToUser());
                recentValues.put("msgIsGroupChat", "true");
                recentValues.put("msgFromJid", ChatUtils.getFromJid(message.getFrom()));
            } else {//否则是单聊消息的处理
                recentValues.put("msgIsGroupChat", "false");
                // Looks up the sender's friend row by the JID that ChatUtils derives from the
                // sender address, and copies its avatar path and display name. friendName is
                // preferred and friendRemark is the fallback. If no row exists, neither column is
                // set.
                Cursor cursor = DbUtils.getInstance(MainApplication.mcontext).db.query("friend", new String[]{"jid", "friendAvatar","friendRemark","friendName"}, "jid=?", new String[]{ChatUtils.getJid(message.getFrom())}, null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String friendAvatar = cursor.getString(cursor.getColumnIndex("friendAvatar"));
                            String friendRemark = cursor.getString(cursor.getColumnIndex("friendRemark"));
                            String friendName = cursor.getString(cursor.getColumnIndex("friendName"));
                            if (!TextUtils.isEmpty(friendAvatar)) {
                                recentValues.put("friendAvatar", friendAvatar);
                            } else {
                                recentValues.put("friendAvatar", "");
                            }
                            if (!TextUtils.isEmpty(friendName))
                            {//好友昵称不为空，插入该值
                                recentValues.put("friendRemark", friendName);
                            } else {
                                recentValues.put("friendRemark", friendRemark);//好友昵称为空，直接将备注插进去
                            }
                        }
                        cursor.close();
                }
            }
            MainApplication.mcontext.getContentResolver().insert(DbProvider.recentUri, recentValues);
        }
    }
    /**
     * Tears down the session in roughly the reverse order of login. The room-join maps are cleared
     * first, then each listener is removed only if it was registered, then the alarms and
     * receivers are cancelled, and finally the connection is closed.
     */
    public boolean logout()
    {
        MainApplication.hasJoined.clear();
        MainApplication.hasJoineds.clear();
        MainApplication.hasJoinedListener.clear();
        MainApplication.hasJoinedListeners.clear();
        if (mRosterListener != null)
        {
            mRoster.removeRosterListener(mRosterListener);
        }
        if (invitationListener != null)
        {
            MultiUserChat.removeInvitationListener(XMPPConnectionManger.conn, invitationListener);
        }
        if (connectionListener != null)
        {
            XMPPConnectionManger.conn.removeConnectionListener(connectionListener);
        }
        if (mMessageListener != null)
        {
            XMPPConnectionManger.conn.removePacketListener(mMessageListener);
        }
        if (mPresenceListener != null)
        {
            XMPPConnectionManger.conn.removePacketListener(mPresenceListener);
        }
        // Unregistering is tied to the PendingIntent check because registerPongListener creates
        // the PendingIntent just before it registers the receiver.
        if (mPingAlarmPendIntent != null)
        {
            ((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).cancel(
                mPingAlarmPendIntent
            );
            mService.unregisterReceiver(mPingAlarmReceiver);
        }
        if (mPongTimeoutAlarmPendIntent != null)
        {
            ((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).cancel(
                mPongTimeoutAlarmPendIntent
            );
            mService.unregisterReceiver(mPongTimeoutAlarmReceiver);
        }
        // Turns off the auto-connect flag that saveInfo turned on during login.
        SharePrefrenceUtil.setAutoConnect(false);
        // Clearing the roster makes the next login reload it and rebuild the friend and group
        // tables.
        mRoster = null;
        if (XMPPConnectionManger.conn != null && XMPPConnectionManger.conn.isConnected())
        {
            // The close runs on a new thread because closing does network I/O, and logout can be
            // called from a BroadcastReceiver, which runs on the main thread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    XMPPConnectionManger.closeConnection();
                    LogUtils.e("UserManager ------","登出");
                }
            }).start();
        }
        // The service reference is dropped here, so this instance can no longer reach
        // AlarmManager. Callers should follow with clearInstance, as PongTimeoutAlarmReceiver
        // does.
        mService = null;
        return true;
    }
    /**
     * Each register method replaces any listener it attached before. The roster step loads the
     * friend and group tables the first time it runs in a session.
     */
    private void registerAllListener()
    {//添加 /移除 监听
        registerMessageListener();
        registerPongListener();
        registerPrenceListener();
        registerRosterListener();

        registerRoomInviteListener();
    }
    private void registerRoomInviteListener()
    {
        invitationListener = new mInvitationListener();
        MultiUserChat.addInvitationListener(XMPPConnectionManger.conn, invitationListener);
    }
    /**
     * Stores the credentials, login flags, the JID and four vCard fields in preferences, in the
     * order email, phone, office, nickname. It then writes the own avatar as a PNG named after the
     * JID. With no bitmap or on an I/O error, the avatar path is set to empty; if storage is not
     * mounted, the stored path is left unchanged.
     */
    public void saveInfo(XMPPConnection connection, String userId, String password) throws XMPPException
    {
        SharePrefrenceUtil.setUserId(userId);
        SharePrefrenceUtil.setPassword(password);
        SharePrefrenceUtil.setAutoConnect(true);
        SharePrefrenceUtil.setNeedLogin(false);
        SharePrefrenceUtil.setRememberPassword(true);
        Bitmap bm = FriendManager.getInstance().getMyAvatar();
        String[] myVcard = FriendManager.getInstance().getMyVcard();
        String jid = ChatUtils.getJid(connection.getUser());
        SharePrefrenceUtil.setJid(jid);
        SharePrefrenceUtil.setEmail(myVcard[0]);
        SharePrefrenceUtil.setPhone(myVcard[1]);
        SharePrefrenceUtil.setOffice(myVcard[2]);
        SharePrefrenceUtil.setNickName(myVcard[3]);

        SharePrefrenceUtil.setPresence(1);
        try
        {
            if (bm == null)
            {
                throw new IOException();
            }
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File file = new File(FileUtil.avatarPath, jid+".png");
                // An existing file is deleted and created again, so the new PNG fully replaces the
                // old one.
                if (file.exists())
                {
                    file.delete();
                    file = new File(FileUtil.avatarPath, jid+".png");
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    SharePrefrenceUtil.setAvatarPath(file.getAbsolutePath());
                    fos.flush();
                    fos.close();
                }
                else
                {
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    SharePrefrenceUtil.setAvatarPath(file.getAbsolutePath());
                    fos.flush();
                    fos.close();
                }
            }
        } catch (IOException e)
        {
            SharePrefrenceUtil.setAvatarPath("");
        }
        // The bitmap is recycled after it has been written, so it must not be used after this
        // method returns.
        if (bm != null)
        {
            bm.recycle();
        }
    }
    /**
     * Resets mPingID so a ping left over from an earlier session cannot block new ones. It then
     * attaches a listener for IQ replies, builds both alarm PendingIntents, registers their
     * receivers and starts the repeating ping alarm.
     */
    private void registerPongListener()
    {
        mPingID = null;
        if (mPongListener != null)
        {
            XMPPConnectionManger.conn.removePacketListener(mPongListener);
        }
        mPongListener = new PacketListener()
        {
            @Override
            public void processPacket(Packet packet)
            {
                if (packet != null)
                {
                    // Every IQ passes the filter; only the reply carrying the outstanding ping's
                    // packet id counts as a pong. A match clears mPingID and cancels the pending
                    // timeout alarm.
                    if (TextUtils.equals(mPingID, packet.getPacketID()))
                    {
                        LogUtils.e(
                            "UserManager ------",String.format(
                                "Ping: server latency %1.3fs",
                                (System.currentTimeMillis() - mPingTimestamp) / 1000.
                            )
                        );
                        mPingID = null;
                        ((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).cancel(
                            mPongTimeoutAlarmPendIntent
                        );
                    }
                }
            }
        };
        XMPPConnectionManger.conn.addPacketListener(mPongListener, new PacketTypeFilter(IQ.class));
        // Both PendingIntents use request code 0, but their intents have different actions, so
        // Android keeps them apart. FLAG_UPDATE_CURRENT reuses an existing one with the same
        // action.
        mPingAlarmPendIntent = PendingIntent.getBroadcast(
            mService.getApplicationContext(), 0, mPingAlarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        mPongTimeoutAlarmPendIntent = PendingIntent.getBroadcast(
            mService.getApplicationContext(), 0, mPongTimeoutAlarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        mService.registerReceiver(mPingAlarmReceiver, new IntentFilter(PING_ALARM));
        mService.registerReceiver(
            mPongTimeoutAlarmReceiver, new IntentFilter(PONG_TIMEOUT_ALARM)
        );
        // ping the server every 3 minutes
        ((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).setRepeating(
            AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 180000L,
            180000L, mPingAlarmPendIntent
        );
    }
    /**
     * Fires every 180000 ms. It pings only while the connection is authenticated; otherwise it
     * just logs.
     */
    private class PingAlarmReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context ctx, Intent i)
        {
            if (XMPPConnectionManger.conn.isAuthenticated())
            {
                sendServerPing();
            } else
            {
                LogUtils.e(
                    "UserManager ------",
                    "Ping: alarm received, but not connected to server."
                );
            }
        }
    }
    /**
     * Fires when no pong arrived within 33 s of a ping. The failure is reported before logout
     * because logout sets mService to null, and the singleton is dropped so the next getInstance
     * starts fresh.
     */
    private class PongTimeoutAlarmReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent i)
        {
            mService.postConnectionFailed("not receiver Pong");
            logout();
            clearInstance();
        }
    }
    /**
     * Replaces any earlier message listener so each Message stanza is handled by exactly one
     * mMessageListener.
     */
    private void registerMessageListener()
    {
        if (mMessageListener != null)
        {
            XMPPConnectionManger.conn.removePacketListener(mMessageListener);
            mMessageListener = null;
        }
        mMessageListener = new mMessageListener(mService);
        XMPPConnectionManger.conn.addPacketListener(
            mMessageListener, new PacketTypeFilter(Message.class)
        );
    }
    /**
     * The same replace-then-add pattern as above, for Presence stanzas.
     */
    private void registerPrenceListener()
    {
        if (mPresenceListener != null)
        {
            XMPPConnectionManger.conn.removePacketListener(mPresenceListener);
            mPresenceListener = null;
        }
        mPresenceListener = new mPresenceListener();
        XMPPConnectionManger.conn.addPacketListener(
            mPresenceListener, new PacketTypeFilter(Presence.class)
        );
    }

    //RosterListener里面全部都是好友相关的监听事件
    private void registerRosterListener()
    {
        // The roster is fetched and copied only once per session. The friend and group tables are
        // emptied first, so they end up holding just this roster snapshot. Manual subscription
        // mode leaves incoming subscription requests to the application instead of accepting them
        // automatically.
        if (mRoster == null)
        {
            mRoster = XMPPConnectionManger.conn.getRoster();
            mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
            if (mRoster != null)
            {
                MainApplication.mcontext.getContentResolver().delete(DbProvider.friendUri, null, null);
                MainApplication.mcontext.getContentResolver().delete(DbProvider.groupUri, null, null);
                saveRoster(mRoster);
            }
        }
        // The listener is removed and created again, so calling this twice does not leave
        // duplicate roster callbacks.
        if (mRosterListener != null)
        {
            mRoster.removeRosterListener(mRosterListener);
            mRosterListener = null;
        }
        mRosterListener = new mRosterListener();
        mRoster.addRosterListener(mRosterListener);
    }
    private void registerPacketSendFailedListener()
    {
        if (mPacketSendFailedListener != null)
        {
            XMPPConnectionManger.conn.removePacketListener(mPacketSendFailedListener);
            mPacketSendFailedListener = null;
        }
        mPacketSendFailedListener = new mPacketSendFailedListener();
        XMPPConnectionManger.conn.addPacketListener(
            mPacketSendFailedListener, new PacketTypeFilter(Message.class)
        );
    }
    /**
     * Only one ping may be outstanding at a time. mPingID is set before sending so the pong
     * listener can match the reply. The timeout alarm is also armed before sending; a reply that
     * arrived before the alarm existed would cancel nothing and leave the timeout to fire.
     */
    public void sendServerPing()
    {
        if (mPingID != null)
        {
            LogUtils.e(
                "UserManager ------",
                "Ping: requested, but still waiting for " + mPingID
            );
            return; // a ping is still on its way
        }
        Ping ping = new Ping();
        ping.setType(IQ.Type.GET);
        // The ping is addressed to the server's domain, not to any user.
        ping.setTo(XMPPConnectionManger.conn.getServiceName());

        mPingID = ping.getPacketID();
        mPingTimestamp = System.currentTimeMillis();

        // register ping timeout handler: PACKET_TIMEOUT(30s) + 3s
        ((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).set(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + (PACKET_TIMEOUT + 3000),
            mPongTimeoutAlarmPendIntent
        );
        XMPPConnectionManger.conn.sendPacket(ping);
        LogUtils.e("UserManager ------","===========================Ping: " + mPingID);
    }

    /**
     * Builds the default group from the unfiled entries and then one group per custom roster
     * group. Friend rows are written per group; the group rows are written last, default group
     * first. An entry that belongs to two groups gets one friend row for each group.
     */
    private void saveRoster(Roster roster)
    {
        //我的好友
        List<ParentItem>   parentItems = new ArrayList<>();
        ParentItem            parentItem = new ParentItem();
        parentItem.setName("我的好友");  //默认组
        parentItem.setTotal_friend(roster.getUnfiledEntryCount());
        parentItems.add(parentItem);
        // The array is sized from the unfiled count and filled by iterating the unfiled entries,
        // so both must describe the same set of entries.
        ContentValues[]       contentValues = new ContentValues[roster.getUnfiledEntryCount()];
        int index = 0;
        for (RosterEntry entry : roster.getUnfiledEntries())
        {
            //转换为自己bean对象并插入数据
            contentValues[index++] = getEntryValue(1, null, roster, entry);
        }
        MainApplication.mcontext.getContentResolver().bulkInsert(DbProvider.friendUri,contentValues);

        //自定义组
        for (RosterGroup group : roster.getGroups())
        {
            ParentItem groupItem = new ParentItem();
            groupItem.setName(group.getName());
            groupItem.setTotal_friend(group.getEntryCount());
            saveFriendInfo(group, roster);
            parentItems.add(groupItem);
        }
        ContentValues[] values = new ContentValues[parentItems.size()];
        for(int i = 0;i < parentItems.size();i++){
            values[i] = getContentValues(parentItems.get(i));
        }
        MainApplication.mcontext.getContentResolver().bulkInsert(DbProvider.groupUri, values);
    }

    /**
     * A group row holds only the group name and its member count.
     */
    private ContentValues getContentValues(ParentItem item){
        ContentValues values = new ContentValues();
        values.put("myGroupName",item.getName());
        values.put("ContainCount",item.getTotal_friend());
        return values;
    }
    /**
     * Maps a presence to a stored status code: 0 when not available, 1 when available, 2 for chat,
     * 3 for away and 4 for dnd. For example, available with mode xa falls through to 1.
     */
    private int getRosterEntryStatus(org.jivesoftware.smack.packet.Presence presence){
        int friendStatus=0;
        if(presence.getType() == Presence.Type.available){
            friendStatus = 1;
            if (presence.getMode() != null)
            {
                if (presence.getMode() == Presence.Mode.chat)
                {
                    friendStatus = 2;
                }
                else if (presence.getMode() == Presence.Mode.away)
                {
                    friendStatus = 3;
                }
            else if (presence.getMode() == Presence.Mode.dnd)
                {
                    friendStatus = 4;
                }
            }
        }
        return friendStatus;
    }
    /**
     * Builds one friend row. relativeGroup 1 files it under the default group, and group may then
     * be null; any other value uses group's name. The nickname comes from the vCard, falling back
     * to a name derived from the JID. The avatar path is the saved PNG's path, null if storage is
     * not mounted, or empty when no avatar exists or saving fails.
     */
    private ContentValues getEntryValue(int relativeGroup,RosterGroup group,Roster roster,RosterEntry entry){
        ContentValues contentValues = new ContentValues();
        contentValues.put("jid",entry.getUser());
        String  friendName;
        try {
            friendName =  FriendManager.getInstance().getOtherNickname(entry.getUser());
        }catch (XMPPException e){
            friendName = ChatUtils.getNameFromJid(entry.getUser());
        }
        contentValues.put("friendName",friendName);
        contentValues.put("friendRemark",entry.getName());
        // Status is read from the roster's current presence for the entry.
        contentValues.put("friendStatus", getRosterEntryStatus(roster.getPresence(entry.getUser())));

        String path;
        try {
            Bitmap bm = FriendManager.getInstance().getOtherAvatar(entry.getUser());
            if (bm == null) {
                throw new IOException();
            } else {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File file = new File(FileUtil.avatarPath, entry.getUser() + ".png");
                    if (file.exists()) {
                        file.delete();
                        file = new File(FileUtil.avatarPath, entry.getUser() + ".png");
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        path = file.getAbsolutePath();
                        fos.flush();
                        fos.close();
                    } else {
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        path = file.getAbsolutePath();
                        fos.flush();
                        fos.close();
                    }
                } else {
                    path = null;
                }
            }
            if (bm != null) {
                bm.recycle();
            }
        }catch (XMPPException | IOException e){
            path = "";
        }
        contentValues.put("friendAvatar", path);//头像路径
        if(relativeGroup == 1){
            contentValues.put("relativeGroup","我的好友");
        }else{
            contentValues.put("relativeGroup",group.getName());//所属组名
        }
        return contentValues;
    }
    /**
     * Writes one friend row for each entry of the group, all tagged with that group's name. The
     * array is sized by the group's entry count.
     */
    private void saveFriendInfo(RosterGroup group,Roster roster)
    {
        ContentValues[]  contentValues = new ContentValues[group.getEntryCount()];
        int index = 0;
        for (RosterEntry entry : group.getEntries())
        {
            contentValues[index++] = getEntryValue(2,group,roster,entry);
        }
        MainApplication.mcontext.getContentResolver().bulkInsert(DbProvider.friendUri, contentValues);
    }
}
