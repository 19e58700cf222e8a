/*
 * Shows friend search results, one row per SerarchFriendBean with an avatar, the id and a
 * nickname. Each row has an apply button that passes the full address and the button to the
 * ClickCallBack supplied by the caller.
 */
package com.zs.chat.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zs.chat.Beans.SerarchFriendBean;
import com.zs.chat.R;
import com.zs.chat.Utils.Constart;
import com.zs.chat.Views.CircleImageView;

import java.util.List;

public class SearchFriendAdapter extends BaseAdapter {
    private Context mContext;
    private List<SerarchFriendBean> mList;
    private ClickCallBack mClickCallBack;
    /**
     * Receives the full JID and the tapped Button, so the callback can change that row's button.
     */
    public interface ClickCallBack{
        void apply(String jid,Button btn);
    }

    public SearchFriendAdapter(Context context, List<SerarchFriendBean> list,ClickCallBack callBack) {
        mContext = context;
        mList = list;
        mClickCallBack = callBack;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_search_friend, null);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.myAvatar);
            holder.jid = (TextView) convertView.findViewById(R.id.tv_jid);
            holder.nickname = (TextView) convertView.findViewById(R.id.tv_name);
            holder.apply = (Button) convertView.findViewById(R.id.btn_apply);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.jid.setText(mList.get(position).jid);
        // Only an exactly empty nickname falls back to the id; a null nickname is passed to
        // setText as is and shows as empty.
        if ("".equals(mList.get(position).nickName)) {
            holder.nickname.setText(mList.get(position).jid);
        } else {
            holder.nickname.setText(mList.get(position).nickName);
        }
        // A result with no bitmap gets the default avatar, decoded from resources on every bind.
        Bitmap bitmap = mList.get(position).mBitmap;
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.default_avatar_friend);
        }
        holder.avatar.setImageBitmap(bitmap);

        // The listener is set again on each bind and captures the final position, so a recycled
        // row applies for the item it now shows.
        holder.apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bare id is extended with "@" and the XMPP service name, so id "user1"
                // becomes "user1@" followed by that name.
                mClickCallBack.apply(mList.get(position).jid+"@"+Constart.XMPP_SERVICE_NAME,(Button) v);
            }
        });
        return convertView;
    }

    /**
     * Holds the four views of one search row, found once at inflation.
     */
    class ViewHolder {
        public CircleImageView avatar;
        public Button apply;
        public TextView jid;
        public TextView nickname;
    }
}
