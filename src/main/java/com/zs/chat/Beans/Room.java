/*
 * Mutable description of one chat room filled by setters, with getters for the address, name,
 * occupant count and password flag.
 */
package com.zs.chat.Beans;

/**
 * A chat room hosted by the server.
 */
public class Room {

    private String Jid;
    private String Name;
    private String Description;
    private String Subject;
    /**
     * People in the room at the time it was set; nothing here keeps it in step with the room.
     */
    private int Occupants;
    /**
     * Set by the caller; this class neither checks nor derives it.
     */
    private boolean PasswordProtected;
    private boolean Persistent;
    private boolean Nonanonymous;

    public String getJid() {
        return Jid;
    }

    public void setJid(String jid) {
        Jid = jid;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void setSubject(String subject) {
        Subject = subject;
    }

    public int getOccupants() {
        return Occupants;
    }

    public void setOccupants(int occupants) {
        Occupants = occupants;
    }

    public boolean isPasswordProtected() {
        return PasswordProtected;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        PasswordProtected = passwordProtected;
    }

    public void setPersistent(boolean persistent) {
        Persistent = persistent;
    }

    public void setNonanonymous(boolean nonanonymous) {
        Nonanonymous = nonanonymous;
    }
}
