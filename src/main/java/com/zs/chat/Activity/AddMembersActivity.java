/*
 * Gathers account ids to invite and hands them back to the calling screen. Ids can be typed in or
 * ticked in a popup listing the local parts of the user's roster. Typed ids go into inputList and
 * addedList, ticked ids go into temList, and confirming the popup rebuilds addedList from both.
 * The invite button returns addedList with RESULT_OK. Between onStart and onStop the screen is
 * bound to MService, whose connection-state reports arrive in send and drive the loading dialog
 * and toasts.
 */
package com.zs.chat.Activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Callback.IConnectionCallBack;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.R;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.LoadingUtils;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;
import com.zs.chat.Views.MySwipeListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.RosterEntry;

public class AddMembersActivity extends BaseActivity implements View.OnClickListener ,IConnectionCallBack{

    private ImageView iv_invite;
    private Button btn_invite;
    private EditText et_friendid;
    private ImageView iv_chooseFreiend;
    /**
     * Ids shown in the chosen list and returned by the invite button; new ids are inserted at
     * index 0, so the newest is on top.
     */
    private ArrayList<String> addedList = new ArrayList<>();

    ListAdapter adapter;
    /**
     * Local parts of the roster users, filled once in initData and read live by PopListAdapter.
     */
    private ArrayList<String> rosterJid = new ArrayList<>();
    private MySwipeListView lv_choosedList;
    private ListView lv_popListView;
    private PopupWindow mPopupWindow;
    private Button btn_cancel;
    private Button btn_confirm;
    /**
     * Ids ticked in the popup; it outlives each popup opening, so boxes stay ticked when the popup
     * is shown again.
     */
    private ArrayList<String> temList = new ArrayList<>();
    /**
     * Ids typed by hand, kept apart so a popup confirm can rebuild addedList without losing them.
     */
    private ArrayList<String> inputList = new ArrayList<>();
    /**
     * Set when the service binds and cleared when it disconnects; onDestroy unregisters only while
     * it is non-null.
     */
    private MService mService;
    private Dialog dialog;

    @Override
    public View setCreateView() {

        View view = View.inflate(AddMembersActivity.this, R.layout.activity_add_members,null);
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes every BackPressCallback held by MainApplication while this screen is in front;
        // onPause pauses the same list.
        if (MainApplication.BackPressCallbacks.size()>0){
            for (BackPressCallback backPressCallback:MainApplication.BackPressCallbacks){
                backPressCallback.resume();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MainApplication.BackPressCallbacks.size()>0){
            for (BackPressCallback backPressCallback:MainApplication.BackPressCallbacks){
                backPressCallback.pause();
            }
        }
    }

    @Override
    public void loadView() {
        et_friendid = (EditText) findViewById(R.id.et_friendId);
        iv_invite = (ImageView) findViewById(R.id.iv_invite);
        iv_chooseFreiend = (ImageView) findViewById(R.id.iv_chooseFriend);
        btn_invite = (Button) findViewById(R.id.btn_invite);
        lv_choosedList = (MySwipeListView) findViewById(R.id.lv_choosedList);

        /**添加监听*/
        iv_invite.setOnClickListener(this);
        btn_invite.setOnClickListener(this);
        iv_chooseFreiend.setOnClickListener(this);

        // The loading dialog is created here, before any bind, because send dereferences it on
        // every state report.
        dialog = LoadingUtils.createDialog(this);
    }

    @Override
    public void loadData() {

        isShowBackIcon(true);
        isShowRight(false);
        setMiddleTitlt(getResources().getString(R.string.invite_friend));

        // initData runs first so rosterJid is already filled when the popup's adapter is built;
        // nothing notifies that adapter of later changes.
        initData();
        initSwipeMenuListView();
        initPopWindow();
    }

    /**重新连接到服务器*/
    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the service whenever the screen starts and unbind when it stops, so each bind
        // is paired with one unbind and a dialog taking focus changes neither. The service logs
        // in again if the connection is not active.
        bindMService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindMService();
    }

    private void bindMService() {
        Intent in = new Intent(this,MService.class);
        bindService(in,serviceConnection, Service.BIND_AUTO_CREATE);
    }
    private void unbindMService() {
        unbindService(serviceConnection);
    }
    /**重新连接到服务器*/
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MService.MyBinder)service).getService();
            // Registering makes this activity's send receive the service's connection-state
            // reports.
            mService.registerCallback(AddMembersActivity.this);
            if (!mService.isActive()){
                // If the service reports no active connection, it logs in again with the user id
                // and password stored in SharePrefrenceUtil.
                mService.login(SharePrefrenceUtil.getUserId(),SharePrefrenceUtil.getPassword());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService.unRegisterCallback();
            mService = null;
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null){
            mService.unRegisterCallback(this);
        }
        dialog = null;
    }

    /**连接状态回调*/
    @Override
    public void send(int connectState, String season) {
        // The second argument is the reason text for the state change and is logged for each
        // report.
        LogUtils.e("AddMembersActivity-----",season);
        switch (connectState){
            case MService.Connecting:
                if (!dialog.isShowing()){
                    dialog.show();
                }
                break;
            case MService.unConnection:
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                // A reason containing "(conflict)" gets the signed-in-elsewhere toast; any other
                // disconnect reason gets the generic re-login toast.
                if (season.contains("(conflict)")){
                    ToastUtils.shortToast("此账号已在别处登录，你已被迫下线！");
                }else {
                    ToastUtils.shortToast("当前账号出现异常，请重新登录");
                }
                break;
            case MService.Conectioned:
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                ToastUtils.shortToast("已连接到服务器");
                break;
        }
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initPopWindow() {

        View view = View.inflate(AddMembersActivity.this,R.layout.pop_layout,null);
        lv_popListView = (ListView) view.findViewById(R.id.lv_pop_list);
        PopListAdapter popListAdapter = new PopListAdapter();
        lv_popListView.setAdapter(popListAdapter);
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_confirm = (Button) view.findViewById(R.id.btn_confirm);

        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        // The popup is created once with wrap-content size and is focusable, so it takes input
        // while shown; onClick only shows or dismisses it.
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    private void initSwipeMenuListView() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu swipeMenu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                // Each row gets one red delete item, 90dp wide, with white 18-size text.
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                swipeMenu.addMenuItem(deleteItem);
            }
        };
        lv_choosedList.setMenuCreator(creator);
        lv_choosedList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the only menu item, the delete button. The position maps directly
                // into addedList; the id also leaves the lists a popup confirm rebuilds it from.
                switch (index){
                    case 0:
                        ToastUtils.shortToast("将会删除");
                        String removed = addedList.remove(position);
                        inputList.remove(removed);
                        temList.remove(removed);
                        adapter.notifyDataSetChanged();
                        break;
                }

            }
        });

    }

    private void initData() {
        adapter = new ListAdapter();
        lv_choosedList.setAdapter(adapter);
        // Reads the roster of the shared static connection; each user is cut at its first "@", so
        // alice@host becomes alice.
        Collection<RosterEntry> entries = XMPPConnectionManger.conn.getRoster().getEntries();
        for (Iterator<RosterEntry> iterator = entries.iterator(); iterator.hasNext();){
            RosterEntry rosterEntry = iterator.next();
            rosterJid.add(rosterEntry.getUser().substring(0,rosterEntry.getUser().indexOf("@")));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_invite:
                 // Each action first checks the shared connection; if it is null or disconnected
                 // the screen simply closes.
                 if (XMPPConnectionManger.conn==null||!XMPPConnectionManger.conn.isConnected()){
                     finish();
                     break;
                 }
                String jid = et_friendid.getText().toString().trim();
                if (TextUtils.isEmpty(jid)){
                    ToastUtils.shortToast("请输入正确账号");
                    break;
                }
                // The trimmed id goes to the front of both lists; empty input is rejected, and an
                // id typed twice appears twice.
                addedList.add(0,jid);
                inputList.add(0,jid);
                adapter.notifyDataSetChanged();
                break;

            case R.id.iv_chooseFriend:
                if (XMPPConnectionManger.conn==null||!XMPPConnectionManger.conn.isConnected()){
                    finish();
                    break;
                }
                // The keyboard is hidden before the popup toggles; a second tap on the chooser
                // closes an open popup instead of reopening it.
                CloseInput();
                LogUtils.e("AddMembersActivity -------","我点击了哦");
                if (mPopupWindow.isShowing()){
                    mPopupWindow.dismiss();
                    break;
                }
                mPopupWindow.showAsDropDown(et_friendid);
                break;
            case R.id.btn_invite:
                if (XMPPConnectionManger.conn==null||!XMPPConnectionManger.conn.isConnected()){
                    finish();
                    break;
                }
                // An empty selection shows a toast and keeps the screen open.
                if (addedList.size() == 0){
                    ToastUtils.shortToast("请选择你要邀请的好友");
                    break;
                }
                Intent intent = new Intent();
                // The caller reads the ids under the key "choosed".
                intent.putStringArrayListExtra("choosed",addedList);
                setResult(RESULT_OK,intent);
                finish();
                break;
            case R.id.btn_cancel:
                if (mPopupWindow.isShowing()){
                    mPopupWindow.dismiss();
                }
                if (XMPPConnectionManger.conn==null||!XMPPConnectionManger.conn.isConnected()){
                    finish();
                    break;
                }
                break;
            case R.id.btn_confirm:
                if (XMPPConnectionManger.conn==null||!XMPPConnectionManger.conn.isConnected()){
                    finish();
                    break;
                }
                // Rebuilds from scratch: with inputList [b, a] and temList [x, y], addedList
                // becomes [b, a], then [x, b, a], then [y, x, b, a]; ticked ids already typed are
                // skipped.
                addedList.clear();
                if (inputList.size() != 0){
                    addedList.addAll(0,inputList);
                }
                for (String  temJit:temList){
                    if (!addedList.contains(temJit)){
                        addedList.add(0,temJit);
                    }
                }
                if (mPopupWindow.isShowing()){
                    mPopupWindow.dismiss();
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.iv_back:
                finish();
                break;
        }

    }


    /**
     * Backs the chosen list, reading addedList directly, so every change to addedList must be
     * followed by notifyDataSetChanged.
     */
    class ListAdapter extends BaseAdapter{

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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null){
                holder = new ViewHolder();
                // Each row is a plain TextView created in code, and the holder simply points at
                // that same view.
                convertView = new TextView(AddMembersActivity.this);   //将文本框转化为View,方便获取
                holder.tv_account = (TextView) convertView;
                convertView.setTag(holder);
            }else {
               holder = (ViewHolder) convertView.getTag();
            }
            // Size, gravity and padding are set again on every bind, including recycled rows.
            holder.tv_account.setTextSize(16);
            holder.tv_account.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            holder.tv_account.setPadding(0,dp2px(5),0,dp2px(5));
            holder.tv_account.setText(addedList.get(position));
            return convertView;
        }
    }

    /**
     * Backs the popup list over rosterJid, with one checkbox per roster name.
     */
    class PopListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return rosterJid.size();
        }

        @Override
        public Object getItem(int position) {
            return rosterJid.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final  PopViewHolder holder;
            if (convertView == null){
                holder = new PopViewHolder();
                convertView = View.inflate(AddMembersActivity.this, R.layout.item_pop_show,null);
                holder.cb_item = (CheckBox) convertView.findViewById(R.id.cb_item);
                convertView.setTag(holder);
            }else {
                holder = (PopViewHolder) convertView.getTag();
            }
            holder.cb_item.setText(rosterJid.get(position));
            // The checkbox itself ignores taps; a tap anywhere on the row flips it, which fires
            // the checked listener below.
            holder.cb_item.setClickable(false);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = holder.cb_item.isChecked();
                    holder.cb_item.setChecked(!checked);
                }
            });

            // Rows are recycled, so the checkbox shows whether this row's name is in temList, set
            // with no listener, and the listener is set again on every bind to capture the current
            // position.
            holder.cb_item.setOnCheckedChangeListener(null);
            holder.cb_item.setChecked(temList.contains(rosterJid.get(position)));
            holder.cb_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked){
                        // The captured position picks the name added to or removed from temList
                        // when the box changes.
                        temList.add(rosterJid.get(position));
                    } else {
                        temList.remove(rosterJid.get(position));
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Converts dp to pixels with the display density, e.g. 90dp at density 2.0 gives 180px; the
     * cast drops any fraction.
     */
    private int dp2px(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }
    /**
     * Hides the soft keyboard from the window of the currently focused view when the input method
     * is active.
     */
    private void CloseInput() {
        InputMethodManager im = (InputMethodManager) MainApplication.mcontext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im.isActive())
            im.hideSoftInputFromWindow(AddMembersActivity.this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }
    class ViewHolder{
        TextView tv_account;
    }
    class PopViewHolder{
        CheckBox cb_item;
    }

}
