package com.zs.chat.Beans;

/**
 * A conversation message row stored through xUtils' DbUtils (DbUtil); msgNewCount is the unread
 * count of the conversation when it was saved.
 */
public class Msg {

    public int id;
    public String msgWithJid;
    public String msgContent;
    public int msgNewCount;
    public long msgTime;

    public Msg() {
    }

    /**
     * Only this constructor sets msgTime; the no-arg one leaves it at 0.
     */
    public Msg(int id, String msgWithJid, String msgContent, int msgNewCount) {
        this.id = id;
        this.msgWithJid = msgWithJid;
        this.msgContent = msgContent;
        this.msgNewCount = msgNewCount;
        this.msgTime = System.currentTimeMillis();
    }
}
