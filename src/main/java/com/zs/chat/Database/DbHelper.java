package com.zs.chat.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Column and table names are public constants so queries elsewhere can share them with the schema
 * built here.
 */
public class DbHelper extends SQLiteOpenHelper {

    // ID
    public static final String id = "_id";
    // From
    public static final String msgFrom = "msgFrom";
    // To
    public static final String msgTo = "msgTo";
    // ID
    public static final String msgId = "msgId";
    // MsgType
    public static final String msgType = "msgType";
    // Create Msg Time
    public static final String msgCreateTime = "msgCreateTime";
    // Msg Content
    public static final String msgContent = "msgContent";
    // Msg IsRead
    public static final String msgIsRead = "msgIsRead";
    // MsgFrom Jid
    public static final String msgFromJid = "msgFromJid";
    // Friends to the other users jid
    public static final String msgChat = "msgChat";
    // Login user to the jid
    public static final String msgLoginUser = "msgLoginUser";
    // Recording whether message is a group chat type
    public static final String msgIsGroupChat = "msgIsGroupChat";
    // VoiceTime of the VoiceRecord Used
    public static final String voiceTime = "strVoiceTime";
    // Longitude Latitude Location LocationPath of the LocationSharing Used
    public static final String longitude = "Longitude";
    public static final String latitude = "Latitude";
    public static final String location = "Location";
    public static final String locationPath = "locationPath";
    private static final String DATABASE_NAME = "zsChat.db";
    /**
     * onUpgrade is empty, so raising this number does not change tables that already exist.
     */
    private static final int Version = 1;
    //ChatRecord TABLE
    public static final String CHATRECORDTABLE = "chatRecord";
    // Recent Message TABLE
    public static final String RECENT_TABLE = "recentRecord";



    //FriendName
    public static final String friendName = "friendName";
    //FriendAvatar
    public static final String friendAvatar = "friendAvatar";
    //FriendRemark
    public static final String friendRemark = "friendRemark";
    //FriendStatus
    public static final String friendStatus = "friendStatus";
    //RelativeGroup
    public static final String relativeGroup = "relativeGroup";
    //My Friend TABLE
    public static final String FRIEND = "friend";
    //GroupName
    public static final String groupName = "myGroupName";
    //EntryCount
    public static final String groupEntryCount = "ContainCount";
    //GROUP TABLE
    public static final String GROUP = "myGroup";
    /**
     * Lets callers pick the file name and version; the same five tables are still created.
     */
    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
       // Create ChatRecord TABLE
        String sql_chatRecord = "create table " + CHATRECORDTABLE+"("

                + id + " integer primary key,"

                + msgId + " integer not null,"

                + msgType + " varchar(10),"

                + msgCreateTime + " integer,"

                + msgContent + " varchar(100),"

                + msgFrom + " varchar(10),"

                + msgTo + " varchar(10),"

                + msgFromJid + " varchar(10),"

                + voiceTime + " varchar(10),"

                + longitude + " varchar(20),"

                + latitude + " varchar(20),"

                + location + " varchar(20),"

                + locationPath + " varchar(20),"

                + msgIsRead + " varchar(10)" + ")";
        // The chat record table has no not null rule except msgId, and msgIsRead is stored as
        // text.
        db.execSQL(sql_chatRecord);
        // Create RecentRecord TABLE
        String sql_recentRecord = "create table " + RECENT_TABLE+"("

                + id + " integer primary key,"

                + msgId + " integer not null,"

                + msgType + " varchar(10),"

                + msgCreateTime + " integer,"

                + msgContent + " varchar(100),"

                + msgChat + " varchar(20),"

                + msgLoginUser + " varchar(20),"

                + msgIsRead + " varchar(10),"

                + msgIsGroupChat + " varchar(10),"

                + msgFromJid + " varchar(10),"

                + friendAvatar + " varchar(20),"

                + friendRemark + " varchar(10))";
        // The recent table keeps one row per message with msgIsGroupChat as text, but it has no
        // unique constraint, so duplicate rows for the same chat are possible.
        db.execSQL(sql_recentRecord);
        // Create MyGroup TABLE
        String sql_group = "create table " + GROUP+" ( "

                +id+" integer primary key,"

                + groupEntryCount + " integer,"

                + groupName + " varchar(10))";
        db.execSQL(sql_group);
        // Create Friend TABLE
        String sql_friend = "create table " + FRIEND+"("

                +id+" integer primary key,"

                + jid + " varchar(20) not null,"

                + friendName + " varchar(20),"

                + friendAvatar + " varchar(20),"

                + friendRemark + " varchar(10),"

                + friendStatus + " integer,"

                + relativeGroup + " varchar(20))";
        // jid is the only not null column, and it is not unique.
        db.execSQL(sql_friend);
        // Create Subscribe TABLE

        String sql_subribe = "create table " + SUBRIBE+"("

                +id+" integer primary key,"

                + subPwd + " varchar(10),"

                + subFrom + " varchar(10),"

                + subTo + " varchar(10),"

                + subType + " varchar(10),"

                + subDeal + " varchar(10)"

                + ")";
        db.execSQL(sql_subribe);
        // Create Member TABLE
        String sql_member = "create table " + MENBER+"("

                +id+" integer primary key,"

                + jid + " varchar(10),"

                + friendName + " varchar(10),"

                + role + " varchar(10),"

                + relative + " varchar(20))";
        // This table reuses the jid and friendName column names from the friend table, but with
        // shorter widths.
        db.execSQL(sql_member);
    }

    /**
     * The schema is built only in onCreate, so changes to columns reach only newly created
     * databases.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    //Record for subscribe
    public static final String SUBRIBE = "subribe";
    //PWD
    public static final String subPwd = "subPwd";
    //From
    public static final String subFrom = "subFrom";
    //To
    public static final String subTo = "subTo";
    //Type
    public static final String subType = "subType";
    //Deal
    public static final String subDeal = "subDeal";

    //JID
    public static final String jid = "jid";
    //Relative
    public static final String relative = "relative";
    //Member TABLE
    public static final String MENBER = "member";
    //Role
    public static final String role = "role";

}
