package com.zs.chat.Provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Database.DbUtils;

public class DbProvider extends ContentProvider {

    public final static String AUTHORITY = "ZS.Chat.DbProvider";
    public final static Uri chatUri = Uri.parse("content://" + AUTHORITY + "/chatRecord");
    public final static Uri recentUri = Uri.parse("content://" + AUTHORITY + "/recentRecord");
    public final static Uri groupUri = Uri.parse("content://" + AUTHORITY + "/myGroup");
    public final static Uri friendUri = Uri.parse("content://" + AUTHORITY + "/friend");
    public final static Uri subribeUri = Uri.parse("content://" + AUTHORITY + "/subribe");


    private static final int RecentRecord = 0X01;
    private static final int ChatRecord = 0X02;
    private static final int GROUP = 0X03;
    private static final int FRIEND = 0X04;
    private static final int SUBRIBE = 0X05;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, "recentRecord", RecentRecord);
        uriMatcher.addURI(AUTHORITY, "chatRecord", ChatRecord);
        uriMatcher.addURI(AUTHORITY, "myGroup", GROUP);
        uriMatcher.addURI(AUTHORITY, "friend", FRIEND);
        uriMatcher.addURI(AUTHORITY, "subribe", SUBRIBE);
    }


    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case RecentRecord:
                cursor = DbUtils.getInstance(MainApplication.mcontext).db.query("recentRecord", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(MainApplication.mcontext.getContentResolver(), uri);
                break;

            case ChatRecord:
                cursor = DbUtils.getInstance(MainApplication.mcontext).db.query("chatRecord", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(MainApplication.mcontext.getContentResolver(), uri);
                break;
            case GROUP:
                cursor = DbUtils.getInstance(MainApplication.mcontext).db.query("myGroup", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(MainApplication.mcontext.getContentResolver(), uri);
                break;
            case FRIEND:
                cursor = DbUtils.getInstance(MainApplication.mcontext).db.query("friend", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(MainApplication.mcontext.getContentResolver(), uri);
                break;

            case SUBRIBE:
                cursor = DbUtils.getInstance(MainApplication.mcontext).db.query("subribe", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(MainApplication.mcontext.getContentResolver(), uri);
                break;
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {

        String resultType = null;
        switch (uriMatcher.match(uri)) {
            case RecentRecord:
            case ChatRecord:
            case GROUP:
            case FRIEND:
            case SUBRIBE:
                resultType = "vnd.android.Cursor.dir";
                break;
        }
        return resultType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        long rawid = 0;
        Uri result = null;
        switch (uriMatcher.match(uri)) {
            case RecentRecord:
                rawid = DbUtils.getInstance(MainApplication.mcontext).db.insert("recentRecord",
                        null, values);
                result = ContentUris.withAppendedId(uri, rawid);
                break;
            case ChatRecord:
                rawid = DbUtils.getInstance(MainApplication.mcontext).db.insert("chatRecord",
                        null, values);
                result = ContentUris.withAppendedId(uri, rawid);
                break;
            case GROUP:
                rawid = DbUtils.getInstance(MainApplication.mcontext).db.insert("myGroup",
                        null, values);
                result = ContentUris.withAppendedId(uri, rawid);
                break;
            case FRIEND:
                rawid = DbUtils.getInstance(MainApplication.mcontext).db.insert("friend",
                        null, values);
                result = ContentUris.withAppendedId(uri, rawid);
                break;

            case SUBRIBE:
                rawid = DbUtils.getInstance(MainApplication.mcontext).db.insert("subribe",
                        null, values);
                result = ContentUris.withAppendedId(uri, rawid);
                break;
        }
        MainApplication.mcontext.getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String whereStr, String[] paramsStr) {

        int count = 0;
        switch (uriMatcher.match(uri)) {
            case RecentRecord:
                count = DbUtils.getInstance(MainApplication.mcontext).db.delete("recentRecord", whereStr, paramsStr);
                break;
            case ChatRecord:
                count = DbUtils.getInstance(MainApplication.mcontext).db.delete("chatRecord",
                        whereStr, paramsStr);
                break;
            case GROUP:
                count = DbUtils.getInstance(MainApplication.mcontext).db.delete("myGroup",
                        whereStr, paramsStr);
                break;
            case FRIEND:
                count = DbUtils.getInstance(MainApplication.mcontext).db.delete("friend",
                        whereStr, paramsStr);
                break;

            case SUBRIBE:
                count = DbUtils.getInstance(MainApplication.mcontext).db.delete("subribe",
                        whereStr, paramsStr);
                break;

        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereStr,
                      String[] paramsStr) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case RecentRecord:
                count = DbUtils.getInstance(MainApplication.mcontext).db.update("recentRecord",
                        values, whereStr, paramsStr);
                break;
            case ChatRecord:
                count = DbUtils.getInstance(MainApplication.mcontext).db.update("chatRecord", values,
                        whereStr, paramsStr);
                break;
            case GROUP:
                count = DbUtils.getInstance(MainApplication.mcontext).db.update("myGroup", values,
                        whereStr, paramsStr);
                break;
            case FRIEND:
                count = DbUtils.getInstance(MainApplication.mcontext).db.update("friend", values,
                        whereStr, paramsStr);
                break;
            case SUBRIBE:
                count = DbUtils.getInstance(MainApplication.mcontext).db.update("subribe", values,
                        whereStr, paramsStr);
                break;

        }
        MainApplication.mcontext.getContentResolver().notifyChange(uri, null);
        return count;
    }

}
