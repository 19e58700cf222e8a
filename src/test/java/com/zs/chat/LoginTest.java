/*
 * Tests the login screen and what follows it against a live server. A full login must store the
 * account and vCard fields in preferences, pull an offline message into the chat table and the
 * recent list, and show alice online to bob. Input and network checks must refuse without creating
 * XMPPConnectionManger.conn. A wrong password, a lost network and a second login elsewhere must
 * each produce their toast. The password view must toggle visibility, and the forgot-password link
 * must open a dialog. toastSaid polls the latest toast for up to 20 s, and loginScreen starts the
 * service before showing the screen.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.zs.chat.Activity.LoginActivity;
import com.zs.chat.Activity.MainActivity;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Views.EditPwd;
import com.zs.chat.start.Host;

import java.util.stream.IntStream;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    static boolean toastSaid(String text) {
        return Host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    private static LoginActivity loginScreen() {
        Host.startService();
        return Host.show(LoginActivity.class, null);
    }

    @Test
    public void loginOpensMainScreenWithOfflineMessagesPresenceAndVcard() throws Exception {
        // ContactsTest.befriend returns bob's client, whose roster is then watched for alice's
        // presence.
        XMPPConnection bob = ContactsTest.befriend();
        XMPPConnection alice = peer("alice", "alice123");
        // old keeps alice's card untouched so the finally block can restore it.
        VCard old = new VCard();
        old.load(alice);
        VCard card = new VCard();
        card.load(alice);
        card.setNickName("t1小爱");
        card.setEmailHome("alice@t1.cn");
        card.setEmailWork("13800000001");
        card.setOrganization("t1部");
        card.save(alice);
        Host.quit(alice);
        // Waits for alice to show offline to bob so that the next message is held for her; the
        // result is not asserted, so after 5 s the test goes on anyway.
        Host.idleUntil(() -> !bob.getRoster().getPresence("alice@zschat").isAvailable(), 5000);
        RecentChatsTest.say(bob, "t1离线消息");
        try {
            Activity main = Host.login("alice", "alice123");
            assertTrue(main instanceof MainActivity);
            assertEquals("alice@zschat", SharePrefrenceUtil.getJid());
            assertEquals("alice", SharePrefrenceUtil.getUserId());
            assertEquals("alice123", SharePrefrenceUtil.getPassword());
            // The card lands in preferences field by field: home email as email, work email as
            // phone, organization as office.
            assertEquals("t1小爱", SharePrefrenceUtil.getNickName());
            assertEquals("alice@t1.cn", SharePrefrenceUtil.getEmail());
            assertEquals("13800000001", SharePrefrenceUtil.getPhone());
            assertEquals("t1部", SharePrefrenceUtil.getOffice());
            Cursor c = main.getContentResolver().query(DbProvider.chatUri, new String[]{"msgFrom"},
                    "msgContent=?", new String[]{"t1离线消息"}, null);
            assertTrue(c.moveToFirst());
            assertEquals("bob", c.getString(0));
            c.close();
            ListView recent = (ListView) main.findViewById(R.id.lv_recent_chat);
            // Builds each row of the recent list through its adapter and polls until one row shows
            // the offline text.
            assertTrue(Host.idleUntil(() -> IntStream.range(0, recent.getAdapter().getCount()).anyMatch(i -> RecentChatsTest.text(
                    recent.getAdapter().getView(i, null, recent), R.id.tv_recent_content).equals("t1离线消息")), 5000));
            assertTrue(Host.idleUntil(() -> bob.getRoster().getPresence("alice@zschat").isAvailable(), 5000));
        } finally {
            Host.quit(bob);
            alice = peer("alice", "alice123");
            old.save(alice);
            Host.quit(alice);
        }
    }

    @Test
    public void loginChecksRefuseWithoutConnecting() {
        // Built without Host.startService, this screen must leave conn null even with valid
        // credentials.
        LoginActivity unbound = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.typeAndLogin(unbound, "alice", "alice123");
        Host.idle();
        assertNull(XMPPConnectionManger.conn);
        LoginActivity login = loginScreen();
        // A user name or password made only of spaces must give its empty-field toast, so input is
        // trimmed before the empty check.
        Host.typeAndLogin(login, "  ", "alice123");
        assertEquals("用户名为空", ShadowToast.getTextOfLatestToast());
        Host.typeAndLogin(login, "alice", "   ");
        assertEquals("密码为空", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, login must stop at the no-network toast, with conn still null
        // and the screen still open.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.typeAndLogin(login, "alice", "alice123");
        assertEquals("没有可用的网络", ShadowToast.getTextOfLatestToast());
        Host.idle();
        assertNull(XMPPConnectionManger.conn);
        assertFalse(login.isFinishing());
    }

    @Test
    public void failureReasonsGiveTheirToasts() throws Exception {
        LoginActivity login = loginScreen();
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // A connectivity broadcast with no network must bring up the account-problem toast; the
        // saved network info is then put back for the logins that follow.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(toastSaid("当前账号出现异常，请重新登录"));
        shadowOf(cm).setActiveNetworkInfo(net);

        // A wrong password must toast and leave the screen open with no activity started.
        Host.typeAndLogin(login, "alice", "wrong");
        assertTrue(toastSaid("用户名或密码错误"));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        Host.typeAndLogin(login, "alice", "alice123");
        assertTrue(Host.idleUntil(login::isFinishing, 20000));
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", port, "zschat");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection elsewhere = new XMPPConnection(config);
        elsewhere.connect();
        try {
            // A second client logging in to the same account must make the app show the
            // logged-in-elsewhere toast; it is closed in the finally block.
            elsewhere.login("alice", "alice123", "Smack");
            assertTrue(toastSaid("此账号已在别处登录，你已被迫下线！"));
        } finally {
            Host.quit(elsewhere);
        }
    }

    @Test
    public void eyeIconShowsAndHidesPasswordAndForgotPasswordExplains() {
        LoginActivity login = loginScreen();
        EditPwd pwd = (EditPwd) login.findViewById(R.id.edit_user_pwd);
        pwd.edit_pwd.setText("secret1");
        // The EditPwd has an editable field and a plain text view; each tap of iv_hide swaps which
        // one is visible, and the typed text carries across in both directions.
        pwd.iv_hide.performClick();
        assertEquals(View.GONE, pwd.edit_pwd.getVisibility());
        assertEquals(View.VISIBLE, pwd.tv_show_pwd.getVisibility());
        assertEquals("secret1", pwd.tv_show_pwd.getText().toString());
        pwd.iv_hide.performClick();
        assertEquals(View.VISIBLE, pwd.edit_pwd.getVisibility());
        assertEquals(View.GONE, pwd.tv_show_pwd.getVisibility());
        assertEquals("secret1", pwd.edit_pwd.getText().toString());

        login.findViewById(R.id.tv_forget_pwd).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("找回密码", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("忘记密码"));
        // The forgot-password dialog only explains; its positive button closes it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
    }
}
