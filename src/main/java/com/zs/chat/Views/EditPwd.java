/*
 * Compound password field. Each constructor inflates the same layout into this LinearLayout and
 * binds its input, hide icon and show-password text to public fields, which callers then use
 * directly.
 */
package com.zs.chat.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zs.chat.R;

public class EditPwd extends LinearLayout{

    /**
     * No listeners are attached here, so any show or hide behaviour has to be wired up by the
     * caller through these fields.
     */
    public EditText edit_pwd;//密码输入框
    public ImageView iv_hide;//隐藏密码
    public TextView tv_show_pwd;//点击显示密码

    public EditPwd(Context context) {
        super(context);
        initView(context);
    }

    public EditPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EditPwd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context)
    {
        // Passing this as the root attaches the inflated children to this view, so the lookups
        // below search this widget's own subtree.
        View view = View.inflate(context, R.layout.layout_editpwd,this);
        edit_pwd = (EditText) view.findViewById(R.id.edit_pwd);
        iv_hide = (ImageView) view.findViewById(R.id.iv_hide_pwd);
        tv_show_pwd = (TextView) view.findViewById(R.id.tv_show_pwd);
    }
}
