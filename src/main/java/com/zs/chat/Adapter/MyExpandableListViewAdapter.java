/*
 * Feeds the contact list as an expandable list. Each group is a ParentItem, and its children are
 * the MyFriend list stored in MyRosterEntries under that group's name. Every lookup goes from a
 * group position to its name and then into the map, so each group name needs an entry there. Group
 * rows show an expand icon and an online/total count. Child rows show an avatar, a label built
 * from the JID and a name or remark, a dimmed look when offline, and a state tag.
 */
package com.zs.chat.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zs.chat.Beans.MyFriend;
import com.zs.chat.Beans.ParentItem;
import com.zs.chat.R;
import com.zs.chat.Utils.GlideRoundTransform;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Views.CircleImageView;

import java.util.List;
import java.util.Map;

/**
 * 用于生成联系人列表
 */
public class MyExpandableListViewAdapter extends BaseExpandableListAdapter {

    /**
     * Group order as shown, held by reference; the owner changes it and then notifies the adapter.
     */
    private List<ParentItem> MyRosters;
    /**
     * Friends for each group, keyed by the group's name.
     */
    private Map<String, List<MyFriend>> MyRosterEntries;
    private Context context;
    private LayoutInflater inflater;

    public MyExpandableListViewAdapter(
            List<ParentItem> MyRosters,
            Map<String, List<MyFriend>> MyRosterEntries, Context context) {
        this.MyRosters = MyRosters;
        this.MyRosterEntries = MyRosterEntries;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return MyRosters.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group position becomes the name, and the name becomes the map key.
        String key = MyRosters.get(groupPosition).getName();
        return MyRosterEntries.get(key).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return MyRosters.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String key = MyRosters.get(groupPosition).getName();
        return MyRosterEntries.get(key).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child id is just its position, so it is unique only within its group.
        return childPosition;
    }

    /**
     * Ids are plain positions, which shift if the lists are reordered, so they are not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // The view is reused when possible, but its child views are looked up again on every call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_expanable_parent, null);
        }

        ImageView image_group_expand = (ImageView) convertView
                .findViewById(R.id.image_group_expand);
        TextView text_group_name = (TextView) convertView
                .findViewById(R.id.text_parent_name);
        TextView text_tatal_friends = (TextView) convertView
                .findViewById(R.id.text_all_friends);
        TextView text_online_friend = (TextView) convertView
                .findViewById(R.id.text_online_friends);

        if (isExpanded) {
            image_group_expand.setImageResource(R.mipmap.expand);

        } else {
            image_group_expand.setImageResource(R.mipmap.unexapand);
        }

        String key = MyRosters.get(groupPosition).getName();

        // Counts as online every friend whose state_mode is not 0. For example, states 0, 1 and 3
        // give a count of 2 out of 3.
        int count = 0;
        for (int i = 0; i < MyRosterEntries.get(key).size(); i++) {
            // 遍历每一组，来获得好友的在线状态
            // 状态不为离线的都计为在线
            int state_mode = MyRosterEntries.get(key).get(i).getState_mode();
            if (state_mode != 0) {
                // 在线
                count++;

            }
        }
        text_group_name.setText(key);
        text_online_friend.setVisibility(View.VISIBLE);
        // The online count and the total sit in two views that read together as "count/total", for
        // example "2/" then "3".
        text_online_friend.setText(count + "/");
        text_tatal_friends.setVisibility(View.VISIBLE);
        text_tatal_friends.setText(MyRosterEntries.get(key).size() + "");

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_expanable_children,
                    null);
        }
        CircleImageView text_friends_photo = (CircleImageView) convertView
                .findViewById(R.id.image_friends_avatar);
        TextView text_friends_username = (TextView) convertView
                .findViewById(R.id.text_friends_username);
        TextView text_friends_state = (TextView) convertView
                .findViewById(R.id.text_friends_state);
        String key = MyRosters.get(groupPosition).getName();

        String friend_avatar = MyRosterEntries.get(key).get(childPosition)
                .getFriend_avatar();
        // jid[0] is the part before the first '@', or the whole JID if it has none.
        String[] jid = MyRosterEntries.get(key).get(childPosition).getJID()
                .split("@");
        String name = MyRosterEntries.get(key).get(childPosition).getUserName();
        String remake = MyRosterEntries.get(key).get(childPosition).getRemark();
        LogUtils.e("MainActivity - Adapter - 我的好友", friend_avatar + "\n" + name
                + "\n" + remake);
        // Glide loads the avatar with a rounded transform of 48, and falls back to the default
        // friend image if loading fails.
        Glide.with(context).load(friend_avatar)
                .error(R.mipmap.default_avatar_friend).fitCenter()
                .transform(new GlideRoundTransform(context, 48))
                .into(text_friends_photo);
        // The user name wins over the remark. For "user1@server" with an empty name and remark
        // "Boss", the label is "user1(Boss)"; with both empty, it is just "user1".
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(remake)) {
            text_friends_username.setText(jid[0]);
        } else if (!TextUtils.isEmpty(name)) {
            text_friends_username.setText(jid[0] + "(" + name + ")");
        } else {
            text_friends_username.setText(jid[0] + "(" + remake + ")");
        }

        int state_mode = MyRosterEntries.get(key).get(childPosition)
                .getState_mode();
        // The alpha is set in both branches so a recycled row does not keep a fade from its last
        // use.
        if (state_mode == 0) {
            // 离线,灰色
            convertView.setAlpha(0.4f);
        } else {
            // 在线
            convertView.setAlpha(1f);
        }
        String state = null;

        // States 0 to 4 each get a tag; any other value leaves state null, which setText shows as
        // empty text.
        if (state_mode == 0) {
            state = "[离线请留言]";
        } else if (state_mode == 1) {
            state = "[在线]";
        } else if (state_mode == 2) {
            state = "[Q我吧]";
        } else if (state_mode == 3) {
            state = "[离开]";
        } else if (state_mode == 4) {
            state = "[忙碌]";
        }
        text_friends_state.setText(state);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable for child click events to reach the list's listener.
        return true;
    }

}
