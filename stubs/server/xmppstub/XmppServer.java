// Stand-in for an Openfire-style XMPP server, used for running and testing the app; not a general server.
// One domain on a loopback port, the accounts it is given, state in memory: SASL DIGEST-MD5/PLAIN, bind,
// roster and subscriptions, presence, messages with XEP-0013 offline retrieval, vcard-temp, user search at
// search.<domain>, disco, ping; rooms at conference.<domain> are in Muc.
package xmppstub;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmppServer {
    static final String CLIENT = "jabber:client";
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
    static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    static final String DATA = "jabber:x:data";
    static final String PING = "urn:xmpp:ping";
    private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String ROSTER = "jabber:iq:roster";
    private static final String VCARD = "vcard-temp";
    private static final String OFFLINE = "http://jabber.org/protocol/offline";
    private static final String SEARCH = "jabber:iq:search";

    final String domain;
    private final Map<String, String> accounts;
    private final List<Session> connections = new ArrayList<>();
    /** Bound sessions. */
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, Map<String, Item>> rosters = new HashMap<>();
    private final Map<String, List<Kept>> kept = new HashMap<>();
    private final Map<String, Set<String>> asked = new HashMap<>();
    private final Map<String, El> vcards = new HashMap<>();
    private final Muc muc;
    private ServerSocket server;
    private Thread acceptor;
    private int ids;

    public XmppServer(String domain, Map<String, String> accounts) {
        this.domain = domain;
        this.accounts = new HashMap<>(accounts);
        this.muc = new Muc(this, "conference." + domain);
    }

    public static void main(String[] args) throws Exception {
        int port = 5222;
        String domain = System.getProperty("xmpp.domain", "zschat");
        Map<String, String> accounts = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("--domain".equals(args[i])) {
                domain = args[++i];
            } else {
                int c = args[i].indexOf(':');
                accounts.put(args[i].substring(0, c), args[i].substring(c + 1));
            }
        }
        XmppServer xmppServer = new XmppServer(domain, accounts);
        port = xmppServer.start(port);
        System.out.println("XMPP stand-in on 127.0.0.1:" + port + " domain " + domain);
        xmppServer.acceptor.join();
    }

    /** Listens on 127.0.0.1 (0 picks a free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Thread t = new Thread(new Session(server.accept()), "xmpp-session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "xmpp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
            acceptor.join();
        } catch (IOException | InterruptedException ignored) {
        }
        synchronized (this) {
            for (Session s : new ArrayList<>(connections)) {
                s.close(null);
            }
        }
    }

    // ---- JIDs ----

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String node(String jid) {
        String b = bare(jid);
        int at = b.indexOf('@');
        return at < 0 ? null : b.substring(0, at);
    }

    static String domainOf(String jid) {
        String b = bare(jid);
        return b.substring(b.indexOf('@') + 1);
    }

    static String resource(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    /** The local account a JID names, or null. */
    private String account(String jid) {
        String n = jid == null ? null : node(jid);
        return n != null && domain.equals(domainOf(jid)) && accounts.containsKey(n) ? n : null;
    }

    String nextId() {
        return Integer.toString(++ids, 36);
    }

    // ---- sending ----

    private Session find(String fullJid) {
        for (Session s : sessions) {
            if (s.jid().equals(fullJid)) {
                return s;
            }
        }
        return null;
    }

    private List<Session> available(String user) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) {
            if (s.user.equals(user) && s.available) {
                list.add(s);
            }
        }
        return list;
    }

    /** Sends to the session of a full JID, or to every available session of a bare JID; false if none. */
    boolean route(El st) {
        String to = st.attr("to");
        String user = account(to);
        if (user == null) {
            return false;
        }
        if (resource(to) != null) {
            Session s = find(to);
            if (s != null) {
                s.send(st);
                return true;
            }
        }
        List<Session> list = available(user);
        for (Session s : list) {
            s.send(st.copy());
        }
        return !list.isEmpty();
    }

    /** Routes a message; one for an account with no available session is kept for it. */
    void deliver(El msg) {
        String type = msg.attr("type");
        String user = account(msg.attr("to"));
        if (route(msg) || user == null || "groupchat".equals(type) || "error".equals(type)) {
            return;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        El m = msg.copy().add(new El("delay", "urn:xmpp:delay").attr("from", domain).attr("stamp", f.format(new Date())));
        kept.computeIfAbsent(user, k -> new ArrayList<>()).add(new Kept(nextId(), m));
    }

    private El reply(El iq, String type) {
        return new El("iq", CLIENT).attr("type", type).attr("id", iq.attr("id"))
                .attr("from", iq.attr("to")).attr("to", iq.attr("from"));
    }

    void result(Session s, El iq, El child) {
        El r = reply(iq, "result");
        s.send(child == null ? r : r.add(child));
    }

    void error(Session s, El st, String type, String condition) {
        String code = switch (condition) {
            case "bad-request" -> "400";
            case "not-authorized" -> "401";
            case "forbidden" -> "403";
            case "item-not-found" -> "404";
            case "not-allowed" -> "405";
            case "not-acceptable" -> "406";
            case "conflict" -> "409";
            default -> "503";
        };
        El r = st.copy().attr("from", st.attr("to")).attr("to", s.jid()).attr("type", "error");
        s.send(r.add(new El("error", CLIENT).attr("code", code).attr("type", type).add(new El(condition, STANZAS))));
    }

    static El query(String ns) {
        return new El("query", ns);
    }

    static El feature(String var) {
        return new El("feature", DISCO_INFO).attr("var", var);
    }

    static El field(String var, String type, String label, String... values) {
        El f = new El("field", DATA).attr("var", var).attr("type", type).attr("label", label);
        for (String v : values) {
            f.addText("value", v);
        }
        return f;
    }

    // ---- stanzas from a bound session ----

    private void iq(Session s, El iq) {
        String to = iq.attr("to");
        String type = iq.attr("type");
        El q = iq.kids.isEmpty() ? null : iq.kids.get(0);
        if (to != null && muc.owns(to)) {
            muc.iq(s, iq, q);
        } else if (to != null && resource(to) != null && account(to) != null) {
            Session o = find(to);
            if (o != null) {
                o.send(iq);
            } else if ("get".equals(type) || "set".equals(type)) {
                error(s, iq, "cancel", "service-unavailable");
            }
        } else if ("result".equals(type) || "error".equals(type)) {
            return;
        } else if (q == null) {
            error(s, iq, "cancel", "service-unavailable");
        } else if (("search." + domain).equals(to)) {
            search(s, iq, q);
        } else if (to == null || to.equals(domain) || account(to) != null) {
            serverIq(s, iq, q, to == null || to.equals(domain) ? s.user : account(to));
        } else {
            error(s, iq, "cancel", "service-unavailable");
        }
    }

    private void serverIq(Session s, El iq, El q, String target) {
        boolean get = "get".equals(iq.attr("type"));
        boolean self = target.equals(s.user);
        if (ROSTER.equals(q.ns) && self) {
            if (get) {
                El r = query(ROSTER);
                for (Item it : roster(s.user).values()) {
                    r.add(it.toEl());
                }
                result(s, iq, r);
            } else {
                rosterSet(s, iq, q.kid("item"));
            }
        } else if (VCARD.equals(q.ns)) {
            if (get) {
                El v = vcards.get(target);
                result(s, iq, v == null ? new El("vCard", VCARD) : v.copy());
            } else if (self) {
                vcards.put(s.user, q.copy());
                result(s, iq, null);
            } else {
                error(s, iq, "auth", "forbidden");
            }
        } else if (DISCO_INFO.equals(q.ns) && get) {
            boolean server = iq.attr("to") != null && iq.attr("to").equals(domain);
            El r = query(DISCO_INFO).add(new El("identity", DISCO_INFO).attr("category", server ? "server" : "account")
                    .attr("type", server ? "im" : "registered"));
            for (String f : new String[] {DISCO_INFO, DISCO_ITEMS, ROSTER, VCARD, OFFLINE, "msgoffline", PING}) {
                r.add(feature(f));
            }
            result(s, iq, r);
        } else if (DISCO_ITEMS.equals(q.ns) && get) {
            El r = query(DISCO_ITEMS);
            if (domain.equals(iq.attr("to"))) {
                r.add(new El("item", DISCO_ITEMS).attr("jid", muc.service).attr("name", "Rooms"));
                r.add(new El("item", DISCO_ITEMS).attr("jid", "search." + domain).attr("name", "User search"));
            }
            result(s, iq, r);
        } else if (OFFLINE.equals(q.ns) && self) {
            List<Kept> list = kept.computeIfAbsent(s.user, k -> new ArrayList<>());
            if (q.kid("fetch") != null) {
                for (Kept k : list) {
                    El m = k.msg.copy().attr("to", s.jid());
                    s.send(m.add(new El("offline", OFFLINE).add(new El("item", OFFLINE).attr("node", k.node))));
                    k.fetched = true;
                }
            }
            if (q.kid("purge") != null) {
                list.clear();
            }
            result(s, iq, null);
        } else if (PING.equals(q.ns) || "urn:ietf:params:xml:ns:xmpp-session".equals(q.ns)) {
            result(s, iq, null);
        } else {
            // Namespaces this chain does not list, such as jabber:iq:privacy, jabber:iq:private,
            // jabber:iq:version, jabber:iq:last or jabber:iq:register, get service-unavailable
            // here, while Openfire answers them.
            error(s, iq, "cancel", "service-unavailable");
        }
    }

    private void search(Session s, El iq, El q) {
        boolean get = "get".equals(iq.attr("type"));
        if (PING.equals(q.ns)) {
            result(s, iq, null);
        } else if (DISCO_INFO.equals(q.ns) && get) {
            result(s, iq, query(DISCO_INFO).add(new El("identity", DISCO_INFO).attr("category", "directory")
                    .attr("type", "user").attr("name", "User search")).add(feature(DISCO_INFO)).add(feature(SEARCH)));
        } else if (DISCO_ITEMS.equals(q.ns) && get) {
            result(s, iq, query(DISCO_ITEMS));
        } else if (SEARCH.equals(q.ns) && get) {
            El x = new El("x", DATA).attr("type", "form")
                    .add(field("FORM_TYPE", "hidden", null, SEARCH))
                    .add(field("search", "text-single", "Search"))
                    .add(field("Username", "boolean", "Username", "1"))
                    .add(field("Name", "boolean", "Name", "1"))
                    .add(field("Email", "boolean", "Email", "1"));
            result(s, iq, query(SEARCH).add(x));
        } else if (SEARCH.equals(q.ns) && q.kid("x", DATA) != null) {
            Map<String, String> answers = new HashMap<>();
            for (El f : q.kid("x", DATA).kids) {
                if ("field".equals(f.name) && f.kid("value") != null) {
                    answers.put(f.attr("var"), f.kidText("value"));
                }
            }
            String text = answers.getOrDefault("search", "").trim().toLowerCase();
            boolean byName = isTrue(answers.get("Name"));
            boolean byMail = isTrue(answers.get("Email"));
            boolean byUser = isTrue(answers.get("Username")) || !byName && !byMail;
            El x = new El("x", DATA).attr("type", "result").add(new El("reported", DATA)
                    .add(field("Username", "text-single", "Username"))
                    .add(field("name", "text-single", "Name"))
                    .add(field("Email", "text-single", "Email"))
                    .add(field("jid", "jid-single", "JID")));
            for (String u : new TreeSet<>(accounts.keySet())) {
                String nick = vcardText(u, "NICKNAME");
                String mail = vcardText(u, "EMAIL");
                if ("*".equals(text) || byUser && u.toLowerCase().contains(text)
                        || byName && nick.toLowerCase().contains(text) || byMail && mail.toLowerCase().contains(text)) {
                    x.add(new El("item", DATA).add(field("Username", null, null, u)).add(field("name", null, null, nick))
                            .add(field("Email", null, null, mail)).add(field("jid", null, null, u + "@" + domain)));
                }
            }
            result(s, iq, query(SEARCH).add(x));
        } else {
            error(s, iq, "cancel", "service-unavailable");
        }
    }

    static boolean isTrue(String v) {
        return "1".equals(v) || "true".equals(v);
    }

    private String vcardText(String user, String name) {
        El v = vcards.get(user);
        El e = v == null ? null : v.kid(name);
        if (e != null && "EMAIL".equals(name)) {
            e = e.kid("USERID");
        }
        return e == null ? "" : e.text;
    }

    private void message(Session s, El m) {
        String to = m.attr("to");
        if (to == null) {
            return;
        }
        if (muc.owns(to)) {
            muc.message(s, m);
        } else if (account(to) == null) {
            error(s, m, "cancel", "service-unavailable");
        } else {
            deliver(m);
        }
    }

    private void presence(Session s, El p) {
        String to = p.attr("to");
        String type = p.attr("type");
        if (to == null) {
            if (type == null) {
                boolean first = !s.available;
                s.available = true;
                s.presence = p;
                broadcast(s, p);
                if (first) {
                    initialPresence(s);
                }
            } else if ("unavailable".equals(type)) {
                muc.leaveAll(s);
                if (s.available) {
                    s.available = false;
                    broadcast(s, p);
                }
            }
        } else if (muc.owns(to)) {
            muc.presence(s, p);
        } else if (type != null && type.matches("(un)?subscribed?")) {
            subscription(s.user, bare(to), type);
        } else {
            // Probes and other typed presences with a to are passed to the contact's sessions
            // unchanged. Under RFC 6121 the server answers a probe itself and never delivers it to
            // the contact.
            route(p);
        }
    }

    /** Contacts' presences, kept messages not fetched through XEP-0013, and unanswered subscription requests. */
    private void initialPresence(Session s) {
        for (Item it : roster(s.user).values()) {
            String c = account(it.jid);
            if (c != null && (it.sub.equals("to") || it.sub.equals("both"))) {
                for (Session o : available(c)) {
                    s.send(o.presence.copy().attr("to", s.jid()));
                }
            }
        }
        List<Kept> list = kept.getOrDefault(s.user, new ArrayList<>());
        for (Kept k : new ArrayList<>(list)) {
            if (!k.fetched) {
                s.send(k.msg.copy().attr("to", s.jid()));
                list.remove(k);
            }
        }
        for (String from : asked.getOrDefault(s.user, new LinkedHashSet<>())) {
            s.send(new El("presence", CLIENT).attr("type", "subscribe").attr("from", from).attr("to", s.bare()));
        }
    }

    /** Sends a session's broadcast presence to the contacts subscribed to it. */
    private void broadcast(Session s, El p) {
        for (Item it : roster(s.user).values()) {
            String c = account(it.jid);
            if (c != null && (it.sub.equals("from") || it.sub.equals("both"))) {
                for (Session o : available(c)) {
                    o.send(p.copy().attr("to", o.jid()));
                }
            }
        }
    }

    // ---- roster and subscriptions (RFC 6121) ----

    private static final class Item {
        final String jid;
        String name;
        List<String> groups = new ArrayList<>();
        String sub = "none";
        boolean ask;

        Item(String jid) {
            this.jid = jid;
        }

        El toEl() {
            El e = new El("item", ROSTER).attr("jid", jid).attr("name", name).attr("subscription", sub)
                    .attr("ask", ask ? "subscribe" : null);
            for (String g : groups) {
                e.addText("group", g);
            }
            return e;
        }
    }

    private static final class Kept {
        final String node;
        final El msg;
        boolean fetched;

        Kept(String node, El msg) {
            this.node = node;
            this.msg = msg;
        }
    }

    private Map<String, Item> roster(String user) {
        return rosters.computeIfAbsent(user, k -> new LinkedHashMap<>());
    }

    private void push(String user, El item) {
        for (Session s : sessions) {
            if (s.user.equals(user)) {
                s.send(new El("iq", CLIENT).attr("type", "set").attr("id", "push" + nextId()).attr("to", s.jid())
                        .add(query(ROSTER).add(item)));
            }
        }
    }

    private void rosterSet(Session s, El iq, El item) {
        if (item == null || item.attr("jid") == null) {
            error(s, iq, "modify", "bad-request");
            return;
        }
        String jid = bare(item.attr("jid"));
        Map<String, Item> roster = roster(s.user);
        if ("remove".equals(item.attr("subscription"))) {
            Item it = roster.get(jid);
            if (it != null) {
                if (it.ask || it.sub.equals("to") || it.sub.equals("both")) {
                    subscription(s.user, jid, "unsubscribe");
                }
                if (it.sub.equals("from") || it.sub.equals("both")) {
                    subscription(s.user, jid, "unsubscribed");
                }
                roster.remove(jid);
                push(s.user, new El("item", ROSTER).attr("jid", jid).attr("subscription", "remove"));
            }
        } else {
            Item it = roster.computeIfAbsent(jid, Item::new);
            it.name = item.attr("name");
            it.groups = new ArrayList<>();
            for (El g : item.kids) {
                if ("group".equals(g.name)) {
                    it.groups.add(g.text);
                }
            }
            push(s.user, it.toEl());
        }
        result(s, iq, null);
    }

    /** A subscription presence of type from account user to the bare JID to. */
    private void subscription(String user, String to, String type) {
        String me = user + "@" + domain;
        String contact = account(to);
        Item mine = roster(user).get(to);
        Item theirs = contact == null ? null : roster(contact).get(me);
        El p = new El("presence", CLIENT).attr("type", type).attr("from", me).attr("to", to);
        switch (type) {
            case "subscribe":
                if (mine == null) {
                    mine = new Item(to);
                    roster(user).put(to, mine);
                }
                if (!mine.sub.equals("to") && !mine.sub.equals("both")) {
                    mine.ask = true;
                    push(user, mine.toEl());
                }
                if (contact == null) {
                    return;
                }
                if (theirs != null && (theirs.sub.equals("from") || theirs.sub.equals("both"))) {
                    subscription(contact, me, "subscribed");
                } else {
                    asked.computeIfAbsent(contact, k -> new LinkedHashSet<>()).add(me);
                    route(p);
                }
                break;
            case "subscribed":
                asked.getOrDefault(user, new LinkedHashSet<>()).remove(to);
                if (mine == null) {
                    mine = new Item(to);
                    roster(user).put(to, mine);
                }
                if (mine.sub.equals("none") || mine.sub.equals("to")) {
                    mine.sub = mine.sub.equals("none") ? "from" : "both";
                    push(user, mine.toEl());
                }
                if (theirs != null && (theirs.sub.equals("none") || theirs.sub.equals("from"))) {
                    theirs.sub = theirs.sub.equals("none") ? "to" : "both";
                    theirs.ask = false;
                    push(contact, theirs.toEl());
                    route(p);
                    for (Session s : available(user)) {
                        for (Session o : available(contact)) {
                            o.send(s.presence.copy().attr("to", o.jid()));
                        }
                    }
                }
                break;
            case "unsubscribed":
                asked.getOrDefault(user, new LinkedHashSet<>()).remove(to);
                if (mine != null && (mine.sub.equals("from") || mine.sub.equals("both"))) {
                    mine.sub = mine.sub.equals("from") ? "none" : "to";
                    push(user, mine.toEl());
                }
                if (theirs != null && (theirs.ask || theirs.sub.equals("to") || theirs.sub.equals("both"))) {
                    theirs.sub = theirs.sub.equals("both") ? "from" : theirs.sub.equals("to") ? "none" : theirs.sub;
                    theirs.ask = false;
                    push(contact, theirs.toEl());
                    route(p);
                    unavailableTo(user, contact);
                }
                break;
            case "unsubscribe":
                if (mine != null && (mine.ask || mine.sub.equals("to") || mine.sub.equals("both"))) {
                    mine.sub = mine.sub.equals("both") ? "from" : mine.sub.equals("to") ? "none" : mine.sub;
                    mine.ask = false;
                    push(user, mine.toEl());
                }
                if (theirs != null && (theirs.sub.equals("from") || theirs.sub.equals("both"))) {
                    theirs.sub = theirs.sub.equals("from") ? "none" : "to";
                    push(contact, theirs.toEl());
                    route(p);
                    unavailableTo(contact, user);
                }
                break;
            default:
        }
    }

    private void unavailableTo(String from, String to) {
        for (Session s : available(from)) {
            for (Session o : available(to)) {
                o.send(new El("presence", CLIENT).attr("type", "unavailable").attr("from", s.jid()).attr("to", o.jid()));
            }
        }
    }

    // ---- one client connection ----

    final class Session implements Runnable {
        private final Socket sock;
        private final Writer out;
        private SaslServer sasl;
        private String saslUser;
        private boolean authed;
        private boolean restart;
        private boolean closed;
        String user = "";
        String resource;
        boolean available;
        El presence;

        Session(Socket sock) throws IOException {
            this.sock = sock;
            this.out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
            synchronized (XmppServer.this) {
                connections.add(this);
            }
        }

        String bare() {
            return user + "@" + domain;
        }

        String jid() {
            return bare() + "/" + resource;
        }

        void send(El e) {
            send(e.toXml());
        }

        void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                Reader in = new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8);
                XmlPullParser p = parser(in);
                while (true) {
                    int ev = p.next();
                    if (ev == XmlPullParser.END_DOCUMENT || ev == XmlPullParser.END_TAG && p.getDepth() == 1) {
                        break;
                    }
                    if (ev != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (p.getDepth() == 1) {
                        synchronized (XmppServer.this) {
                            openStream();
                        }
                        continue;
                    }
                    El e = El.parse(p);
                    synchronized (XmppServer.this) {
                        if (closed) {
                            break;
                        }
                        handle(e);
                    }
                    if (restart) {
                        restart = false;
                        p = parser(in);
                    }
                }
            } catch (IOException | XmlPullParserException ignored) {
            }
            synchronized (XmppServer.this) {
                close(null);
            }
        }

        private XmlPullParser parser(Reader in) throws XmlPullParserException {
            XmlPullParser p = new MXParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(in);
            return p;
        }

        private void openStream() {
            // The features offer neither STARTTLS nor stream compression, so the stream stays
            // plain text throughout. Openfire offers STARTTLS here by default.
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " id='" + nextId() + "' from='" + domain + "' version='1.0'><stream:features>" + (authed
                    ? "<bind xmlns='" + BIND + "'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>"
                    : "<mechanisms xmlns='" + SASL + "'><mechanism>DIGEST-MD5</mechanism><mechanism>PLAIN</mechanism></mechanisms>")
                    + "</stream:features>");
        }

        /** Ends the stream (with a stream error condition if given) and drops the session's presence and rooms. */
        void close(String streamError) {
            if (closed) {
                return;
            }
            closed = true;
            if (streamError != null) {
                send("<stream:error><" + streamError + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
            }
            send("</stream:stream>");
            try {
                sock.close();
            } catch (IOException ignored) {
            }
            connections.remove(this);
            if (sessions.remove(this)) {
                muc.leaveAll(this);
                if (available) {
                    available = false;
                    broadcast(this, new El("presence", CLIENT).attr("type", "unavailable").attr("from", jid()));
                }
            }
        }

        private void handle(El e) {
            if (!authed) {
                auth(e);
            } else if (resource == null) {
                El b = e.kid("bind", BIND);
                if (b == null) {
                    return;
                }
                String res = b.kidText("resource");
                res = res == null || res.isEmpty() ? "r" + nextId() : res;
                for (Session o : new ArrayList<>(sessions)) {
                    if (o.user.equals(user) && res.equals(o.resource)) {
                        o.close("conflict");
                    }
                }
                resource = res;
                sessions.add(this);
                e.attr("from", jid());
                result(this, e, new El("bind", BIND).addText("jid", jid()));
            } else {
                e.attr("from", jid());
                switch (e.name) {
                    case "iq" -> iq(this, e);
                    case "message" -> message(this, e);
                    case "presence" -> presence(this, e);
                    default -> { }
                }
            }
        }

        private void auth(El e) {
            try {
                if ("auth".equals(e.name) && "PLAIN".equals(e.attr("mechanism"))) {
                    String[] parts = new String(Base64.getMimeDecoder().decode(e.text), StandardCharsets.UTF_8).split("\0", -1);
                    if (parts.length == 3 && parts[2].equals(accounts.get(parts[1]))) {
                        succeed(parts[1]);
                    } else {
                        fail();
                    }
                } else if ("auth".equals(e.name) && "DIGEST-MD5".equals(e.attr("mechanism"))) {
                    Map<String, String> props = Map.of("com.sun.security.sasl.digest.realm", domain);
                    sasl = Sasl.createSaslServer("DIGEST-MD5", "xmpp", domain, props, this::callbacks);
                    challenge(sasl.evaluateResponse(new byte[0]));
                } else if ("response".equals(e.name) && sasl != null) {
                    if (sasl.isComplete()) {
                        succeed(saslUser);
                    } else {
                        challenge(sasl.evaluateResponse(Base64.getMimeDecoder().decode(e.text)));
                    }
                } else if ("auth".equals(e.name)) {
                    fail();
                }
            } catch (SaslException ex) {
                fail();
            }
        }

        private void callbacks(Callback[] callbacks) throws UnsupportedCallbackException {
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback n) {
                    saslUser = n.getDefaultName();
                } else if (cb instanceof PasswordCallback pc) {
                    String pw = accounts.get(saslUser);
                    if (pw == null) {
                        throw new UnsupportedCallbackException(cb, "no such account");
                    }
                    pc.setPassword(pw.toCharArray());
                } else if (cb instanceof AuthorizeCallback a) {
                    a.setAuthorized(true);
                } else if (cb instanceof RealmCallback r) {
                    r.setText(r.getDefaultText());
                }
            }
        }

        private void challenge(byte[] data) {
            send("<challenge xmlns='" + SASL + "'>" + Base64.getEncoder().encodeToString(data) + "</challenge>");
        }

        private void succeed(String name) {
            user = name;
            authed = true;
            restart = true;
            sasl = null;
            send("<success xmlns='" + SASL + "'/>");
        }

        private void fail() {
            sasl = null;
            send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
        }
    }
}
