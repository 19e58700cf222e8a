/*
 * A carbon with no forwarded child comes back here with a null forwarded, while aSmack's provider
 * throws an Exception when the forwarded element is missing.
 */
package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.forward.Forwarded;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for aSmack's XEP-0280 Carbon: <sent/> or <received/> in urn:xmpp:carbons:2 wrapping
 * a forwarded message.
 */
public class Carbon implements PacketExtension {

    public enum Direction {
        received, sent
    }

    private final Direction direction;
    private final Forwarded forwarded;

    public Carbon(Direction direction, Forwarded forwarded) {
        this.direction = direction;
        this.forwarded = forwarded;
    }

    public Direction getDirection() {
        return direction;
    }

    public Forwarded getForwarded() {
        return forwarded;
    }

    @Override
    public String getElementName() {
        return direction.name();
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:carbons:2";
    }

    @Override
    public String toXML() {
        return "<" + direction + " xmlns='urn:xmpp:carbons:2'>" + (forwarded == null ? "" : forwarded.toXML())
                + "</" + direction + ">";
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            Direction direction = Direction.valueOf(parser.getName());
            Forwarded forwarded = null;
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("forwarded")) {
                    forwarded = (Forwarded) new Forwarded.Provider().parseExtension(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(direction.name())) {
                    return new Carbon(direction, forwarded);
                }
            }
        }
    }
}
