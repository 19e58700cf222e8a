/*
 * Logs connection events and passes only unexpected closes to MService, as the exception's text. A
 * normal close is only logged, and the three reconnection callbacks are empty.
 */
package com.zs.chat.Listener;

import com.zs.chat.Service.MService;
import com.zs.chat.Utils.LogUtils;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Reports a connection lost on error to the service, with the error's text (a login elsewhere
 * gives "stream:error (conflict)").
 */
public class mConnectionListener implements ConnectionListener {

    private MService mService;

    public mConnectionListener(MService mService) {
        this.mService = mService;
    }

    @Override
    public void connectionClosed() {
        LogUtils.e("mConnectionListener ------", "连接关闭");
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        LogUtils.e("mConnectionListener ------", "连接异常关闭:" + e.toString());
        // Without a service the error is only logged.
        if (mService != null) {
            mService.postConnectionFailed(e.toString());
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionSuccessful() {
    }

    @Override
    public void reconnectionFailed(Exception e) {
    }
}
