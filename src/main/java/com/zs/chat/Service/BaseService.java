package com.zs.chat.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.MainActivity;
import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.R;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseService extends Service {

	private static final String TAG = "BaseService";
	protected static final int ServiceNoticationId = 1;
	protected static final int NotifyNoticationId = 2;
	private static final String APP_NAME = "掌烁通";

	private Intent notificationIntent;
	private Map<String, Integer> notificationCount = new HashMap<>(2);
	private Map<String, Integer> notificationId = new HashMap<>(2);
	private NotificationManager notificationManager;
	private Notification notification;
	private Vibrator vibrator;
	private PowerManager.WakeLock wakeLock;
	private NotificationCompat.Builder builder;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.vibrator = ((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE));

		PowerManager pm = ((PowerManager) this.getSystemService(Context.POWER_SERVICE));
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, APP_NAME);

		addNotificationMGR();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void addNotificationMGR() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	protected void notifyNewMessage() {

		wakeLock.acquire();
		this.setNotification();
		wakeLock.release();
	}

	private void setNotification() {
		builder=new NotificationCompat.Builder(MainApplication.mcontext);
		builder.setSmallIcon(R.mipmap.app_icon);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setAutoCancel(true);

		Cursor cursor=MainApplication.mcontext.getContentResolver().query(DbProvider.recentUri,
				new String[]{"_id","msgId","msgType","msgCreateTime","msgContent","msgChat",
						"msgLoginUser","msgIsRead","friendRemark"}
						, "msgLoginUser=?", new String[] { ChatUtils.getNameFromJid(SharePrefrenceUtil.getJid()) }
				, "_id desc") ;
		Set<String> msgFroms=new HashSet<>();
		Set<String> reMarks=new HashSet<>();
		int counts=0;
		while (cursor.moveToNext()) {
			if (cursor.getString(cursor.getColumnIndex("msgIsRead")).equals("unRead")) {
				msgFroms.add(cursor.getString(cursor.getColumnIndex("msgChat")));
				reMarks.add(cursor.getString(cursor.getColumnIndex("friendRemark")));
				counts++;
			}
		}
		cursor.close();

		long[] pattern = { 500, 500, 500, 500 }; // 停止 开启 停止 开启
		if (SharePrefrenceUtil.getVibratorNotify()) {
			vibrator.vibrate(pattern, -1); // 不重复
		}
		PendingIntent pendingIntent;
		if (msgFroms.size()>1) {
			notificationIntent=new Intent(this, MainActivity.class);
			builder.setContentTitle("您有新消息点击查看");
			builder.setContentText("共"+msgFroms.size()+"位好友，发来"+counts+"条未读消息");
			pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			notificationManager.notify(ServiceNoticationId, builder.build());
		}else if (msgFroms.size()==1){
			notificationIntent=new Intent(this, ChatActivity.class);
			String key=msgFroms.iterator().next();
			String title;
			if (reMarks.size()==0){
				title=key;
			}else {
				title=reMarks.iterator().next();
				if (TextUtils.isEmpty(title)) {
					title=key;
				}
			}

			List<Object> list=getNotificationContent(key);
			builder.setContentTitle(title);
			builder.setContentText((CharSequence) list.get(0));
			if ((Boolean) list.get(1)) {
				notificationIntent.putExtra("nowChat", key + "@conference." + XMPPConnectionManger.conn.getServiceName());
			}else {
				notificationIntent.putExtra("nowChat", key + "@" + XMPPConnectionManger.conn.getServiceName());
			}
			pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			notificationManager.notify(ServiceNoticationId, builder.build());
		}
	}

	// Newest unread message content and whether it is a group chat, or null if none is unread
	private List<Object> getNotificationContent(String msgChat) {
		List<Object> list=new ArrayList<>();
		Cursor cursor=getApplicationContext().getContentResolver().query(DbProvider.recentUri,
				new String[]{"_id","msgId","msgChat","msgLoginUser","msgCreateTime","msgContent","msgIsRead",
						"msgIsGroupChat"}, "msgLoginUser= ? and msgChat= ? "
				, new String[] { ChatUtils.getNameFromJid(SharePrefrenceUtil.getJid()),msgChat}, "_id desc");
		while (cursor.moveToNext()) {
			if (cursor.getString(cursor.getColumnIndex("msgIsRead")).equals("unRead")){
				String content=cursor.getString(cursor.getColumnIndex("msgContent"));
				boolean groupChat;
				if (TextUtils.equals("true",cursor.getString(cursor.getColumnIndex("msgIsGroupChat")))) {
					groupChat=true;
				}else {
					groupChat=false;
				}
				list.add(content);
				list.add(groupChat);
				cursor.close();
				return list;
			}
		}
		cursor.close();
		return null;
	}
}
