/*
 * Covers the profile screen (MineActivity) and the profile editor (EditInfoActivity) against a
 * live XMPP server. The first test seeds chat and recent rows with a message from bob, then walks
 * the profile: it checks the labels, changes presence and watches bob's roster, flips the
 * notification switches, clears records, opens About and logs out. The second test checks that a
 * failing stored login reports its error once while window focus comes and goes. The third test
 * edits vCard fields and the avatar through the camera and through the nested Gallery provider,
 * checks the result through bob's connection, and restores alice's old vCard in a finally block.
 */
package com.zs.chat;

import static com.zs.chat.LoginTest.toastSaid;
import static com.zs.chat.MainScreenTest.started;
import static com.zs.chat.RecentChatsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MeTest extends AppTestBase {

    /**
     * Clicking the main avatar starts the profile screen; the activity Host.follow returns for
     * main is cast to MineActivity.
     */
    private static MineActivity mine(MainActivity main) {
        main.findViewById(R.id.iv_main_avatar).performClick();
        return (MineActivity) Host.follow(main);
    }

    /**
     * Counts every row of the table through the content resolver and closes the cursor.
     */
    private static int rows(Activity a, Uri table) {
        Cursor c = a.getContentResolver().query(table, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void meShowsProfileChangesPresenceKeepsSwitchesClearsRecordsAndLogsOut() throws Exception {
        XMPPConnection bob = ContactsTest.befriend();
        try {
            MainActivity main = (MainActivity) Host.login("alice", "alice123");
            RecentChatsTest.say(bob, "t1记录");
            // Waits up to 10 s until bob's message is in both the chat and recent tables, so that
            // clearing records later has rows to remove.
            assertTrue(Host.idleUntil(() -> rows(main, DbProvider.chatUri) > 0 && rows(main, DbProvider.recentUri) > 0, 10000));
            MineActivity me = mine(main);
            assertEquals("alice@zschat", text(me.getWindow().getDecorView(), R.id.tv_user_jid));
            String nick = SharePrefrenceUtil.getNickName();
            // With no saved nickname the label shows the "set a nickname" prompt instead.
            assertEquals(TextUtils.isEmpty(nick) ? "点此设置昵称" : nick, text(me.getWindow().getDecorView(), R.id.tv_username));
            assertEquals(me.getString(R.string.online), text(me.getWindow().getDecorView(), R.id.tv_user_presence));

            me.findViewById(R.id.tv_user_presence).performClick();
            // The presence list item at position 2 sets "leave"; bob's roster must then show alice
            // with Mode.away.
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
            assertEquals(me.getString(R.string.leave), text(me.getWindow().getDecorView(), R.id.tv_user_presence));
            assertTrue(Host.idleUntil(() -> bob.getRoster().getPresence("alice@zschat").getMode() == Presence.Mode.away, 5000));

            ToggleButton voice = (ToggleButton) me.findViewById(R.id.sw_voice);
            ToggleButton vibrator = (ToggleButton) me.findViewById(R.id.sw_vibrator);
            // The switches are compared with their own previous state, so the test holds whatever
            // earlier runs saved.
            boolean wasVoice = voice.isChecked();
            boolean wasVibrator = vibrator.isChecked();
            voice.performClick();
            vibrator.performClick();
            assertEquals(!wasVoice, SharePrefrenceUtil.getVoiceNotify());
            assertEquals(!wasVibrator, SharePrefrenceUtil.getVibratorNotify());

            me.findViewById(R.id.tv_clear_record).performClick();
            ChatTest.confirm();
            assertEquals(0, rows(me, DbProvider.chatUri));
            assertEquals(0, rows(me, DbProvider.recentUri));

            me.findViewById(R.id.tv_about).performClick();
            assertEquals(AboutUsActivity.class.getName(), started(me));

            me.findViewById(R.id.btn_logout).performClick();
            ChatTest.confirm();
            assertEquals(LoginActivity.class.getName(), started(me));
            // Logging out starts LoginActivity, finishes the main screen, and alice's presence as
            // seen by bob becomes unavailable within 5 s.
            assertTrue(main.isFinishing());
            assertTrue(Host.idleUntil(() -> !bob.getRoster().getPresence("alice@zschat").isAvailable(), 5000));
        } finally {
            Host.quit(bob);
        }
    }

    @Test
    public void meLogsInOnceWhileDialogsComeAndGo() {
        // The stored credentials carry a wrong password and the service is started before the
        // profile screen is built, so gaining focus leads to the failing login and its error
        // toast.
        SharePrefrenceUtil.setUserId("alice");
        SharePrefrenceUtil.setPassword("t1wrong");
        Host.startService();
        ActivityController<MineActivity> me = Robolectric.buildActivity(MineActivity.class).setup().windowFocusChanged(true);
        assertTrue(toastSaid("当前账号出现异常，请重新登录"));
        // The toast is cleared here so that any later toast can only come from a second login
        // attempt.
        ShadowToast.reset();
        // the loading dialog takes the window's focus, and gives it back when it closes
        me.windowFocusChanged(false).windowFocusChanged(true);
        // idleUntil must time out after 3 s with no new toast, showing that focus returning after
        // the dialog starts no further login.
        assertFalse(Host.idleUntil(() -> ShadowToast.getLatestToast() != null, 3000));
    }

    /** A gallery answering with one picture row; the path column holds the picture's file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that the test can choose each answer before the app queries; null makes query
         * return null.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (path == null) {
                return null;
            }
            // With no projection requested, a default set of id, name and DATA columns is served.
            String[] columns = projection != null ? projection : new String[]{"_id", "_display_name", MediaStore.Images.Media.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // The DATA column receives the file path and every other column receives the fixed
                // name "t1picked.png".
                row[i] = MediaStore.Images.Media.DATA.equals(columns[i]) ? path : "t1picked.png";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Reads alice's vCard over a separate bob connection, which is how other users see the saved
     * profile.
     */
    private static VCard vcardSeenByBob() throws Exception {
        XMPPConnection bob = peer("bob", "bob123");
        VCard card = new VCard();
        card.load(bob, "alice@zschat");
        Host.quit(bob);
        return card;
    }

    @Test
    public void editInfoSavesVcardPreferencesAndNewAvatar() throws Exception {
        // Snapshots alice's vCard before the edits so that the finally block can write it back.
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
            // The telephone value is expected in the vCard's work-email field, and the office
            // value in the organization field.
            assertEquals("13900000002", seen.getEmailWork());
            assertEquals("t1室", seen.getOrganization());

            // Reopens the editor to check that its fields are filled from the saved nickname.
            edit = Host.show(EditInfoActivity.class, new Intent(me, EditInfoActivity.class));
            assertEquals("t1爱丽丝", ((EditText) edit.findViewById(R.id.edit_info_nickname)).getText().toString());
            // The camera permission and mounted external storage are set up before list item 0 is
            // chosen, and the camera choice then starts an ACTION_IMAGE_CAPTURE intent.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            edit.findViewById(R.id.iv_info_avatar).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
            Intent camera = shadowOf(edit).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // The result handler reads the picture from the EXTRA_OUTPUT path, so a real 8x8 PNG
            // is written there before the result is delivered.
            File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            photo.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The camera result carries null data, so the image reaches the app only through the
            // output file.
            shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
            assertTrue(toastSaid("更新头像成功"));
            assertEquals(photo.getAbsolutePath(), SharePrefrenceUtil.getAvatarPath());
            seen = vcardSeenByBob();
            assertNotNull(seen.getAvatar());
            assertEquals("t1爱丽丝", seen.getNickName());

            File picked = new File(photo.getParentFile(), "t1picked.png");
            try (FileOutputStream out = new FileOutputStream(picked)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Robolectric.buildContentProvider(Gallery.class).create("t1gallery");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The first round serves the real picked file and must report success. The second
            // round serves null, which must produce the failure toast and leave the avatar path on
            // the picked file.
            for (String path : new String[]{picked.getAbsolutePath(), null}) {
                Gallery.path = path;
                edit.findViewById(R.id.iv_info_avatar).performClick();
                ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
                Intent pick = shadowOf(edit).getNextStartedActivity();
                assertEquals(Intent.ACTION_PICK, pick.getAction());
                // The toast is reset every round so that toastSaid sees only this round's message.
                ShadowToast.reset();
                shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://t1gallery/1")));
                assertTrue(toastSaid(path == null ? "获取失败" : "更新头像成功"));
            }
            assertEquals(picked.getAbsolutePath(), SharePrefrenceUtil.getAvatarPath());
        } finally {
            // The old vCard is restored through a fresh connection even when an assertion above
            // fails.
            alice = peer("alice", "alice123");
            old.save(alice);
            Host.quit(alice);
        }
    }
}
