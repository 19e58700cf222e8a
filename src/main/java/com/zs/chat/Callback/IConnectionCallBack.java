package com.zs.chat.Callback;

/**
 * Receives a numeric result code and the body text.
 */
public interface IConnectionCallBack {
    void send(int resultCode, String mBody);
}
