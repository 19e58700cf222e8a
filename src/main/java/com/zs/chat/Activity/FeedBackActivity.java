/*
 * Shows a static feedback screen: it inflates its layout, sets up a titled bar with only a back
 * icon, closes on back, and resumes and pauses every registered back-press callback along with its
 * own lifecycle.
 */
package com.zs.chat.Activity;

import android.view.View;

import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.R;

public class FeedBackActivity extends BaseActivity {


    @Override
    public View setCreateView() {
        View view = View.inflate(this, R.layout.activity_feed_back, null);
        return view;
    }

    /**
     * No views need to be looked up, because the layout is static.
     */
    @Override
    public void loadView() {

    }

    @Override
    public void loadData() {
        isShowBackIcon(true);
        isShowRight(false);
        setMiddleTitlt(getResources().getString(R.string.feedback));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes each callback in MainApplication.BackPressCallbacks while the screen is shown;
        // onPause pauses them again.
        if (MainApplication.BackPressCallbacks.size() > 0) {

            for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
                backPressCallback.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MainApplication.BackPressCallbacks.size() > 0) {
            for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
                backPressCallback.pause();
            }
        }
    }

}
