package com.zs.chat.Database;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.zs.chat.Beans.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * A static wrapper over one shared DbUtils instance, so init must run before any other method.
 */
public class DbUtil {

	private static DbUtils sDbUtils;

	public static void init(Context context, String DB_Name) {
		sDbUtils = DbUtils.create(context, DB_Name);
	}

	/**
	 * On a database error the exception is printed and the message is not stored.
	 */
	public static void saveMsg(Msg msg) {
		try {
			sDbUtils.save(msg);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if the query fails.
	 */
	public static List<Msg> getMsgesByWithJid(String msgWithJid) {
		Selector selector = Selector.from(Msg.class).where("msgWithJid", "=", msgWithJid);
		List<Msg> msgList = null;
		try {
			msgList = sDbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return msgList;
	}

	/**
	 * Groups by msgWithJid to give one row per conversation; the returned Msg objects are new and
	 * carry only three fields and an id of 0.
	 */
	public static List<Msg> getSession() {
		DbModelSelector selector = Selector.from(Msg.class).groupBy("msgWithJid").orderBy("msgTime", true)
				.select("msgWithJid", "msgContent", "msgNewCount");
		try {
			List<DbModel> dbModelList = sDbUtils.findDbModelAll(selector);
			if (dbModelList != null) {
				List<Msg> msgList = new ArrayList<Msg>(dbModelList.size());
				for (DbModel dbModel : dbModelList) {
					String msgWithJid = dbModel.getString("msgWithJid");
					String msgContent = dbModel.getString("msgContent");
					int msgNewCount = dbModel.getInt("msgNewCount");
					Msg msg = new Msg(0, msgWithJid, msgContent, msgNewCount);
					msgList.add(msg);
				}
				return msgList;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Reached when the query throws or returns no model list.
		return null;
	}

	/**
	 * Orders by msgTime with the descending flag, so the first row is the newest message for this
	 * jid.
	 */
	public static Msg getRecentMsgByComeWithJid(String msgFromWithJid) {
		Selector selector = Selector.from(Msg.class).where("msgWithJid", "=", msgFromWithJid)
				.orderBy("msgTime", true);
		Msg msg = null;
		try {
			msg = sDbUtils.findFirst(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * The unread count builds on the newest stored message, so with 3 unread before, this message
	 * is saved with 4. With no earlier message it starts at 1.
	 */
	public static void saveComeMsg(Msg msg) {
		Msg recentMsg = getRecentMsgByComeWithJid(msg.msgWithJid);
		if (recentMsg == null) {
			msg.msgNewCount = 1;
		} else {
			msg.msgNewCount = recentMsg.msgNewCount + 1;
		}
		saveMsg(msg);
	}

	/**
	 * Sets msgNewCount to 0 on every row for this jid, not only the given message.
	 */
	public static void clearComeNewMsgCount(Msg msg) {
		WhereBuilder whereBuilder = WhereBuilder.b("msgWithJid", "=", msg.msgWithJid);
		msg.msgNewCount = 0;
		try {
			sDbUtils.update(msg, whereBuilder, "msgNewCount");
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the whole conversation with this jid.
	 */
	public static void deleteMsgRecord(String msgWithJid) {
		WhereBuilder whereBuilder = WhereBuilder.b("msgWithJid", "=", msgWithJid);
		try {
			sDbUtils.delete(Msg.class, whereBuilder);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

}
