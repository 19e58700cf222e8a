/*
 * Shows the members of a group chat room in a list. setCreateView inflates the layout, loadView
 * finds the list view, and loadData sets up the title bar and fills the list through initData2;
 * loadData relies on loadView having already run. initData2 looks up the joined MultiUserChat in
 * MainApplication.hasJoined under the "groupJid" extra, lists its current occupants, and closes
 * the screen if the room is not there. initData builds a list from the local "member" table
 * instead and removes repeated nicknames. The adapter shows each name after its first slash, and
 * onResume and onPause pass pause and resume on to the app-wide back-press callbacks.
 */
package com.zs.chat.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Beans.MemberInfo;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Database.DbUtils;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.R;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.ToastUtils;
import com.zs.chat.Views.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

/**
 * 展示所有群成员
 */

public class MembersListActivity extends BaseActivity {

    private ListView mLv_lookMember;
    /**
     * The joined room taken from MainApplication.hasJoined; it stays null when the room is
     * missing, and the screen then closes.
     */
    private MultiUserChat multiUserChat;


    @Override
    public View setCreateView() {
        View view = View.inflate(this, R.layout.activity_members_list, null);
        return view;
    }

    @Override
    public void loadView() {
        // Must run before loadData, which fills this list view.
        mLv_lookMember = (ListView) findViewById(R.id.lv_look_member);
    }

    @Override
    public void loadData() {
        // An XMPPException from the member lookup leaves the list empty, with a message.
        isShowBackIcon(true);
        isShowRight(false);
        setMiddleTitlt(getResources().getString(R.string.group_members));
        try {
            initData2();
        } catch (XMPPException e) {
            LogUtils.e("MembersListActivity ------", "获取成员失败" + e);
            ToastUtils.shortToast("获取成员失败");
        }

    }

    /**
     * Takes only friendName from each "member" row whose relative column equals groupJid, so each
     * entry's jid is whatever a fresh MemberInfo holds.
     */
    private void initData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A missing extra falls back to an empty string, and the query then matches only rows
        // whose relative is empty.
        String groupJid = bundle.getString("groupJid", "");
        String roomName = bundle.getString("roomName", "");
        ArrayList<MemberInfo> memberInfos = new ArrayList<MemberInfo>();
        List<MemberInfo> list = new ArrayList<MemberInfo>();
        MemberInfo temp;
        Cursor cursor = DbUtils.getInstance(this).db.query("member", null, "relative =?", new String[]{groupJid}, null, null, null);
        while (cursor.moveToNext()) {
            temp = new MemberInfo();
            temp.setNickName(cursor.getString(cursor.getColumnIndex("friendName")));
            memberInfos.add(temp);
        }
        cursor.close();
        List<MemberInfo> mMemberInfos = new ArrayList<MemberInfo>();
        // Copies each entry into a new MemberInfo with isSelected set to false.
        for (MemberInfo info : memberInfos) {
            MemberInfo memberInfo = new MemberInfo();
            memberInfo.nickName = info.getNickName();
            memberInfo.jid = info.getJid();
            memberInfo.isSelected = false;
            mMemberInfos.add(memberInfo);

        }
        memberInfos.clear();
        list.clear();
        // Keeps the first entry for each nickname, in the original order.
        list.addAll(removeDuplicateNicknames(mMemberInfos));
        mMemberInfos.clear();
        mLv_lookMember.setAdapter(new MyLookMemberAdapter(list));
    }

    /**
     * Builds the list from the live room occupants of a room already joined; a room not in
     * MainApplication.hasJoined closes the screen with a message.
     */
    private void initData2() throws XMPPException {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A missing "groupJid" extra becomes an empty string, which finds no room in hasJoined, so
        // the screen closes.
        String groupJid = bundle.getString("groupJid", "");
        LogUtils.e("MembersListActivity ------", "groupJid" + groupJid);
        ArrayList<MemberInfo> memberInfos = new ArrayList<MemberInfo>();
        multiUserChat = MainApplication.hasJoined.get(groupJid);
        LogUtils.e("MembersListActivity ------", "MultiUserChat" + multiUserChat);
        if (multiUserChat == null) {
            ToastUtils.shortToast("你已离开此聊天室");
            finish();
            return;
        }
        MemberInfo memberInfo;
        RoomInfo roomInfo = null;
        // Queries the server only so its occupant count can be logged next to the local one; a
        // failure throws XMPPException, which loadData reports.
        roomInfo = MultiUserChat.getRoomInfo(XMPPConnectionManger.conn, groupJid);
        // Smack reports occupants as full room addresses ending in "/nickname", which is why
        // getView cuts each one at its first slash.
        Iterator<String> occupants = multiUserChat.getOccupants();
        LogUtils.e("MembersListActivity ------", "count" + multiUserChat.getOccupantsCount());
        LogUtils.e("MembersListActivity ------", "newCount" + roomInfo.getOccupantsCount());
        while (occupants.hasNext()) {
            memberInfo = new MemberInfo();
            memberInfo.nickName = occupants.next();
            memberInfo.isSelected = false;
            memberInfos.add(memberInfo);
        }
        mLv_lookMember.setAdapter(new MyLookMemberAdapter(memberInfos));
    }


    /**
     * Removes repeats from the list in place, keeping the first occurrence, and returns the same
     * list. For each i, j walks down from the end, so a removal never shifts an index still to be
     * checked. Example: [a, b, a, c, b]; i=0 removes index 2, giving [a, b, c, b]; i=1 removes
     * index 3, giving [a, b, c]. TextUtils.equals counts two null nicknames as equal, and a list
     * of zero or one entries is returned unchanged.
     */
    private List<MemberInfo> removeDuplicateNicknames(List<MemberInfo> list) {
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = list.size() - 1; j > i; j--) {
                if (TextUtils.equals(list.get(j).getNickName(), list.get(i).getNickName())) {
                    list.remove(j);
                }
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back icon only closes the screen and sets no result.
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MainApplication.BackPressCallbacks.size() > 0) {
            for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
                backPressCallback.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MainApplication.BackPressCallbacks.size() > 0) {
            for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
                backPressCallback.pause();
            }
        }
    }

    class MyLookMemberAdapter extends BaseAdapter {
        private List<MemberInfo> infos;

        public MyLookMemberAdapter(List<MemberInfo> list) {
            // Keeps the list it is given rather than a copy.
            this.infos = list;
        }

        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public Object getItem(int i) {
            return infos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            LookMemberHolder holder;
            if (view == null) {
                holder = new LookMemberHolder();
                // Rows are inflated with the application context, and the holder is stored as the
                // view's tag so recycled rows can skip the lookups.
                view = View.inflate(MembersListActivity.this.getApplicationContext(), R.layout.item_lookmember, null);
                holder.avatar = (CircleImageView) view.findViewById(R.id.civ_avatar);
                holder.role = (TextView) view.findViewById(R.id.tv_member_role);
                holder.nickName = (TextView) view.findViewById(R.id.tv_memberNick);
                view.setTag(holder);
            } else {
                holder = (LookMemberHolder) view.getTag();
            }
            // The avatar is reset to the placeholder on every bind, so a recycled row never shows
            // the previous row's image.
            holder.avatar.setImageResource(R.mipmap.avatar_none);

            // The role text is set only when the entry has a non-empty role.
            if (!TextUtils.isEmpty(infos.get(i).getRole())) {
                holder.role.setText(infos.get(i).getRole());
            }

            // Only the part after the first slash is shown, so "room@service/alice" appears as
            // "alice"; a name with no slash is shown whole.
            int slashIndex = infos.get(i).nickName.indexOf("/");
            if (slashIndex != -1) {
                String name = infos.get(i).nickName.substring(slashIndex + 1);
                holder.nickName.setText(name);
            } else {
                holder.nickName.setText(infos.get(i).nickName);
            }
            return view;
        }
    }

    /**
     * Caches the three row views so that getView does not look them up again for a recycled row.
     */
    class LookMemberHolder {
        public CircleImageView avatar;
        public TextView nickName;
        public TextView role;

    }
}
