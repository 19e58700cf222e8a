/*
 * Shows the user's chat contacts as a pull-to-refresh expandable list grouped by roster group. The
 * list is read from a local SQLite database and is rebuilt from the XMPP server roster on refresh.
 * The constructor binds one adapter to the shared MyRosters list and MyhashRosterEntries map, and
 * getGroups refills both in place. A pull calls refreshGroups: with an authenticated connection, a
 * background thread empties the group and friend tables, rewrites them from the roster (saving
 * avatars as PNG files), then posts back to reload the list. Tapping a contact opens ChatActivity
 * unless it is the logged-in user.
 */
package com.zs.chat.Pager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Adapter.MyExpandableListViewAdapter;
import com.zs.chat.Beans.MyFriend;
import com.zs.chat.Beans.ParentItem;
import com.zs.chat.Database.DbHelper;
import com.zs.chat.Manager.FriendManager;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.R;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.FileUtil;
import com.zs.chat.Utils.GlideCacheUtil;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * 显示好友列表
 *
 */
public class BuddyListFriend implements ExpandableListView.OnChildClickListener {

    /**
     * Bound to the thread that builds this object; the refresh thread posts list updates through
     * it so they run there.
     */
    private Handler handler = new Handler();

    Context context;
    private View rootView;
    //下拉刷新列表控件
    @ViewInject(R.id.expali_buddylist_friend_listvew)
    PullToRefreshExpandableListView mExpandableListView;

    /**
     * Non-null while a server refresh is running; refreshGroups starts a new thread only when this
     * is null, and the posted completion runnable sets it back to null.
     */
    private Thread refreshThread;
    /**
     * Group headers in display order. The adapter keeps a reference to this list, so it is cleared
     * and refilled in place rather than replaced.
     */
    private ArrayList<ParentItem> MyRosters;
    /**
     * Child rows keyed by group name; onChildClick looks children up by the header's name, so keys
     * must match ParentItem names exactly.
     */
    private HashMap<String, List<MyFriend>> MyhashRosterEntries;
    private MyExpandableListViewAdapter adapter;


    public BuddyListFriend(Context context) {

        this.context = context;
        rootView = View.inflate(context, R.layout.buddylist_friend_listview, null);
        ViewUtils.inject(this, rootView);
        // Reassigns the same view that ViewUtils.inject already set from the annotation with the
        // same id.
        mExpandableListView = (PullToRefreshExpandableListView) rootView.findViewById(R.id.expali_buddylist_friend_listvew);
        // Must run before getGroups is posted, because getGroups calls
        // adapter.notifyDataSetChanged and would fail on a null adapter.
        setadapter();
        mExpandableListView.getRefreshableView().setOnChildClickListener(this);
        mExpandableListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ExpandableListView> refreshView) {
                        refreshGroups();
                    }


                });

        // The initial list is built from the local database on the main thread, where the
        // adapter's data may change, without waiting for the server.
        handler.post(new Runnable() {
            @Override
            public void run() {
                getGroups();
            }
        });

    }

    public View getView() {
        return rootView;
    }

    private void setadapter() {

        MyRosters = new ArrayList<ParentItem>();
        MyhashRosterEntries = new HashMap<String, List<MyFriend>>();
        MyRosters.clear();
        MyhashRosterEntries.clear();
        // The adapter is created once and bound to the two collections created just above.
        if (adapter == null) {
            adapter = new MyExpandableListViewAdapter(
                    MyRosters, MyhashRosterEntries, context);
            //将下拉刷新的组件中的原来的ExpandboleListView手动输出来，然后设置适配器
            mExpandableListView.getRefreshableView().setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Rebuilds both collections synchronously on the calling thread. Each myGroup row becomes a
     * header whose total is the stored ContainCount and whose online count is always 0, followed
     * by one more query for that group's friends. Example: rows ("我的好友", 3) and ("Work", 2) give
     * two headers and two map keys.
     */
    public void getGroups() {

        MyhashRosterEntries.clear();
        MyRosters.clear();

        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("myGroup"/**查询myGroup数据表*/,
                new String[]{
                        "_id", "ContainCount",
                        "myGroupName",}, null, null, null, null, null);
        // Indexes follow the projection order: 0 is _id, 1 is ContainCount, 2 is myGroupName.
        while (cursor.moveToNext()) {

            /** 这里查询的是myGroup表里的数据，用myGroup里的组名返回好友列表到子图标里面*/
            String _id = cursor.getString(0);
            Integer friendshuliang = cursor.getInt(1);
            String groupname = cursor.getString(2);



            ParentItem mParentItem = new ParentItem();
            mParentItem.setName(groupname);
            mParentItem.setOnline_friend(0);
            mParentItem.setTotal_friend(friendshuliang);
            MyRosters.add(mParentItem);



            List<MyFriend> entriesByGroups = getEntriesByGroups(groupname);
            // If two rows share a name, both headers are added, but put replaces the earlier list,
            // so they share one child list.
            MyhashRosterEntries.put(groupname, entriesByGroups);

        }
        cursor.close();
        db.close();
        adapter.notifyDataSetChanged();
    }

    /**
     * 刷新好友分组
     */
    private void refreshGroups() {
        // Without an authenticated connection the list is only reloaded from the database, the
        // pull indicator is stopped, and a toast asks the user to check the network.
        if (isactive()) {
            // While a refresh thread exists, another pull starts nothing; the indicator is stopped
            // by the running thread's posted runnable.
            if (refreshThread == null) {

                refreshThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the background thread.
                        Roster roster = XMPPConnectionManger.conn.getRoster();
                        if (roster!=null){
                            //清除分组表中的所有数据
                            context.getContentResolver().delete(DbProvider.groupUri, null,
                                    null);

                            // Collects jid-to-avatar values from the friend table before that
                            // table is emptied below.
                            Map<String, String> avatarMap = new HashMap<>();


                            Cursor cursor = context.getContentResolver().query(
                                    DbProvider.friendUri,
                                    new String[]{"jid",
                                            "friendAvatar"}, null, null, null);


                            if (cursor != null) {
                                while (cursor.moveToNext()) {

                                    avatarMap.put(
                                            cursor.getString(cursor
                                                    .getColumnIndex("jid")),
                                            cursor.getString(cursor
                                                    .getColumnIndex("friendAvatar")));


                                }
                                cursor.close();
                            }

                            // The friend table is emptied after the old rows are read; saveRoster
                            // reinserts every roster entry.
                            context.getContentResolver().delete(
                                    DbProvider.friendUri, null,
                                    null);

                            // Nickname and avatar lookups for every entry run inside this call, on
                            // this background thread.
                            saveRoster(roster, cursor, avatarMap);
                            // List reload and refresh-indicator calls run on the handler's thread.
                            // refreshThread is cleared last, which lets the next pull start a new
                            // thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getGroups();
                                    mExpandableListView.onRefreshComplete();
                                    synchronized (refreshThread) {
                                        refreshThread = null;
                                    }
                                }
                            });



                        }else {
                            // With no roster the tables are left unchanged and the list is
                            // reloaded from existing rows.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getGroups();
                                    adapter.notifyDataSetChanged();
                                    mExpandableListView.onRefreshComplete();
                                    synchronized (refreshThread) {
                                        refreshThread = null;
                                    }
                                }
                            });
                        }



                    }
                });
                refreshThread.start();
            }
        } else {
            getGroups();
            mExpandableListView.onRefreshComplete();
            ToastUtils.shortToast("请检查当前网络，稍后再试");
        }
    }

    /**
     * 保存好友列表
     *
     * @param roster
     * @param cursor
     * @param avatarMap
     */
    private void saveRoster(Roster roster, Cursor cursor,
                            Map<String, String> avatarMap) {
        // Group rows are collected in order: the unfiled group first, then each server group as
        // the roster returns them. Example: two unfiled entries and a group "Work" with three
        // entries give group rows ("我的好友", 2) and ("Work", 3). The unfiled header is stored even
        // when its count is 0.
        List<ParentItem> tempRosterItems = new ArrayList<ParentItem>();

        // Entries with no roster group are stored under this fixed name, the same value
        // getEntryValue writes into the relativeGroup column for an argument of 1, so
        // getEntriesByGroups finds them by this name.
        ParentItem unfiledItem = new ParentItem();
        unfiledItem.setName("我的好友");
        unfiledItem.setTotal_friend(roster.getUnfiledEntryCount());
        tempRosterItems.add(unfiledItem);

        int p = 0;
        // Sized by the unfiled count; p advances once per entry as the array is filled.
        ContentValues[] unfiledEntryValues = new ContentValues[roster
                .getUnfiledEntryCount()];
        for (RosterEntry entry : roster.getUnfiledEntries()) {
            unfiledEntryValues[p++] = getEntryValue(
                    1,
                    null,
                    roster, entry, cursor, avatarMap);
        }
        MainApplication.mcontext.getContentResolver().bulkInsert(DbProvider.friendUri,
                unfiledEntryValues);

        for (RosterGroup group : roster.getGroups()) {

            ParentItem groupItem = new ParentItem();
            groupItem.setName(group.getName());
            groupItem.setTotal_friend(group.getEntryCount());

            saveFriendInfo(group, roster,cursor, avatarMap);
            tempRosterItems.add(groupItem);
        }


        // Group rows are inserted only after every group's friend rows have been inserted.
        ContentValues[] groupValues = new ContentValues[tempRosterItems.size()];
        for (int k = 0; k < tempRosterItems.size(); k++) {
            groupValues[k] = getContentValues(tempRosterItems.get(k));
        }
        MainApplication.mcontext.getContentResolver().bulkInsert(DbProvider.groupUri, groupValues);
    }

    /**
     * 分组的数据库记录
     *
     * @param tempRosterItem
     * @return
     */
    private ContentValues getContentValues(
            ParentItem tempRosterItem) {
        // Keys match the myGroup columns that getGroups reads back.
        ContentValues values = new ContentValues();
        values.put("myGroupName", tempRosterItem.getName());
        values.put("ContainCount",
                tempRosterItem.getTotal_friend());
        return values;
    }

    /**
     * 根据status获取联系人状态
     *
     * @param presence
     * @return
     */
    private int getRosterEntryStatus(Presence presence) {
        // Maps presence to a status code. Not available gives 0, and available gives 1 when the
        // mode is null or not listed below. Chat gives 2, away or xa gives 3, and dnd gives 4.
        // Example: available with mode dnd gives 4. The value is stored as friendStatus and read
        // back as state_mode.
        int status = 0;
        if (presence.getType() == Presence.Type.available) {
            status = 1;
            if (presence.getMode() != null) {
                if (presence.getMode() == Presence.Mode.chat) {
                    status = 2;
                } else if (presence.getMode() == Presence.Mode.away
                        || presence.getMode() == Presence.Mode.xa) {
                    status = 3;
                } else if (presence.getMode() == Presence.Mode.dnd) {
                    status = 4;
                }
            }
        }
        return status;
    }

    /**
     * 好友的数据库记录，同时把头像保存到本地
     *
     * @param relativeGroup 1为未分组好友，否则属于group
     * @param group
     * @param roster
     * @param rosterEntry
     * @param cursor
     * @param avatarMap
     * @return
     */
    private ContentValues getEntryValue(int relativeGroup, RosterGroup group,
                                        Roster roster, RosterEntry rosterEntry, Cursor cursor,
                                        Map<String, String> avatarMap) {
        Bitmap bm = null;
        ContentValues values;
        GlideCacheUtil glideCacheUtil = GlideCacheUtil.getInstance();
        // Runs for every entry, so a refresh clears the Glide image cache once per roster entry.
        glideCacheUtil.clearImageAllCache(context);

        values = new ContentValues();
        values.put("jid", rosterEntry.getUser());
        String name = "";
        String nickName = "";
        // The name comes from the server nickname. If that lookup throws, the name is derived from
        // the jid by ChatUtils instead.
        try{
            nickName = FriendManager.getInstance().getOtherNickname(rosterEntry.getUser());
            name = nickName;
        }catch (Exception e){
            name = ChatUtils.getNameFromJid(rosterEntry.getUser());
        }
        values.put("friendName", name);


        // The name held in the roster entry is stored as the remark shown next to the friend.
        values.put("friendRemark", rosterEntry.getName());
        values.put("friendStatus",
                getRosterEntryStatus((roster.getPresence(rosterEntry
                        .getUser()))));


        String pathString;

        // The avatar is written to FileUtil.avatarPath/<jid>.png only when a bitmap is returned
        // and external storage is mounted; otherwise the stored path is empty. An existing file is
        // deleted and recreated before writing. PNG is lossless, so the quality value 100 has no
        // effect.
        try {
            bm = FriendManager.getInstance().getOtherAvatar(rosterEntry.getUser());
            if (bm!=null){
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    File file = new File(FileUtil.avatarPath, rosterEntry.getUser() + ".png");
                    // 如果已存在，就先删了再创建
                    if (file.exists()) {
                        file.delete();
                        file = new File(FileUtil.avatarPath, rosterEntry.getUser() + ".png");
                        file.createNewFile();
                        try (FileOutputStream outStream = new FileOutputStream(file)) {
                            // 按PNG格式将位图写入指定的输出流，存到本地文件磁盘
                            bm.compress(Bitmap.CompressFormat.PNG, 100,
                                    outStream);
                            pathString = file.getAbsolutePath();
                            outStream.flush();
                        }
                    } else {
                        // 如果没有文件，则直接创建
                        file.createNewFile();
                        try (FileOutputStream outStream = new FileOutputStream(file)) {
                            bm.compress(Bitmap.CompressFormat.PNG, 100,
                                    outStream);
                            pathString = file.getAbsolutePath();
                            outStream.flush();
                        }
                    }
                } else {
                    pathString = "";
                }
            } else {
                pathString = "";
            }
            // 记得回收
            if (bm!=null){
                // Recycling frees the bitmap's pixels; it cannot be drawn after this, only the
                // saved file remains.
                bm.recycle();
            }
        } catch (XMPPException | IOException e1) {
            // An XMPPException from the avatar lookup or an IOException from creating or writing
            // the file leaves the avatar path empty.
            pathString = "";
            // 获取头像失败
        }

        values.put("friendAvatar", pathString);
        // With relativeGroup equal to 1 the group argument is ignored, so callers pass null for
        // unfiled entries.
        if (relativeGroup == 1) {
            values.put("relativeGroup", "我的好友");
        } else {
            values.put("relativeGroup", group.getName());
        }
        return values;
    }

    /**
     * 保存各个分组下的好友
     *
     * @param group     组名
     * @param roster    好友列表
     * @param cursor
     * @param avatarMap
     */
    private void saveFriendInfo(RosterGroup group, Roster roster,
                                Cursor cursor, Map<String, String> avatarMap) {

        // The array is sized by the group's entry count and filled in the order of getEntries.
        // Argument 2 makes getEntryValue tag each row with this group's name.
        int i = 0;
        ContentValues[] groupEntryValues = new ContentValues[group
                .getEntryCount()];
        for (RosterEntry entry : group.getEntries()) {
            groupEntryValues[i++] = getEntryValue(2, group, roster, entry, cursor,
                    avatarMap);
        }
        MainApplication.mcontext.getContentResolver().bulkInsert(DbProvider.friendUri,
                groupEntryValues);
    }

    /**
     * 获取当前连接状态
     *
     * @return
     */
    private boolean isactive() {
        // True only when the connection exists, is connected and is authenticated; refreshGroups
        // uses this to choose a server refresh or a local reload.
        if (XMPPConnectionManger.conn != null
                && XMPPConnectionManger.conn.isConnected()
                && XMPPConnectionManger.conn.isAuthenticated()) {
            return true;
        }
        return false;
    }

    /**
     * 这里使用到了分组名来查询该组中的好友列表
     */
    private List<MyFriend> getEntriesByGroups(String myGroupName) {
        List<MyFriend> entries = new ArrayList<MyFriend>();
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Rows are matched by exact group name, so unfiled friends are found under "我的好友".
        Cursor cursor = db.query("friend",

                null,
                "relativeGroup=?", new String[]{myGroupName}, null,
                null, null);
        while (cursor.moveToNext()) {


            // With a null projection, all columns are returned. These reads assume the order _id,
            // jid, name, avatar, remark, status, group.
            String _id = cursor.getString(0);
            String jid = cursor.getString(1);
            String userName = cursor.getString(2);
            String friend_avatar = cursor.getString(3);
            String remark = cursor.getString(4);
            Integer state_mode = cursor.getInt(5);
            String relativeGroup = cursor.getString(6);


            MyFriend mMyFriend = new MyFriend();
            mMyFriend.setJID(jid);
            mMyFriend.setUserName(userName);
            mMyFriend.setFriend_avatar(friend_avatar);
            mMyFriend.setRemark(remark);
            mMyFriend.setState_mode(state_mode);


            entries.add(mMyFriend);
            // Sorts by MyFriend's natural ordering after each add, so the returned list ends up
            // fully sorted.
            Collections.sort(entries);
        }
        cursor.close();
        db.close();
        return entries;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        // Clicks during a pull refresh are ignored; the click is still reported as handled, since
        // true is returned in every case.
        if (!mExpandableListView.isRefreshing()) {

            // The child is found through the header's name, then childPosition. Its jid is
            // compared with the stored jid of the logged-in user.
            if (TextUtils.equals(MyhashRosterEntries.get(MyRosters.get(groupPosition).getName()).get(childPosition).getJID(), SharePrefrenceUtil.getJid())) {
                ToastUtils.shortToast("不可以选择自己");
            } else {
                Intent intent = new Intent(context, ChatActivity.class);
                String jid = MyhashRosterEntries.get(
                        MyRosters.get(groupPosition).getName()).get(
                        childPosition).getJID();

                String name = MyhashRosterEntries.get(
                        MyRosters.get(groupPosition).getName()).get(
                        childPosition).getUserName();
                String remark = MyhashRosterEntries.get(
                        MyRosters.get(groupPosition).getName()).get(
                        childPosition).getRemark();

                // The title starts from the jid-derived name, with the nickname in parentheses if
                // present, otherwise the remark. Example: nickname "Tom" gives "<name>(Tom)", and
                // with neither value the title is the bare name.
                String chat_title = ChatUtils.getNameFromJid(jid);
                if (!TextUtils.isEmpty(name)) {
                    chat_title = chat_title + "(" + name + ")";
                } else if (!TextUtils.isEmpty(remark)) {
                    chat_title = chat_title + "(" + remark + ")";
                }
                // ChatActivity receives the contact jid under "nowChat" and the title under
                // "chat_title".
                intent.putExtra("nowChat", jid);
                intent.putExtra("chat_title", chat_title);

                context.startActivity(intent);

            }

        }
        return true;
    }
}
