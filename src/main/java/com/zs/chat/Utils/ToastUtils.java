/*
 * Shows short toasts on the application context from any thread. A call already on the main thread
 * shows the toast at once. Any other call posts the same work to a Handler bound to the main
 * looper, so Toast is only touched on the UI thread.
 */
package com.zs.chat.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zs.chat.Activity.MainApplication;

/**
 * Toasts on the application context; a call from another thread is posted to the main thread.
 */
public class ToastUtils {

    /**
     * Built on the main looper when the class loads, so every post runs on the UI thread whichever
     * thread calls.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void shortToast(String text) {
        showToast(MainApplication.mcontext, text);
    }

    public static void showToast(final Context context, final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
