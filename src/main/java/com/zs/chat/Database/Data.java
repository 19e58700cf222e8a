package com.zs.chat.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "zs.db" at version 3 and creates only the friends table.
 */
public class Data extends SQLiteOpenHelper {

    public Data(Context context) {
        super(context, "zs.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table friends (_id integer primary key autoincrement,name varchar(20),"
                + "jid varchar(20),groupnames varchar(200))";
        db.execSQL(sql);
    }

    /**
     * Left empty, so existing tables are kept as they are when the version number rises.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
