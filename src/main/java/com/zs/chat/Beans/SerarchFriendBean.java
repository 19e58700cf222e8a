package com.zs.chat.Beans;

import android.graphics.Bitmap;

/**
 * A user search result: jid holds the account name.
 */
public class SerarchFriendBean {

    public String jid;
    public String nickName;
    public Bitmap mBitmap;

    /**
     * Stored as given. The name argument becomes jid, and nothing is checked.
     */
    public SerarchFriendBean(String name, String nickName, Bitmap bitmap) {
        this.jid = name;
        this.nickName = nickName;
        this.mBitmap = bitmap;
    }
}
