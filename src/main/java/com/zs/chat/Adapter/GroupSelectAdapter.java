/*
 * Adapts MyRosterGroup beans into rows of a name and a checkbox, reusing views through a
 * ViewHolder. getCount treats a null list as empty, so the ListView asks for no items then;
 * getItem and getView themselves do not check for null.
 */
package com.zs.chat.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zs.chat.Beans.MyRosterGroup;
import com.zs.chat.R;

import java.util.List;

/**
 * Roster groups to choose from, each with its checked state; the list is null without a
 * connection.
 */
public class GroupSelectAdapter extends BaseAdapter {

    private List<MyRosterGroup> groups;
    private LayoutInflater inflater;

    public GroupSelectAdapter(Context context, List<MyRosterGroup> groups) {
        this.groups = groups;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not tied to a group.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_group_select, parent, false);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_group_select_name);
            holder.cb_checked = (CheckBox) convertView.findViewById(R.id.cb_group_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MyRosterGroup group = groups.get(position);
        holder.tv_name.setText(group.gropupName);
        // The box shows the bean's mIsChecked, overwriting whatever state a recycled row carried;
        // nothing here writes a toggle back into the bean.
        holder.cb_checked.setChecked(group.mIsChecked);
        return convertView;
    }

    private class ViewHolder {
        TextView tv_name;
        CheckBox cb_checked;
    }
}
