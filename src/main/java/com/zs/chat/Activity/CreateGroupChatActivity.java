/*
 * Builds an XMPP multi-user chat room from a form where the user enters a room name, an optional
 * password, a persistence choice and accounts to invite; typed accounts collect in addedList,
 * which the inner ListAdapter shows and lets the user remove. A confirm click, taken only when the
 * shared connection is connected and authenticated, runs createRoom on a worker thread. createRoom
 * validates the input, creates and configures the room, invites each listed account, records the
 * room in application-wide maps and opens the chat screen. While started, the screen binds
 * MService, registers itself as its connection callback and asks it to log in if it is inactive.
 * send then mirrors the connection state with a loading dialog and toasts, and the volatile flag
 * is shared between the click handler and the worker thread.
 */
package com.zs.chat.Activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Callback.IConnectionCallBack;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.R;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.Constart;
import com.zs.chat.Utils.LoadingUtils;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class CreateGroupChatActivity extends BaseActivity implements IConnectionCallBack {
    /**
     * Accounts typed for invitation, kept in entry order; the adapter reads it directly and invite
     * walks it. Entries are not checked for duplicates, so a repeated account shows twice and is
     * invited once per entry.
     */
    private List<String> addedList = new ArrayList<>();
    //群聊
    private MultiUserChat mMultiUserChat;
    /**
     * Written by the UI thread on a click and by the worker thread when createRoom ends; volatile
     * makes each thread's write visible to the other.
     */
    private volatile boolean flag = false;//防止两次点击
    private ListAdapter mListAdapter;
    /**
     * Loading dialog built in loadView; send shows it while the service reports Connecting and
     * dismisses it on connected or disconnected.
     */
    private Dialog dialog;
    /**
     * Set when the binding completes and cleared on disconnect; it stays null until the first
     * onServiceConnected, so onDestroy checks it before unregistering.
     */
    private MService mService;

    Button mBtnConfirmBuild;
    ImageView mIvInvite;
    EditText mRoomName;
    EditText mEtInviteMember;
    ListView mLvInvitedMember;
    CheckBox mCbIsSetPwd;
    CheckBox cb_IsPersistent;
    EditText mEtInputPwd;
    EditText mEtConfirmPwd;
    LinearLayout mLLSetPwd;

    @Override
    public View setCreateView() {
        View view = View.inflate(this, R.layout.activity_create_group_chat, null);
        return view;
    }

    @Override
    public void loadView() {

        mBtnConfirmBuild = (Button) findViewById(R.id.btn_confirm_build);
        mIvInvite = (ImageView) findViewById(R.id.iv_invite);
        mRoomName = (EditText) findViewById(R.id.roomName);
        mEtInviteMember = (EditText) findViewById(R.id.et_invite_member);
        mLvInvitedMember = (ListView) findViewById(R.id.lv_invited_member);
        mCbIsSetPwd = (CheckBox) findViewById(R.id.cb_isSetPwd);
        cb_IsPersistent = (CheckBox) findViewById(R.id.cb_persistent);
        mEtInputPwd = (EditText) findViewById(R.id.et_inputPwd);
        mEtConfirmPwd = (EditText) findViewById(R.id.et_confirmPwd);
        mLLSetPwd = (LinearLayout) findViewById(R.id.ll_setPwd);
        dialog = LoadingUtils.createDialog(this);

        mIvInvite.setOnClickListener(this);
        mBtnConfirmBuild.setOnClickListener(this);
        //自定义一个ListAdapter，显示需要邀请的user
        mListAdapter = new ListAdapter();
        mLvInvitedMember.setAdapter(mListAdapter);
        //监听选择或者不选择密码的改变
        mCbIsSetPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //如果显示，则代表需要设置密码，隐藏则不需要设置密码
                if (isChecked) {
                    mLLSetPwd.setVisibility(View.VISIBLE);
                } else {
                    mLLSetPwd.setVisibility(View.GONE);
                }
            }
        });
        //默认需要密码
        mCbIsSetPwd.setChecked(true);
    }

    @Override
    public void loadData() {
        isShowBackIcon(true);
        isShowRight(false);
        setMiddleTitlt(getResources().getString(R.string.create_group));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells every registered back-press callback that this screen is in the foreground again;
        // the size check only skips an empty loop.
        if (MainApplication.BackPressCallbacks.size() > 0) {
            for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
                backPressCallback.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirror of onResume: every registered callback is told the screen has left the
        // foreground.
        if (MainApplication.BackPressCallbacks.size() > 0) {
            for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
                backPressCallback.pause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // addedList and mListAdapter are set to null here. Any later click or adapter callback
        // would then throw; a room still being built sends no invitations.
        addedList.clear();
        addedList = null;
        mListAdapter = null;
        if (mService != null) {
            mService.unRegisterCallback(this);
        }
        dialog = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_invite:
                //判断用户输入的邀请成员是否合法
                String invite_member = mEtInviteMember.getText().toString().trim();
                // The input is trimmed first, so an entry of only spaces is rejected here as
                // empty.
                if ("".equals(invite_member)) {
                    ToastUtils.shortToast("请输入您要邀请的帐号");
                    return;
                }
                // Compares the typed account with the local part of the user's own JID. If the
                // typed account carries a domain part it will not match.
                if (TextUtils.equals(invite_member, ChatUtils.getNameFromJid(SharePrefrenceUtil.getJid()))) {
                    ToastUtils.shortToast("不可以邀请自己");
                    return;
                }
                // The account is appended, the field cleared for the next entry, and the list
                // redrawn from addedList.
                addedList.add(invite_member);
                mEtInviteMember.setText("");
                mListAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_confirm_build:
                //只有已连接并认证时才创建
                if (XMPPConnectionManger.conn != null && XMPPConnectionManger.conn.isConnected()
                        && XMPPConnectionManger.conn.isAuthenticated()) {
                    //如果连续点击两次可能出现问题  所以在这里过滤 点击立刻变为true，结束的时候变为false
                    if (flag) {
                        return;
                    }
                    // The guard rejects a click made while createRoom is still running. It runs
                    // on its own thread, because its calls wait for the server, and clears flag
                    // when it ends.
                    flag = true;
                    ChatUtils.runOnThread(new Runnable() {
                        @Override
                        public void run() {
                            createRoom();
                            // Reached after every path out of createRoom, so early returns on bad
                            // input and caught XMPPException failures also re-enable the button.
                            flag = false;
                        }
                    });
                }
                // With no connection, or one that is not connected or not authenticated, the click
                // does nothing and shows no message.
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    //启动时绑定连接服务，停止时解绑
    @Override
    protected void onStart() {
        super.onStart();
        // Bound while the screen is started and unbound when it stops, so a dialog taking the
        // window's focus neither unbinds it nor logs in again when it closes.
        bindMService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with bindMService in onStart, so each start makes one binding and each stop
        // releases it.
        unbindMService();
    }

    /**
     * 建立Service绑定连接
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casts the binder to reach the service, registers so send receives state changes, and
            // logs in with the stored credentials only when the service reports it is not active.
            mService = ((MService.MyBinder) service).getService();
            mService.registerCallback(CreateGroupChatActivity.this);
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

    /**
     * 绑定Service
     */
    private void bindMService() {
        // BIND_AUTO_CREATE creates MService if it is not already running, so binding alone is
        // enough to start it.
        Intent in = new Intent(this, MService.class);
        bindService(in, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 解绑Service
     */
    private void unbindMService() {
        unbindService(serviceConnection);
    }

    /**
     * 邀请列表中的人加入房间
     *
     * @param list 通过editText获得的被邀请帐号
     */
    private void invite(List<String> list, MultiUserChat muc) {
        // 如果没有需要邀请的成员，不往下执行; a screen closed while the room was being built has
        // dropped its list
        if (list == null || list.size() == 0) {
            return;
        }
        if (muc != null) {
            // 使用自己的昵称进行邀请
            String name;
            // The invitation text uses the nickname, falling back to the user ID when the nickname
            // is empty; a user ID of u100 with no nickname gives "u100邀请您加入群聊".
            if (TextUtils.isEmpty(SharePrefrenceUtil.getNickName())) {
                name = SharePrefrenceUtil.getUserId();
            } else {
                name = SharePrefrenceUtil.getNickName();
            }
            // Each entry is sent as account + "@" + service name, so u200 becomes "u200@" followed
            // by Constart.XMPP_SERVICE_NAME; the user's own account is skipped again here.
            for (String account : list) {
                if (!TextUtils.equals(account, ChatUtils.getNameFromJid(SharePrefrenceUtil.getJid())))
                    muc.invite(account + "@" + Constart.XMPP_SERVICE_NAME, name + "邀请您加入群聊");
            }
        } else {
            return;
        }
    }

    /**
     * 创建房间,开放邀请
     */
    private void createRoom() {
        try {
            //设置密码
            if (mCbIsSetPwd.isChecked()) {
                String inputPwd = mEtInputPwd.getText().toString().trim();
                String confirmPwd = mEtConfirmPwd.getText().toString().trim();
                if (TextUtils.isEmpty(inputPwd)) {
                    ToastUtils.shortToast("密码不能为空！");
                    return;
                }
                if (TextUtils.isEmpty(confirmPwd)) {
                    ToastUtils.shortToast("确认密码不能为空");
                    return;
                } else if (!inputPwd.equals(confirmPwd)) {
                    ToastUtils.shortToast("两次输入密码不一致");
                    return;
                }
            }
            //聊天室名称
            String roomName = mRoomName.getText().toString().trim();
            // An empty name only shows a toast and skips the else branch, so nothing is sent to
            // the server.
            if (TextUtils.isEmpty(roomName)) {
                ToastUtils.shortToast("聊天室名称不能为空");
            } else {
                //创建聊天室,创建房间
                mMultiUserChat = new MultiUserChat(XMPPConnectionManger.conn, roomName + "@conference" + "." + Constart.XMPP_SERVICE_NAME);
                String nickNameInRoom;
                // 当用户昵称不为空，向房间申请时用昵称，否则用用户ID
                if (!TextUtils.isEmpty(SharePrefrenceUtil.getNickName())) {
                    nickNameInRoom = SharePrefrenceUtil.getNickName();
                } else {
                    nickNameInRoom = SharePrefrenceUtil.getUserId();
                }
                //创建房间 ,参数为进入房间后的昵称
                mMultiUserChat.create(nickNameInRoom);
                //获得聊天室的配置表单
                Form form = mMultiUserChat.getConfigurationForm();
                //根据原始表单创建一个要提交的新表单。
                Form submitForm = form.createAnswerForm();
                //向要提交的表单添加默认答案
                Iterator<FormField> fields = form.getFields();
                // Every field that is not hidden and has a variable gets its default as the
                // answer; the specific setAnswer calls below then replace those defaults.
                while (fields.hasNext()) {
                    FormField field = fields.next();
                    if (!FormField.TYPE_HIDDEN.equals(field.getType()) && field.getVariable() != null) {
                        // 设置默认值作为答案
                        submitForm.setDefaultAnswer(field.getVariable());
                    }
                }
                List<String> owners = new ArrayList<String>();
                // getUser gives the JID of the logged-in connection, making this user the listed
                // owner.
                owners.add(XMPPConnectionManger.conn.getUser());// 用户JID
                submitForm.setAnswer("muc#roomconfig_roomowners", owners);
                if (cb_IsPersistent.isChecked()) {
                    submitForm.setAnswer("muc#roomconfig_persistentroom", true);// 永久存在的房间
                } else {
                    submitForm.setAnswer("muc#roomconfig_persistentroom", false);
                }
                submitForm.setAnswer("muc#roomconfig_membersonly", false);// 仅对成员开放
                submitForm.setAnswer("muc#roomconfig_allowinvites", true);// 允许持有者邀请别人
                // Password fields are set only when the box is checked, using the trimmed input
                // already matched against the confirmation above.
                if (mCbIsSetPwd.isChecked()) {
                    submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", true);// 进入是否需要密码
                    submitForm.setAnswer("muc#roomconfig_roomsecret", mEtInputPwd.getText().toString().trim());// 设置密码
                }
                submitForm.setAnswer("muc#roomconfig_enablelogging", true);// 打开日志
                submitForm.setAnswer("x-muc#roomconfig_reservednick", true);// 允许使用预订的昵称
                submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);// 允许占有者修改昵称
                submitForm.setAnswer("x-muc#roomconfig_registration", false);// 允许用户注册房间
                // 发送已完成的表单（有默认值）到服务器来配置聊天室
                mMultiUserChat.sendConfigurationForm(submitForm);
                invite(addedList, mMultiUserChat);
                ToastUtils.shortToast("创建群聊成功");
                flag = false;
                // Result code 100 is reported to the screen that started this one.
                setResult(100);
                //跳转到聊天聊天页面
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("nowChat", roomName + "@conference." + Constart.XMPP_SERVICE_NAME);
                // hasJoined stores the MultiUserChat and hasJoineds the nickname used in the room,
                // both under the same room JID passed as nowChat.
                MainApplication.hasJoined.put(roomName + "@conference." + Constart.XMPP_SERVICE_NAME, mMultiUserChat);
                MainApplication.hasJoineds.put(roomName + "@conference." + Constart.XMPP_SERVICE_NAME, nickNameInRoom);
                startActivity(intent);
                LogUtils.e("CreateGroupChatActivity ------", "获取的" + mMultiUserChat.getRoom());
                LogUtils.e("CreateGroupChatActivity ------", "手写的" + roomName + "@conference." + Constart.XMPP_SERVICE_NAME);
                LogUtils.e("CreateGroupChatActivity ------", "MultiUserChat" + mMultiUserChat);
                // Finishing after starting the chat screen removes this form, so going back from
                // the chat does not return here.
                finish();

            }
        } catch (XMPPException e) {
            // Any XMPPException from creation, form fetch, submission or invitation ends here with
            // a toast; the Runnable in onClick then clears flag so the user can retry.
            ToastUtils.shortToast("创建群聊失败,检查信息后再重试");
        }
    }

    /**
     * 展示邀请成员的列表
     */
    class ViewHolder {
        TextView tv_account;
    }

    /**
     * Rows are plain TextViews made in code; the ViewHolder is stored as the view's tag so a
     * recycled row reuses its TextView.
     */
    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return addedList.size();
        }

        @Override
        public Object getItem(int position) {
            return addedList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = new TextView(CreateGroupChatActivity.this);
                holder.tv_account = (TextView) convertView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Styling is reapplied on every bind: 17 as the text size, and a height of 35dp
            // converted to pixels for this screen's density.
            holder.tv_account.setTextSize(17);
            holder.tv_account.setHeight(ChatUtils.dp2px(CreateGroupChatActivity.this, 35));
            holder.tv_account.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            holder.tv_account.setText(addedList.get(position));
            // A new listener is bound with the current position each time; confirming removes that
            // index and notifyDataSetChanged rebinds the rows, so later entries take the shifted
            // positions.
            holder.tv_account.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(CreateGroupChatActivity.this)
                            .setMessage("取消选择:" + addedList.get(position))
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    addedList.remove(position);
                                    notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
            return convertView;
        }
    }

    @Override
    public void send(int connectState, String season) {
        LogUtils.e("CreateGroupChatActivity-----", season);
        switch (connectState) {
            case MService.unConnection: {//连接断开的情况
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A reason containing "(conflict)" is reported as the same account logging in
                // elsewhere; any other disconnect gets a generic re-login message.
                if (season.contains("(conflict)")) {
                    ToastUtils.shortToast("此账号已在别处登录，你已被迫下线！");
                } else {
                    ToastUtils.shortToast("当前账号出现异常，请重新登录");
                }

                break;
            }
            case MService.Connecting: {//正在连接
                // Shown only if not already visible, so repeated Connecting reports don't stack
                // dialogs.
                if (!dialog.isShowing()) {
                    dialog.show();
                }
                break;
            }
            case MService.Conectioned: {//连接已建立
                // Once connected, the loading dialog is closed and the user is told the server is
                // reachable.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                ToastUtils.shortToast("已连接到服务器");
            }
            default:
                break;
        }


    }
}
