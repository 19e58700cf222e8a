/*
 * Full-screen image viewer: Picasso loads the url extra into a single ImageView, showing the same
 * image while loading and on error. A tap on the image finishes the activity.
 */
package com.zs.chat.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zs.chat.R;

/**
 * 全屏查看图片，点击或返回关闭
 */
public class PicInfoActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pic_info);
        ImageView iv_pic_info = (ImageView) findViewById(R.id.iv_pic_info);
        iv_pic_info.setOnClickListener(this);
        // url is "file://..." for own images or "http://..." for received ones
        Picasso.with(this).load(getIntent().getStringExtra("url"))
                .placeholder(R.mipmap.example).error(R.mipmap.example).into(iv_pic_info);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
