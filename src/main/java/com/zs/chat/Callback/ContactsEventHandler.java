package com.zs.chat.Callback;

/**
 * The group name passed to showPopWindowToCreateGroup is not constrained here.
 */
public interface ContactsEventHandler {
    public abstract void showPopWindowToCreateGroup(String groupName);
    public abstract void showPopWindowToFindFriendEvent();
    public abstract void showPopWindowToCreateGroupChatEvent();
}
