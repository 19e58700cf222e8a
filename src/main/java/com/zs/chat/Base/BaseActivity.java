/*
 * Hosts each subclass's content inside a shared layout with a title bar. onCreate sets that
 * layout, wires the back, right and avatar icons to onClick, and adds the view from setCreateView
 * into the content frame. It then calls loadView and then loadData, so subclass views exist from
 * loadView on. The back icon closes the screen only through this onClick, so subclass overrides
 * call super.
 */
package com.zs.chat.Base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zs.chat.R;

/**
 * Screens with the shared title bar: back icon (or the user's avatar on the main screen), middle
 * title and right icon. The subclass gives its view, then finds its views, then loads its data;
 * title bar clicks go to onClick.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView iv_back;
    private ImageView iv_more;
    private TextView tv_base_title;
    protected ImageView iv_main_avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_more = (ImageView) findViewById(R.id.iv_more);
        iv_main_avatar = (ImageView) findViewById(R.id.iv_main_avatar);
        tv_base_title = (TextView) findViewById(R.id.tv_base_title);
        iv_back.setOnClickListener(this);
        iv_more.setOnClickListener(this);
        iv_main_avatar.setOnClickListener(this);
        ((FrameLayout) findViewById(R.id.layout_base_content)).addView(setCreateView(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // loadView before loadData, because loadData may use views found in loadView.
        loadView();
        loadData();
    }

    public abstract View setCreateView();

    public abstract void loadView();

    public abstract void loadData();

    //显示返回键时隐藏头像,反之显示头像
    public void isShowBackIcon(boolean isShow) {
        iv_back.setVisibility(isShow ? View.VISIBLE : View.GONE);
        iv_main_avatar.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    public void isShowRight(boolean isShow) {
        iv_more.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setRightImageRes(int resId) {
        iv_more.setImageResource(resId);
    }

    /**
     * Setting a title also makes the title visible again after hiddenMiddleTitlt.
     */
    public void setMiddleTitlt(String title) {
        tv_base_title.setVisibility(View.VISIBLE);
        tv_base_title.setText(title);
    }

    public void hiddenMiddleTitlt() {
        tv_base_title.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is handled here; clicks on the right icon and the avatar are left to
        // subclasses.
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
