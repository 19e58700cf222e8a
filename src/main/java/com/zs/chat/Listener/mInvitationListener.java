/*
 * Turns an incoming multi-user chat invitation into a pending row in the subscription table
 * through the app's content provider, where it waits for the user to accept or refuse it.
 */
package com.zs.chat.Listener;

import android.content.ContentValues;
import android.text.TextUtils;

import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;

/**
 * 群聊邀请监听
 */
public class mInvitationListener implements InvitationListener {

	@Override
	public void invitationReceived(Connection conn, String roomId,
			String inviter, String reason, String password, Message message) {
		// 别人邀请自己进入群聊
		LogUtils.e("mInvitationListener ------", "收到来自"+inviter+"的消息邀请您加入"+roomId+"的群聊"+reason);
		// 存入订阅表,等待用户处理这个请求
		ContentValues values = new ContentValues();
		// Only a mask is logged, never the password itself, and an empty or null password logs an
		// empty string.
		LogUtils.e("mInvitationListener ------", "聊天室密码是:" + (TextUtils.isEmpty(password) ? "" : "******"));
		// subPwd is only supplied when a password came with the invitation, so for open rooms that
		// column is not given in the insert at all.
		if (!TextUtils.isEmpty(password)) {
			values.put("subPwd", password); // 聊天室密码
		}
		// subFrom holds the room id rather than the inviter, and subDeal "false" together with
		// subType "unhandle" mark the row as still pending.
		values.put("subFrom", roomId); // 聊天室id
		values.put("subTo", SharePrefrenceUtil.getUserId()); // 登陆用户
		values.put("subDeal", "false"); // 是否处理
		values.put("subType", "unhandle");
		MainApplication.mcontext.getContentResolver().insert(DbProvider.subribeUri, values);
	}

}
