/*
 * Holds process-wide static state: the current chat name, string-keyed maps of MultiUserChat rooms
 * and their listeners, the BackPressCallback list that MainActivity resumes and pauses, and the
 * application context. At process start it initialises Smack, creates the zsChat and avatar
 * folders on external storage, clears group data unless an authenticated connection exists, and
 * starts crash reporting.
 */
package com.zs.chat.Activity;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.tencent.bugly.crashreport.CrashReport;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Database.DbUtils;
import com.zs.chat.Listener.mParticipantStatusListener;
import com.zs.chat.Listener.mUserStatusListener;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MainApplication extends Application {

    public static String nowChat = null;
    public static Map<String, MultiUserChat> hasJoined = new HashMap<>();
    public static Map<String, mParticipantStatusListener> hasJoinedListeners = new HashMap<>();
    public static Map<String, mUserStatusListener> hasJoinedListener = new HashMap<>();
    public static List<BackPressCallback> BackPressCallbacks = new ArrayList<>();
    public static Map<String, String> hasJoineds = new HashMap<>();
    public static Context mcontext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static, so any code can reach the application context once onCreate has run; before that
        // it is null.
        mcontext = getApplicationContext();
        SmackAndroid.init(mcontext);
        File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/zsChat");
        if (!appDir.exists()) {
            // mkdirs also builds any missing parent folders.
            appDir.mkdirs();
        }
        File avatarDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/zsChat/avatar");
        if (!avatarDir.exists()) {
            avatarDir.mkdirs();
        }
        initRecent();
        initBugly();
    }

    private void initBugly() {
        CrashReport.initCrashReport(mcontext, "YOUR_BUGLY_APP_ID", false);
    }

    /**
     * With no connection, or one that is not both connected and authenticated, it empties the
     * member table and deletes recent entries whose msgIsGroupChat is "true". Both branches run
     * the same deletion.
     */
    private void initRecent() {
        if (XMPPConnectionManger.conn != null) {
            if (!XMPPConnectionManger.conn.isConnected() || !XMPPConnectionManger.conn.isAuthenticated()) {
                DbUtils.getInstance(this).db.delete("member", null, null);
                getContentResolver().delete(DbProvider.recentUri, "msgIsGroupChat=?", new String[]{"true"});
            }
        } else {
            DbUtils.getInstance(this).db.delete("member", null, null);
            getContentResolver().delete(DbProvider.recentUri, "msgIsGroupChat=?", new String[]{"true"});
        }
    }
}
