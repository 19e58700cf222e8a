/*
 * Shows the management screen for one group chat, whose JID arrives as the "groupJid" intent
 * extra, and routes each row tap to one of these actions: viewing or managing members, inviting
 * contacts, clearing local history, leaving the room, or disbanding it. The room's MultiUserChat
 * comes from MainApplication.hasJoined. That map, together with hasJoineds, hasJoinedListeners and
 * hasJoinedListener, is shared per-JID state that both leave and disband tear down. Server work
 * goes through MService, which is bound in onStart and unbound in onStop; while bound, this screen
 * receives connection states through send, which shows or hides a loading dialog. Most actions
 * first require a connected XMPPConnectionManger.conn and a hasJoined entry, and otherwise close
 * the screen.
 */
package com.zs.chat.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Beans.MemberInfo;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Callback.IConnectionCallBack;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.R;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.Constart;
import com.zs.chat.Utils.LoadingUtils;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Row clicks arrive in onClick because loadView passes this activity as each row's
 * View.OnClickListener, which it gets through BaseActivity. Connection states arrive through
 * IConnectionCallBack.send.
 */
public class GroupChatDetailActivity extends BaseActivity implements IConnectionCallBack {
    /**
     * Read once in loadView and never refreshed, so after the hasJoined entry is removed this
     * still points at the old room object.
     */
    private MultiUserChat mMultiUserChat;
    private RelativeLayout mLookMembers;
    private String mGroupJid;
    private MService mService;
    private TextView tv_groupid;
    private Dialog dialog;
    private String mRoomName;
    private ArrayList<MemberInfo> mOccupants = new ArrayList<MemberInfo>();
    RelativeLayout mManaMembers;
    RelativeLayout mExitGroup;
    RelativeLayout mDisbandGroup;
    RelativeLayout mAddMembers;
    RelativeLayout mDelMessage;
    /**
     * Kept in fields so the negative-button listeners, which are built before create() returns the
     * dialog, can cancel the dialog made from their own builder.
     */
    private AlertDialog exitDialog = null;
    private AlertDialog disbandDialog = null;
    @Override
    public View setCreateView() {
        View view = View.inflate(this, R.layout.activity_group_chat_detail, null);
        return view;
    }

    @Override
    public void loadView() {
        tv_groupid = (TextView) findViewById(R.id.tv_groupid);
        mLookMembers = (RelativeLayout) findViewById(R.id.look_members);
        mManaMembers = (RelativeLayout) findViewById(R.id.mana_members);
        mExitGroup = (RelativeLayout) findViewById(R.id.exit_group);
        mDisbandGroup = (RelativeLayout) findViewById(R.id.disband_group);
        mAddMembers = (RelativeLayout) findViewById(R.id.add_members);
        mDelMessage = (RelativeLayout) findViewById(R.id.del_message);
        mLookMembers.setOnClickListener(this);
        mManaMembers.setOnClickListener(this);
        mExitGroup.setOnClickListener(this);
        mDisbandGroup.setOnClickListener(this);
        mAddMembers.setOnClickListener(this);
        mDelMessage.setOnClickListener(this);
        // The JID keys the MainApplication maps directly, and its name part keys the local chat
        // tables, so every action below depends on this extra.
        mGroupJid = getIntent().getStringExtra("groupJid");
        LogUtils.e("GroupChatDetailActivity ------", "mGroupJid" + mGroupJid);
        // Yields null when the room is not in hasJoined; the click handlers check hasJoined again
        // before using the room.
        mMultiUserChat = MainApplication.hasJoined.get(mGroupJid);
        tv_groupid.setText(ChatUtils.getNameFromJid(mGroupJid));
    }

    @Override
    public void loadData() {
        isShowBackIcon(true);
        isShowRight(false);
        setMiddleTitlt(getResources().getString(R.string.group_manager));
        // send shows and dismisses this dialog, so it has to exist before the bound service
        // reports any state.
        dialog = LoadingUtils.createDialog(this);
    }

    /**
     * On connect, this screen becomes the service's callback. If the service has no active
     * session, it logs in again with the user id and password stored in SharePrefrenceUtil, so the
     * progress of that reconnect can reach send.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MService.MyBinder) service).getService();
            mService.registerCallback(GroupChatDetailActivity.this);
            if (!mService.isActive()) {
                mService.login(SharePrefrenceUtil.getUserId(), SharePrefrenceUtil.getPassword());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only one callback slot exists, so whichever screen registered last receives
            // connection state.
            mService.unRegisterCallback();
            mService = null;
        }
    };

    private void bindMService() {
        Intent intent = new Intent(this, MService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindMService() {
        unbindService(serviceConnection);
    }

    /**
     * Binding follows onStart/onStop: the service is bound while this screen is started and
     * unbound when another activity covers it; a dialog taking focus changes nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindMService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindMService();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.look_members:
                // With no live connection none of the room actions can reach the server, so the
                // screen just closes without a message.
                if (XMPPConnectionManger.conn == null || !XMPPConnectionManger.conn.isConnected()) {
                    this.finish();
                    return;
                }
                // A missing hasJoined entry means the room was left or disbanded, possibly from
                // another screen. The user is told and the screen closes.
                if (!MainApplication.hasJoined.containsKey(mGroupJid)) {
                    ToastUtils.shortToast("你已离开此聊天室");
                    this.finish();
                    return;
                }
                Intent memberIntent = new Intent(this, MembersListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("groupJid", mGroupJid);
                memberIntent.putExtras(bundle);
                startActivity(memberIntent);
                break;
            case R.id.mana_members:
                if (XMPPConnectionManger.conn == null || !XMPPConnectionManger.conn.isConnected()) {
                    this.finish();
                    return;
                }
                if (!MainApplication.hasJoined.containsKey(mGroupJid)) {
                    ToastUtils.shortToast("你已离开此聊天室");
                    this.finish();
                    return;
                }
                Intent intent = new Intent(this, ManaMembersActivity.class);
                Bundle bundles = new Bundle();
                bundles.putString("groupJid", mGroupJid);
                bundles.putString("roomName", mRoomName);
                // The member list travels as a Serializable extra, so ManaMembersActivity receives
                // its own deserialized copy, not this list.
                bundles.putSerializable("occupant", mOccupants);
                intent.putExtras(bundles);
                startActivity(intent);
                break;
            case R.id.add_members:
                if (XMPPConnectionManger.conn == null || !XMPPConnectionManger.conn.isConnected()) {
                    this.finish();
                    return;
                }
                if (!MainApplication.hasJoined.containsKey(mGroupJid)) {
                    ToastUtils.shortToast("你已离开此聊天室");
                    this.finish();
                    return;
                }
                // Request code 200 is the one onActivityResult waits for to send invitations.
                startActivityForResult(new Intent(this, AddMembersActivity.class), 200);
                break;
            case R.id.del_message:
                new AlertDialog.Builder(this).setMessage("清除关于此聊天室的全部聊天记录?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                       // SQL gives AND precedence over OR, so this matches (msgFrom = user AND
                       // msgTo = group) OR (msgFrom = group AND msgTo = user). For user "u1" and
                       // group name "g" it removes u1→g and g→u1 rows and leaves u1→other
                       // untouched.
                       GroupChatDetailActivity.this.getContentResolver().delete(DbProvider.chatUri, "msgFrom = ? and msgTo = ? or msgFrom = ? and msgTo = ?", new String[]{SharePrefrenceUtil.getUserId(), ChatUtils.getNameFromJid(mGroupJid), ChatUtils.getNameFromJid(mGroupJid), SharePrefrenceUtil.getUserId()}
                        );
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.exit_group:
                if (XMPPConnectionManger.conn == null || !XMPPConnectionManger.conn.isConnected()) {
                    this.finish();
                    return;
                }
                if (!MainApplication.hasJoined.containsKey(mGroupJid)) {
                    ToastUtils.shortToast("你已离开此聊天室");
                    this.finish();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("确认要退出群聊？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a true result proceeds; on false nothing local is changed and the
                        // room stays in every map.
                        boolean flag = mService.leaveGroup(mMultiUserChat);
                        if (!flag) {
                            ToastUtils.shortToast("退出失败");
                        } else {
                            Intent mainIntent = new Intent(GroupChatDetailActivity.this, MainActivity.class);
                            // CLEAR_TOP reuses a MainActivity already in the back stack and
                            // finishes every activity above it, including this one.
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainIntent);
                            // Both listeners must be detached before the map entries are removed
                            // below, because after removal these get calls would return null.
                            MainApplication.hasJoined.get(mGroupJid).removeParticipantStatusListener(MainApplication.hasJoinedListeners.get(mGroupJid));
                            MainApplication.hasJoined.get(mGroupJid).removeUserStatusListener(MainApplication.hasJoinedListener.get(mGroupJid));
                            // Drops the room's recent-chat row, then its messages using the same
                            // two-direction filter as clearing history.
                            GroupChatDetailActivity.this.getContentResolver().delete(DbProvider.recentUri, "msgChat=?", new String[]{ChatUtils.getNameFromJid(mGroupJid)});
                            GroupChatDetailActivity.this.getContentResolver().delete(DbProvider.chatUri, "msgFrom = ? and msgTo = ? or msgFrom = ? and msgTo = ?", new String[]{SharePrefrenceUtil.getUserId(), ChatUtils.getNameFromJid(mGroupJid), ChatUtils.getNameFromJid(mGroupJid), SharePrefrenceUtil.getUserId()});
                            // Removing the entries makes every hasJoined check, here and on other
                            // screens, treat the room as left from now on.
                            MainApplication.hasJoined.remove(mGroupJid);
                            MainApplication.hasJoineds.remove(mGroupJid);
                            MainApplication.hasJoinedListeners.remove(mGroupJid);
                            MainApplication.hasJoinedListener.remove(mGroupJid);
                            ToastUtils.showToast(getApplicationContext(), "离开聊天室成功");
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitDialog.cancel();
                    }
                }).setCancelable(false);
                exitDialog = builder.create();
                exitDialog.show();
                break;
            case R.id.disband_group:
                if (XMPPConnectionManger.conn == null || !XMPPConnectionManger.conn.isConnected()) {
                    this.finish();
                    return;
                }
                if (!MainApplication.hasJoined.containsKey(mGroupJid)) {
                    ToastUtils.shortToast("你已离开此聊天室");
                    this.finish();
                    return;
                }
                AlertDialog.Builder disbandBuilder = new AlertDialog.Builder(this).setMessage("确认要解散群聊？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Any XMPPException, for example when the server refuses because the
                            // user may not destroy the room, jumps to the catch. It skips the
                            // navigation and all local cleanup and only shows a no-permission
                            // toast.
                            mService.destroyGroup(mMultiUserChat, "不要了", mGroupJid);
                            ToastUtils.shortToast("解散群成功");
                            Intent mainIntent = new Intent(GroupChatDetailActivity.this, MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainIntent);
                            // As in leaving, the listeners are detached while the map entries
                            // still exist, then the same rows and entries are cleared.
                            MainApplication.hasJoined.get(mGroupJid).removeParticipantStatusListener(MainApplication.hasJoinedListeners.get(mGroupJid));
                            MainApplication.hasJoined.get(mGroupJid).removeUserStatusListener(MainApplication.hasJoinedListener.get(mGroupJid));
                            GroupChatDetailActivity.this.getContentResolver().delete(DbProvider.recentUri, "msgChat=?", new String[]{ChatUtils.getNameFromJid(mGroupJid)});
                            GroupChatDetailActivity.this.getContentResolver().delete(DbProvider.chatUri, "msgFrom = ? and msgTo = ? or msgFrom = ? and msgTo = ?", new String[]{SharePrefrenceUtil.getUserId(), ChatUtils.getNameFromJid(mGroupJid), ChatUtils.getNameFromJid(mGroupJid), SharePrefrenceUtil.getUserId()});
                            MainApplication.hasJoined.remove(mGroupJid);
                            MainApplication.hasJoineds.remove(mGroupJid);
                            MainApplication.hasJoinedListeners.remove(mGroupJid);
                            MainApplication.hasJoinedListener.remove(mGroupJid);
                        } catch (XMPPException e) {
                            ToastUtils.shortToast("你无权执行此操作");
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disbandDialog.cancel();
                    }
                }).setCancelable(false);
                disbandDialog = disbandBuilder.create();
                disbandDialog.show();
                break;
            // Handles the title-bar back icon, which goes through the same listener as the rows.
            case R.id.iv_back:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Called by MService with its connection state. Connecting shows the loading dialog; the other
     * two states hide it and show a toast, either the service's message or a connected notice.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the invite picker's result (code 200) with RESULT_OK is handled. The room is
        // checked again because it may have been left while the picker was open.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            if (!MainApplication.hasJoined.containsKey(mGroupJid)) {
                ToastUtils.shortToast("你已离开此聊天室");
                this.finish();
                return;
            }
            // Each chosen entry is a bare user name that becomes a full JID, so "alice" is invited
            // as "alice@" followed by Constart.XMPP_SERVICE_NAME.
            ArrayList<String> choosed = data.getStringArrayListExtra("choosed");
            String name;
            // The invitation text names the inviter by nickname, falling back to the user id when
            // no nickname is stored.
            if (TextUtils.isEmpty(SharePrefrenceUtil.getNickName()))
                name = SharePrefrenceUtil.getUserId();
            else
                name = SharePrefrenceUtil.getNickName();
            for (String s : choosed) {
                mMultiUserChat.invite(s + "@" + Constart.XMPP_SERVICE_NAME, name + "邀请您加入群聊");
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService does not trigger onServiceDisconnected, so mService normally still holds
        // the service here, and this drops the registration made on bind.
        if (mService != null) {
            mService.unRegisterCallback(this);
        }
        dialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
         // Every registered BackPressCallback is resumed when this screen comes to the front and
         // paused again in onPause.
         if (MainApplication.BackPressCallbacks.size() > 0) {
             for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
                 backPressCallback.resume();
             }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
            if (MainApplication.BackPressCallbacks.size() > 0) {
          for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
                    backPressCallback.pause();
                }
            }
    }

}
