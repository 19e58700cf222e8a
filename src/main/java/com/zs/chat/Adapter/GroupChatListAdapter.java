/*
 * Adapts a caller-owned list of Room beans for a ListView, reusing row views through a ViewHolder
 * kept as the view's tag. The list is read directly on every call, so after the caller changes it,
 * notifyDataSetChanged must be called.
 */
package com.zs.chat.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zs.chat.Beans.Room;
import com.zs.chat.R;

import java.util.List;

/**
 * Rooms of the server: name, number of occupants, and a lock for password rooms.
 */
public class GroupChatListAdapter extends BaseAdapter {

    private List<Room> rooms;
    private LayoutInflater inflater;

    public GroupChatListAdapter(Context context, List<Room> rooms) {
        this.rooms = rooms;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with a room when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row looks up its three child views once and tags them; recycled rows read them
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_group_chat_list, parent, false);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_group_chat_name);
            holder.tv_occupants = (TextView) convertView.findViewById(R.id.tv_group_chat_occupants);
            holder.iv_lock = (ImageView) convertView.findViewById(R.id.iv_group_chat_lock);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Room room = rooms.get(position);
        holder.tv_name.setText(room.getName());
        // For example, 5 occupants shows "5人".
        holder.tv_occupants.setText(room.getOccupants() + "人");
        // GONE rather than INVISIBLE, so unlocked rooms leave no gap where the lock would be.
        holder.iv_lock.setVisibility(room.isPasswordProtected() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private class ViewHolder {
        TextView tv_name, tv_occupants;
        ImageView iv_lock;
    }
}
