/*
 * Reacts to the current user's status changes in one multi-user chat room, named by the roomId
 * given at construction. When the user is kicked, it detaches the room's participant listener,
 * drops the room from three shared maps in MainApplication, deletes the room's rows from the local
 * member table, and closes the chat screen if that room is open in the foreground. Voice and ban
 * events are only logged, and the other callbacks do nothing.
 */
package com.zs.chat.Listener;

import android.content.Context;

import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Database.DbUtils;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.LogUtils;

import org.jivesoftware.smackx.muc.UserStatusListener;

public class mUserStatusListener implements UserStatusListener {

	private String roomId;
	private Context mContext;

	public mUserStatusListener(String roomId, Context context) {
		this.roomId = roomId;
		mContext = context;
	}

	@Override
	public void kicked(String actor, String reason) {
		LogUtils.e("mUserStatusListener ------", "您已经被清除聊天室"+actor+"="+reason+"=="+roomId);
		// The participant listener is detached first, because the lookup needs the hasJoined and
		// hasJoinedListeners entries for roomId, and both are removed just below.
		MainApplication.hasJoined.get(roomId).removeParticipantStatusListener(MainApplication.hasJoinedListeners.get(roomId));
		//移除该房间的监听和房间对象
		MainApplication.hasJoinedListeners.remove(roomId);
		MainApplication.hasJoined.remove(roomId);
		MainApplication.hasJoineds.remove(roomId);
		//清除数据
		int result = DbUtils.getInstance(mContext).db.delete("member", "relative = ? ", new String[] { roomId });
		if (result > 0) {
			LogUtils.e("mUserStatusListener ------", "被请出群聊清除"+roomId+"数据成功！");
		} else {
			LogUtils.e("mUserStatusListener ------", "被请出群聊清除"+roomId+"数据失败！");
		}
		//如果当前正在该群聊中聊天就关闭聊天
		if(MainApplication.nowChat != null && MainApplication.nowChat.equals(roomId) && ".Activity.ChatActivity".equals(ChatUtils.whoRunningForeground(MainApplication.mcontext))){
			LogUtils.e("mUserStatusListener ------", "关闭当前聊天");
			// The cast relies on the context given at construction being the ChatActivity itself.
			ChatActivity chat = (ChatActivity) mContext;
			chat.finish();
		}
		mContext = null;
	}

	@Override
	public void membershipGranted() {
	}

	@Override
	public void membershipRevoked() {
	}

	@Override
	public void moderatorGranted() {
	}

	@Override
	public void moderatorRevoked() {
	}

	@Override
	public void ownershipGranted() {
	}

	@Override
	public void ownershipRevoked() {
	}

	@Override
	public void adminGranted() {
	}

	@Override
	public void adminRevoked() {
	}

	@Override
	public void voiceGranted() {
		LogUtils.e("mUserStatusListener ------", "被允许发言了");
	}

	@Override
	public void voiceRevoked() {
		LogUtils.e("mUserStatusListener ------", "你被禁言了");
	}

	@Override
	public void banned(String actor, String reason) {
		LogUtils.e("mUserStatusListener ------", "你被不允许进入本房间 ");
	}
}
