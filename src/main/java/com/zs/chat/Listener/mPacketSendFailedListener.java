/*
 * Accepts packets and, for a Message, only casts it to a local; nothing is stored, logged or
 * forwarded.
 */
package com.zs.chat.Listener;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class mPacketSendFailedListener implements PacketListener {
	@Override
	public void processPacket(Packet packet) {
		if (packet instanceof Message) {
			Message message = (Message) packet;
		}
	}
}
