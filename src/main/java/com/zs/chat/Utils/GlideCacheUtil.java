/*
 * Clears both of Glide's caches from the shared instance, choosing threads by the caller's. On the
 * main thread it clears memory at once and starts a thread for the disk; on any other thread it
 * clears the disk in place, blocking the caller, and posts the memory clear to the main looper.
 */
package com.zs.chat.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;

/**
 * Clears Glide's memory cache (on the main thread) and disk cache (on a background thread).
 */
public class GlideCacheUtil {

    private static GlideCacheUtil instance = new GlideCacheUtil();

    public static GlideCacheUtil getInstance() {
        return instance;
    }

    public void clearImageAllCache(Context context) {
        // Application context so no activity is held by the runnables.
        final Glide glide = Glide.get(context.getApplicationContext());
        Runnable clearMemory = new Runnable() {
            @Override
            public void run() {
                glide.clearMemory();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clearMemory.run();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    glide.clearDiskCache();
                }
            }).start();
        } else {
            glide.clearDiskCache();
            new Handler(Looper.getMainLooper()).post(clearMemory);
        }
    }
}
