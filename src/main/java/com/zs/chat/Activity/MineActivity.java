/*
 * Shows the signed-in user's profile and settings screen: avatar, nickname, JID, presence and the
 * voice and vibration alert switches, all reread from SharePrefrenceUtil each time the screen
 * resumes. While started, it is bound to MService. It registers with the service as a connection
 * callback, and if the service is not active it asks it to log in with the stored credentials.
 * Connection states then come back through send, which drives a loading dialog and toasts. Taps
 * open the edit-info or about screens, change presence through the service, wipe the local chat
 * tables through DbProvider, or log out into a fresh login task, while a leftward fling, the back
 * key, the return icon or the finish area close the screen with one exit animation.
 */
package com.zs.chat.Activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.zs.chat.Callback.IConnectionCallBack;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.R;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.GlideRoundTransform;
import com.zs.chat.Utils.LoadingUtils;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;
import com.zs.chat.Views.CircleImageView;

public class MineActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, IConnectionCallBack, View.OnTouchListener, GestureDetector.OnGestureListener {
    private CircleImageView iv_user_avatar;
    private TextView tv_username;
    private TextView tv_user_jid;
    private TextView tv_user_presence;
    private TextView tv_vibrator;
    private TextView tv_voice;
    private ToggleButton sw_vibrator;
    private ToggleButton sw_voice;
    private TextView tv_clear_record;
    private TextView tv_about;
    private TextView btn_logout;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. The presence and
     * logout handlers use it directly, so they expect the binding started in onStart to have
     * connected.
     */
    private MService mService;
    /**
     * Loading dialog from LoadingUtils. send shows it for Connecting and hides it for every other
     * listed state.
     */
    private Dialog dialog;
    private GestureDetector mGestureDetector;
    private ImageView iv_return;
    private LinearLayout layout_finish;
    /**
     * Minimum leftward travel, in MotionEvent x units, that onFling needs before it closes the
     * screen.
     */
    private int horizontalMinDistance = 150;
    /**
     * The absolute horizontal fling speed must exceed this. At 0 it only rules out a zero
     * horizontal speed.
     */
    private int minVelocity = 0;
    private LinearLayout layout_mine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        initView();
        // dispatchTouchEvent feeds every touch to this detector, so it must be created here,
        // before the first event can arrive.
        initGesture();
    }

    private void initGesture() {
        mGestureDetector = new GestureDetector(this);
    }

    private void initView() {
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(this);
        iv_user_avatar = (CircleImageView) findViewById(R.id.iv_user_avatar);
        iv_user_avatar.setOnClickListener(this);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_username.setOnClickListener(this);
        tv_user_jid = (TextView) findViewById(R.id.tv_user_jid);
        tv_user_presence = (TextView) findViewById(R.id.tv_user_presence);
        tv_user_presence.setOnClickListener(this);
        tv_vibrator = (TextView) findViewById(R.id.tv_vibrator);
        tv_voice = (TextView) findViewById(R.id.tv_voice);
        sw_vibrator = (ToggleButton) findViewById(R.id.sw_vibrator);
        sw_vibrator.setOnCheckedChangeListener(this);
        sw_voice = (ToggleButton) findViewById(R.id.sw_voice);
        sw_voice.setOnCheckedChangeListener(this);
        tv_clear_record = (TextView) findViewById(R.id.tv_clear_record);
        tv_clear_record.setOnClickListener(this);
        tv_about = (TextView) findViewById(R.id.tv_about);
        tv_about.setOnClickListener(this);
        btn_logout = (TextView) findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);
        layout_finish = (LinearLayout) findViewById(R.id.layout_finish);
        layout_finish.setOnClickListener(this);
        layout_mine = (LinearLayout) findViewById(R.id.layout_mine);
        layout_mine.setOnTouchListener(this);
        // Created once and reused by send to show and hide connection progress.
        dialog = LoadingUtils.createDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate means stored values that changed while the
        // screen was in the background show up when it returns.
        setView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void setView() {
        // Falls back to default_avatar when the stored path fails to load, and draws the image
        // through a GlideRoundTransform built with 48.
        Glide.with(this).load(SharePrefrenceUtil.getAvatarPath()).error(R.mipmap.default_avatar).fitCenter().transform(new GlideRoundTransform(this, 48)).into(iv_user_avatar);
        // TextUtils.isEmpty also covers a null nickname. In that case a tap-to-set prompt appears
        // instead, and tapping it opens EditInfoActivity.
        if (TextUtils.isEmpty(SharePrefrenceUtil.getNickName())) {
            tv_username.setText("点此设置昵称");
        } else {
            tv_username.setText(SharePrefrenceUtil.getNickName());
        }
        tv_user_jid.setText(SharePrefrenceUtil.getJid());
        // Presence codes 0 to 4 map to offline, online, qme, leave and Undertaking. Any other code
        // leaves the previous text in place.
        switch (SharePrefrenceUtil.getPresence()) {
            case 0:
                tv_user_presence.setText(R.string.offline);
                break;
            case 1:
                tv_user_presence.setText(R.string.online);
                break;
            case 2:
                tv_user_presence.setText(R.string.qme);
                break;
            case 3:
                tv_user_presence.setText(R.string.leave);
                break;
            case 4:
                tv_user_presence.setText(R.string.Undertaking);
                break;
            default:
                break;
        }
        // setChecked fires onCheckedChanged only when the state actually flips, and that handler
        // writes the same value back to preferences.
        if (SharePrefrenceUtil.getVoiceNotify()) {
            sw_voice.setChecked(true);
        } else {
            sw_voice.setChecked(false);
        }
        if (SharePrefrenceUtil.getVibratorNotify()) {
            sw_vibrator.setChecked(true);
        } else {
            sw_vibrator.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                // No enter animation is given for the screen underneath; only this one animates
                // out.
                overridePendingTransition(0, R.anim.out_from_left);
                break;
            case R.id.iv_user_avatar:
            case R.id.tv_username:
                // This screen finishes as the editor opens, so going back from the editor skips
                // this screen.
                startActivity(new Intent(this, EditInfoActivity.class));
                finish();
                overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                break;
            case R.id.tv_user_presence:
                // The chooser opens only on an existing, connected and authenticated connection;
                // otherwise the tap does nothing.
                if (XMPPConnectionManger.conn != null && XMPPConnectionManger.conn.isConnected() && XMPPConnectionManger.conn.isAuthenticated()) {
                    new AlertDialog.Builder(this).setItems(new String[]{"在线", "Q我吧", "离开", "忙碌"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The list index 0 to 3 becomes presence code 1 to 4, matching
                                    // setView's cases. For example, the third item (index 2) sends
                                    // 3, and setView then rereads the stored presence to redraw
                                    // the label.
                                    mService.updateMode(which + 1);
                                    setView();
                                }
                            }
                    ).show();
                }
                break;
            case R.id.tv_clear_record:
                new AlertDialog.Builder(this).setTitle("清除记录").setMessage("真的要清除存储于本地的所有聊天记录吗？").setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the recent-conversation and message URIs are deleted with no
                        // selection, so the provider is asked for every row. Nothing on this
                        // screen is refreshed afterwards.
                        getContentResolver().delete(DbProvider.recentUri, null, null);
                        getContentResolver().delete(DbProvider.chatUri, null, null);
                    }
                }).setNegativeButton(R.string.unsure, new DialogInterface.OnClickListener() {
                    // Left empty because the dialog button already closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
            case R.id.tv_about:
                startActivity(new Intent(this, AboutUsActivity.class));
                finish();
                overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                break;
            case R.id.btn_logout:
                new AlertDialog.Builder(this).setTitle("退出登录").setMessage("真的要退出登录吗？").setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Logout is tried only on a connected link. When offline, it only shows a
                        // toast and the user stays here.
                        if (XMPPConnectionManger.conn != null && XMPPConnectionManger.conn.isConnected()) {
                            // The boolean from logout decides between leaving for LoginActivity
                            // and a failure toast that keeps the user on this screen.
                            if (mService.logout()) {
                                Intent intent = new Intent(MineActivity.this, LoginActivity.class);
                                // The login screen is started in a new, cleared task. The
                                // "mainActivityFinish" broadcast is sent so the main screen closes
                                // itself.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("mainActivityFinish");
                                startActivity(intent);
                                finish();
                                sendBroadcast(broadcastIntent);
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                            } else {
                                ToastUtils.shortToast("退出失败");
                            }
                        } else {
                            ToastUtils.shortToast("当前处于离线状态");
                        }
                    }
                }).setNegativeButton(R.string.unsure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.layout_finish:
                finish();
                overridePendingTransition(0, R.anim.out_from_left);
                break;
            default:
                break;
        }
    }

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
        unbindMService();
    }

    private void bindMService() {
        // 绑定主Service
        Intent in = new Intent(this, MService.class);
        // BIND_AUTO_CREATE creates MService if it is not running. The binder arrives later in
        // serviceConnection, not during this call.
        bindService(in, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindMService() {
        // Paired with bindMService through onStart and onStop, so each bind is matched by one
        // unbind.
        unbindService(serviceConnection);
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes MService returns its own MyBinder in the same process.
            mService = ((MService.MyBinder) service).getService();
            // Registering is what routes connection states to send on this screen.
            mService.registerCallback(MineActivity.this);
            // An inactive service is told to log in with the stored user id and password. Opening
            // this screen can therefore start a reconnect, with the loading dialog shown through
            // send.
            if (!mService.isActive()) {
                mService.login(SharePrefrenceUtil.getUserId(), SharePrefrenceUtil.getPassword());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection to the service is lost, not on unbindService.
            // Clearing mService lets onDestroy see that there is no service.
            mService.unRegisterCallback();
            mService = null;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back press, so the default back handling does not run. The
        // screen closes with the same exit animation as the return icon.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(0, R.anim.out_from_left);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch writes isChecked straight into its preference. Other ids are ignored.
        switch (buttonView.getId()) {
            case R.id.sw_vibrator:
                if (isChecked) {
                    SharePrefrenceUtil.setVibratorNotify(true);
                } else {
                    SharePrefrenceUtil.setVibratorNotify(false);
                }
                break;
            case R.id.sw_voice:
                if (isChecked) {
                    SharePrefrenceUtil.setVoiceNotify(true);
                } else {
                    SharePrefrenceUtil.setVoiceNotify(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void send(int connectState, String message) {
        LogUtils.e("MineActivity-----", message);
        switch (connectState) {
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
            case MService.unConnection:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A message containing "(conflict)" shows the forced-offline toast for a login
                // from elsewhere. Any other unConnection message gets the general re-login toast.
                if (message.contains("(conflict)")) {
                    ToastUtils.shortToast("此账号已在别处登录，你已被迫下线！");
                } else {
                    ToastUtils.shortToast("当前账号出现异常，请重新登录");
                }
                break;
            // A plain disconnect only hides the dialog, with no toast.
            case MService.disConnection:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the detector before normal dispatch, so a fling is seen even over
        // clickable children. The detector's result is ignored, so the children still receive the
        // event.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on layout_mine also go through the detector, and its result decides whether the
        // view consumes them.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false here reports that the down event is not consumed.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only a right-to-left swipe longer than horizontalMinDistance closes the screen. For
        // example, a drag from x=400 to x=200 covers 200 px, which is more than 150, so it
        // finishes. With minVelocity at 0, any nonzero horizontal speed is enough. Returning false
        // leaves the fling unconsumed.
        if (e1.getX() - e2.getX() > horizontalMinDistance && Math.abs(velocityX) > minVelocity) {
            finish();
            overridePendingTransition(0, R.anim.out_from_left);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mService is non-null only if the binding connected and was not lost. The callback is
        // removed only in that case.
        if (mService != null) {
            mService.unRegisterCallback(this);
        }
        setContentView(R.layout.none_view);
    }
}
