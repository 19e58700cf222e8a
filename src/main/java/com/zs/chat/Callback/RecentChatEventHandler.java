package com.zs.chat.Callback;

/**
 * Has a single callback method with no arguments.
 */
public interface RecentChatEventHandler {
    public abstract void clearHistoryMessageEvent();
}
