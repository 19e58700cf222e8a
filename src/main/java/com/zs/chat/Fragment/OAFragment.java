/*
 * Shows a static page inflated from its layout, with no logic of its own.
 */
package com.zs.chat.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zs.chat.R;

/**
 * OA页面
 */
public class OAFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oa, container, false);
    }
}
