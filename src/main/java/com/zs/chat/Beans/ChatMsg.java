/*
 * Bean for one stored chat message; the Column annotations give the stored column names, and the
 * two-argument constructor stamps the current time.
 */
package com.zs.chat.Beans;

import com.lidroid.xutils.db.annotation.Column;

/**
 * A chat message row stored through xUtils' DbUtils (DbUtilAboutChat).
 */
public class ChatMsg {

    public int id;
    @Column(column = "jid_msg_column")
    public String jid;
    @Column(column = "time_msg_column")
    public long time;
    @Column(column = "content_msg_column")
    public String content;

    /**
     * No-argument constructor for the database layer to build rows.
     */
    public ChatMsg() {
    }

    public ChatMsg(String content, String jid) {
        this.content = content;
        this.jid = jid;
        this.time = System.currentTimeMillis();
    }
}
