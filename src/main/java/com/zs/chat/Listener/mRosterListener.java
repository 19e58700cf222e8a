/*
 * Mirrors roster events into the friend table through the content provider. Added entries are bulk
 * inserted, and updated entries are updated, or inserted if no row matched their jid. Deleted
 * entries are removed by jid, and presence changes rewrite friendStatus. Rows are built from the
 * live roster entry and its presence, with a nickname from FriendManager and the first roster
 * group as the group name. Status is stored as 0 offline, 1 available, 2 chat, 3 away or xa, and 4
 * dnd.
 */
package com.zs.chat.Listener;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Manager.FriendManager;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.LogUtils;

import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class mRosterListener implements RosterListener {
	private final Uri friendUri = DbProvider.friendUri;
	@Override
	public void entriesAdded(Collection<String> addresses) {
		LogUtils.e("mRosterListener ------", "添加了好友");
		LogUtils.e("mRosterListener ------", addresses.toString());
		int i = 0;
		// The array is sized from the collection and filled in iteration order, so the whole batch
		// goes to the provider in one bulkInsert.
		ContentValues[] values = new ContentValues[addresses.size()];
		for (String address : addresses) {
			RosterEntry entry = XMPPConnectionManger.conn.getRoster().getEntry(address);
			values[i++] = getContentValues(entry);
		}
		MainApplication.mcontext.getContentResolver().bulkInsert(friendUri, values);
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		LogUtils.e("mRosterListener ------", "更新了好友信息");
		LogUtils.e("mRosterListener ------", addresses.toString());
		for (String address : addresses) {
			RosterEntry entry = XMPPConnectionManger.conn.getRoster().getEntry(address);
			ContentValues values = getContentValues(entry);
			// An update that touches no row means the friend is not stored yet. A fresh row is
			// then built and inserted, which makes this an upsert keyed by jid.
			int row = MainApplication.mcontext.getContentResolver().update(friendUri, values, "jid = ?", new String[] { entry.getUser() });
			if (row == 0)
				MainApplication.mcontext.getContentResolver().insert(friendUri, getContentValues(entry));
		}
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		LogUtils.e("mRosterListener ------", "删除了好友");
		LogUtils.e("mRosterListener ------", addresses.toString());
		for (String entry : addresses) {
			LogUtils.e("mRosterListener ------", "entry=" + entry);
			MainApplication.mcontext.getContentResolver().delete(friendUri, "jid = ?", new String[] { entry });
		}

	}

	@Override
	public void presenceChanged(Presence presence) {
		LogUtils.e("mRosterListener ------", presence.toString());
		LogUtils.e("mRosterListener ------", "好友" + presence.getFrom() + "更新了状态" + presence.getType() + "status" + presence.getStatus());

		// The packet's own presence is not stored. Instead, the roster is asked for the presence
		// of the address ChatUtils.getJid derives, which Smack resolves across the contact's
		// resources.
		String Jid = ChatUtils.getJid(presence.getFrom());
		// 获取到该好友的状态
		Presence currentPresence = XMPPConnectionManger.conn.getRoster().getPresence(Jid);
		ContentValues values = new ContentValues();
		values.put("friendStatus", getRosterEntryStatus(currentPresence));
		MainApplication.mcontext.getContentResolver().update(friendUri, values, "jid = ?", new String[] { Jid });
	}

	// 根据好友信息,整理出需要插入数据库的值
	private ContentValues getContentValues(RosterEntry entry) {
		ContentValues values = new ContentValues();
		Presence presence = XMPPConnectionManger.conn.getRoster().getPresence(entry.getUser());
		String nickname = null;
		// An empty nickname is turned into an XMPPException so it takes the same fallback: the
		// name part ChatUtils.getNameFromJid takes from the entry's user.
		try {
			nickname = FriendManager.getInstance().getOtherNickname(entry.getUser());
			if (TextUtils.isEmpty(nickname)) {
				throw new XMPPException();
			}
		} catch (XMPPException e) {
			nickname = ChatUtils.getNameFromJid(entry.getUser());
		}
		values.put("jid", entry.getUser());
		values.put("friendName", nickname);
		// friendRemark stores the roster entry's own name, which Smack returns as null when none
		// was set.
		values.put("friendRemark", entry.getName());
		values.put("friendStatus", getRosterEntryStatus(presence));
		values.put("relativeGroup", getRelativeGroupName(entry.getGroups()));
		return values;
	}

	// 当前好友的通信状态:离线0,在线1,Q我2,离开3,忙碌4
	private int getRosterEntryStatus(Presence presence) {
		// Any type other than available yields 0, and available with a null mode yields 1. For
		// example, available plus away gives 3, and available plus dnd gives 4.
		int status = 0;
		if (presence.getType() == Presence.Type.available) {
			status = 1;
			if (presence.getMode() != null) {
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
			}
		}
		return status;
	}

	/**
	 * Only the first group the iterator returns is used, so a friend in several groups is filed
	 * under one of them. An empty collection yields the default group name "我的好友".
	 */
	private String getRelativeGroupName(Collection<RosterGroup> Groups) {
		String relativeGroup = "";
		Iterator<RosterGroup> it = Groups.iterator();
		if (it.hasNext()) {
			RosterGroup group = it.next();
			relativeGroup = group.getName();
		} else {
			relativeGroup = "我的好友";
		}
		return relativeGroup;
	}
}
