/*
 * A SwipeMenuListView subclass with the three standard view constructors, each passing its
 * arguments straight to the parent, so it can be named in layouts.
 */
package com.zs.chat.Views;

import android.content.Context;
import android.util.AttributeSet;

import com.baoyz.swipemenulistview.SwipeMenuListView;

public class MySwipeListView extends SwipeMenuListView {

    public MySwipeListView(Context context) {
        super(context);
    }

    public MySwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
