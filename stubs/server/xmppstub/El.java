// Stand-in for an Openfire-style XMPP server, used for running and testing the app; not a general server.
// El: a small XML element (name, namespace, attributes, text, children) read from xpp3's MXParser.
package xmppstub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class El {
    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    final String name;
    final String ns;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<El> kids = new ArrayList<>();
    String text = "";

    El(String name, String ns) {
        this.name = name;
        this.ns = ns;
    }

    /** Reads the element whose start tag the parser is on, up to its end tag. */
    static El parse(XmlPullParser p) throws XmlPullParserException, IOException {
        El e = new El(p.getName(), p.getNamespace());
        for (int i = 0; i < p.getAttributeCount(); i++) {
            String attrNs = p.getAttributeNamespace(i);
            // Attributes in a namespace other than none or xml: are dropped on parse.
            if (attrNs == null || attrNs.isEmpty()) {
                e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
            } else if (XML_NS.equals(attrNs)) {
                e.attrs.put("xml:" + p.getAttributeName(i), p.getAttributeValue(i));
            }
        }
        StringBuilder text = new StringBuilder();
        while (true) {
            int ev = p.next();
            if (ev == XmlPullParser.START_TAG) {
                e.kids.add(parse(p));
            } else if (ev == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (ev == XmlPullParser.END_TAG) {
                break;
            }
        }
        // Text beside child elements is kept only when it is not blank, and toXml writes all of it
        // before the children.
        if (e.kids.isEmpty() || text.toString().trim().length() > 0) {
            e.text = text.toString();
        }
        return e;
    }

    El attr(String k, String v) {
        if (v == null) {
            attrs.remove(k);
        } else {
            attrs.put(k, v);
        }
        return this;
    }

    String attr(String k) {
        return attrs.get(k);
    }

    El add(El kid) {
        kids.add(kid);
        return this;
    }

    /** Adds a child in this element's namespace with the given text, and returns this. */
    El addText(String childName, String value) {
        El c = new El(childName, ns);
        c.text = value == null ? "" : value;
        return add(c);
    }

    El kid(String childName) {
        for (El k : kids) {
            if (k.name.equals(childName)) {
                return k;
            }
        }
        return null;
    }

    El kid(String childName, String childNs) {
        for (El k : kids) {
            if (k.name.equals(childName) && k.ns.equals(childNs)) {
                return k;
            }
        }
        return null;
    }

    String kidText(String childName) {
        El k = kid(childName);
        return k == null ? null : k.text;
    }

    El copy() {
        El c = new El(name, ns);
        c.attrs.putAll(attrs);
        c.text = text;
        for (El k : kids) {
            c.kids.add(k.copy());
        }
        return c;
    }

    String toXml() {
        StringBuilder sb = new StringBuilder();
        write(sb, "jabber:client");
        return sb.toString();
    }

    private void write(StringBuilder sb, String parentNs) {
        sb.append('<').append(name);
        if (!ns.equals(parentNs)) {
            sb.append(" xmlns='").append(esc(ns)).append('\'');
        }
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
        }
        if (kids.isEmpty() && text.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>').append(esc(text));
        for (El k : kids) {
            k.write(sb, ns);
        }
        sb.append("</").append(name).append('>');
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
