/*
 * Shows and edits the signed-in user's profile: nickname, email, phone, office and avatar. The
 * form is filled from values kept in SharePrefrenceUtil. On submit, the trimmed values go to
 * FriendManager.setMyVcard, and on success they are written back to the preferences before the
 * screen closes. Tapping the avatar offers the camera or the gallery, asking for permissions
 * first; the chosen image comes back through onActivityResult, is PNG-encoded, uploaded with
 * updateAvater, then its path is stored and shown. Both actions and all image results are ignored
 * unless the shared XMPPConnectionManger.conn is connected and authenticated, while the bound
 * MService reports connection state through send().
 */
package com.zs.chat.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Callback.IConnectionCallBack;
import com.zs.chat.Manager.FriendManager;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.R;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.LoadingUtils;
import com.zs.chat.Utils.PictureUtil;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;
import com.zs.chat.Views.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.jivesoftware.smack.XMPPException;

/**
 * 编辑个人信息
 */

public class EditInfoActivity extends BaseActivity implements IConnectionCallBack {

    private CircleImageView iv_avatar;
    private EditText edit_info_nickname;
    private EditText edit_info_email;
    private EditText edit_info_tel;
    private EditText edit_info_office;
    private TextView tv_edit_commit;
    /**
     * Path of the avatar image being applied. It is set before the camera starts, because the
     * camera returns no path, or it is read from the gallery's provider row; onActivityResult
     * uploads from it.
     */
    private String imagePath;
    /**
     * Set when the service binds and cleared in onServiceDisconnected, so it is null until the
     * first bind completes.
     */
    private MService mService;
    /**
     * Loading dialog built in loadView; send() shows it while connecting and dismisses it on
     * connect or failure.
     */
    private Dialog dialog;
    /**
     * Permission request codes matched in onRequestPermissionsResult, kept apart from the activity
     * request codes 100 (camera) and 200 (gallery) used in onActivityResult.
     */
    private static final int RECORD_CREAM = 203;
    private static final int RECORD_STORAGE = 204;

    @Override
    public View setCreateView() {
        View view = View.inflate(this, R.layout.activity_edit_info, null);
        return view;
    }


    /**
     * Looks up the form views; the avatar and the submit views send their clicks to onClick in
     * this class.
     */
    @Override
    public void loadView() {
        iv_avatar = (CircleImageView) findViewById(R.id.iv_info_avatar);
        iv_avatar.setOnClickListener(this);

        edit_info_nickname = (EditText) findViewById(R.id.edit_info_nickname);
        edit_info_email = (EditText) findViewById(R.id.edit_info_email);
        edit_info_tel = (EditText) findViewById(R.id.edit_info_tel);
        edit_info_office = (EditText) findViewById(R.id.edit_info_office);
        tv_edit_commit = (TextView) findViewById(R.id.tv_edit_commit);
        tv_edit_commit.setOnClickListener(this);
        dialog = LoadingUtils.createDialog(this);
    }

    /**
     * Sets up the title bar with a back icon and no right action, then fills the form from stored
     * values.
     */
    @Override
    public void loadData() {
        isShowBackIcon(true);
        isShowRight(false);
        setMiddleTitlt(getResources().getString(R.string.update_data));
        setView();

    }

    /**
     * The service stays bound only while the screen is started. Stopping unbinds it and starting
     * binds it again, so each bind is paired with one unbind; a dialog changes neither.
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
    protected void onResume() {
        super.onResume();
        // Each registered back-press callback is resumed while this screen is in the foreground
        // and paused again in onPause, so the two calls stay paired.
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

    private void bindMService() {
        Intent in = new Intent(this, MService.class);
        // BIND_AUTO_CREATE starts MService if it isn't running; the binder arrives later,
        // asynchronously, in serviceConnection.
        bindService(in, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    private void unbindMService() {
        // Must follow a matching bind, since unbinding a connection that isn't bound throws
        // IllegalArgumentException.
        unbindService(serviceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mService is null if the service never connected or was lost, so the callback is only
        // unregistered when a reference exists.
        if (mService != null) {
            mService.unRegisterCallback(this);
        }
    }


    /**
     * On connect it registers this activity so that send() receives connection states, and it
     * starts a login with the stored user id and password if the service isn't active yet.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MService.MyBinder) service).getService();
            mService.registerCallback(EditInfoActivity.this);
            if (!mService.isActive()) {
                mService.login(SharePrefrenceUtil.getUserId(), SharePrefrenceUtil.getPassword());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection is lost, not on unbindService; after this
            // mService stays null until the service connects again.
            mService.unRegisterCallback();
            mService = null;
        }
    };

    /**
     * Resets the form from stored values, which throws away unsaved edits; an empty stored avatar
     * path falls back to the default image.
     */
    private void setView() {
        if (!TextUtils.isEmpty(SharePrefrenceUtil.getAvatarPath())) {
            Bitmap bm = PictureUtil.getNativeBitmap(SharePrefrenceUtil.getAvatarPath());
            iv_avatar.setImageBitmap(bm);
        } else {
            iv_avatar.setImageResource(R.mipmap.default_avatar);
        }
        edit_info_email.setText(SharePrefrenceUtil.getEmail());
        edit_info_tel.setText(SharePrefrenceUtil.getPhone());
        edit_info_office.setText(SharePrefrenceUtil.getOffice());
        edit_info_nickname.setText(SharePrefrenceUtil.getNickName());
    }

    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_info_avatar:
                // Without an authenticated connection the tap does nothing, and no message is
                // shown.
                if (XMPPConnectionManger.conn != null && XMPPConnectionManger.conn.isConnected()
                        && XMPPConnectionManger.conn.isAuthenticated()) {

                    new AlertDialog.Builder(this).setTitle("图片来源")
                            .setItems(new String[]{"拍照", "图库选取"}, new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index of the tapped list item: 0 is the camera
                                    // and 1 is the gallery.
                                    switch (which) {
                                        //拍照
                                        case 0:
                                            // If the camera permission is missing it is requested
                                            // and this tap ends; once it is granted the user must
                                            // tap again. Below API 23 nothing is requested.
                                            if (ContextCompat.checkSelfPermission(
                                                    EditInfoActivity.this,
                                                    Manifest.permission.CAMERA) !=
                                                    PackageManager.PERMISSION_GRANTED) {
                                                //申请相机权限
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{Manifest
                                                                    .permission.CAMERA},
                                                            RECORD_CREAM);
                                                }
                                            } else {
                                                if (Environment.getExternalStorageState().equals
                                                        (Environment.MEDIA_MOUNTED)) {
                                                    // The photo goes to the public Pictures folder under
                                                    // a millisecond timestamp name, for example
                                                    // 1500000000000.png, so each capture gets a new
                                                    // file.
                                                    File file = new File(Environment
                                                            .getExternalStoragePublicDirectory
                                                                    (Environment
                                                                            .DIRECTORY_PICTURES)
                                                            , System.currentTimeMillis() + ".png");
                                                    Intent intent = new Intent();
                                                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
                                                            .fromFile(file));
                                                    // Stored before launch; case 100 in onActivityResult
                                                    // reads this same field to find the captured file.
                                                    imagePath = file.getAbsolutePath();
                                                    startActivityForResult(intent, 100);
                                                } else {
                                                    ToastUtils.shortToast("请确保外部存储可用");
                                                }
                                            }
                                            break;
                                        //本地相册
                                        case 1:
                                            // Both read and write storage must be granted. If
                                            // either one is missing, both are requested together
                                            // under RECORD_STORAGE.
                                            if (ContextCompat.checkSelfPermission(
                                                    EditInfoActivity.this,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                                    PackageManager.PERMISSION_GRANTED ||
                                                    ContextCompat.checkSelfPermission(
                                                            EditInfoActivity.this,
                                                            Manifest.permission
                                                                    .WRITE_EXTERNAL_STORAGE) !=
                                                            PackageManager.PERMISSION_GRANTED) {
                                                //申请读取存储空间
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{Manifest
                                                                    .permission
                                                                    .READ_EXTERNAL_STORAGE,
                                                                    Manifest.permission
                                                                            .WRITE_EXTERNAL_STORAGE},
                                                            RECORD_STORAGE);
                                                }

                                            } else {
                                                // Picks from the external images collection, limited
                                                // to image types; the result is handled as request
                                                // 200.
                                                Intent intent = new Intent(Intent.ACTION_PICK,
                                                        MediaStore.Images.Media
                                                                .EXTERNAL_CONTENT_URI);
                                                intent.setDataAndType(MediaStore.Images.Media
                                                        .EXTERNAL_CONTENT_URI, "image/*");
                                                startActivityForResult(intent, 200);
                                            }
                                            break;
                                    }
                                }
                            }).setNegativeButton("取消", null).show();
                }
                break;

            case R.id.tv_edit_commit:
                // The profile is only sent when connected and authenticated; otherwise the tap is
                // silently ignored.
                if (XMPPConnectionManger.conn != null && XMPPConnectionManger.conn.isConnected()
                        && XMPPConnectionManger.conn.isAuthenticated()) {
                    String nickname = edit_info_nickname.getText().toString().trim();
                    String email = edit_info_email.getText().toString().trim();
                    String tel = edit_info_tel.getText().toString().trim();
                    String office = edit_info_office.getText().toString().trim();
                    // An empty field is sent as an empty string rather than left out of the array.
                    if (TextUtils.isEmpty(edit_info_nickname.getText().toString().trim())) {
                        nickname = "";
                    }
                    if (TextUtils.isEmpty(edit_info_email.getText().toString().trim())) {
                        email = "";
                    }
                    if (TextUtils.isEmpty(edit_info_tel.getText().toString().trim())) {
                        tel = "";
                    }
                    if (TextUtils.isEmpty(edit_info_office.getText().toString().trim())) {
                        office = "";
                    }
                    // Values are passed by position in the order email, phone, office, nickname;
                    // the array carries no names, so this order must match the one setMyVcard
                    // reads.
                    String[] my = new String[]{email, tel, office, nickname};
                    try {
                        // true means the server accepted the change; false and an XMPPException
                        // both show the failure toast and then reach setView.
                        boolean flag = FriendManager.getInstance().setMyVcard(my);
                        if (flag) {
                            ToastUtils.shortToast("修改成功");
                            // The preferences are only written after the server accepts, and they
                            // take the untrimmed field text.
                            SharePrefrenceUtil.setNickName(edit_info_nickname.getText().toString());
                            SharePrefrenceUtil.setEmail(edit_info_email.getText().toString());
                            SharePrefrenceUtil.setPhone(edit_info_tel.getText().toString());
                            SharePrefrenceUtil.setOffice(edit_info_office.getText().toString());
                            finish();
                            // Leaves the switch so that setView is skipped while the screen
                            // finishes.
                            break;
                        } else if (!flag) {
                            ToastUtils.shortToast("修改失败");
                        }


                    } catch (XMPPException e) {
                        ToastUtils.shortToast("修改失败");
                    }
                    // Reached only on failure: the form goes back to the stored values, so the
                    // user's edits are lost.
                    setView();
                }
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * 权限被授予或拒绝后的回调处理
     *
     * @param permsRequestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // Only reports a denial with a toast. A grant does not resume the camera or gallery
        // action, so the user has to tap the avatar again.
        boolean granted;
        switch (permsRequestCode) {
            case RECORD_CREAM:
                // An empty grantResults array, which comes from an interrupted request, counts as
                // denied.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    Toast.makeText(this, "请开启应用相机权限", Toast.LENGTH_SHORT).show();
                }
                break;
            case RECORD_STORAGE:
                // Only grantResults[0], the read-storage entry, decides the toast, even though
                // write storage was requested too.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    Toast.makeText(this, "请在设置中开启存储空间权限", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive without an authenticated connection are dropped, and a cancelled
        // camera or picker (anything other than RESULT_OK) is ignored silently.
        if (XMPPConnectionManger.conn != null && XMPPConnectionManger.conn.isConnected()
                && XMPPConnectionManger.conn.isAuthenticated()) {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 100:
                        // imagePath here is the file path set just before the camera was launched.
                        if (!TextUtils.isEmpty(imagePath)) {
                            try {
                                Bitmap bm = PictureUtil.getNativeBitmap(imagePath);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality value 100 does not change the
                                // output.
                                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                // The upload comes before the path is saved, so an XMPPException
                                // leaves the stored avatar path unchanged.
                                FriendManager.getInstance().updateAvater(baos.toByteArray());
                                ToastUtils.shortToast("更新头像成功");
                                SharePrefrenceUtil.setAvatarPath(imagePath);
                                Picasso.with(this).load("file://" + SharePrefrenceUtil.getAvatarPath())
                                        .placeholder(R.mipmap.avatar_none)
                                        .error(R.mipmap.avatar_none)
                                        .config(Bitmap.Config.RGB_565)
                                        .into(iv_avatar);
                            } catch (XMPPException e) {
                                ToastUtils.shortToast("更新头像失败,请稍后再试");
                            }

                        } else {
                            ToastUtils.shortToast("获取失败");
                        }
                        break;
                    // Gallery result: the picked item's file path is read from the provider row's
                    // DATA column. That path then goes through the same upload steps as the
                    // camera case.
                    case 200:
                        if (data != null) {
                            Uri uri = data.getData();

                            Cursor cursor = getContentResolver().query(uri,
                                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                            // A null cursor means the provider returned nothing; break leaves the
                            // switch and no upload happens.
                            if (cursor == null) {
                                ToastUtils.shortToast("获取失败");
                                break;
                            }
                            try {
                                // 获取保存到路径，若保存的是本地路径，直接显示即可
                                imagePath = cursor.moveToFirst() ? cursor.getString(0) : null;
                            } finally {
                                // Closed in finally so that the cursor is released even if reading
                                // the column throws.
                                cursor.close();
                            }
                            try {
                                Bitmap bm = PictureUtil.getNativeBitmap(imagePath);
                                // A null bitmap stops the flow here, before compress would be
                                // called on it.
                                if (bm == null) {
                                    ToastUtils.shortToast("获取失败");
                                    break;
                                }
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                // Same upload, save and display order as the camera case, so a
                                // failed upload again leaves the stored path untouched.
                                FriendManager.getInstance().updateAvater(baos.toByteArray());
                                ToastUtils.shortToast("更新头像成功");
                                SharePrefrenceUtil.setAvatarPath(imagePath);
                                Picasso.with(this).load("file://" + SharePrefrenceUtil.getAvatarPath())
                                        .placeholder(R.mipmap.avatar_none)
                                        .error(R.mipmap.avatar_none)
                                        .config(Bitmap.Config.RGB_565)
                                        .into(iv_avatar);
                            } catch (XMPPException e) {
                                ToastUtils.shortToast("更新头像失败,请稍后再试");
                            }
                        } else {
                            ToastUtils.shortToast("获取失败");
                        }


                        break;
                }
            }
        }
    }

    /**
     * Called by MService with a connection state. The isShowing checks keep the dialog from being
     * shown twice or dismissed while hidden, and on failure season is the text shown to the user.
     */
    @Override
    public void send(int connectState, String season) {

        switch (connectState) {
            // 正在连接
            case MService.Connecting:
                if (!dialog.isShowing()) {
                    dialog.show();
                }
                break;
            // 已连接
            case MService.Conectioned:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                ToastUtils.shortToast("已连接到服务器");
                break;
            // 连接失败
            case MService.unConnection:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                ToastUtils.shortToast(season);
                break;
        }
    }
}
