package com.zs.chat.Callback;

/**
 * The string passed to showPopWindowToCreateGroup is not constrained here.
 */
public interface ContactsEventHandler {
    public abstract void showPopWindowToCreateGroup(String string);
    public abstract void showPopWindowToFindFriendEvent();
    public abstract void showPopWindowToCreateGroupChatEvent();
}
