package org.jivesoftware.smackx.forward;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for aSmack's XEP-0297 Forwarded: <forwarded xmlns='urn:xmpp:forward:0'> holding an
 * optional delay and the forwarded message.
 */
public class Forwarded implements PacketExtension {

    private final DelayInfo delay;
    private final Packet forwardedPacket;

    public Forwarded(DelayInfo delay, Packet forwardedPacket) {
        this.delay = delay;
        this.forwardedPacket = forwardedPacket;
    }

    public DelayInfo getDelayInfo() {
        return delay;
    }

    public Packet getForwardedPacket() {
        return forwardedPacket;
    }

    @Override
    public String getElementName() {
        return "forwarded";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:forward:0";
    }

    @Override
    public String toXML() {
        return "<forwarded xmlns='urn:xmpp:forward:0'>" + (delay == null ? "" : delay.toXML())
                + (forwardedPacket == null ? "" : forwardedPacket.toXML()) + "</forwarded>";
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            DelayInfo delay = null;
            Packet packet = null;
            while (true) {
                int eventType = parser.next();
                // A child other than delay or message is passed over, and a missing message leaves
                // the packet null; aSmack's provider throws an Exception in both cases.
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("delay")) {
                        delay = (DelayInfo) new DelayInfoProvider().parseExtension(parser);
                    } else if (parser.getName().equals("message")) {
                        packet = PacketParserUtils.parseMessage(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("forwarded")) {
                    return new Forwarded(delay, packet);
                }
            }
        }
    }
}
