/*
 * Mutable bean for one message row, filled field by field from the chat table and read by the
 * message list. Coordinates and voice duration are kept as strings, as they are stored; only msgId
 * and createTime are numbers.
 */
package com.zs.chat.Beans;

/**
 * A chat message as shown in a conversation. fromUser and toUser are account names (toUser is the
 * room's name for a room message), fromUserJid the occupant's nick in a room, click whether a
 * voice message has been played.
 */
public class MyMessage {

    /**
     * In messages sent from ChatActivity this equals createTime, the send time in milliseconds.
     */
    private long msgId;
    private String msgType;
    private long createTime;
    private String content;
    private String fromUser;
    private String toUser;
    private String fromUserJid;
    /**
     * Stored as text; messages sent from ChatActivity carry an empty string.
     */
    private String voiceTime;
    private String longitude;
    private String latitude;
    /**
     * For a sent location message, this holds the same address text as content.
     */
    private String location;
    /**
     * For a sent location message, this holds the picked place's title.
     */
    private String locationPath;
    private boolean click;

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public String getFromUserJid() {
        return fromUserJid;
    }

    public void setFromUserJid(String fromUserJid) {
        this.fromUserJid = fromUserJid;
    }

    public String getVoiceTime() {
        return voiceTime;
    }

    public void setVoiceTime(String voiceTime) {
        this.voiceTime = voiceTime;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationPath() {
        return locationPath;
    }

    public void setLocationPath(String locationPath) {
        this.locationPath = locationPath;
    }

    public boolean isClick() {
        return click;
    }

    public void setClick(boolean click) {
        this.click = click;
    }
}
