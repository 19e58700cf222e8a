package com.zs.chat.Database;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.zs.chat.Beans.ChatMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * Has its own static DbUtils; init must run first, and it may point at a different database file
 * than DbUtil.
 */
public class DbUtilAboutChat {

	private static DbUtils sDbUtils;

	public static void init(Context context, String dbName) {
		sDbUtils = DbUtils.create(context, dbName);
	}

	//Save message
	public static void saveMsg(ChatMsg msg) {
		try {
			sDbUtils.save(msg);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	//Query messages by jid
	public static List<ChatMsg> getMsgesByJid(String msgWithJid) {
		// The column name is a string here and has to match the column mapping of ChatMsg.
		Selector selector = Selector.from(ChatMsg.class).where("jid_msg_column", "=", msgWithJid);
		List<ChatMsg> msgList = null;
		try {
			msgList = sDbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return msgList;
	}

	/**
	 * Gives one row per jid with only the content; if the query fails it returns null instead of
	 * an empty list.
	 */
	public static List<ChatMsg> getMsgesSession() {
		DbModelSelector selector = Selector.from(ChatMsg.class).groupBy("jid_msg_column").orderBy("time_msg_column", true)
				.select("jid_msg_column", "content_msg_column");
		try {
			List<DbModel> dbModelList = sDbUtils.findDbModelAll(selector);
			if (dbModelList != null) {
				List<ChatMsg> msgList = new ArrayList<ChatMsg>(dbModelList.size());
				for (DbModel dbModel : dbModelList) {
					String msgWithJid = dbModel.getString("jid_msg_column");
					String msgContent = dbModel.getString("content_msg_column");
					ChatMsg msg = new ChatMsg(msgContent, msgWithJid);
					msgList.add(msg);
				}
				return msgList;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}
}
