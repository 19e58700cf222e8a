/*
 * Builds a loading dialog in code with no layout file: a vertical column holding a spinner above a
 * text line, padded 20 dp, in a window without a title bar.
 */
package com.zs.chat.Utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingUtils {

    /**
     * A loading dialog: a spinner and "加载中...", not cancelled by touches outside it.
     */
    public static Dialog createDialog(Context context) {
        Dialog dialog = new Dialog(context);
        // Has to come before setContentView, or the feature request fails.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = ChatUtils.dp2px(context, 20);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("加载中...");
        layout.addView(text);
        dialog.setContentView(layout);
        // The back key can still cancel it; only outside touches are blocked.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
