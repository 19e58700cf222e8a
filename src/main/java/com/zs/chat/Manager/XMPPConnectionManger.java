package com.zs.chat.Manager;

import com.zs.chat.Utils.Constart;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Holds the one XMPP connection of the app. Reconnecting is left to MService, and the initial
 * presence to UserManager, which sends it after reading the offline messages.
 */
public class XMPPConnectionManger {

    public static XMPPConnection conn;

    /**
     * Returns the current connection while it is connected. Otherwise a new, unauthenticated one
     * replaces it.
     */
    public static synchronized XMPPConnection openConnection() throws XMPPException {
        if (conn != null && conn.isConnected()) {
            return conn;
        }
        ConnectionConfiguration config = new ConnectionConfiguration(Constart.XMPP_HOST, Constart.XMPP_PORT, Constart.XMPP_SERVICE_NAME);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSASLAuthenticationEnabled(true);
        config.setReconnectionAllowed(false);
        config.setSendPresence(false);
        // Static and global: incoming subscription requests are not auto-accepted and must be
        // answered by the app.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        conn = new XMPPConnection(config);
        // conn is assigned before connect. If connect throws, conn holds an unconnected object,
        // and the next call builds a new one.
        conn.connect();
        return conn;
    }

    public static synchronized void closeConnection() {
        if (conn != null) {
            conn.disconnect();
            // Cleared so that later null checks treat the app as offline and openConnection builds
            // afresh.
            conn = null;
        }
    }
}
