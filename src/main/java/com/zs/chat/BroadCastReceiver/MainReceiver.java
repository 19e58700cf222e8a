/*
 * Relays the system connectivity-change broadcast to each listener in a shared static list;
 * broadcasts with any other action are ignored.
 */
package com.zs.chat.BroadCastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells every registered callback when the network connectivity changes.
 */
public class MainReceiver extends BroadcastReceiver {

    /**
     * One list for the whole process; listeners add and remove themselves, and nothing here
     * removes entries.
     */
    public static List<NetWorkCallback> netWorkCallbacks = new ArrayList<>();

    public interface NetWorkCallback {
        void sendNetWorkChanged();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // Iterates a copy so a callback may add or remove listeners during delivery without a
            // ConcurrentModificationException.
            for (NetWorkCallback callback : new ArrayList<>(netWorkCallbacks)) {
                callback.sendNetWorkChanged();
            }
        }
    }
}
