/*
 * Lazily opens one writable database from DbHelper on the first request and returns the same
 * instance to every later caller.
 */
package com.zs.chat.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One open database of DbHelper for the whole process.
 */
public class DbUtils {

    private static DbUtils instance;
    public SQLiteDatabase db;

    private DbUtils(Context context) {
        // Application context so the singleton never holds on to an activity.
        db = new DbHelper(context.getApplicationContext()).getWritableDatabase();
    }

    public static synchronized DbUtils getInstance(Context context) {
        if (instance == null) {
            instance = new DbUtils(context);
        }
        return instance;
    }
}
