/*
 * Mutable holder for one conversation row of the recent list, filled field by field through
 * setters with no checks, so unset fields keep Java defaults: null text, zero time and zero unread
 * count.
 */
package com.zs.chat.Beans;

/**
 * One conversation in the recent list. isGroupChat is "true" or "false", last_time in
 * milliseconds.
 */
public class RecentMessage {

    private String username;
    private String friendRemark;
    private String avatar;
    /**
     * Kept as text; callers compare it with TextUtils.equals against "true", so null or any other
     * value means a one-to-one chat.
     */
    private String isGroupChat;
    private String last_content;
    private long last_time;
    /**
     * Starts at 0 and is raised by one for each unread row found while loading.
     */
    private int unReadCount;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFriendRemark() {
        return friendRemark;
    }

    public void setFriendRemark(String friendRemark) {
        this.friendRemark = friendRemark;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getIsGroupChat() {
        return isGroupChat;
    }

    public void setIsGroupChat(String isGroupChat) {
        this.isGroupChat = isGroupChat;
    }

    public String getLast_content() {
        return last_content;
    }

    public void setLast_content(String last_content) {
        this.last_content = last_content;
    }

    public long getLast_time() {
        return last_time;
    }

    public void setLast_time(long last_time) {
        this.last_time = last_time;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }
}
