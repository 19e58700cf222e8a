/*
 * Receives chat packets and keeps only messages that were not sent by the server itself, are of
 * chat, groupchat or normal type, and have a non-empty body. Each kept message is stored twice: a
 * full row in chatRecord and a summary row in recentRecord. ChatUtils parses the body into a
 * MyMessage, and its msgType decides which extra columns are written. For room messages, the
 * shared MainApplication maps of joined rooms decide whether the message is dropped. The summary's
 * read state depends on MainApplication.nowChat and the foreground activity, and the service is
 * notified after both inserts.
 */
package com.zs.chat.Listener;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Beans.MyMessage;
import com.zs.chat.Database.DbUtils;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * 聊天消息处理监听器
 */
public class mMessageListener implements PacketListener {

    private final Uri chatUri = Uri.parse("content://ZS.Chat.DbProvider/chatRecord");
    private final Uri recentUri = Uri.parse("content://ZS.Chat.DbProvider/recentRecord");

    // 定义消息类型常量
    private final String TEXT = "text";
    private final String IMAGE = "image";
    private final String VOICE = "voice";
    private final String LOCATION = "location";
    private final int chat = 1;
    private final int groupChat = 2;
    /**
     * Receives a receiverMessage call after every stored message; it is set once in the
     * constructor.
     */
    private MService service;

    public mMessageListener(MService service) {
        this.service = service;
    }


    @Override
    public void processPacket(Packet packet) {
        LogUtils.e("mMessageListener ------", "收到消息" + packet.getPacketID() + "哈哈哈哈哈啥哈哈" + packet.toXML());

        if (packet instanceof Message) {
            // 过滤掉服务器发来的消息,只处理群聊、单聊和普通类型的非空消息
            Message message = (Message) packet;
            // A sender equal to the bare service name is the server itself and is ignored. Error,
            // headline and other types are ignored too, and so are null or empty bodies, so the
            // parser is never handed one.
            if (!TextUtils.equals(message.getFrom(), XMPPConnectionManger.conn.getServiceName())) {
                if (message.getType() == Message.Type.groupchat || message.getType() == Message.Type.chat || message.getType() == Message.Type.normal) {
                    if (!TextUtils.isEmpty(message.getBody())) {
                        putMessageToDb(message, message.getBody());
                    }
                }
            }
        }
    }

    /**
     * 将收取到的消息放入聊天记录表中
     *
     * @param message 收到的消息
     * @param content 消息体
     */
    private void putMessageToDb(Message message, String content) {
        // 过滤掉服务器发来的消息
        if (!TextUtils.equals(message.getFrom(), XMPPConnectionManger.conn.getServiceName())) {
            // 过滤掉自己发给群聊的消息以及未加入的群的消息
            if (message.getType() == Message.Type.groupchat) {
                // The value ChatUtils.getJid derives from the sender is used as the key into the
                // joined-room maps. The value from getFromJid is compared with the nickname stored
                // under that key.
                String chatRoomJid = ChatUtils.getJid(message.getFrom());
                LogUtils.e("mMessageListener ------", "哪个群的" + chatRoomJid);
                String nickName = ChatUtils.getFromJid(message.getFrom());
                LogUtils.e("mMessageListener ------", "昵称" + nickName);
                // Returns early, storing nothing and not notifying the service, in two cases: the
                // sender nickname equals the one stored in hasJoineds for this room, or hasJoined
                // has no entry for the room.
                if (TextUtils.equals(MainApplication.hasJoineds.get(chatRoomJid), nickName)
                        || !MainApplication.hasJoined.containsKey(chatRoomJid)) {
                    return;
                }
            }
            ContentValues values = new ContentValues();
            MyMessage msg;
            // 语音消息
            if (TextUtils.equals(ChatUtils.getMessage(content).getMsgType(), VOICE)) {
                msg = ChatUtils.getVoiceMessage(content);
                values.put("strVoiceTime", msg.getVoiceTime());
                values.put("msgIsRead", "unRead");

            }
            // 位置消息
            else if (TextUtils.equals(ChatUtils.getMessage(content).getMsgType(), LOCATION)) {
                msg = ChatUtils.getLocationMessage(content);
                values.put("Longitude", msg.getLongitude());
                values.put("Latitude", msg.getLatitude());
                values.put("Location", msg.getLocation());
                values.put("locationPath", msg.getLocationPath());
            }
            // 其他消息，包括文字和图片
            else {
                msg = ChatUtils.getMessage(content);
            }
            // These six columns are written for every message type, after any type-specific ones.
            values.put("msgId", msg.getMsgId());
            values.put("msgType", msg.getMsgType());
            values.put("msgCreateTime", msg.getCreateTime());
            values.put("msgContent", msg.getContent());
            values.put("msgFrom", msg.getFromUser());
            values.put("msgTo", msg.getToUser());

            // Only room messages get msgFromJid, the value getFromJid takes from the sender
            // address.
            if (message.getType() == Message.Type.groupchat) {
                values.put("msgFromJid", ChatUtils.getFromJid(message.getFrom()));

            }
            // 向数据库中插入数据
            MainApplication.mcontext.getContentResolver().insert(chatUri, values);

            // 将联系人放在最近联系人列表中
            ContentValues recentValues = new ContentValues();
            recentValues.put("msgId", msg.getMsgId());
            recentValues.put("msgType", msg.getMsgType());
            // The recent entry is stamped with the local receive time, not with the message's own
            // create time.
            recentValues.put("msgCreateTime", System.currentTimeMillis());
            // The summary shows a fixed placeholder for voice, image and location and the body
            // only for text; any other type leaves msgContent unset.
            if (TextUtils.equals(VOICE, msg.getMsgType())) {
                recentValues.put("msgContent", "[语音消息]");
            } else if (TextUtils.equals(IMAGE, msg.getMsgType())) {
                recentValues.put("msgContent", "[图片消息]");
            } else if (TextUtils.equals(TEXT, msg.getMsgType())) {
                recentValues.put("msgContent", msg.getContent());
            } else if (TextUtils.equals(LOCATION, msg.getMsgType())) {
                recentValues.put("msgContent", "[位置消息]");
            }
            // msgChat defaults to the sender. For room messages it is replaced further down by
            // msgTo, because a later put on the same key overwrites the earlier value.
            recentValues.put("msgChat", msg.getFromUser());
            // With no open conversation (nowChat null), every summary is stored as unRead.
            LogUtils.e("mMessageListener ------", "nowChat====" + MainApplication.nowChat);
            // 如果当前不处于任何聊天页面
            if (MainApplication.nowChat == null) {
                recentValues.put("msgIsRead", "unRead");
            }
            // 如果当前正处于某一聊天页面
            else {
                String nowChatName = MainApplication.nowChat.substring(0, MainApplication.nowChat.indexOf("@"));
                LogUtils.e("mMessageListener ------", "temp=" + nowChatName);
                boolean isSingleChatRead = false, isRoomChatRead = false;

                // One-to-one read requires ChatActivity in the foreground and nowChat equal to
                // sender plus "@" plus the service name, e.g. "bob@host" for sender "bob".
                if (".Activity.ChatActivity".equals(ChatUtils.whoRunningForeground(MainApplication.mcontext))
                        && MainApplication.nowChat.equals(msg.getFromUser() + "@" + XMPPConnectionManger.conn.getServiceName())) {
                    isSingleChatRead = true;

                }
                if (MainApplication.nowChat.endsWith("@conference." + XMPPConnectionManger.conn.getServiceName())
                        && ".Activity.ChatActivity".equals(ChatUtils.whoRunningForeground(MainApplication.mcontext))
                        && nowChatName.equals(msg.getToUser())) {
                    isRoomChatRead = true;

                }
                if (isSingleChatRead || isRoomChatRead) {
                    recentValues.put("msgIsRead", "Read");
                } else {
                    recentValues.put("msgIsRead", "unRead");
                }
            }
            // msgLoginUser ties the summary to the logged-in user id.
            recentValues.put("msgLoginUser", SharePrefrenceUtil.getUserId());
            if (message.getType() == Message.Type.groupchat) {
                recentValues.put("msgChat", msg.getToUser());
                recentValues.put("msgIsGroupChat", "true");
                recentValues.put("msgFromJid", ChatUtils.getFromJid(message.getFrom()));
            } else {
                recentValues.put("msgIsGroupChat", "false");
                // For one-to-one messages, the friend table is looked up by the value
                // ChatUtils.getJid derives from the sender, to copy avatar and display name into
                // the summary.
                Cursor cursor = DbUtils.getInstance(MainApplication.mcontext).db.query("friend",
                        new String[]{"jid", "friendAvatar", "friendRemark", "friendName"},
                        "jid=?", new String[]{ChatUtils.getJid(message.getFrom())}, null, null, null);
                // A sender with no friend row is added to the roster with an empty name and no
                // groups, and a failure there is only printed. The summary is still stored,
                // without friend columns, because the loop below then sees no rows.
                if (cursor != null) {
                    // 如果花名册中没有这个好友信息
                    if (cursor.getCount() == 0) {
                        // 将其添加到花名册中
                        try {
                            XMPPConnectionManger.conn.getRoster().createEntry(ChatUtils.getJid(message.getFrom()), "", null);
                        } catch (XMPPException e) {
                            e.printStackTrace();
                        }
                    }
                    // 将好友信息添加到最近记录中
                    while (cursor.moveToNext()) {
                        // If several rows match, the last row's values win, since each put
                        // replaces the previous one.
                        String avatarFilePath = cursor.getString(cursor.getColumnIndex("friendAvatar"));
                        String friendRemark = cursor.getString(cursor.getColumnIndex("friendRemark"));
                        String friendName = cursor.getString(cursor.getColumnIndex("friendName"));
                        if (!TextUtils.isEmpty(avatarFilePath)) {
                            recentValues.put("friendAvatar", avatarFilePath);
                        } else {
                            recentValues.put("friendAvatar", "");
                        }
                        // The summary's friendRemark column takes friendName when it is non-empty
                        // and the stored friendRemark otherwise. An empty avatar path is stored as
                        // an empty string.
                        if (!TextUtils.isEmpty(friendName)) {
                            recentValues.put("friendRemark", friendName);
                        } else {
                            recentValues.put("friendRemark", friendRemark);
                        }
                    }
                    cursor.close();
                }
            }
            // The summary is inserted whether or not a friend row existed, and only then is the
            // service told about the message.
            MainApplication.mcontext.getContentResolver().insert(recentUri, recentValues);

            // 告诉Service收到了一条消息
            this.service.receiverMessage();
        }

    }


}
