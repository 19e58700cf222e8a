/*
 * Wraps one private preferences file with a getter and setter per key. Every call fetches the file
 * through MainApplication's static context, so that context must be set before first use. Writes
 * use commit, which saves synchronously and blocks the calling thread until the value is on disk.
 * Missing keys read as "" for strings, 0 for presence, false for auto-connect and
 * remember-password, and true for both notification switches.
 */
package com.zs.chat.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zs.chat.Activity.MainApplication;

/**
 * The logged-in account and the user's settings, kept in one SharedPreferences file.
 */
public class SharePrefrenceUtil {

    /**
     * Changing this name loses all saved values, which stay under the old file name.
     */
    private static final String FILE_NAME = "zsChat";

    private static SharedPreferences sp() {
        return MainApplication.mcontext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        // "" rather than null for absent keys, so callers can use the result directly, e.g. as a
        // query argument.
        return sp().getString(key, "");
    }

    private static void putString(String key, String value) {
        // Synchronous, so calling it on the main thread waits for the disk write.
        sp().edit().putString(key, value).commit();
    }

    private static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).commit();
    }

    public static String getUserId() {
        return getString("userId");
    }

    public static void setUserId(String userId) {
        // The recent list filters and marks rows by this value, so changing it switches whose
        // history shows.
        putString("userId", userId);
    }

    public static String getPassword() {
        return getString("password");
    }

    public static void setPassword(String password) {
        putString("password", password);
    }

    public static String getJid() {
        return getString("jid");
    }

    public static void setJid(String jid) {
        putString("jid", jid);
    }

    public static String getNickName() {
        return getString("nickName");
    }

    public static void setNickName(String nickName) {
        putString("nickName", nickName);
    }

    public static String getEmail() {
        return getString("email");
    }

    public static void setEmail(String email) {
        putString("email", email);
    }

    public static String getPhone() {
        return getString("phone");
    }

    public static void setPhone(String phone) {
        putString("phone", phone);
    }

    public static String getOffice() {
        return getString("office");
    }

    public static void setOffice(String office) {
        putString("office", office);
    }

    public static String getAvatarPath() {
        return getString("avatarPath");
    }

    public static void setAvatarPath(String avatarPath) {
        putString("avatarPath", avatarPath);
    }

    //0离线 1在线 2Q我吧 3离开 4忙碌
    public static int getPresence() {
        // Unset reads as 0, the first code in the list above.
        return sp().getInt("presence", 0);
    }

    public static void setPresence(int presence) {
        sp().edit().putInt("presence", presence).commit();
    }

    public static boolean getAutoConnect() {
        // Auto-connect and remember-password are off until set.
        return sp().getBoolean("autoConnect", false);
    }

    public static void setAutoConnect(boolean autoConnect) {
        putBoolean("autoConnect", autoConnect);
    }

    public static boolean getRememberPassword() {
        return sp().getBoolean("rememberPassword", false);
    }

    public static void setRememberPassword(boolean rememberPassword) {
        putBoolean("rememberPassword", rememberPassword);
    }

    public static boolean getVoiceNotify() {
        // Sound and vibration notifications are on until the user turns them off.
        return sp().getBoolean("voiceNotify", true);
    }

    public static void setVoiceNotify(boolean voiceNotify) {
        putBoolean("voiceNotify", voiceNotify);
    }

    public static boolean getVibratorNotify() {
        return sp().getBoolean("vibratorNotify", true);
    }

    public static void setVibratorNotify(boolean vibratorNotify) {
        putBoolean("vibratorNotify", vibratorNotify);
    }

    public static void setNeedLogin(boolean needLogin) {
        putBoolean("needLogin", needLogin);
    }
}
