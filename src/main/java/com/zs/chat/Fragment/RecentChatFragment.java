/*
 * Shows the logged-in user's conversations and keeps them current by observing the recent-messages
 * provider URI; every change reruns loadRecent, which rereads all of that user's rows, rebuilds
 * the list and broadcasts the unread total. Tapping a row marks all of that conversation's
 * messages read, which fires the observer again, and opens the chat screen at an address built
 * from the conversation name. The clear-history event from MainActivity deletes the user's rows
 * and also refreshes through the observer. The observer is registered in onCreateView and removed
 * in onDestroyView.
 */
package com.zs.chat.Fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.MainActivity;
import com.zs.chat.Adapter.RecentChatAdapter;
import com.zs.chat.Beans.RecentMessage;
import com.zs.chat.Callback.RecentChatEventHandler;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.R;
import com.zs.chat.Utils.Constart;
import com.zs.chat.Utils.SharePrefrenceUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 最近会话：recentRecord中每条消息一行，这里按会话(msgChat)合并，最新的在前
 */
public class RecentChatFragment extends Fragment implements RecentChatEventHandler, AdapterView.OnItemClickListener {

    /**
     * The adapter holds this same list, so loadRecent must refill it in place rather than replace
     * it.
     */
    private List<RecentMessage> recentMessages = new ArrayList<RecentMessage>();
    private RecentChatAdapter adapter;
    /**
     * The Handler is built on the thread that creates the fragment, the main thread, so onChange
     * and loadRecent run there and may update the adapter.
     */
    private ContentObserver recentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            loadRecent();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent_chat, container, false);
        ListView lv_recent_chat = (ListView) view.findViewById(R.id.lv_recent_chat);
        lv_recent_chat.setEmptyView(view.findViewById(R.id.tv_recent_empty));
        adapter = new RecentChatAdapter(getActivity(), recentMessages);
        lv_recent_chat.setAdapter(adapter);
        lv_recent_chat.setOnItemClickListener(this);
        ((MainActivity) getActivity()).setRecentChatEventHandler(this);
        // Descendant URIs are included, so a change anywhere under recentUri reloads.
        getActivity().getContentResolver().registerContentObserver(DbProvider.recentUri, true, recentObserver);
        // First fill; later fills come from the observer.
        loadRecent();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getContentResolver().unregisterContentObserver(recentObserver);
    }

    private void loadRecent() {
        // Insertion order is kept, and because rows arrive newest first, conversations end up
        // ordered by their latest message.
        Map<String, RecentMessage> chats = new LinkedHashMap<String, RecentMessage>();
        // Unread messages across all conversations, sent out for the badge.
        int unRead = 0;
        // Filtered to the current user, so another account's history never shows here.
        Cursor cursor = getActivity().getContentResolver().query(DbProvider.recentUri,
                new String[]{"msgChat", "msgContent", "msgCreateTime", "msgIsRead", "msgIsGroupChat", "friendAvatar", "friendRemark"},
                "msgLoginUser=?", new String[]{SharePrefrenceUtil.getUserId()}, "_id desc");
        while (cursor.moveToNext()) {
            String msgChat = cursor.getString(cursor.getColumnIndex("msgChat"));
            RecentMessage recentMessage = chats.get(msgChat);
            // rows come newest first, so the first row of a conversation holds its last message
            if (recentMessage == null) {
                recentMessage = new RecentMessage();
                recentMessage.setUsername(msgChat);
                recentMessage.setLast_content(cursor.getString(cursor.getColumnIndex("msgContent")));
                recentMessage.setLast_time(cursor.getLong(cursor.getColumnIndex("msgCreateTime")));
                recentMessage.setIsGroupChat(cursor.getString(cursor.getColumnIndex("msgIsGroupChat")));
                recentMessage.setAvatar(cursor.getString(cursor.getColumnIndex("friendAvatar")));
                recentMessage.setFriendRemark(cursor.getString(cursor.getColumnIndex("friendRemark")));
                chats.put(msgChat, recentMessage);
            }
            // Checked on every row, not just a conversation's first; only the exact value "unRead"
            // counts. Example: alice rows marked unRead, Read, unRead give alice 2 and add 2 to
            // the total.
            if (TextUtils.equals("unRead", cursor.getString(cursor.getColumnIndex("msgIsRead")))) {
                recentMessage.setUnReadCount(recentMessage.getUnReadCount() + 1);
                unRead++;
            }
        }
        cursor.close();
        // Clear, refill and then notify, in that order, so the adapter sees the new rows.
        recentMessages.clear();
        recentMessages.addAll(chats.values());
        adapter.notifyDataSetChanged();
        Intent intent;
        // Example: 3 unread sends com.zs.chat.show with count "3" as a string; 0 sends
        // com.zs.chat.hide with no extra.
        if (unRead > 0) {
            intent = new Intent("com.zs.chat.show");
            intent.putExtra("count", String.valueOf(unRead));
        } else {
            intent = new Intent("com.zs.chat.hide");
        }
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecentMessage recentMessage = recentMessages.get(position);
        ContentValues values = new ContentValues();
        // Marks all of this conversation's messages read for the current user; the provider change
        // fires the observer, which reloads and updates the badge.
        values.put("msgIsRead", "Read");
        getActivity().getContentResolver().update(DbProvider.recentUri, values, "msgLoginUser=? and msgChat=?",
                new String[]{SharePrefrenceUtil.getUserId(), recentMessage.getUsername()});
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        // Group chats are addressed at the conference subdomain, so room1 becomes
        // room1@conference. plus the service name, with roomName set as well; others become name@
        // plus the service name.
        if (TextUtils.equals("true", recentMessage.getIsGroupChat())) {
            intent.putExtra("nowChat", recentMessage.getUsername() + "@conference." + Constart.XMPP_SERVICE_NAME);
            intent.putExtra("roomName", recentMessage.getUsername());
        } else {
            intent.putExtra("nowChat", recentMessage.getUsername() + "@" + Constart.XMPP_SERVICE_NAME);
            // The title is set only when a remark exists, e.g. alice with remark Ali gives
            // "alice(Ali)"; otherwise ChatActivity gets no chat_title.
            if (!TextUtils.isEmpty(recentMessage.getFriendRemark())) {
                intent.putExtra("chat_title", recentMessage.getUsername() + "(" + recentMessage.getFriendRemark() + ")");
            }
        }
        startActivity(intent);
    }

    @Override
    public void clearHistoryMessageEvent() {
        // Deletes only this user's rows; the list empties through the observer, not here.
        getActivity().getContentResolver().delete(DbProvider.recentUri, "msgLoginUser=?",
                new String[]{SharePrefrenceUtil.getUserId()});
    }
}
