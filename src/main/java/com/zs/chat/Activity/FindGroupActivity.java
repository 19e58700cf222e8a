/*
 * Shows the add-group screen with a back icon and a title. Its layout views get no wiring, and a
 * tap on the back icon finishes the activity.
 */
package com.zs.chat.Activity;

import android.view.View;

import com.zs.chat.Base.BaseActivity;
import com.zs.chat.R;

public class FindGroupActivity extends BaseActivity {
    @Override
    public View setCreateView() {
        View view = View.inflate(this, R.layout.activity_findgroup, null);
        return view;
    }

    @Override
    public void loadView() {

    }

    @Override
    public void loadData() {
        isShowBackIcon(true);
        isShowRight(false);
        setMiddleTitlt(getResources().getString(R.string.add_group));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
