package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for aSmack's XEP-0184 DeliveryReceiptRequest: <request xmlns='urn:xmpp:receipts'/>.
 */
public class DeliveryReceiptRequest implements PacketExtension {

    @Override
    public String getElementName() {
        return "request";
    }

    @Override
    public String getNamespace() {
        return DeliveryReceipt.NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<request xmlns='" + DeliveryReceipt.NAMESPACE + "'/>";
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return new DeliveryReceiptRequest();
        }
    }
}
