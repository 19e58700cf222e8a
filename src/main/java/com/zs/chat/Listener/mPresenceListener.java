/*
 * Handles presence packets. Room presences keep the member table in step with who is in each room,
 * and contact presences update friendStatus through the friend provider URI. Subscribe requests
 * become pending rows in the subscription table. Room and contact senders are told apart by
 * whether the sender address contains "@conference." plus the connection's service name. A static
 * map shared by all instances remembers each sender whose subscribe request was already stored, so
 * repeats are not stored again for the life of the process.
 */
package com.zs.chat.Listener;

import android.content.ContentValues;
import android.text.TextUtils;

import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Database.DbUtils;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class mPresenceListener implements PacketListener {

	/**
	 * Keys are full sender addresses of stored subscribe requests. Values are always "1"; only
	 * whether a key is present matters.
	 */
	private static Map<String, String> map = new HashMap<String, String>();

	@Override
	public void processPacket(Packet packet) {
		// The listener must only receive presence packets, because any other packet type makes
		// this cast throw ClassCastException.
		Presence presence = (Presence) packet;
		LogUtils.e("mPresenceListener ------", "这里是mPresenceListener监听");
		LogUtils.e("mPresenceListener ------", "收到的Presence"+presence.toXML());

		LogUtils.e("mPresenceListener ------", presence.getFrom() + "==" + presence.getType() + "===" + presence.getTo() + "==");
		Presence.Type type = presence.getType();
		// A null type skips every update below.
		if (type!=null) {
			if (type == Presence.Type.available) { // 上线呢
				if (presence.getFrom().contains("@conference." + XMPPConnectionManger.conn.getServiceName())) {
					LogUtils.e("mPresenceListener ------", "群聊有人进群了");
					String comeGroup = presence.getFrom().substring(0, presence.getFrom().indexOf("/"));
					String comeUser = presence.getFrom().substring(presence.getFrom().indexOf("/") + 1);
					ContentValues values = new ContentValues();
					values.put("friendName", comeUser);
					values.put("relative", comeGroup);
					// Every available presence from a room inserts a member row, so a repeated
					// presence from the same member inserts another one.
					DbUtils.getInstance(MainApplication.mcontext).db.insert("member", null, values);

				} else if (presence.getFrom().contains("@" + XMPPConnectionManger.conn.getServiceName())) {
					LogUtils.e("mPresenceListener ------", "单聊有人状态改变了");
					// Status codes are 1 for plain available or no mode, 2 for chat, 3 for away or
					// xa, and 4 for dnd; 0 is written on unavailable and unsubscribe.
					int status = 1;
					// 如果是普通在线状态
					if (presence.getMode() == Presence.Mode.chat) {
						status = 2;// Q我状态
					} // 如果是离开状态或者隐身状态
					else if (presence.getMode() == Presence.Mode.away || presence.getMode() == Presence.Mode.xa) {
						status = 3;
					} else if (presence.getMode() == Presence.Mode.dnd) // 如果是忙碌
					{
						status = 4;
					}
					String jid = ChatUtils.getJid(presence.getFrom());
					ContentValues values = new ContentValues();
					values.put("friendStatus", status);
					// 更新数据库中对应好友的在线状态
					MainApplication.mcontext.getContentResolver().update(DbProvider.friendUri, values, "jid = ?",
							new String[] { jid });
				}
			} else if (type == Presence.Type.subscribe) {
				LogUtils.e("mPresenceListener ------", "请求加为好友");
				// 更新subscribe表
				if (!map.containsKey(presence.getFrom())) {
					ContentValues values = new ContentValues();
					values.put("subFrom", presence.getFrom());
					// subTo keeps only the name part ChatUtils.getNameFromJid takes from the
					// recipient, while subFrom keeps the full sender address.
					values.put("subTo", ChatUtils.getNameFromJid(presence.getTo()));
					values.put("subType", "unhandle");
					values.put("subDeal", "false");
					// The key is recorded before the insert, so a second subscribe from the same
					// address is skipped even while the first is still pending.
					map.put(presence.getFrom(), "1");
					MainApplication.mcontext.getContentResolver().insert(DbProvider.subribeUri, values);
				}
			} else if (type == Presence.Type.unavailable) { // 下线
				String roomJid = "";
				if (presence.getFrom().contains("@conference." + XMPPConnectionManger.conn.getServiceName())) {
					roomJid = presence.getFrom().substring(0, presence.getFrom().indexOf("/"));
					String come = presence.getFrom().substring(presence.getFrom().indexOf("/") + 1);
					LogUtils.e("mPresenceListener ------", "来自" + come);
					// If the departing nickname is the user's own nickname or the name part of the
					// user's jid, the user has left, and every member row for that room is
					// deleted. Otherwise only that member's row is removed.
					if (TextUtils.equals(come, SharePrefrenceUtil.getNickName())
							|| TextUtils.equals(come, ChatUtils.getNameFromJid(SharePrefrenceUtil.getJid()))) {
						DbUtils.getInstance(MainApplication.mcontext).db
								.delete("member", "relative = ?", new String[] { roomJid });
					} else {
						DbUtils.getInstance(MainApplication.mcontext).db
								.delete("member", "friendName = ? and relative = ?", new String[] { come, roomJid });

					}

				} else {
					// Any other unavailable sender is treated as a contact and set offline,
					// matched by the value ChatUtils.getJid derives from the sender.
					ContentValues values = new ContentValues();
					values.put("friendStatus", 0); // 离线
					// 更新数据库中对应好友的在线状态
					MainApplication.mcontext.getContentResolver().update(DbProvider.friendUri, values, "jid=?",
							new String[] { ChatUtils.getJid(presence.getFrom()) });
				}
			} else if (type == Presence.Type.unsubscribe) { // 非好友
				// An unsubscribe also only sets friendStatus to 0; the friend row itself is kept.
				ContentValues values = new ContentValues();
				values.put("friendStatus", 0); // 离线
				// 更新数据库中对应好友的在线状态
				MainApplication.mcontext.getContentResolver().update(DbProvider.friendUri, values, "jid=?",
						new String[] { ChatUtils.getJid(presence.getFrom()) });
			} else if (type == Presence.Type.unsubscribed) { // 拒绝添加好友

				// Refused and accepted subscription answers are only logged and change no table.
				LogUtils.e("mPresenceListener ------", "对方拒绝添加您为好友");

			} else if (type == Presence.Type.subscribed) {
				LogUtils.e("mPresenceListener ------", "subscribed 状态来了");
			}
		}

		if (packet instanceof IQ) {
			IQ iq = (IQ) packet;
			if (iq.getType() == IQ.Type.SET) {
				LogUtils.e("mPresenceListener ------", "12I3120410410481");

			}
		}
	}

}
