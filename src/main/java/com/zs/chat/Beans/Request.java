/*
 * Mutable holder for the fields of one request row, set and read through plain accessors with no
 * checks or defaults.
 */
package com.zs.chat.Beans;

/**
 * A received friend request or room invitation (a row of the subribe table).
 */
public class Request {

    private String SubFrom;
    private String SubTo;
    /**
     * Password carried with the request, readable through getSubPwd.
     */
    private String SubPwd;
    private String SubType;
    /**
     * Handling state of the request as stored; this class gives it no fixed set of values.
     */
    private String Subdeal;

    public String getSubFrom() {
        return SubFrom;
    }

    public void setSubFrom(String subFrom) {
        SubFrom = subFrom;
    }

    public void setSubTo(String subTo) {
        SubTo = subTo;
    }

    public String getSubPwd() {
        return SubPwd;
    }

    public void setSubPwd(String subPwd) {
        SubPwd = subPwd;
    }

    public void setSubType(String subType) {
        SubType = subType;
    }

    public String getSubdeal() {
        return Subdeal;
    }

    public void setSubdeal(String subdeal) {
        Subdeal = subdeal;
    }
}
