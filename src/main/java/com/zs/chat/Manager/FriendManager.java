/*
 * Singleton that uses the shared connection in XMPPConnectionManger.conn to read and change the
 * user's own vCard, other users' vCards, and the roster. The roster is taken from the connection
 * once, when getInstance first builds the object, and is kept in a static field until
 * clearInstance resets both. For that reason getInstance should only be called once conn is set,
 * and clearInstance should run before working with a new connection. Each vCard method loads a
 * fresh VCard from the server, reads or changes fields, and updates save it back. Every boolean
 * method except delRosterItem returns true once its calls finish without an exception.
 */
package com.zs.chat.Manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;


import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

public class FriendManager {

	public static FriendManager friendManager = null;
	/**
	 * Static, so that the static clearInstance can drop it together with the instance.
	 */
	private static Roster roster;

	private FriendManager() {
		// Takes the roster from whatever connection is current at first use; conn must already be
		// non-null.
		roster = XMPPConnectionManger.conn.getRoster();
	}

	public static FriendManager getInstance() {
		if (friendManager == null) {
			friendManager = new FriendManager();
			return friendManager;
		}
		return friendManager;
	}

	public static void clearInstance() {
		if (friendManager != null) {
			friendManager = null;
			roster = null;
		}
	}

	public Roster getRoster() {
		return roster;
	}

	// 获取自己的头像
	public Bitmap getMyAvatar() throws XMPPException {
		VCard vcard = new VCard();
		Bitmap bitmap = null;
		// Registers the VCardProvider for the vCard element in the vcard_temp namespace, so the
		// server's reply is parsed into VCard fields; each call registers the same key again.
		ProviderManager.getInstance().addIQProvider("vCard", "vcard_temp", new VCardProvider());
		vcard.load(XMPPConnectionManger.conn);
		if (vcard != null) {
			if (vcard.getAvatar() != null) {
				// decodeByteArray returns null when the bytes can't be decoded, so a null result
				// means either no avatar or unreadable image data.
				bitmap = BitmapFactory.decodeByteArray(vcard.getAvatar(), 0, vcard.getAvatar().length);
			}
		}
		return bitmap;
	}

	// 获取昵称
	public String getNickName() throws XMPPException {
		String result = "";
		VCard vCard = new VCard();
		vCard.load(XMPPConnectionManger.conn);
		String nickName = vCard.getNickName();
		// TextUtils.isEmpty is true for both null and "", so callers always get "" rather than
		// null.
		if (!TextUtils.isEmpty(nickName)) {
			result = nickName;
		}
		return result;
	}

	// 获取自己的名片
	public String[] getMyVcard() throws XMPPException {
		VCard vCard = new VCard();
		vCard.load(XMPPConnectionManger.conn);
		String email = vCard.getEmailHome();

		String emailWork = vCard.getEmailWork();
		String organization = vCard.getOrganization();
		String nickName = vCard.getNickName();
		// The order is fixed: 0 home email, 1 work email, 2 organization, 3 nickname. setMyVcard
		// reads the same positions, so this array can be edited and passed back.
		String[] vcards = { email, emailWork, organization, nickName };
		return vcards;
	}

	// 设置自己的名片
	public boolean setMyVcard(String[] vcards) throws XMPPException {
		VCard vCard = new VCard();
		// The card is loaded before editing, so fields not set here, such as the avatar, are sent
		// back unchanged by save.
		vCard.load(XMPPConnectionManger.conn);
		// vcards must have at least four elements, or an ArrayIndexOutOfBoundsException is thrown
		// before anything is saved.
		vCard.setEmailHome(vcards[0]);
		vCard.setEmailWork(vcards[1]);
		vCard.setOrganization(vcards[2]);
		vCard.setNickName(vcards[3]);
		vCard.save(XMPPConnectionManger.conn);
		return true;
	}

	// 获取好友备注
	public String getReMark(String other) {
		RosterEntry re = roster.getEntry(other);
		// The remark is the roster entry's name for that JID.
		String name = re.getName();
		return name;
	}

	// 用来更新或则添加备注名
	public boolean updateRemark(String other, String remark) {
		RosterEntry entry = roster.getEntry(other);
		entry.setName(remark);
		return true;
	}

	// 更新自己的头像
	public boolean updateAvater(byte[] image) throws XMPPException {
		VCard vcard = new VCard();
		// Loading first keeps the nickname and other fields when only the avatar is replaced.
		vcard.load(XMPPConnectionManger.conn);
		vcard.setAvatar(image);
		vcard.save(XMPPConnectionManger.conn);
		return true;
	}

	// 更新自己的昵称
	public boolean updateNickname(String nikName) throws XMPPException {
		VCard vcard = new VCard();
		vcard.load(XMPPConnectionManger.conn);
		vcard.setNickName(nikName);
		vcard.save(XMPPConnectionManger.conn);
		return true;
	}

	// 获取其他人的头像
	public Bitmap getOtherAvatar(String user) throws XMPPException {
		VCard vcard = new VCard();
		Bitmap bitmap = null;
		ProviderManager.getInstance().addIQProvider("vCard", "vcard_temp", new VCardProvider());
		// Loads the vCard of the given JID instead of the logged-in user's own card.
		vcard.load(XMPPConnectionManger.conn, user);
		if (vcard != null) {
			if (vcard.getAvatar() != null) {
				bitmap = BitmapFactory.decodeByteArray(vcard.getAvatar(), 0, vcard.getAvatar().length);
			}
		}
		return bitmap;
	}

	// 获取其他人的昵称
	public String getOtherNickname(String user) throws XMPPException {
		VCard vCard = new VCard();
		vCard.load(XMPPConnectionManger.conn, user);
		// Unlike getNickName, this returns the raw value, which can be null or empty.
		String nickName = vCard.getNickName();

		return nickName;
	}

	// 添加一个好友
	public boolean addRosterEntry(String name, String nickName) throws XMPPException {

		boolean isSuccess = false;

		// The null groups argument creates the entry outside any group.
		roster.createEntry(name, nickName, null);
		isSuccess = true;

		return isSuccess;
	}

	// 添加一个分组
	public boolean addRosterItem(Roster roster, String groupName) throws XMPPException {

		boolean isSuccess = false;
		roster.createGroup(groupName);

		isSuccess = true;
		return isSuccess;
	}

	// 在一个分组中删除一个好友（未实现）
	public boolean delRosterItem(String groupName) {

		boolean isSuccess = false;
		return isSuccess;
	}

	// 删除好友
	public boolean delRosterEntry(String userName) throws XMPPException {

		boolean isSuccess = false;
		// The entry is looked up by user JID and then removed from the roster.
		RosterEntry rosterEntry = roster.getEntry(userName);
		roster.removeEntry(rosterEntry);
		isSuccess = true;
		return isSuccess;
	}
}
