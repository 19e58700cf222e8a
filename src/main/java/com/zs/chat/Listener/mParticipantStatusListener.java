/*
 * Reports participant events for one multi-user chat room. Joins, departures, kicks, voice grants
 * and revocations, and nickname changes each write one error-level log line. Bans and every
 * membership, moderator, ownership and admin change are accepted with no effect. The room JID and
 * context passed to the constructor are stored, but none of the callbacks read them.
 */
package com.zs.chat.Listener;

import android.content.Context;

import com.zs.chat.Utils.LogUtils;

import org.jivesoftware.smackx.muc.ParticipantStatusListener;

public class mParticipantStatusListener implements ParticipantStatusListener {
	private String roomJid;
	private Context context;

	public mParticipantStatusListener(String roomJid, Context context) {
		this.roomJid = roomJid;
		this.context = context;
	}

	@Override
	public void joined(String participant) {
		LogUtils.e("mParticipantStatusListener ------", participant + "加入了房间");
	}

	@Override
	public void left(String participant) {
		LogUtils.e("mParticipantStatusListener ------", participant + "离开了房间");
	}

	/**
	 * The nickname, the status text and the jid of the kicked participant all go into one log
	 * line.
	 */
	@Override
	public void kicked(String nickName, String status, String jid) {
		LogUtils.e("mParticipantStatusListener ------", nickName + "被提出了房间" + status + "==" + jid);
	}

	@Override
	public void voiceGranted(String participant) {
		LogUtils.e("mParticipantStatusListener ------", participant + "被允许发言");
	}

	@Override
	public void voiceRevoked(String participant) {
		LogUtils.e("mParticipantStatusListener ------", participant + "被静止发言");

	}

	/**
	 * From here down to adminRevoked the callbacks are empty, so these role and affiliation
	 * changes leave no trace.
	 */
	@Override
	public void banned(String participant, String actor, String reason) {

	}

	@Override
	public void membershipGranted(String participant) {

	}

	@Override
	public void membershipRevoked(String participant) {

	}

	@Override
	public void moderatorGranted(String participant) {

	}

	@Override
	public void moderatorRevoked(String participant) {

	}

	@Override
	public void ownershipGranted(String participant) {

	}

	@Override
	public void ownershipRevoked(String participant) {

	}

	@Override
	public void adminGranted(String participant) {

	}

	@Override
	public void adminRevoked(String participant) {

	}

	@Override
	public void nicknameChanged(String participant, String newNickname) {
		LogUtils.e("mParticipantStatusListener ------", participant + "名称改变==" + newNickname);
	}
}
