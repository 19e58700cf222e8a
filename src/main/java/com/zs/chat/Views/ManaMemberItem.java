/*
 * Row for one member in a manage-members list, showing an avatar, a nickname and a removal
 * checkbox icon. The constructors inflate the row layout, and callers fill it through the setters.
 * responseOnclick flips a private selected flag and swaps the checkbox image to match.
 */
package com.zs.chat.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zs.chat.R;

public class ManaMemberItem extends LinearLayout{

    private CircleImageView avatar;
    private TextView nickName;
    private ImageView removeItemView;
    /**
     * Starts false, and only responseOnclick changes it. No getter is shown, so the selection is
     * visible outside this class only through the icon.
     */
    private boolean isSelected;

    public ManaMemberItem(Context context) {
        super(context);
        initView(context);
    }

    public ManaMemberItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ManaMemberItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
    private void initView(Context context)
    {
        View view = View.inflate(context,R.layout.view_mana_member,this);
        avatar = (CircleImageView) view.findViewById(R.id.civ_avatar);
        nickName = (TextView) view.findViewById(R.id.tv_memberNick);
        removeItemView = (ImageView) view.findViewById(R.id.iv_removeitem);
    }

    /**
     * 切换成员勾选框
     */
    public void responseOnclick()
    {
        // The icon is switched on each call: with isSelected false, one call sets it true and
        // shows remove_selected, and a second call goes back to remove_unselected.
        if (isSelected){
            isSelected = false;
            removeItemView.setImageResource(R.mipmap.remove_unselected);
        }else {
            isSelected = true;
            removeItemView.setImageResource(R.mipmap.remove_selected);
        }
    }

    public void setNickName(String NickName) {
        nickName.setText(NickName);
    }

    public void setAvatar(Bitmap bitmap) {
        // A null bitmap falls back to the launcher icon, so the avatar is never left showing an
        // earlier member's picture.
        if (bitmap == null) {
            avatar.setImageResource(R.mipmap.ic_launcher);
        } else {
            avatar.setImageBitmap(bitmap);
        }
    }

    /**
     * 隐藏勾选框
     */
    public void hideRemove()
    {
        // Once the box is hidden, nothing here shows it again, but responseOnclick still flips
        // isSelected and swaps the hidden image.
        if (removeItemView.getVisibility() == View.VISIBLE)
            removeItemView.setVisibility(View.INVISIBLE);//使控件保留位置
    }
}
