// Stand-in for an Openfire-style XMPP server, used for running and testing the app; not a general server.
// Muc: the multi-user chat service conference.<domain> (XEP-0045): create, configure, join, groupchat,
// invitations, kick, destroy, disco of rooms and room info.
package xmppstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Muc {
    private static final String MUC = "http://jabber.org/protocol/muc";
    private static final String USER = MUC + "#user";
    private static final String ADMIN = MUC + "#admin";
    private static final String OWNER = MUC + "#owner";
    private static final String PASSWORD_PROTECTED = "muc#roomconfig_passwordprotectedroom";
    private static final String SECRET = "muc#roomconfig_roomsecret";
    private static final String PERSISTENT = "muc#roomconfig_persistentroom";
    private static final String OWNERS = "muc#roomconfig_roomowners";
    /** The configuration form: variable, type, label, default value. */
    private static final String[][] FIELDS = {
        {"muc#roomconfig_roomname", "text-single", "Room name", null},
        {"muc#roomconfig_roomdesc", "text-single", "Description", ""},
        {PERSISTENT, "boolean", "Persistent", "0"},
        {"muc#roomconfig_publicroom", "boolean", "Public", "1"},
        {"muc#roomconfig_membersonly", "boolean", "Members only", "0"},
        {"muc#roomconfig_allowinvites", "boolean", "Occupants may invite", "0"},
        {PASSWORD_PROTECTED, "boolean", "Password protected", "0"},
        {SECRET, "text-private", "Password", ""},
        {OWNERS, "jid-multi", "Owners", null},
        {"muc#roomconfig_enablelogging", "boolean", "Log", "0"},
        {"x-muc#roomconfig_reservednick", "boolean", "Reserved nick only", "0"},
        {"x-muc#roomconfig_canchangenick", "boolean", "May change nick", "1"},
        {"x-muc#roomconfig_registration", "boolean", "May register", "1"},
    };

    private final XmppServer srv;
    final String service;
    private final Map<String, Room> rooms = new TreeMap<>();

    Muc(XmppServer srv, String service) {
        this.srv = srv;
        this.service = service;
    }

    private static final class Occupant {
        final String nick;
        final String jid;
        final boolean owner;
        El presence;

        Occupant(String nick, String jid, boolean owner) {
            this.nick = nick;
            this.jid = jid;
            this.owner = owner;
        }
    }

    private final class Room {
        final String node;
        boolean locked = true;
        String subject = "";
        final Map<String, List<String>> cfg = new LinkedHashMap<>();
        final Set<String> owners = new LinkedHashSet<>();
        final Map<String, Occupant> occupants = new LinkedHashMap<>();

        Room(String node, String creator) {
            this.node = node;
            owners.add(creator);
            for (String[] f : FIELDS) {
                cfg.put(f[0], f[3] == null ? new ArrayList<>() : new ArrayList<>(List.of(f[3])));
            }
            cfg.put("muc#roomconfig_roomname", new ArrayList<>(List.of(node)));
            cfg.put(OWNERS, new ArrayList<>(List.of(creator)));
        }

        String jid() {
            return node + "@" + service;
        }

        String get(String var) {
            List<String> v = cfg.get(var);
            return v.isEmpty() ? "" : v.get(0);
        }

        boolean is(String var) {
            return XmppServer.isTrue(get(var));
        }

        Occupant byJid(String jid) {
            for (Occupant o : occupants.values()) {
                if (o.jid.equals(jid)) {
                    return o;
                }
            }
            return null;
        }
    }

    boolean owns(String jid) {
        return service.equals(XmppServer.domainOf(jid));
    }

    // ---- presence ----

    void presence(XmppServer.Session s, El p) {
        String to = p.attr("to");
        String node = XmppServer.node(to);
        String nick = XmppServer.resource(to);
        Room r = node == null ? null : rooms.get(node);
        String type = p.attr("type");
        if ("unavailable".equals(type)) {
            Occupant o = r == null ? null : r.byJid(s.jid());
            if (o != null) {
                leave(r, o, item("none", "none"), null, null);
            }
            return;
        }
        if (type != null || node == null || nick == null || nick.isEmpty()) {
            return;
        }
        String bare = XmppServer.bare(s.jid());
        boolean created = r == null;
        if (created) {
            r = new Room(node, bare);
            rooms.put(node, r);
        }
        Occupant me = r.byJid(s.jid());
        // A presence from someone already in the room, even one sent to a different nick, only
        // replaces that occupant's presence under the old nick; XEP-0045 and Openfire treat a
        // presence to a new nick as a nickname change.
        if (me != null) {
            me.presence = strip(p);
            for (Occupant o : r.occupants.values()) {
                srv.route(occupantPresence(r, me, o, item(me)));
            }
            return;
        }
        El x = p.kid("x", MUC);
        String password = x == null || x.kidText("password") == null ? "" : x.kidText("password");
        if (r.locked && !r.owners.contains(bare)) {
            srv.error(s, p, "cancel", "item-not-found");
        } else if (r.is(PASSWORD_PROTECTED) && !r.get(SECRET).equals(password)) {
            srv.error(s, p, "auth", "not-authorized");
        } else if (r.occupants.containsKey(nick)) {
            srv.error(s, p, "cancel", "conflict");
        } else {
            me = new Occupant(nick, s.jid(), r.owners.contains(bare));
            me.presence = strip(p);
            for (Occupant o : r.occupants.values()) {
                s.send(occupantPresence(r, o, me, item(o)));
            }
            // After the join, only the occupants' presences are sent, with no discussion history
            // and no subject message; Openfire, following XEP-0045, sends recent history and the
            // current subject to a new occupant.
            r.occupants.put(nick, me);
            for (Occupant o : r.occupants.values()) {
                srv.route(occupantPresence(r, me, o, item(me), created ? "201" : null));
            }
        }
    }

    /** The presence of occupant o as occupant to receives it; to itself with status 110 first. */
    private El occupantPresence(Room r, Occupant o, Occupant to, El item, String... codes) {
        El x = new El("x", USER).add(item);
        if (o == to) {
            x.add(new El("status", USER).attr("code", "110"));
        }
        for (String c : codes) {
            if (c != null) {
                x.add(new El("status", USER).attr("code", c));
            }
        }
        return o.presence.copy().attr("from", r.jid() + "/" + o.nick).attr("to", to.jid).add(x);
    }

    private static El strip(El p) {
        El c = new El("presence", XmppServer.CLIENT);
        for (El k : p.kids) {
            if (k.ns.equals(XmppServer.CLIENT)) {
                c.add(k.copy());
            }
        }
        return c;
    }

    private static El item(String affiliation, String role) {
        return new El("item", USER).attr("affiliation", affiliation).attr("role", role);
    }

    private static El item(Occupant o) {
        return item(o.owner ? "owner" : "none", o.owner ? "moderator" : "participant").attr("jid", o.jid);
    }

    /** Ends o's presence in the room: to o itself (with 110) and, unless the room is destroyed, to the rest. */
    private void leave(Room r, Occupant o, El item, El destroy, String code) {
        o.presence = new El("presence", XmppServer.CLIENT).attr("type", "unavailable");
        for (Occupant to : r.occupants.values()) {
            if (to == o || destroy == null) {
                El pr = occupantPresence(r, o, to, item.copy(), code);
                if (destroy != null) {
                    pr.kid("x", USER).add(destroy.copy());
                }
                srv.route(pr);
            }
        }
        r.occupants.remove(o.nick);
        if (r.occupants.isEmpty() && !r.is(PERSISTENT)) {
            rooms.remove(r.node);
        }
    }

    void leaveAll(XmppServer.Session s) {
        for (Room r : new ArrayList<>(rooms.values())) {
            Occupant o = r.byJid(s.jid());
            if (o != null) {
                leave(r, o, item("none", "none"), null, null);
            }
        }
    }

    // ---- messages ----

    void message(XmppServer.Session s, El m) {
        Room r = rooms.get(String.valueOf(XmppServer.node(m.attr("to"))));
        if (r == null) {
            srv.error(s, m, "cancel", "item-not-found");
            return;
        }
        El x = m.kid("x", USER);
        if (x != null && x.kid("invite") != null) {
            for (El inv : x.kids) {
                if ("invite".equals(inv.name) && inv.attr("to") != null) {
                    El reason = inv.kid("reason") == null ? new El("reason", USER) : inv.kid("reason").copy();
                    El fx = new El("x", USER).add(new El("invite", USER).attr("from", s.jid()).add(reason));
                    if (r.is(PASSWORD_PROTECTED)) {
                        fx.addText("password", r.get(SECRET));
                    }
                    srv.deliver(new El("message", XmppServer.CLIENT).attr("from", r.jid()).attr("to", inv.attr("to")).add(fx));
                }
            }
            return;
        }
        Occupant me = r.byJid(s.jid());
        // A chat message to room/nick is refused here with not-acceptable instead of being relayed
        // to that occupant, as Openfire does for private messages in a room.
        if (me == null || !"groupchat".equals(m.attr("type"))) {
            srv.error(s, m, "modify", "not-acceptable");
            return;
        }
        if (m.kid("subject") != null) {
            r.subject = m.kidText("subject");
        }
        for (Occupant o : r.occupants.values()) {
            srv.route(m.copy().attr("from", r.jid() + "/" + me.nick).attr("to", o.jid));
        }
    }

    // ---- IQs ----

    void iq(XmppServer.Session s, El iq, El q) {
        String to = iq.attr("to");
        String type = iq.attr("type");
        String ns = q == null ? "" : q.ns;
        boolean get = "get".equals(type);
        if ("result".equals(type) || "error".equals(type)) {
            return;
        }
        if (XmppServer.PING.equals(ns)) {
            srv.result(s, iq, null);
            return;
        }
        String node = XmppServer.node(to);
        if (node == null) {
            if (XmppServer.DISCO_INFO.equals(ns) && get) {
                srv.result(s, iq, XmppServer.query(ns).add(new El("identity", ns).attr("category", "conference")
                        .attr("type", "text").attr("name", "Rooms")).add(XmppServer.feature(MUC)));
            } else if (XmppServer.DISCO_ITEMS.equals(ns) && get) {
                El items = XmppServer.query(ns);
                for (Room r : rooms.values()) {
                    if (r.is("muc#roomconfig_publicroom")) {
                        items.add(new El("item", ns).attr("jid", r.jid()).attr("name", r.get("muc#roomconfig_roomname")));
                    }
                }
                srv.result(s, iq, items);
            } else {
                srv.error(s, iq, "cancel", "service-unavailable");
            }
            return;
        }
        Room r = rooms.get(node);
        if (r == null || XmppServer.resource(to) != null) {
            srv.error(s, iq, "cancel", "item-not-found");
            return;
        }
        boolean owner = r.owners.contains(XmppServer.bare(s.jid()));
        if (XmppServer.DISCO_INFO.equals(ns) && get) {
            srv.result(s, iq, info(r));
        } else if (OWNER.equals(ns) && !owner) {
            srv.error(s, iq, "auth", "forbidden");
        } else if (OWNER.equals(ns) && get) {
            El form = new El("x", XmppServer.DATA).attr("type", "form")
                    .add(XmppServer.field("FORM_TYPE", "hidden", null, MUC + "#roomconfig"));
            for (String[] f : FIELDS) {
                form.add(XmppServer.field(f[0], f[1], f[2], r.cfg.get(f[0]).toArray(new String[0])));
            }
            srv.result(s, iq, XmppServer.query(OWNER).add(form));
        } else if (OWNER.equals(ns) && q.kid("x", XmppServer.DATA) != null) {
            for (El f : q.kid("x", XmppServer.DATA).kids) {
                if (r.cfg.containsKey(f.attr("var"))) {
                    List<String> values = new ArrayList<>();
                    for (El v : f.kids) {
                        values.add(v.text);
                    }
                    // Any field in the submitted form is stored. Only the room name, description,
                    // public, persistent, password and owners fields are ever read back. Members
                    // only, invites, logging, reserved nick, nick change and registration are kept
                    // and shown in the form, but no code here acts on them, while Openfire applies
                    // them.
                    r.cfg.put(f.attr("var"), values);
                }
            }
            for (String o : r.cfg.get(OWNERS)) {
                r.owners.add(XmppServer.bare(o));
            }
            r.locked = false;
            srv.result(s, iq, null);
        } else if (OWNER.equals(ns) && q.kid("destroy") != null) {
            El destroy = q.kid("destroy").copy();
            for (Occupant o : new ArrayList<>(r.occupants.values())) {
                leave(r, o, item("none", "none"), destroy, null);
            }
            rooms.remove(r.node);
            srv.result(s, iq, null);
        } else if (ADMIN.equals(ns) && !get && q.kid("item") != null && "none".equals(q.kid("item").attr("role"))) {
            El it = q.kid("item");
            Occupant target = r.occupants.get(it.attr("nick"));
            Occupant me = r.byJid(s.jid());
            if (me == null || !me.owner) {
                srv.error(s, iq, "auth", "forbidden");
            } else if (target == null) {
                srv.error(s, iq, "cancel", "item-not-found");
            } else if (target.owner) {
                srv.error(s, iq, "cancel", "not-allowed");
            } else {
                El kick = item("none", "none").add(new El("actor", USER).attr("jid", XmppServer.bare(s.jid())));
                kick.addText("reason", it.kidText("reason"));
                leave(r, target, kick, null, "307");
                srv.result(s, iq, null);
            }
        } else {
            srv.error(s, iq, "cancel", "service-unavailable");
        }
    }

    private El info(Room r) {
        String ns = XmppServer.DISCO_INFO;
        El x = new El("x", XmppServer.DATA).attr("type", "result")
                .add(XmppServer.field("FORM_TYPE", "hidden", null, MUC + "#roominfo"))
                .add(XmppServer.field("muc#roominfo_description", null, "Description", r.get("muc#roomconfig_roomdesc")))
                .add(XmppServer.field("muc#roominfo_subject", null, "Subject", r.subject))
                .add(XmppServer.field("muc#roominfo_occupants", null, "Occupants", String.valueOf(r.occupants.size())));
        return XmppServer.query(ns)
                .add(new El("identity", ns).attr("category", "conference").attr("type", "text")
                        .attr("name", r.get("muc#roomconfig_roomname")))
                .add(XmppServer.feature(MUC))
                .add(XmppServer.feature(r.is(PASSWORD_PROTECTED) ? "muc_passwordprotected" : "muc_unsecured"))
                .add(XmppServer.feature(r.is(PERSISTENT) ? "muc_persistent" : "muc_temporary"))
                .add(XmppServer.feature("muc_nonanonymous"))
                .add(x);
    }
}
