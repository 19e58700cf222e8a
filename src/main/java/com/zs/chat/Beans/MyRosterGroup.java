/*
 * Pairs a roster group name with whether it is checked in the group picker.
 */
package com.zs.chat.Beans;

public class MyRosterGroup {

    public String gropupName;
    public boolean mIsChecked;

    public MyRosterGroup(String gropupName, boolean mIsChecked) {
        this.gropupName = gropupName;
        this.mIsChecked = mIsChecked;
    }
}
