/*
 * Holds one friend's JID, user name, avatar, remark and presence mode, with plain accessors.
 */
package com.zs.chat.Beans;

/**
 * A friend in the friends list. Online friends (State_mode not 0) sort before offline ones, then
 * by JID.
 */
public class MyFriend implements Comparable<MyFriend> {

    private String JID;
    private String UserName;
    private String Friend_avatar;
    private String Remark;
    private Integer State_mode;

    public String getJID() {
        return JID;
    }

    public void setJID(String JID) {
        this.JID = JID;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getFriend_avatar() {
        return Friend_avatar;
    }

    public void setFriend_avatar(String friend_avatar) {
        Friend_avatar = friend_avatar;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public Integer getState_mode() {
        return State_mode;
    }

    public void setState_mode(Integer state_mode) {
        State_mode = state_mode;
    }

    @Override
    public int compareTo(MyFriend another) {
        // Any nonzero mode counts as online; for example, modes 3 and 1 are both online, so those
        // two friends are ordered by JID alone.
        boolean online = State_mode != 0;
        boolean anotherOnline = another.State_mode != 0;
        if (online != anotherOnline) {
            return online ? -1 : 1;
        }
        // Within the same presence group, order is by JID string, which is case-sensitive.
        return JID.compareTo(another.JID);
    }
}
