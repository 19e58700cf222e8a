package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * Stand-in for aSmack's XEP-0199 Ping: an IQ holding <ping xmlns='urn:xmpp:ping'/>.
 */
public class Ping extends IQ {

    @Override
    public String getChildElementXML() {
        return "<ping xmlns='urn:xmpp:ping'/>";
    }
}
