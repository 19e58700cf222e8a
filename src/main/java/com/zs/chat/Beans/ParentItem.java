/*
 * Bean for a roster group header in the friends list: its name and counts of all and online
 * friends.
 */
package com.zs.chat.Beans;

/**
 * A roster group in the friends list.
 */
public class ParentItem {

    private String Name;
    /**
     * Counts are plain ints that stay 0 until set.
     */
    private int Total_friend;
    private int Online_friend;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getTotal_friend() {
        return Total_friend;
    }

    public void setTotal_friend(int total_friend) {
        Total_friend = total_friend;
    }

    public void setOnline_friend(int online_friend) {
        Online_friend = online_friend;
    }
}
