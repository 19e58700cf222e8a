package com.zs.chat.Beans;

import java.io.Serializable;

/**
 * A room occupant: nickName is the occupant's room JID or nick.
 */
public class MemberInfo implements Serializable {

    /**
     * jid has a getter but no setter; it is set through the public field.
     */
    public String jid;
    public String nickName;
    public String role;
    public boolean isSelected;

    public String getJid() {
        return jid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRole() {
        return role;
    }
}
