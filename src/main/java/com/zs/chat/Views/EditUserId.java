/*
 * Compound user-id field. Every constructor inflates its layout into this LinearLayout and exposes
 * the single input as a public field for callers.
 */
package com.zs.chat.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zs.chat.R;

public class EditUserId extends LinearLayout {

    public EditText edit_userId;//用户id

    public EditUserId(Context context) {
        super(context);
        initView(context);
    }

    public EditUserId(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EditUserId(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context)
    {

        // With this as the root, the layout's children become children of this view, and the
        // lookup resolves inside it.
        View view = View.inflate(context, R.layout.layout_edituser,this);
        edit_userId = (EditText) view.findViewById(R.id.edit_userid);

    }
}
