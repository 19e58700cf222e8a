/*
 * Shows one conversation, with a friend or with a room, and sends text and location messages into
 * it. loadView reads the target JID from the intent and decides single or group chat. loadData
 * fills the list and registers a ContentObserver on the chat table, so every insert, including the
 * rows sendMessage writes itself, reloads the list and marks the conversation read. The service is
 * bound in onStart and unbound in onStop, and its connection callback keeps mService and reports
 * connection state through send. onResume and onPause set or clear MainApplication.nowChat and
 * resume or pause the registered back-press callbacks.
 */
package com.zs.chat.Activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zs.chat.Adapter.MessageListAdapter;
import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Beans.MyMessage;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Callback.IConnectionCallBack;
import com.zs.chat.Listener.mParticipantStatusListener;
import com.zs.chat.Listener.mUserStatusListener;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.R;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.LoadingUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单聊和群聊页面。nowChat是好友的JID或者房间的JID(room@conference.xxx)
 */
public class ChatActivity extends BaseActivity implements IConnectionCallBack {

    /**
     * Request code for the MapActivity pick; onActivityResult sends a location only when the
     * result carries this code and RESULT_OK.
     */
    private static final int REQUEST_LOCATION = 300;
    private ListView lv_chat;
    private EditText et_chat_content;
    private String nowChat;
    // 好友的账号或者房间名，即消息中的toUser
    private String chatName;
    /**
     * Decided once from nowChat in loadView; it picks the query in loadMessages, the send type,
     * the right icon and the detail screen.
     */
    private boolean isGroupChat;
    /**
     * Backing list handed to the adapter; loadMessages clears and refills this same instance, so
     * the adapter keeps seeing the current rows.
     */
    private List<MyMessage> myMessages = new ArrayList<MyMessage>();
    private MessageListAdapter adapter;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; sendMessage checks it
     * before any use.
     */
    private MService mService;
    /**
     * Loading dialog shown while the service reports Connecting and dismissed on the other states.
     */
    private Dialog dialog;
    /**
     * The Handler is built on the thread that creates the activity, the main thread, so onChange
     * runs there and may touch the adapter.
     */
    private ContentObserver chatObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Any change under chatUri, descendants included, reloads the whole list and marks
            // this conversation's recent row read, since it is on screen.
            loadMessages();
            markRead();
        }
    };

    /**
     * Inflated without a parent; BaseActivity adds it into its content frame with match-parent
     * params.
     */
    @Override
    public View setCreateView() {
        View view = View.inflate(this, R.layout.activity_chat, null);
        return view;
    }

    /**
     * Runs from BaseActivity.onCreate before loadData, so nowChat, isGroupChat and chatName are
     * set before anything uses them.
     */
    @Override
    public void loadView() {
        nowChat = getIntent().getStringExtra("nowChat");
        isGroupChat = ChatUtils.isGroupChat(nowChat);
        // chatName is used as msgTo and msgChat in the database, while nowChat stays the full JID
        // for the service and the friend-table lookups.
        chatName = ChatUtils.getNameFromJid(nowChat);
        lv_chat = (ListView) findViewById(R.id.lv_chat);
        et_chat_content = (EditText) findViewById(R.id.et_chat_content);
        // Clicks on both views, and on the title bar's right icon, arrive in this class's onClick.
        findViewById(R.id.btn_chat_send).setOnClickListener(this);
        findViewById(R.id.iv_chat_location).setOnClickListener(this);
        dialog = LoadingUtils.createDialog(this);
    }

    @Override
    public void loadData() {
        isShowBackIcon(true);
        isShowRight(true);
        // The right icon opens the detail screen in onClick; its image tells a room from a friend.
        setRightImageRes(isGroupChat ? R.mipmap.mutilchat : R.mipmap.default_avatar_friend);
        // The title falls back from chat_title to roomName to chatName; with neither extra set,
        // the bar shows chatName.
        String title = getIntent().getStringExtra("chat_title");
        if (TextUtils.isEmpty(title)) {
            title = getIntent().getStringExtra("roomName");
        }
        setMiddleTitlt(TextUtils.isEmpty(title) ? chatName : title);
        // The adapter gets the avatar once; it is null for a room or for a friend without a
        // matching row.
        adapter = new MessageListAdapter(this, myMessages, isGroupChat, getFriendAvatar());
        lv_chat.setAdapter(adapter);
        if (isGroupChat) {
            addRoomListeners();
        }
        // Registered with notifyForDescendants true, so rows inserted at child URIs of chatUri
        // also trigger a reload; it is unregistered in onDestroy.
        getContentResolver().registerContentObserver(DbProvider.chatUri, true, chatObserver);
        loadMessages();
    }

    /**
     * Looks up the friend row by full JID and takes only the first match. Returns null for rooms
     * or when no row matches.
     */
    private String getFriendAvatar() {
        String avatar = null;
        if (!isGroupChat) {
            Cursor cursor = getContentResolver().query(DbProvider.friendUri, new String[]{"friendAvatar"},
                    "jid=?", new String[]{nowChat}, null);
            if (cursor.moveToNext()) {
                avatar = cursor.getString(0);
            }
            cursor.close();
        }
        return avatar;
    }

    /**
     * 房间的监听换成当前页面的，踢出时mUserStatusListener关闭本页面
     */
    private void addRoomListeners() {
        // With no joined MultiUserChat for this room there is nothing to rewire, and the page then
        // gets no status notices.
        MultiUserChat muc = MainApplication.hasJoined.get(nowChat);
        if (muc == null) {
            return;
        }
        // The old listeners, found through the same maps, are removed before the new ones are
        // added, so the room holds one listener of each kind. The maps then point at this page's
        // listeners for the next swap.
        muc.removeParticipantStatusListener(MainApplication.hasJoinedListeners.get(nowChat));
        muc.removeUserStatusListener(MainApplication.hasJoinedListener.get(nowChat));
        mParticipantStatusListener participantStatusListener = new mParticipantStatusListener(nowChat, this);
        mUserStatusListener userStatusListener = new mUserStatusListener(nowChat, this);
        muc.addParticipantStatusListener(participantStatusListener);
        muc.addUserStatusListener(userStatusListener);
        MainApplication.hasJoinedListeners.put(nowChat, participantStatusListener);
        MainApplication.hasJoinedListener.put(nowChat, userStatusListener);
    }

    /**
     * Reads the whole conversation in insertion order (_id asc) and rebuilds myMessages in place.
     * A room conversation is every row sent to the room's name; a single chat is the rows from me
     * to the friend or from the friend to me.
     */
    private void loadMessages() {
        Cursor cursor;
        if (isGroupChat) {
            cursor = getContentResolver().query(DbProvider.chatUri, null, "msgTo=?", new String[]{chatName}, "_id asc");
        } else {
            String me = SharePrefrenceUtil.getUserId();
            // SQL AND binds tighter than OR, so this reads as (from me and to friend) or (from
            // friend and to me). For example, with me=a and chatName=b it matches a→b and b→a but
            // not a→c.
            cursor = getContentResolver().query(DbProvider.chatUri, null, "msgFrom = ? and msgTo = ? or msgFrom = ? and msgTo = ?",
                    new String[]{me, chatName, chatName, me}, "_id asc");
        }
        myMessages.clear();
        while (cursor.moveToNext()) {
            MyMessage message = new MyMessage();
            message.setMsgId(cursor.getLong(cursor.getColumnIndex("msgId")));
            message.setMsgType(cursor.getString(cursor.getColumnIndex("msgType")));
            message.setCreateTime(cursor.getLong(cursor.getColumnIndex("msgCreateTime")));
            message.setContent(cursor.getString(cursor.getColumnIndex("msgContent")));
            message.setFromUser(cursor.getString(cursor.getColumnIndex("msgFrom")));
            message.setToUser(cursor.getString(cursor.getColumnIndex("msgTo")));
            message.setFromUserJid(cursor.getString(cursor.getColumnIndex("msgFromJid")));
            message.setVoiceTime(cursor.getString(cursor.getColumnIndex("strVoiceTime")));
            message.setLongitude(cursor.getString(cursor.getColumnIndex("Longitude")));
            message.setLatitude(cursor.getString(cursor.getColumnIndex("Latitude")));
            message.setLocation(cursor.getString(cursor.getColumnIndex("Location")));
            message.setLocationPath(cursor.getString(cursor.getColumnIndex("locationPath")));
            // click is true only when msgIsRead holds exactly "Read"; a null or any other value
            // gives false.
            message.setClick(TextUtils.equals("Read", cursor.getString(cursor.getColumnIndex("msgIsRead"))));
            myMessages.add(message);
        }
        cursor.close();
        adapter.notifyDataSetChanged();
    }

    /**
     * Updates the recent rows matching both the login user and chatName, so rows of another
     * account stored on the device are left alone.
     */
    private void markRead() {
        ContentValues values = new ContentValues();
        values.put("msgIsRead", "Read");
        getContentResolver().update(DbProvider.recentUri, values, "msgLoginUser=? and msgChat=?",
                new String[]{SharePrefrenceUtil.getUserId(), chatName});
    }

    /**
     * 发送一条消息，并像收到的消息一样存入chatRecord和recentRecord
     */
    private boolean sendMessage(String msgType, String content, String longitude, String latitude, String locationPath) {
        // Returns before building anything when the service is unbound or inactive, so nothing is
        // stored for a message that was never sent.
        if (mService == null || !mService.isActive()) {
            ToastUtils.shortToast("未连接");
            return false;
        }
        // One timestamp serves as msgId and createTime in the JSON and in both database rows.
        long now = System.currentTimeMillis();
        // The JSON body is what goes over the connection; location is filled only for location
        // messages, where content is the address text.
        JSONObject json = new JSONObject();
        try {
            json.put("msgId", now);
            json.put("msgType", msgType);
            json.put("createTime", now);
            json.put("content", content);
            json.put("fromUser", SharePrefrenceUtil.getUserId());
            json.put("toUser", chatName);
            json.put("voiceTime", "");
            json.put("longitude", longitude);
            json.put("latitude", latitude);
            json.put("location", "location".equals(msgType) ? content : "");
            json.put("locationPath", locationPath);
        } catch (JSONException e) {
            return false;
        }
        try {
            // Type 2 goes to a room and 1 to a single chat, with the full JID as the target.
            mService.sendMessage(isGroupChat ? 2 : 1, nowChat, json.toString());
        } catch (XMPPException e) {
            ToastUtils.shortToast("发送失败");
            return false;
        }
        // Reached only after a successful send; the rows are built from the same values the JSON
        // carried.
        ContentValues values = new ContentValues();
        values.put("msgId", now);
        values.put("msgType", msgType);
        values.put("msgCreateTime", now);
        values.put("msgContent", content);
        values.put("msgFrom", SharePrefrenceUtil.getUserId());
        values.put("msgTo", chatName);
        ContentValues recent = new ContentValues();
        recent.put("msgId", now);
        recent.put("msgType", msgType);
        recent.put("msgCreateTime", now);
        recent.put("msgChat", chatName);
        // The sender's own recent row is stored already read.
        recent.put("msgIsRead", "Read");
        recent.put("msgLoginUser", SharePrefrenceUtil.getUserId());
        // Location fields go only into the chat row; the recent list gets a placeholder text
        // instead of the address.
        if ("location".equals(msgType)) {
            values.put("Longitude", longitude);
            values.put("Latitude", latitude);
            values.put("Location", content);
            values.put("locationPath", locationPath);
            recent.put("msgContent", "[位置消息]");
        } else {
            recent.put("msgContent", content);
        }
        if (isGroupChat) {
            // In a room the stored sender is this room's entry in MainApplication.hasJoineds.
            values.put("msgFromJid", MainApplication.hasJoineds.get(nowChat));
            recent.put("msgIsGroupChat", "true");
            recent.put("msgFromJid", MainApplication.hasJoineds.get(nowChat));
        } else {
            recent.put("msgIsGroupChat", "false");
            // For a friend, the recent row copies the avatar and display name from the friend
            // table. The name prefers friendName and falls back to friendRemark when friendName is
            // empty. With several matching rows the last one wins; with none, the keys stay unset.
            Cursor cursor = getContentResolver().query(DbProvider.friendUri, new String[]{"friendAvatar", "friendRemark", "friendName"},
                    "jid=?", new String[]{nowChat}, null);
            while (cursor.moveToNext()) {
                String friendAvatar = cursor.getString(cursor.getColumnIndex("friendAvatar"));
                String friendName = cursor.getString(cursor.getColumnIndex("friendName"));
                recent.put("friendAvatar", TextUtils.isEmpty(friendAvatar) ? "" : friendAvatar);
                recent.put("friendRemark", TextUtils.isEmpty(friendName) ? cursor.getString(cursor.getColumnIndex("friendRemark")) : friendName);
            }
            cursor.close();
        }
        // The chat insert fires the observer, which reloads the list and marks the conversation
        // read.
        getContentResolver().insert(DbProvider.chatUri, values);
        getContentResolver().insert(DbProvider.recentUri, recent);
        return true;
    }

    @Override
    public void onClick(View v) {
        // super closes the screen on the back icon; the switch handles the rest.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_chat_send:
                String content = et_chat_content.getText().toString();
                // Whitespace-only text is rejected, but a non-blank message is sent untrimmed.
                if (TextUtils.isEmpty(content.trim())) {
                    ToastUtils.shortToast("不能发送空消息");
                } else if (sendMessage("text", content, "", "", "")) {
                    et_chat_content.setText("");
                }
                break;
            case R.id.iv_chat_location:
                startActivityForResult(new Intent(this, MapActivity.class), REQUEST_LOCATION);
                break;
            // iv_more is the title bar's right icon, wired in BaseActivity.
            case R.id.iv_more:
                if (isGroupChat) {
                    Intent intent = new Intent(this, GroupChatDetailActivity.class);
                    intent.putExtra("groupJid", nowChat);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, FriendDetailActivity.class);
                    intent.putExtra("jid", nowChat);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MapActivity: "LatLonPoint" is the address text, "Title" the place name
        if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK) {
            // Missing coordinates default to 0 and are sent as "0.0"; Title is sent as
            // locationPath.
            sendMessage("location", data.getStringExtra("LatLonPoint"),
                    String.valueOf(data.getDoubleExtra("Longitude", 0)),
                    String.valueOf(data.getDoubleExtra("Latitude", 0)), data.getStringExtra("Title"));
        }
    }

    /**
     * Holds mService only between connect and disconnect. On connect it registers this page for
     * connection-state callbacks and logs in with the stored credentials if the service is not
     * active.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MService.MyBinder) service).getService();
            mService.registerCallback(ChatActivity.this);
            if (!mService.isActive()) {
                mService.login(SharePrefrenceUtil.getUserId(), SharePrefrenceUtil.getPassword());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService.unRegisterCallback();
            mService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop holds the service only while the page is
        // visible; BIND_AUTO_CREATE creates it if needed.
        bindService(new Intent(this, MService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }

    /**
     * Maps the service's connection states to the loading dialog: Connecting shows it, while
     * unConnection and Conectioned dismiss it and toast. Other values are ignored.
     */
    @Override
    public void send(int connectState, String message) {
        switch (connectState) {
            case MService.unConnection:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                ToastUtils.shortToast(message);
                break;
            case MService.Connecting:
                if (!dialog.isShowing()) {
                    dialog.show();
                }
                break;
            case MService.Conectioned:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                ToastUtils.shortToast("已连接到服务器");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MainApplication.nowChat names the conversation on screen while resumed and is cleared in
        // onPause; markRead covers messages that arrived while paused.
        MainApplication.nowChat = nowChat;
        markRead();
        for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
            backPressCallback.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication.nowChat = null;
        // Voice playback stops on leaving the page; adapter.releaseVoice runs later, in onDestroy.
        adapter.stopVoice();
        for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
            backPressCallback.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in loadData, so no reload reaches a destroyed page.
        getContentResolver().unregisterContentObserver(chatObserver);
        adapter.releaseVoice();
        if (mService != null) {
            mService.unRegisterCallback(this);
        }
    }
}
