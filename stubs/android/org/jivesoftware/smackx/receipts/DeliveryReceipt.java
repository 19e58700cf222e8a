package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for aSmack's XEP-0184 DeliveryReceipt: <received xmlns='urn:xmpp:receipts' id='...'/>.
 */
public class DeliveryReceipt implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:receipts";

    private final String id;

    public DeliveryReceipt(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getElementName() {
        return "received";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<received xmlns='" + NAMESPACE + "' id='" + id + "'/>";
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // The parser is left on the start tag; aSmack's provider reads on to the element's end
            // tag.
            return new DeliveryReceipt(parser.getAttributeValue("", "id"));
        }
    }
}
