/*
 * Shows the friend-subscription and group-invitation requests addressed to the signed-in user, and
 * lets the user accept, reject or delete each one. Rows come from the local "subribe" table into
 * the Requests list, which the inner adapter draws. Accepting or rejecting goes through the bound
 * MService and then reloads the list from the table. The service is bound between onStart and
 * onStop, and it reports connection changes back through send, which drives a loading dialog and
 * toasts. initData uses the list, adapter and table set up in loadView, so loadView has to run
 * before any reload.
 */
package com.zs.chat.Activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Beans.Request;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Callback.IConnectionCallBack;
import com.zs.chat.Database.DbUtils;
import com.zs.chat.R;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.LoadingUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;
import com.zs.chat.Views.CircleImageView;
import com.zs.chat.Views.MySwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPException;

/**
 * 好友订阅处理
 */
public class SubribeActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener<ScrollView>, IConnectionCallBack,
        SwipeMenuListView.OnMenuItemClickListener {

    private PullToRefreshScrollView scroll_subribe;
    /**
     * Backing list for the adapter; initData clears and refills this same instance, so the adapter
     * never needs a new reference.
     */
    private List<Request> Requests;
    private MySwipeListView list_subribe;
    private SubribeAdater adapter;
    /**
     * Holds the service only between onServiceConnected and onServiceDisconnected; it is null
     * before the first connection and after a disconnect.
     */
    private MService mService;
    /**
     * Loading dialog that send shows while the service reports it is connecting and dismisses on
     * connect or failure.
     */
    private Dialog dialog;
    /**
     * Used by the adapter to inflate each subscription row.
     */
    private LayoutInflater inflater;

    @Override
    public View setCreateView() {
        View view = View.inflate(this, R.layout.activity_subribe, null);
        return view;
    }

    @Override
    public void loadView() {
        // 刷新
        scroll_subribe = (PullToRefreshScrollView) findViewById(R.id.scroll_subribe);
        // The refresh listener is attached only if the layout actually holds the pull-to-refresh
        // view.
        if (scroll_subribe != null) {
            scroll_subribe.setOnRefreshListener(this);
        }
        list_subribe = (MySwipeListView) findViewById(R.id.list_subribe);
        initSwipeMenu();
        Requests = new ArrayList<Request>();
        adapter = new SubribeAdater();
        list_subribe.setAdapter(adapter);

        // The dialog is created once here, so send only toggles its visibility.
        dialog = LoadingUtils.createDialog(this);

        inflater = LayoutInflater.from(this);
    }

    @Override
    public void loadData() {
        isShowBackIcon(true);
        isShowRight(false);
        setMiddleTitlt(getResources().getString(R.string.sub_deal));
        initData();
    }

    /**
     * Rebuilds Requests from every "subribe" row whose subTo equals the current user id, then
     * refreshes the adapter. It runs on first load, on each resume and after each accept or
     * reject, so those actions show whatever the table now holds.
     */
    private void initData() {
        // Clearing first keeps repeated calls from appending duplicate rows.
        Requests.clear();
        Cursor cursor = DbUtils.getInstance(this).db.query("subribe",
                new String[]{"_id", "subPwd", "subFrom", "subTo", "subType",
                        "subDeal"}, "subTo=?",
                new String[]{SharePrefrenceUtil.getUserId()}, null, null, null);
        // If the query returns no cursor, the list stays empty, a toast reports the failure, and
        // the adapter is still notified below.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // 读取发给当前用户的订阅记录
                Request request = new Request();
                // subPwd is read only for rows whose subFrom is non-empty; for other rows it is
                // left unset on the Request.
                if (!TextUtils.isEmpty(cursor.getString(cursor
                        .getColumnIndex("subFrom")))) {
                    request.setSubPwd(cursor.getString(cursor
                            .getColumnIndex("subPwd")));
                }
                request.setSubFrom(cursor.getString(cursor
                        .getColumnIndex("subFrom")));
                request.setSubTo(cursor.getString(cursor
                        .getColumnIndex("subTo")));
                request.setSubdeal(cursor.getString(cursor
                        .getColumnIndex("subDeal")));
                request.setSubType(cursor.getString(cursor
                        .getColumnIndex("subType")));
                Requests.add(request);
            }
            // The cursor is closed only after every row has been copied into Request objects.
            cursor.close();
        } else {
            ToastUtils.shortToast("读取订阅数据失败");
        }
        // The notify runs even when loading failed, so a list that was just cleared is redrawn
        // empty.
        adapter.notifyDataSetChanged();
    }

    private void initSwipeMenu() {
        SwipeMenuCreator mCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // 设置菜单项
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // 设置背景
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                // The delete button is 90dp wide, turned into pixels for the current screen by
                // dp2px.
                deleteItem.setWidth(dp2px(90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);

            }
        };
        list_subribe.setMenuCreator(mCreator);
        list_subribe.setOnMenuItemClickListener(this);
    }

    /**
     * Scales dp by the screen density and truncates to int. For example, 90dp at density 2.0 gives
     * 180 pixels, and 90dp at 1.5 gives 135.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    // 用于更新订阅处理数据
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up requests that were stored or handled while this screen was in
        // the background.
        initData();
        // Each registered back-press callback is told the screen resumed; the size check skips the
        // loop when none are registered.
        if (MainApplication.BackPressCallbacks.size() > 0) {
            for (BackPressCallback back : MainApplication.BackPressCallbacks) {
                back.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: every registered callback is told the screen paused.
        if (MainApplication.BackPressCallbacks.size() > 0) {
            for (BackPressCallback back : MainApplication.BackPressCallbacks) {
                back.pause();
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {

    }

    /**
     * When bound, takes the service from its binder and registers this activity for
     * connection-state callbacks. If the service is not active, it logs in again with the stored
     * user id and password.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MService.MyBinder) service).getService();
            mService.registerCallback(SubribeActivity.this);
            if (!mService.isActive()) {
                // 尝试再次登录一下
                mService.login(SharePrefrenceUtil.getUserId(),
                        SharePrefrenceUtil.getPassword());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService.unRegisterCallback();
            // Dropping the reference marks the service as gone until the next onServiceConnected.
            mService = null;
        }
    };

    /**
     * Binds while the screen is started and unbinds when it stops, so binds and unbinds stay
     * paired and a dialog taking focus changes neither.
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

    private void bindMService() {
        Intent in = new Intent(this, MService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(in, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindMService() {
        // Unbinds with the same connection object passed to bindService.
        unbindService(serviceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is unregistered only if a connection was ever made and is still held.
        if (mService != null) {
            mService.unRegisterCallback(this);
        }
    }

    @Override
    public void send(int connectState, String season) {
        switch (connectState) {
            case MService.Connecting:
                // 正在连接
                if (!dialog.isShowing()) {
                    dialog.show();
                }
                break;
            case MService.Conectioned:
                // 已连接
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                ToastUtils.shortToast("已连接到服务器");
                break;
            case MService.unConnection:
                // 连接失败
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                ToastUtils.shortToast(season);
                break;
            default:
                break;
        }
    }

    // 同意/拒绝订阅
    private class SubribeAdater extends BaseAdapter {

        @Override
        public int getCount() {
            return Requests.size();
        }

        @Override
        public Object getItem(int position) {
            return Requests.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows through the ViewHolder kept in the view tag. Each row gets a group or friend
         * avatar depending on whether subFrom is a group-chat address, the name part of subFrom,
         * and either the agree/reject buttons or the handled label. The buttons appear only when
         * subDeal is exactly "false"; any other value, null included, shows the handled label.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_subrible, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Declared final so the click listeners below capture this row's request. Because the
            // listeners are set again on every bind, a recycled view always acts on its current
            // row.
            final Request request = Requests.get(position);
            if (ChatUtils.isGroupChat(request.getSubFrom())) {
                // 群组，使用群组头像
                holder.iv_from_avatar.setImageResource(R.mipmap.mutilchat);
            } else {
                holder.iv_from_avatar
                        .setImageResource(R.mipmap.default_avatar_friend);

            }

            holder.tv_subrible_from.setText(ChatUtils.getNameFromJid(request
                    .getSubFrom()));

            // 查看是否处理
            if (TextUtils.equals(request.getSubdeal(), "false")) {
                // 未处理,显示按钮
                holder.layout_undeal.setVisibility(View.VISIBLE);
                holder.tv_deal.setVisibility(View.GONE);
            } else {
                holder.layout_undeal.setVisibility(View.GONE);
                holder.tv_deal.setVisibility(View.VISIBLE);
            }

            // A group invitation is accepted with the stored subPwd, and on success the chat
            // screen for that group opens and this one finishes. A friend request is accepted
            // through agreeSubrible. Either way the list is then reloaded.
            holder.tv_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {// 同意
                    if (ChatUtils.isGroupChat(request.getSubFrom())) {
                        // 为群邀请
                        try {
                            boolean agreed = mService.agreeInvition(
                                    request.getSubFrom(), request.getSubPwd());
                            // The early return on failure skips the reload, so the row stays as it
                            // was.
                            if (!agreed) {
                                ToastUtils.shortToast("操作失败");
                                return;
                            } else {
                                Intent intent = new Intent(SubribeActivity.this,
                                        ChatActivity.class);
                                intent.putExtra("nowChat", request.getSubFrom());
                                startActivity(intent);
                                finish();
                            }
                        } catch (XMPPException e) {
                            // An XMPPException from accepting a group invitation is reported as an
                            // expired request, and the list is still reloaded after it.
                            ToastUtils.shortToast("该请求已过期");
                        }
                    } else {
                        // 同意订阅
                        mService.agreeSubrible(request.getSubFrom());
                    }
                    initData();
                }
            });
            // Rejecting follows the same split as agreeing: group invitations go to
            // rejectInvition, friend requests to rejectSubrible, and then the list is reloaded
            // from the table.
            holder.tv_disagree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {// 拒绝
                    if (ChatUtils.isGroupChat(request.getSubFrom())) {
                        // 为群邀请
                        mService.rejectInvition(request.getSubFrom());
                    } else {
                        // 拒绝订阅
                        mService.rejectSubrible(request.getSubFrom());
                    }

                    initData();
                }
            });
            return convertView;
        }

    }

    /**
     * Caches the six child views of an item_subrible row, found once when the row is inflated.
     */
    private class ViewHolder {
        CircleImageView iv_from_avatar;
        RelativeLayout layout_undeal;
        TextView tv_subrible_from, tv_agree, tv_disagree, tv_deal;

        public ViewHolder(View convertView) {
            iv_from_avatar = (CircleImageView) convertView
                    .findViewById(R.id.iv_subrible_avatar);
            layout_undeal = (RelativeLayout) convertView
                    .findViewById(R.id.layout_undeal);
            tv_subrible_from = (TextView) convertView
                    .findViewById(R.id.tv_subrible_from);
            tv_agree = (TextView) convertView.findViewById(R.id.tv_deal_agree);
            tv_disagree = (TextView) convertView
                    .findViewById(R.id.tv_deal_disagree);
            tv_deal = (TextView) convertView.findViewById(R.id.tv_subrible_deal);
        }

    }

    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        // Index 0 is the only menu item, the delete button: the request leaves the table and the list.
        if (index == 0) {
            // The delete matches on the sender and the current user id, so every stored row with
            // that pair is removed. Only the swiped position is taken out of the in-memory list.
            DbUtils.getInstance(this).db.delete("subribe", "subFrom=? and subTo=?",
                    new String[]{Requests.get(position).getSubFrom(), SharePrefrenceUtil.getUserId()});
            Requests.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is handled, and it closes the screen; any other id is ignored.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            default:
                break;
        }
    }

}
