/*
 * Runs the chat connection as an Android service and keeps its lifecycle in one place. Login runs
 * on a background thread, and each state change is posted to the main-thread handler. There it
 * updates the connection state, tells the single registered callback and, after a failure, may arm
 * a reconnect alarm whose delay doubles up to ten minutes. Network-change, resume and pause
 * callbacks trigger a re-login or a switch between a foreground notification and none, depending
 * on whether the app's task is on top. The service also sends chat and group messages, sets
 * presence, answers friend and room requests, and passes group operations to RoomManager. It
 * shares the static XMPPConnectionManger.conn, the joined-room maps in MainApplication and the
 * stored preferences with the rest of the app.
 */
package com.zs.chat.Service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zs.chat.Activity.MainActivity;
import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Beans.MemberInfo;
import com.zs.chat.BroadCastReceiver.MainReceiver;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Callback.IConnectionCallBack;
import com.zs.chat.Manager.FriendManager;
import com.zs.chat.Manager.RoomManager;
import com.zs.chat.Manager.UserManager;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.R;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.HttpUtil;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.NetUtil;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MService extends BaseService implements MainReceiver.NetWorkCallback, BackPressCallback{

	/**
	 * These state codes are passed as the first argument of IConnectionCallBack.send; the
	 * connecting, success and failure paths set -1, 0 and 1.
	 */
	public static final int Conectioned = 1;
	public static final int Connecting = 0;
	public static final int disConnection = 2;
	public static final int unConnection = -1;
	/**
	 * Holds the data strings of intents currently bound; a HashSet collapses duplicates, so two
	 * binds for the same partner followed by one unbind leave nothing for that partner.
	 */
	private HashSet<String> mIsBoundTo = new HashSet<String>();
	private static final String RECONNECT_ALARM = "com.zs.chat.RECONNECT_ALARM";
	/**
	 * Non-null while a login attempt runs, which stops login from starting a second thread; the
	 * thread's finally block or logout resets it.
	 */
	private Thread mConnectingThread;
	/**
	 * Only unConnection lets the reconnect alarm start a new login; connecting, connectionScuessed
	 * and connectionFailed are the only writers.
	 */
	private int mConnectedState = unConnection; //链接状态
	private PendingIntent mPAlarmIntent;
	/**
	 * Seconds until the next reconnect alarm: it starts at 5, doubles after each scheduled retry
	 * (5, 10, 20, … 320, then capped at 600) and returns to 5 on success.
	 */
	private int mReconnectTimeout = RECONNECT_AFTER;
	private static final int RECONNECT_AFTER = 5;
	private static final int RECONNECT_MAXIMUM = 10*60;
	/**
	 * Broadcast by the reconnect alarm; onCreate registers mAlarmReceiver for this same action.
	 */
	private Intent mAlarmIntent = new Intent(RECONNECT_ALARM);
	private BroadcastReceiver mAlarmReceiver = new ReconnectAlarmReceiver();
	private IConnectionCallBack iConnectionCallBack;
	private ActivityManager mActivityManager;
	/**
	 * Created with the service on the main thread, so every post* helper runs its state change on
	 * that thread.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Hands bound clients the service object itself, so they call its methods directly.
	 */
	public class MyBinder extends Binder{
		public MService getService(){
			return MService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		String chatPartner = intent.getDataString();
		
		if (chatPartner != null) {
			mIsBoundTo.add(chatPartner);
		}
		return new MyBinder();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		MainReceiver.netWorkCallbacks.add(this);
		MainApplication.BackPressCallbacks.add(this);
		mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT yields one PendingIntent, so each am.set
		// replaces the previous alarm and am.cancel removes it.
		mPAlarmIntent = PendingIntent.getBroadcast(this, 0 , mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		registerReceiver(mAlarmReceiver, new IntentFilter(RECONNECT_ALARM));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removing first leaves at most one pending check; each start request runs the foreground
		// check once, a second later.
		mainHandler.removeCallbacks(checkInBackground);
		mainHandler.postDelayed(checkInBackground, 1000);
		// START_STICKY makes the system recreate the service after it is killed.
		return START_STICKY;
	}
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		
		// Reached only because onUnbind returns true, so a rebinding partner is added back to the
		// set.
		String chatPartner = intent.getDataString();
		
		if (chatPartner != null) {
			mIsBoundTo.add(chatPartner);
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		String chatPartner = intent.getDataString();
		
		if (chatPartner != null) {
			mIsBoundTo.remove(chatPartner);
		}
		return true;
	 }
	@Override
	public void onDestroy() {
		super.onDestroy();
		MainReceiver.netWorkCallbacks.remove(this);
		MainApplication.BackPressCallbacks.remove(this);
		 // Cancelling the alarm and unregistering its receiver stop any pending reconnect before
		 // logout tears down the session and clears the managers.
		 AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		 am.cancel(mPAlarmIntent);
		 unregisterReceiver(mAlarmReceiver);
		 logout();
	}
	
	@Override
	public void sendNetWorkChanged() {
		// Without a network, the failure path cancels any pending reconnect alarm.
		if(NetUtil.getNetworkState(this) == NetUtil.NETWORK_NONE){
			connectionFailed("当前没有可用的网络");
		}else if(!isActive()){
			// A re-login needs both a stored user id and a stored password; otherwise a network
			// change does nothing.
			if(!TextUtils.isEmpty(SharePrefrenceUtil.getUserId()) && !TextUtils.isEmpty(SharePrefrenceUtil.getPassword())){
				login(SharePrefrenceUtil.getUserId(), SharePrefrenceUtil.getPassword());
			}
		}
	}
	@Override
	public void resume() {
		mainHandler.post(checkInBackground);
	}
	@Override
	public void pause() {
		mainHandler.post(checkInBackground);
	}
	
	/**
	 * Shows the foreground notification while another app's task is on top, and otherwise drops
	 * foreground state and removes the notification; it first removes its own queued copies, so a
	 * delayed run does not repeat a direct post.
	 */
	Runnable checkInBackground = new Runnable() {
		 public void run() {
			 try{
				 mainHandler.removeCallbacks(checkInBackground);
			        if(!isAppOnForeground()){
			        	updateServiceNotification();
			        }else{
			        	 stopForeground(true);		       	 
			        }
			 }catch(Exception e){
				 e.printStackTrace();
			 }
		 }
	 };
	 private class ReconnectAlarmReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context ctx, Intent i) {
				// Ignores the alarm unless auto-connect is on, no attempt is running or connected,
				// and credentials are stored.
				if (SharePrefrenceUtil.getAutoConnect() && mConnectedState == unConnection && !TextUtils.isEmpty(SharePrefrenceUtil.getUserId()) && !TextUtils.isEmpty(SharePrefrenceUtil.getPassword())) 
				{
					login(SharePrefrenceUtil.getUserId(), SharePrefrenceUtil.getPassword());
				}				
			}
	    }
	
	/**
	 * 注册监听
	 * @param callBack
	 */
	public void registerCallback(IConnectionCallBack callBack){
		// One callback slot: each registration replaces the previous screen's callback.
		iConnectionCallBack = callBack;
	}
	
	/**
	 * 注销监听
	 */
	public void unRegisterCallback(){
		iConnectionCallBack = null;
	}

	/**
	 * 注销监听, only while the given screen is still the registered one, so a screen destroyed
	 * after another registered leaves that one in place
	 */
	public void unRegisterCallback(IConnectionCallBack callBack){
		if(iConnectionCallBack == callBack){
			iConnectionCallBack = null;
		}
	}
	
	/**
	 * 是否登录
	 * @return
	 */
	public boolean isActive(){
		// A connection that is up but not authenticated counts as logged out.
		return XMPPConnectionManger.conn!= null && XMPPConnectionManger.conn.isConnected() && XMPPConnectionManger.conn.isAuthenticated();
	}

	public  boolean sendMessage(int chatType, String msgTo, String msgContent) throws XMPPException {
	      Message msg = null;
	      boolean isSend = false;
	      // Type 1 sends a one-to-one chat and 2 a group chat; any other value sends nothing and
	      // returns false.
	      if(chatType == 1){
	    	  msg = new Message(msgTo, Message.Type.chat);
	      } else if(chatType == 2) {
	    	  msg = new Message(msgTo, Message.Type.groupchat);
	      }

	      if(null != msg) {
		      msg.setBody(msgContent);
		      msg.setFrom(SharePrefrenceUtil.getJid());
		      LogUtils.e("MService ------", msg.toXML());
		      XMPPConnectionManger.conn.sendPacket(msg);
		      isSend = true;
	      }
	      return isSend;
	}
	public void login(final String userId,final String password){
		// Three outcomes: with no network a failure is posted, a running attempt only re-posts the
		// connecting state, and otherwise a new attempt starts.
		if(!HttpUtil.isNetWorkActive()){
			postConnectionFailed("当前没有可用的网络");
		}else if(mConnectingThread != null){
			postConnecting();
		}else{
			mConnectingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					postConnecting();
					try {
						if(UserManager.getInstance(MService.this).login(userId, password)){
							postConnectionScuessed();
						}else{
							// An XMPPException's text goes through as the reason, which
							// connectionFailed searches for "not-authorized".
							postConnectionFailed("连接失败");
						}
					} catch (XMPPException e) {
						postConnectionFailed(e.toString());
					}finally{
						// mConnectingThread is reset after every attempt, with or without a
						// callback, unless a logout that stopped waiting has dropped it already.
						synchronized (Thread.currentThread()) {
							if(mConnectingThread == Thread.currentThread()){
								mConnectingThread = null;
							}
						}
					}
				}
			});
			mConnectingThread.start();
		}
	
	}
	
	public boolean logout(){
		boolean isLogout = false;
		// Interrupts the running login and waits for its thread to finish before the session is
		// torn down. An interrupted login ends at its next wait for the server; only a socket that
		// is still connecting holds it, so the main thread waits at most a second.
		if(mConnectingThread != null){
			synchronized (mConnectingThread) {
				try {
					mConnectingThread.interrupt();
					mConnectingThread.join(1000);
				} catch (InterruptedException e) {
				}finally{
					mConnectingThread = null;
				}
			}
		}
		// The UserManager instance is used for the logout and then dropped, along with the friend
		// and room managers.
		isLogout = UserManager.getInstance(MService.this).logout();
		UserManager.clearInstance();
		FriendManager.clearInstance();
		RoomManager.clearInstance();
		SharePrefrenceUtil.setNeedLogin(true);
		// connectionFailed compares against this exact text to cancel the alarm without calling
		// the callback.
		connectionFailed("手动退出");
		return isLogout;
	}

	/**
	 * 收到新消息时提示
	 * 1.判断是否需要声音提示
	 * 2.发出新消息的通知
	 * */
	public void receiverMessage(){
		if(SharePrefrenceUtil.getVoiceNotify()){
			// Each new message creates its own player, which releases itself when playback
			// completes.
			MediaPlayer player = MediaPlayer.create(this, R.raw.office);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
		notifyNewMessage();
	}
	
	public void updateMode(int state){
		// Modes 1 to 4 map to available, chat, away and do-not-disturb; each sends an available
		// presence and stores the number, and any other value sends nothing and stores nothing.
		Presence presence = new Presence(Presence.Type.available);
		switch (state) {
		case 1:
			presence.setMode(Presence.Mode.available);
			XMPPConnectionManger.conn.sendPacket(presence);
			SharePrefrenceUtil.setPresence(1);
			break;
		case 2:
			presence.setMode(Presence.Mode.chat);
			XMPPConnectionManger.conn.sendPacket(presence);
			SharePrefrenceUtil.setPresence(2);
			break;
		case 3:
			presence.setMode(Presence.Mode.away);
			XMPPConnectionManger.conn.sendPacket(presence);
			SharePrefrenceUtil.setPresence(3);
			break;
		case 4:
			presence.setMode(Presence.Mode.dnd);
			XMPPConnectionManger.conn.sendPacket(presence);
			SharePrefrenceUtil.setPresence(4);
			break;	
		}
	}
	
	public void postConnectionFailed(final String season){
		// Lets the login thread report a failure while connectionFailed itself runs on the main
		// thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				connectionFailed(season);
			}
		});
	}
	
	private void connectionFailed(String season){
		    // Any not-authorized failure clears saved-login flags; with a callback registered it
		    // then returns because remember-password is false, and without one auto-connect is
		    // false, so no retry is ever scheduled.
		    if(season.contains("not-authorized")){
		    	SharePrefrenceUtil.setNeedLogin(true);
		    	SharePrefrenceUtil.setRememberPassword(false);
		    	SharePrefrenceUtil.setAutoConnect(false);
		    	SharePrefrenceUtil.setPresence(0);
		    }
			// For every joined room, its status listeners are detached before the four room maps
			// keyed by room id are emptied.
			if(MainApplication.hasJoined.size() != 0){
				Iterator<String> iterator = MainApplication.hasJoined.keySet().iterator();
				while(iterator.hasNext()){
					String key = iterator.next();
					MainApplication.hasJoined.get(key).removeParticipantStatusListener(MainApplication.hasJoinedListeners.get(key));
					MainApplication.hasJoined.get(key).removeUserStatusListener(MainApplication.hasJoinedListener.get(key));
				}
			   MainApplication.hasJoined.clear();
			   MainApplication.hasJoineds.clear();
			   MainApplication.hasJoinedListener.clear();
			   MainApplication.hasJoinedListeners.clear();
		   }
			// If the session is still authenticated, the login flags are restored and nothing else
			// happens.
			if (isActive()) {
				SharePrefrenceUtil.setNeedLogin(false);
		    	SharePrefrenceUtil.setRememberPassword(true);
		    	SharePrefrenceUtil.setAutoConnect(true);
		    	SharePrefrenceUtil.setPresence(1);
				return;
			}
			mConnectedState = unConnection; 
			if(TextUtils.equals(season, "手动退出")){
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		        am.cancel(mPAlarmIntent);
			}else{
				// Once a screen has been told about the failure, retries continue only while
				// remember-password is set.
				if(iConnectionCallBack != null){
					iConnectionCallBack.send(mConnectedState, season);
					if(!SharePrefrenceUtil.getRememberPassword()){
						return;
					}
				}
				if (!HttpUtil.isNetWorkActive()) {
					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
					am.cancel(mPAlarmIntent);
					return;
				}else if(!(TextUtils.isEmpty(SharePrefrenceUtil.getUserId()) || TextUtils.isEmpty(SharePrefrenceUtil.getPassword()))){
					if (SharePrefrenceUtil.getAutoConnect()) {
						AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
						
						// Example: the first failure arms the alarm at now + 5 seconds and raises
						// the delay to 10; after several failures the delay stays at 600 seconds.
						am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() 
								+ mReconnectTimeout * 1000, mPAlarmIntent);
						
						mReconnectTimeout = mReconnectTimeout * 2;
				
						if (mReconnectTimeout > RECONNECT_MAXIMUM) {
							mReconnectTimeout = RECONNECT_MAXIMUM;
						}
					} else {
						AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
						am.cancel(mPAlarmIntent);
					}	
			   }
		   }
	}
	
	private void postConnectionScuessed(){
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				connectionScuessed();
			}
		});
	}
	
	private void connectionScuessed() {
		mConnectedState = Conectioned;
		// Success resets the backoff, so the next failure retries after 5 seconds again.
		mReconnectTimeout = RECONNECT_AFTER;
		if(iConnectionCallBack != null){
			iConnectionCallBack.send(mConnectedState, "");
		}
	}
	
	private void postConnecting(){
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				connecting();
			}
		});
	}
	
	private void connecting(){
		mConnectedState = Connecting;
		if(iConnectionCallBack != null){
			iConnectionCallBack.send(mConnectedState, "");
		}
	}
	
	public void updateServiceNotification(){
		// The title is the nickname, or the name derived from the stored jid when the nickname is
		// empty; tapping opens MainActivity with CLEAR_TOP.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setSmallIcon(R.mipmap.app_icon);
        builder.setWhen(System.currentTimeMillis());
        
        if(!TextUtils.isEmpty(SharePrefrenceUtil.getNickName())){
        	builder.setContentTitle(SharePrefrenceUtil.getNickName());
        }else{
        	builder.setContentTitle(ChatUtils.getNameFromJid(SharePrefrenceUtil.getJid()));
        }
      
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        builder.setContentText("正在后台运行");
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The same notification id is reused, so each call replaces the previous notification.
        startForeground(ServiceNoticationId, builder.build());
	}
	
	
	 public boolean isAppOnForeground() {
		 String packageName = getPackageName();
		 // Only the top task's top activity is checked; an empty task list counts as background.
		 List<ActivityManager.RunningTaskInfo> taskInfos = mActivityManager.getRunningTasks(1);
		 if (taskInfos.size() > 0 && TextUtils.equals(packageName, taskInfos.get(0).topActivity.getPackageName())) {
			    return true;
			}
		 return false;
	}
	 
	 public void agreeSubrible(String from) {
		 // Accepts a friend request: it sends a subscribed presence, marks the stored request
		 // agreed, and adds the sender to the roster with an empty name and no groups. A roster
		 // failure is only printed, after the row is already marked.
		 Presence subscription = new Presence(Presence.Type.subscribed);
		 subscription.setFrom(SharePrefrenceUtil.getJid());
		 subscription.setTo(from);
		 XMPPConnectionManger.conn.sendPacket(subscription);
		 ContentValues values = new ContentValues();
		 values.put("subDeal", "true");
		 values.put("subType", "agree");
		 MainApplication.mcontext.getContentResolver().update(DbProvider.subribeUri, values, "subFrom=?",new  String[]{from});
		 try {
			XMPPConnectionManger.conn.getRoster().createEntry(from, "", null);
		 } catch (XMPPException e) {
			e.printStackTrace();
		 }
	}
	 
	 public boolean agreeInvition(String roomId,String pwd) throws XMPPException {
		// An already joined room returns true without touching the stored request.
		if(MainApplication.hasJoined.keySet().contains(roomId)){
			LogUtils.e("MService -------", "邀请时已经在群里");
			return true;
		}else{
			String name;
			if(!TextUtils.isEmpty(SharePrefrenceUtil.getNickName())){
				name = SharePrefrenceUtil.getNickName();
			}else{
				name = ChatUtils.getNameFromJid(SharePrefrenceUtil.getJid());
			}
			// Index 0 of the result holds the success flag and index 1 the MultiUserChat; the
			// room's short name, not the full id, is passed.
			List list = RoomManager.joinMultiUserChat(name, pwd,  ChatUtils.getNameFromJid(roomId),XMPPConnectionManger.conn);
			
			// The request row is marked agreed either way; only a successful join records the
			// room, its nickname and shows the toast.
			if((Boolean) list.get(0)){
				MainApplication.hasJoined.put(roomId, (MultiUserChat)list.get(1));
				LogUtils.e("MService -------", "被邀请"+roomId+",MultiUserChat:"+ list.get(1));
				MainApplication.hasJoineds.put(roomId, name);
				ToastUtils.shortToast("接受邀请成功");
				ContentValues values = new ContentValues();
				values.put("subDeal", "true");
				values.put("subType", "agree");
				MainApplication.mcontext.getContentResolver().update(DbProvider.subribeUri, values, "subFrom=?",new  String[]{roomId});
				return true;
			}else{
				ContentValues values = new ContentValues();
				values.put("subDeal", "true");
				values.put("subType", "agree");
				MainApplication.mcontext.getContentResolver().update(DbProvider.subribeUri, values, "subFrom=?",new  String[]{roomId});
				return false;
			}
		}
		
	}
	 
	 public void rejectSubrible(String from) {
		 // A rejection is sent as an unsubscribed presence, and the stored request is marked as
		 // disagreed.
		 Presence subscription = new Presence(Presence.Type.unsubscribed);
		 subscription.setFrom(SharePrefrenceUtil.getJid());
		 subscription.setTo(from);
		 XMPPConnectionManger.conn.sendPacket(subscription);
		 ContentValues values = new ContentValues();
		 values.put("subDeal", "true");
		 values.put("subType", "disagree");
		 MainApplication.mcontext.getContentResolver().update(DbProvider.subribeUri, values, "subFrom=?",new  String[]{from});
	}
	 
	 public void rejectInvition(String roomId) {
		 // Rejecting an invitation only updates the stored row; nothing is sent to the room.
		 ContentValues values = new ContentValues();
		 values.put("subDeal", "true");
		 values.put("subType", "disagree");
		 MainApplication.mcontext.getContentResolver().update(DbProvider.subribeUri, values, "subFrom=?",new  String[]{roomId});
	 }

	
	public void createGroup(){}
	public void joinGroup(){}
	
	public boolean leaveGroup(MultiUserChat muc) {
		// Returns RoomManager's result unchanged.
		if(RoomManager.getInstance().leaveGroup(muc)){
    		return true;
    	}else{
    		return false;
    	}
	}
	
	public boolean destroyGroup(MultiUserChat muc, String reason, String alterMuc) throws XMPPException {
		// The reason and alternate room are passed through, and an XMPPException from RoomManager
		// propagates to the caller.
		if(RoomManager.getInstance().delGroup(muc, reason, alterMuc)){
			return true;
		}else{
			return false;
		}
	}
	
	public ArrayList<MemberInfo> getMembers(MultiUserChat muc) throws XMPPException {
		// Member lookup is delegated, and exceptions reach the caller.
		return RoomManager.getInstance().findMulitUser(muc);
	}

}
