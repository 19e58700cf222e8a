package com.zs.chat;

import com.zs.chat.Utils.Constart;
import com.zs.chat.start.Host;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xmppstub.XmppServer;

/** Starts the stand-in XMPP server once with three accounts; each test leaves the app logged out. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Shared by every test class in the JVM and started only once.
     */
    static XmppServer server;
    static int port;

    static {
        startServer();
    }

    /**
     * Synchronized with the null check, so repeated calls start only one server.
     */
    static synchronized void startServer() {
        if (server != null) {
            return;
        }
        Map<String, String> accounts = new LinkedHashMap<>();
        accounts.put("alice", "alice123");
        accounts.put("bob", "bob123");
        accounts.put("carol", "carol123");
        server = new XmppServer("zschat", accounts);
        try {
            // Port 0 lets the server choose a free port, which start returns.
            port = server.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("xmpp.port", String.valueOf(port));
        // Fails when Constart.XMPP_PORT differs from the chosen port, which happens when Constart
        // was loaded before the property above was set.
        if (Constart.XMPP_PORT != port) {
            throw new IllegalStateException("Constart was loaded before the server started");
        }
    }

    /** A plain Smack client logged in as the other person of a test, accepting subscription requests. */
    static XMPPConnection peer(String user, String password) throws Exception {
        return peer(user, password, Roster.SubscriptionMode.accept_all);
    }

    /** A plain Smack client answering subscription requests in the given mode (the app sets the default to manual). */
    static XMPPConnection peer(String user, String password, Roster.SubscriptionMode mode) throws Exception {
        // Connects straight to the local server for domain "zschat" with TLS off.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", port, "zschat");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection conn = new XMPPConnection(config);
        conn.connect();
        // Set before login, so subscription requests that arrive during login are already answered
        // in this mode.
        conn.getRoster().setSubscriptionMode(mode);
        conn.login(user, password, "peer");
        return conn;
    }

    @After
    public void leaveApp() {
        Host.reset();
    }
}
