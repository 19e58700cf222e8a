/*
 * A body is parsed once into a JSONObject and mapped onto MyMessage by one shared helper; the
 * voice and location readers reuse that helper and then copy their extra fields from the same
 * object. A body that is not valid JSON, an empty one included, becomes a text message stamped
 * with the current time. The JID helpers delegate to Smack's StringUtils, and the rest are
 * independent device helpers.
 */
package com.zs.chat.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zs.chat.Beans.MyMessage;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * JID helpers, message body parsing and small device helpers.
 * A message body is a JSON object with msgId, msgType (text, image, voice, location), createTime,
 * content, fromUser, toUser, and for voice voiceTime, for location longitude, latitude, location
 * and locationPath.
 */
public class ChatUtils {

    //alice@zschat/Smack -> alice
    public static String getNameFromJid(String jid) {
        return StringUtils.parseName(jid);
    }

    //alice@zschat/Smack -> alice@zschat
    public static String getJid(String jid) {
        return StringUtils.parseBareAddress(jid);
    }

    //room@conference.zschat/nick -> nick
    public static String getFromJid(String jid) {
        return StringUtils.parseResource(jid);
    }

    public static boolean isGroupChat(String jid) {
        return jid != null && jid.contains("@conference.");
    }

    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            // a body from another client: plain text
            JSONObject json = new JSONObject();
            try {
                // One timestamp serves as both the id and the creation time of the wrapped
                // message.
                long now = System.currentTimeMillis();
                json.put("msgId", now);
                json.put("msgType", "text");
                json.put("createTime", now);
                json.put("content", body);
            } catch (JSONException ignored) {
            }
            return json;
        }
    }

    private static MyMessage getMessage(JSONObject json) {
        MyMessage message = new MyMessage();
        // The opt getters give defaults for missing or mistyped fields: 0 for id and time, "text"
        // for type, "" for content and null for both users.
        message.setMsgId(json.optLong("msgId"));
        message.setMsgType(json.optString("msgType", "text"));
        message.setCreateTime(json.optLong("createTime"));
        message.setContent(json.optString("content"));
        message.setFromUser(json.optString("fromUser", null));
        message.setToUser(json.optString("toUser", null));
        return message;
    }

    public static MyMessage getMessage(String body) {
        return getMessage(parse(body));
    }

    public static MyMessage getVoiceMessage(String body) {
        JSONObject json = parse(body);
        MyMessage message = getMessage(json);
        // A missing voiceTime comes back as "", not null.
        message.setVoiceTime(json.optString("voiceTime"));
        return message;
    }

    public static MyMessage getLocationMessage(String body) {
        JSONObject json = parse(body);
        MyMessage message = getMessage(json);
        // As with voiceTime, absent location fields become empty strings.
        message.setLongitude(json.optString("longitude"));
        message.setLatitude(json.optString("latitude"));
        message.setLocation(json.optString("location"));
        message.setLocationPath(json.optString("locationPath"));
        return message;
    }

    /**
     * Class name of the top activity relative to its package, e.g. ".Activity.ChatActivity"; ""
     * when no task is known.
     */
    public static String whoRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return "";
        }
        return tasks.get(0).topActivity.getShortClassName();
    }

    public static int dp2px(Context context, int dp) {
        // Adds 0.5 before truncating so halves round up: 3 dp at density 1.5 is 4.5, giving 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void runOnThread(Runnable runnable) {
        // A new thread per call; nothing waits for it or reports its failure.
        new Thread(runnable).start();
    }

    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
