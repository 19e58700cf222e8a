/*
 * Shows the about screen: setCreateView inflates the layout, loadView makes the check-version text
 * clickable and fills the version text, and loadData sets up the title bar with a back icon and no
 * right control. While the screen is in front, every BackPressCallback registered in
 * MainApplication is resumed, and the same callbacks are paused again when the screen leaves.
 */
package com.zs.chat.Activity;

import android.view.View;
import android.widget.TextView;

import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.R;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.ToastUtils;

public class AboutUsActivity extends BaseActivity {

    private TextView tv_check_version;
    private TextView tv_app_version;

    @Override
    public View setCreateView() {
        View view = View.inflate(this, R.layout.activity_about_us,null);
        return view;
    }

    @Override
    public void loadView() {
        tv_check_version = (TextView) findViewById(R.id.tv_check_version);
        tv_check_version.setOnClickListener(this);
        tv_app_version = (TextView) findViewById(R.id.tv_app_version);
        // The version name from ChatUtils.getVerName gets a "V" prefix, so a version name of 1.0
        // shows as V1.0.
        tv_app_version.setText("V"+ChatUtils.getVerName(this));
    }

    @Override
    public void loadData() {

        isShowBackIcon(true);
        isShowRight(false);
        setMiddleTitlt(getResources().getString(R.string.about));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_check_version:
                // Only a fixed toast is shown here; no version lookup is made.
                ToastUtils.shortToast("已是最新版本");
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**Activity  onResume方法 通知所有Callback恢复*/
    @Override
    protected void onResume() {
        super.onResume();
        if (MainApplication.BackPressCallbacks.size()>0){
            for (BackPressCallback backPressCallback:MainApplication.BackPressCallbacks){
                backPressCallback.resume();
            }
        }

    }

    /**Activity  onPause方法 通知所有Callback暂停*/
    @Override
    protected void onPause() {
        super.onPause();
        if (MainApplication.BackPressCallbacks.size()>0){
            for (BackPressCallback backPressCallback:MainApplication.BackPressCallbacks){
                backPressCallback.pause();
            }
        }
    }

}
