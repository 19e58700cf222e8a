package com.zs.chat.Utils;

/**
 * XMPP domain and server address; each can be changed with a system property.
 */
public class Constart {

    /**
     * Read once when the class loads. Setting the properties later has no effect. A missing or
     * non-numeric port gives 5222.
     */
    public static final String XMPP_SERVICE_NAME = System.getProperty("xmpp.domain", "zschat");
    public static final String XMPP_HOST = System.getProperty("xmpp.host", "127.0.0.1");
    public static final int XMPP_PORT = Integer.getInteger("xmpp.port", 5222);
}
