/*
 * Binds the recent-conversations list. Each RecentMessage becomes a row with an avatar, a display
 * name, the last message text, a timestamp whose format depends on how old it is, and an unread
 * badge. Rows are recycled through a ViewHolder kept as the view tag.
 */
package com.zs.chat.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zs.chat.Beans.RecentMessage;
import com.zs.chat.R;
import com.zs.chat.Utils.GlideRoundTransform;
import com.zs.chat.Utils.TimeUtils;
import com.zs.chat.Views.CircleImageView;

import java.util.List;

public class RecentChatAdapter extends BaseAdapter {

    private Context context;
    private List<RecentMessage> RecentMessages;
    private LayoutInflater inflater;

    public RecentChatAdapter(Context context,
                             List<RecentMessage> RecentMessages) {
        this.context = context;
        // The list is held by reference; the caller updates it and then notifies the adapter.
        this.RecentMessages = RecentMessages;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return RecentMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return RecentMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_recent_chat, null);
            holder = new ViewHolder();
            holder.iv_recent_avatar = (CircleImageView) convertView
                    .findViewById(R.id.iv_recent_avatar);
            holder.tv_recent_username = (TextView) convertView
                    .findViewById(R.id.tv_recent_username);
            holder.tv_recent_content = (TextView) convertView
                    .findViewById(R.id.tv_recent_content);
            holder.tv_recent_time = (TextView) convertView.findViewById(R.id.tv_recent_time);
            holder.tv_unread_count = (TextView) convertView.findViewById(R.id.tv_unread_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getIsGroupChat is a string. Only exactly "true" picks the fixed group icon; any other
        // value, null included, loads the avatar through Glide with the default image on error.
        RecentMessage recentMessage = RecentMessages.get(position);
        // 设置头像
        if (TextUtils.equals("true", recentMessage.getIsGroupChat())) {
            // 群聊
            holder.iv_recent_avatar.setImageResource(R.mipmap.mutilchat);
        } else {
            Glide.with(context).load(recentMessage.getAvatar())
                    .error(R.mipmap.default_avatar_friend).fitCenter()
                    .transform(new GlideRoundTransform(context, 48))
                    .into(holder.iv_recent_avatar);
        }

        // The remark is appended in parentheses only when it is non-empty.
        if (!TextUtils.isEmpty(recentMessage.getFriendRemark())) {
            // 有好友备注名
            holder.tv_recent_username.setText(recentMessage.getUsername()
                    + "(" + recentMessage.getFriendRemark() + ")");
        } else {
            // 无备注名，只显示用户名
            holder.tv_recent_username.setText(recentMessage.getUsername());
        }
        // Timestamps from an earlier year use getTime. Timestamps from this year use getDate when
        // getDatas gives the same string for them and for now, meaning the same day, and geTimeNoS
        // otherwise.
        if (TimeUtils.isSameYear(recentMessage.getLast_time())) {
            // 同年
            if (TextUtils.equals(
                    TimeUtils.getDatas(recentMessage.getLast_time()),
                    TimeUtils.getDatas(System.currentTimeMillis()))) {
                // 同一天
                holder.tv_recent_time.setText(TimeUtils.getDate(recentMessage
                        .getLast_time()));
            } else {
                holder.tv_recent_time.setText(TimeUtils
                        .geTimeNoS(recentMessage.getLast_time()));
            }

        } else {
            // 不在本年
            holder.tv_recent_time.setText(TimeUtils.getTime(recentMessage
                    .getLast_time()));
        }
        holder.tv_recent_content.setText(recentMessage.getLast_content());
        // 设置未读条目
        if (recentMessage.getUnReadCount() == 0) {
            // A count of 0 hides the badge. Counts above 99 are capped, so 150 shows "99+条未读",
            // while 5 shows "5条未读".
            holder.tv_unread_count.setText("0条未读");
            holder.tv_unread_count.setVisibility(View.GONE);
        } else if (recentMessage.getUnReadCount() > 99) {
            holder.tv_unread_count.setVisibility(View.VISIBLE);
            holder.tv_unread_count.setText("99+条未读");
        } else {
            holder.tv_unread_count.setVisibility(View.VISIBLE);
            holder.tv_unread_count.setText(recentMessage.getUnReadCount()
                    + "条未读");
        }
        return convertView;
    }

    /**
     * Caches the avatar and the four text views of one recent-chat row.
     */
    private class ViewHolder {
        CircleImageView iv_recent_avatar;
        TextView tv_recent_username, tv_recent_content, tv_recent_time,
                tv_unread_count;

    }
}
