package com.zs.chat;

import static com.zs.chat.LoginJobTest.toastSaid;
import static com.zs.chat.MainScreenJobTest.started;
import static com.zs.chat.RecentChatsJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.zs.chat.Activity.AboutUsActivity;
import com.zs.chat.Activity.EditInfoActivity;
import com.zs.chat.Activity.LoginActivity;
import com.zs.chat.Activity.MainActivity;
import com.zs.chat.Activity.MineActivity;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.start.Host;

import java.io.File;
import java.io.FileOutputStream;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class MeJobTest extends JobBase {

    private static MineActivity mine(MainActivity main) {
        main.findViewById(R.id.iv_main_avatar).performClick();
        return (MineActivity) Host.follow(main);
    }

    private static int rows(Activity a, Uri table) {
        Cursor c = a.getContentResolver().query(table, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void meShowsProfileChangesPresenceKeepsSwitchesClearsRecordsAndLogsOut() throws Exception {
        XMPPConnection bob = ContactsJobTest.befriend();
        try {
            MainActivity main = (MainActivity) Host.login("alice", "alice123");
            RecentChatsJobTest.say(bob, "t1记录");
            assertTrue(Host.idleUntil(() -> rows(main, DbProvider.chatUri) > 0 && rows(main, DbProvider.recentUri) > 0, 10000));
            MineActivity me = mine(main);
            assertEquals("alice@zschat", text(me.getWindow().getDecorView(), R.id.tv_user_jid));
            String nick = SharePrefrenceUtil.getNickName();
            assertEquals(TextUtils.isEmpty(nick) ? "点此设置昵称" : nick, text(me.getWindow().getDecorView(), R.id.tv_username));
            assertEquals(me.getString(R.string.online), text(me.getWindow().getDecorView(), R.id.tv_user_presence));

            me.findViewById(R.id.tv_user_presence).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
            assertEquals(me.getString(R.string.leave), text(me.getWindow().getDecorView(), R.id.tv_user_presence));
            assertTrue(Host.idleUntil(() -> bob.getRoster().getPresence("alice@zschat").getMode() == Presence.Mode.away, 5000));

            ToggleButton voice = (ToggleButton) me.findViewById(R.id.sw_voice);
            ToggleButton vibrator = (ToggleButton) me.findViewById(R.id.sw_vibrator);
            boolean wasVoice = voice.isChecked();
            boolean wasVibrator = vibrator.isChecked();
            voice.performClick();
            vibrator.performClick();
            assertEquals(!wasVoice, SharePrefrenceUtil.getVoiceNotify());
            assertEquals(!wasVibrator, SharePrefrenceUtil.getVibratorNotify());

            me.findViewById(R.id.tv_clear_record).performClick();
            confirm();
            assertEquals(0, rows(me, DbProvider.chatUri));
            assertEquals(0, rows(me, DbProvider.recentUri));

            me.findViewById(R.id.tv_about).performClick();
            assertEquals(AboutUsActivity.class.getName(), started(me));

            me.findViewById(R.id.btn_logout).performClick();
            confirm();
            assertEquals(LoginActivity.class.getName(), started(me));
            assertTrue(main.isFinishing());
            assertTrue(Host.idleUntil(() -> !bob.getRoster().getPresence("alice@zschat").isAvailable(), 5000));
        } finally {
            Host.quit(bob);
        }
    }

    private static VCard vcardSeenByBob() throws Exception {
        XMPPConnection bob = peer("bob", "bob123");
        VCard card = new VCard();
        card.load(bob, "alice@zschat");
        Host.quit(bob);
        return card;
    }

    @Test
    public void editInfoSavesVcardPreferencesAndNewAvatar() throws Exception {
        XMPPConnection alice = peer("alice", "alice123");
        VCard old = new VCard();
        old.load(alice);
        Host.quit(alice);
        try {
            MainActivity main = (MainActivity) Host.login("alice", "alice123");
            MineActivity me = mine(main);
            me.findViewById(R.id.tv_username).performClick();
            EditInfoActivity edit = (EditInfoActivity) Host.follow(me);
            ((EditText) edit.findViewById(R.id.edit_info_nickname)).setText("t1爱丽丝");
            ((EditText) edit.findViewById(R.id.edit_info_email)).setText("alice@t1.cn");
            ((EditText) edit.findViewById(R.id.edit_info_tel)).setText("13900000002");
            ((EditText) edit.findViewById(R.id.edit_info_office)).setText("t1室");
            edit.findViewById(R.id.tv_edit_commit).performClick();
            assertTrue(toastSaid("修改成功"));
            assertTrue(edit.isFinishing());
            assertEquals("t1爱丽丝", SharePrefrenceUtil.getNickName());
            assertEquals("alice@t1.cn", SharePrefrenceUtil.getEmail());
            assertEquals("13900000002", SharePrefrenceUtil.getPhone());
            assertEquals("t1室", SharePrefrenceUtil.getOffice());
            VCard seen = vcardSeenByBob();
            assertEquals("t1爱丽丝", seen.getNickName());
            assertEquals("alice@t1.cn", seen.getEmailHome());
            assertEquals("13900000002", seen.getEmailWork());
            assertEquals("t1室", seen.getOrganization());

            edit = Host.show(EditInfoActivity.class, new Intent(me, EditInfoActivity.class));
            assertEquals("t1爱丽丝", ((EditText) edit.findViewById(R.id.edit_info_nickname)).getText().toString());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            edit.findViewById(R.id.iv_info_avatar).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
            Intent camera = shadowOf(edit).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            photo.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
            assertTrue(toastSaid("更新头像成功"));
            assertEquals(photo.getAbsolutePath(), SharePrefrenceUtil.getAvatarPath());
            seen = vcardSeenByBob();
            assertNotNull(seen.getAvatar());
            assertEquals("t1爱丽丝", seen.getNickName());
        } finally {
            alice = peer("alice", "alice123");
            old.save(alice);
            Host.quit(alice);
        }
    }
}
