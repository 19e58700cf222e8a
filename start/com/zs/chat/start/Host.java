package com.zs.chat.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zs.chat.Activity.LoginActivity;
import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Database.DbUtils;
import com.zs.chat.Listener.mPresenceListener;
import com.zs.chat.Manager.FriendManager;
import com.zs.chat.Manager.RoomManager;
import com.zs.chat.Manager.UserManager;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.R;
import com.zs.chat.Service.MService;
import com.zs.chat.Views.EditPwd;
import com.zs.chat.Views.EditUserId;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Does what Android does for the app on a phone, with Robolectric as the host: creates MService
 * and hands its binder to bindService, gives windows focus and runs the main looper.
 */
public class Host {

    /**
     * Static, so one service lives across calls until reset drops it.
     */
    public static MService service;
    private static ServiceController<MService> serviceController;

    /** Creates MService and lets every bindService of the app reach it. */
    public static MService startService() {
        Application app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(MService.class).create();
        service = serviceController.get();
        // Any bindService for MService gets this binder at once, without Android starting the
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MService.class),
                service.onBind(new Intent(app, MService.class)));
        return service;
    }

    /** Builds, shows and focuses an activity, as the launcher or a startActivity would. */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume until it is visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Window focus is given as on a phone, for code that waits for it.
        controller.windowFocusChanged(true);
        onTop(controller.get());
        idle();
        return controller.get();
    }

    /** Reports the activity as the top of the app's task, as ActivityManager does on a phone. */
    public static void onTop(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        // The task list is replaced, so only this activity is reported.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** Opens the activity that the given one started last, or null. */
    public static Activity follow(Activity from) {
        // Each started intent is handed out once; a second call gives the next one or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            // Needs an explicit intent; one without a component fails here with a
            // NullPointerException.
            return show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        // Wall-clock time; the looper runs and the condition is checked at least once, even with
        // zero millis.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false.
                return false;
            }
        }
    }

    /** Types the account and password into LoginActivity and taps login. */
    public static void typeAndLogin(LoginActivity login, String user, String password) {
        ((EditUserId) login.findViewById(R.id.edit_user)).edit_userId.setText(user);
        ((EditPwd) login.findViewById(R.id.edit_user_pwd)).edit_pwd.setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in from LoginActivity and returns the screen it opens (MainActivity), or null. */
    public static Activity login(String user, String password) {
        // The service is created once and kept for later logins.
        if (service == null) {
            startService();
        }
        // A null intent, as when the launcher opens the screen.
        LoginActivity login = show(LoginActivity.class, null);
        typeAndLogin(login, user, password);
        // Finishing means the login went through; any toast means it failed. Either ends the wait,
        // which lasts at most 20 seconds.
        idleUntil(() -> login.isFinishing() || ShadowToast.getLatestToast() != null, 20000);
        // The started activity is opened only after the login screen finished.
        return login.isFinishing() ? follow(login) : null;
    }

    /**
     * Disconnects, closing the socket when Smack 3.2.1's disconnect hangs (its writer can miss the
     * shutdown wake-up and never end the stream, leaving the reader blocked).
     */
    public static void quit(XMPPConnection connection) {
        if (connection == null) {
            return;
        }
        // A daemon thread, so a disconnect that never returns cannot keep the JVM alive.
        Thread thread = new Thread(connection::disconnect);
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join(2000);
            if (thread.isAlive()) {
                // Closing XMPPConnection's private socket field unblocks the reader, so the
                // disconnect can end.
                Field socket = XMPPConnection.class.getDeclaredField("socket");
                socket.setAccessible(true);
                ((Socket) socket.get(connection)).close();
                // No time limit here; with the socket closed, the thread is expected to end.
                thread.join();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the process-wide state a killed app process would lose. */
    public static void reset() {
        // The connection ends before the manager and singletons are dropped.
        quit(XMPPConnectionManger.conn);
        if (serviceController != null) {
            // The service is destroyed before it is forgotten, so its onDestroy runs.
            serviceController.destroy();
            serviceController = null;
            service = null;
        }
        XMPPConnectionManger.closeConnection();
        UserManager.clearInstance();
        FriendManager.clearInstance();
        RoomManager.clearInstance();
        UserManager.mRoster = null;
        MainApplication.nowChat = null;
        MainApplication.hasJoined.clear();
        MainApplication.hasJoineds.clear();
        MainApplication.hasJoinedListener.clear();
        MainApplication.hasJoinedListeners.clear();
        MainApplication.BackPressCallbacks.clear();
        try {
            // The private static instance is cleared so the next use opens its database anew.
            Field db = DbUtils.class.getDeclaredField("instance");
            db.setAccessible(true);
            db.set(null, null);
            // The static map in mPresenceListener is emptied of entries from earlier logins.
            Field senders = mPresenceListener.class.getDeclaredField("map");
            senders.setAccessible(true);
            ((Map<?, ?>) senders.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
