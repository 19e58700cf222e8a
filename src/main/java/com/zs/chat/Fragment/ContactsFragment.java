/*
 * Builds the contacts screen from two pages stacked in one frame, a friend list and a group list,
 * switched by a radio group. The fragment registers itself with MainActivity as the menu event
 * handler: creating a roster group on the server and then recording it locally, or opening the
 * find-friend and create-group-chat screens. The friend list reloads its groups after a new roster
 * group, after the find-friend screen returns 200, and on a "FriendDetailActivity" broadcast
 * carrying refresh=true. The receiver is registered in onCreateView and unregistered in
 * onDestroyView, so the two must stay paired.
 */
package com.zs.chat.Fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.zs.chat.Activity.CreateGroupChatActivity;
import com.zs.chat.Activity.FindFriendactivity;
import com.zs.chat.Activity.MainActivity;
import com.zs.chat.Activity.SubribeActivity;
import com.zs.chat.Callback.ContactsEventHandler;
import com.zs.chat.Manager.FriendManager;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Pager.BuddyListFriend;
import com.zs.chat.Pager.BuddyListGroup;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.R;
import com.zs.chat.Utils.ToastUtils;

import org.jivesoftware.smack.XMPPException;

/**
 * 通讯录：好友和群组两个页面，以及好友请求入口
 */
public class ContactsFragment extends Fragment implements ContactsEventHandler, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Request code for the find-friend screen, matched again in onActivityResult.
     */
    private static final int FIND_FRIEND = 200;
    /**
     * Kept as a field because several events reload the friend page; the group page is never
     * reloaded here.
     */
    private BuddyListFriend buddyListFriend;
    private View friendPage, groupPage;
    private RefreshReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        FrameLayout layout_contacts_page = (FrameLayout) view.findViewById(R.id.layout_contacts_page);
        buddyListFriend = new BuddyListFriend(getActivity());
        friendPage = buddyListFriend.getView();
        groupPage = new BuddyListGroup(getActivity()).getView();
        // Both pages stay in the frame and only visibility changes, so each keeps its state when
        // hidden; the friend page shows first.
        groupPage.setVisibility(View.GONE);
        layout_contacts_page.addView(friendPage);
        layout_contacts_page.addView(groupPage);
        ((RadioGroup) view.findViewById(R.id.group_contacts)).setOnCheckedChangeListener(this);
        // The only view given this listener, which is why onClick needs no id check.
        view.findViewById(R.id.tv_contacts_subribe).setOnClickListener(this);
        ((MainActivity) getActivity()).setMainEventHandler(this);
        receiver = new RefreshReceiver();
        // Listens for the action "FriendDetailActivity"; each registration here needs the matching
        // unregister in onDestroyView.
        getActivity().registerReceiver(receiver, new IntentFilter("FriendDetailActivity"));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than the friend button shows the group page.
        boolean isFriend = checkedId == R.id.rb_contacts_friend;
        friendPage.setVisibility(isFriend ? View.VISIBLE : View.GONE);
        groupPage.setVisibility(isFriend ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(getActivity(), SubribeActivity.class));
    }

    @Override
    public void showPopWindowToCreateGroup(String groupName) {
        // Offline or before login, neither the server nor the local table is touched, so the two
        // do not drift apart.
        if (XMPPConnectionManger.conn == null || !XMPPConnectionManger.conn.isAuthenticated()) {
            ToastUtils.shortToast("请检查当前网络，稍后再试");
            return;
        }
        try {
            // Server first: if it throws XMPPException, nothing is written locally and only the
            // failure toast is shown.
            FriendManager.getInstance().addRosterItem(FriendManager.getInstance().getRoster(), groupName);
            ContentValues values = new ContentValues();
            values.put("myGroupName", groupName);
            // A new group starts with no members.
            values.put("ContainCount", 0);
            getActivity().getContentResolver().insert(DbProvider.groupUri, values);
            // Reloads so the new group shows in the friend page.
            buddyListFriend.getGroups();
        } catch (XMPPException e) {
            ToastUtils.shortToast("创建分组失败");
        }
    }

    @Override
    public void showPopWindowToFindFriendEvent() {
        startActivityForResult(new Intent(getActivity(), FindFriendactivity.class), FIND_FRIEND);
    }

    @Override
    public void showPopWindowToCreateGroupChatEvent() {
        startActivity(new Intent(getActivity(), CreateGroupChatActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FindFriendactivity answers 200 once a request went out
        if (requestCode == FIND_FRIEND && resultCode == 200) {
            buddyListFriend.getGroups();
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with refresh set to true reload; a missing extra reads as false.
            if (intent.getBooleanExtra("refresh", false)) {
                buddyListFriend.getGroups();
            }
        }
    }
}
