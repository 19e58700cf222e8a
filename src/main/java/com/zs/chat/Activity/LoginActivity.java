/*
 * Lets the user sign in: it checks the typed user id and password, asks MService to log in, and
 * reacts to the connection states the service reports through send. The service is started in
 * onCreate so that it keeps running when this screen unbinds, and it is bound and unbound as
 * window focus comes and goes. A successful connection sets the remember-password flag, opens
 * MainActivity and finishes this screen. Failures are turned into messages by matching text in the
 * error. The eye icon swaps the password field for a plain TextView copy and back.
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
import android.view.View;

import com.zs.chat.Callback.IConnectionCallBack;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.R;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.HttpUtil;
import com.zs.chat.Utils.LoadingUtils;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;
import com.zs.chat.Views.EditPwd;
import com.zs.chat.Views.EditUserId;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, IConnectionCallBack {
    private EditUserId editUserId;
    private EditPwd editUserPwd;
    private MService mService;
    private Dialog progressDialog;
    /**
     * True while the plaintext TextView is shown in place of the password field.
     */
    private boolean isShow = false;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MService.MyBinder) service).getService();
            // From here on, login progress reaches this screen's send.
            mService.registerCallback(LoginActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService.unRegisterCallback();
            mService = null;
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasWindowFocus()) {
            // Bound while the window has focus. A login tap before the binding first connects
            // finds mService null and is ignored.
            bindService(new Intent(this, MService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Starting the service, as well as binding it, keeps it alive when focus loss unbinds it.
        startService(new Intent(this, MService.class));
        // Created before any binding, so send always has a dialog to show or dismiss.
        progressDialog = LoadingUtils.createDialog(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service stops calling back this screen once it finishes after a login.
        if (mService != null) {
            mService.unRegisterCallback(this);
        }
    }

    private void initView() {
        editUserId = (EditUserId) findViewById(R.id.edit_user);
        editUserPwd = (EditPwd) findViewById(R.id.edit_user_pwd);
        editUserPwd.iv_hide.setOnClickListener(this);
        findViewById(R.id.tv_forget_pwd).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forget_pwd:
                new AlertDialog.Builder(this).setTitle("找回密码").setMessage("忘记密码或者没有账号，请联系技术部李明").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.btn_login:
                // Both inputs are trimmed, so a value made only of spaces counts as empty and is
                // rejected.
                String username = editUserId.edit_userId.getText().toString().trim();
                String password = editUserPwd.edit_pwd.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    ToastUtils.shortToast("用户名为空");
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    ToastUtils.shortToast("密码为空");
                    return;
                }
                if (!HttpUtil.isNetWorkActive()) {
                    ToastUtils.shortToast("没有可用的网络");
                    return;
                }
                if (mService == null) {
                    return;
                }
                // Any existing connection is closed first, so the login below begins without an
                // open connection.
                XMPPConnectionManger.closeConnection();
                mService.login(username, password);
                break;
            case R.id.iv_hide_pwd:
                // The EditText keeps its text while hidden, so both branches read the password
                // from it. Hiding writes the trimmed value back, so toggling twice removes leading
                // and trailing spaces.
                String pwd = editUserPwd.edit_pwd.getText().toString().trim();
                if (!isShow) {
                    editUserPwd.iv_hide.setImageResource(R.mipmap.hide_password_pressed);
                    editUserPwd.edit_pwd.setVisibility(View.GONE);
                    editUserPwd.tv_show_pwd.setVisibility(View.VISIBLE);
                    editUserPwd.tv_show_pwd.setText(pwd);
                    isShow = true;
                } else {
                    editUserPwd.iv_hide.setImageResource(R.mipmap.hide_password_normal);
                    editUserPwd.tv_show_pwd.setVisibility(View.GONE);
                    editUserPwd.tv_show_pwd.setText("");
                    editUserPwd.edit_pwd.setVisibility(View.VISIBLE);
                    editUserPwd.edit_pwd.setText(pwd);
                    isShow = false;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void send(int connectState, String message) {
        LogUtils.e("LoginActivity-----", message);
        switch (connectState) {
            case MService.unConnection:
                // Every failure hides the progress dialog before the message is chosen.
                progressDialog.dismiss();
                // Failure reasons are found by substring: "(conflict)" means the account was
                // logged in elsewhere, and "DIGEST-MD5" (Smack's SASL failure) means authentication failed. Anything
                // else gets a generic message.
                if (message.contains("(conflict)")) {
                    ToastUtils.shortToast("此账号已在别处登录，你已被迫下线！");
                } else if (message.contains("DIGEST-MD5")) {
                    ToastUtils.shortToast("用户名或密码错误");
                } else {
                    ToastUtils.shortToast("当前账号出现异常，请重新登录");
                }
                break;
            case MService.Connecting:
                progressDialog.show();
                break;
            case MService.Conectioned:
                progressDialog.dismiss();
                // Only reached after the service reports a connection, so the flag is set only for
                // credentials that worked.
                SharePrefrenceUtil.setRememberPassword(true);
                startActivity(new Intent(this, MainActivity.class));
                // Finishing removes the login screen from the back stack, so back from
                // MainActivity does not return here.
                finish();
                break;
            default:
                break;
        }
    }

}
