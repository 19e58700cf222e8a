/*
 * Shows XMPP conference rooms in a swipe-to-refresh list and lets the user join one and open its
 * chat. The constructor inflates the layout and loads the rooms right away through RoomManager.
 * Later refreshes and joins run on worker threads and report back to the handler with message
 * codes. The handler then updates the shared mConferenceRooms list, the adapter, the error layout
 * and the two thread fields. A room already in MainApplication.hasJoined opens ChatActivity at
 * once. Any other room is joined on a new thread, after a password dialog if the room needs one.
 */
package com.zs.chat.Pager;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.MainApplication;
import com.zs.chat.Adapter.GroupChatListAdapter;
import com.zs.chat.Beans.MemberInfo;
import com.zs.chat.Beans.Room;
import com.zs.chat.Database.DbUtils;
import com.zs.chat.Manager.RoomManager;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.R;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.HttpUtil;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class BuddyListGroup {
	protected static final String TAG = "BuddyListGroup";
	private GroupChatListAdapter mGroupChatListAdapter;
	private Context context;
	/**
	 * Filled by the join thread from the room's members and sent to ChatActivity as the "occupant"
	 * extra in handler case 0.
	 */
	private ArrayList<MemberInfo> occuptes;
	/**
	 * This same list object is handed to the adapter in initData and is only ever cleared and
	 * refilled, never reassigned, so notifyDataSetChanged works on what the adapter was given.
	 */
	private List<Room> mConferenceRooms = new ArrayList<Room>();
	private String roomName;
	private RoomManager mRoomManager;
	/**
	 * Written by the join thread and read by handler case 0 and by the busy toast, so it names the
	 * room of the most recent join attempt.
	 */
	private String roomJid = null;
	/**
	 * Set only by the password dialog's confirm button, and read by the join thread when it calls
	 * joinMultiUserChat.
	 */
	private String inputPw;
	/**
	 * Non-null while a refresh is running; handler cases 2, 3 and 4 set it back to null.
	 */
	private Thread refreshThread;
	private Thread joinRoomThread;
	private BitmapUtils bitmapUtils;
	private View rootView;
	private ListView mListView;
	private SwipeRefreshLayout srl_container;
	private RelativeLayout layout_net_error;
	private TextView tv_refresh;

	/**
	 * initView must run before initData, because getRooms shows or hides layout_net_error and
	 * srl_container, and initData sets the adapter on mListView.
	 */
	public BuddyListGroup(Context context) {
		this.context = context;
		initView();
		initData();
	}

	private void initView() {
		rootView = View.inflate(context, R.layout.buddylist_group_listview,
				null);
		mListView = (ListView) rootView
				.findViewById(R.id.iv_buddylist_group_listview);

		srl_container = (SwipeRefreshLayout) rootView
				.findViewById(R.id.srl_container);
		srl_container.setColorSchemeResources(R.color.home_back_selected);
		layout_net_error = (RelativeLayout) rootView
				.findViewById(R.id.layout_net_error);
		tv_refresh = (TextView) rootView.findViewById(R.id.tv_refresh);
		tv_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Network is checked first and gets a toast. Without a connected and authenticated
				// connection the click does nothing and shows no message.
				if (!HttpUtil.isNetWorkActive()) {
					ToastUtils.shortToast("没有网络");
					return;
				}
				if (XMPPConnectionManger.conn != null
						&& XMPPConnectionManger.conn.isConnected()
						&& XMPPConnectionManger.conn.isAuthenticated()) {
					// The tap on the error layout and the pull-to-refresh share this field, so
					// only one refresh thread exists at a time.
					if (refreshThread == null) {
						refreshThread = new Thread(new Runnable() {

							@Override
							public void run() {
								refreshRooms();

							}
						});
						refreshThread.start();
					}

				}

			}
		});

		srl_container
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// If a refresh is already running, no thread is started, and that earlier
						// refresh's handler message is what stops the spinner.
						if (refreshThread == null) {
							refreshThread = new Thread(new Runnable() {

								@Override
								public void run() {
									refreshRooms();

								}
							});
							refreshThread.start();

						}

					}
				});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// Both a missing or disconnected connection and an unauthenticated one end here
				// with the same toast, before any room data is read.
				if (XMPPConnectionManger.conn == null
						|| !XMPPConnectionManger.conn.isConnected()) {
					ToastUtils.shortToast("未连接");
					
					return;
					
				}
				if (!XMPPConnectionManger.conn.isAuthenticated()) {
					ToastUtils.shortToast("未连接");
					
					return;
				}
				// Clicks are refused while a refresh runs because the refresh replaces
				// mConferenceRooms when it ends, so position may not match the list.
				if (refreshThread != null) {
					ToastUtils.shortToast("请在刷新完成后再试");
					
					return;
				}
				// Rooms already joined skip the join thread entirely, and their intent carries no
				// "occupant" extra.
				if (MainApplication.hasJoined.keySet()
						.contains(mConferenceRooms.get(position).getJid())) {// 表示已经在这个群聊了
					LogUtils.e(TAG+" ------", "已经在这个群了");
					Intent intent = new Intent(BuddyListGroup.this.context,
							ChatActivity.class);
					intent.putExtra("nowChat", mConferenceRooms.get(position)
							.getJid());
					intent.putExtra("roomName", mConferenceRooms.get(position)
							.getName());
					context.startActivity(intent);
					return;
				}
				// This check comes after the already-joined check, so a joined room still opens
				// while another join is in progress.
				if (joinRoomThread != null) {
					ToastUtils.shortToast("当前正在加入房间:" + roomJid + ",请稍后再试");
					return;
				}
				joinRoomThread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// position is final and captured by the thread, so the room is looked
							// up again in mConferenceRooms when the thread runs.
							roomJid = mConferenceRooms.get(position).getJid();
							String nickName;
							// The nickname falls back to the name part of the user's own JID when
							// no nickname is stored.
							if (!TextUtils.isEmpty(SharePrefrenceUtil
									.getNickName())) {
								nickName = SharePrefrenceUtil.getNickName();
							} else {
								nickName = ChatUtils
										.getNameFromJid(SharePrefrenceUtil
												.getJid());
							}
							// The join thread runs the network join off the UI thread;
							// result.get(0) is the success flag and result.get(1) the
							// MultiUserChat, which the handler stores. A false flag is reported
							// as a failed join, which clears joinRoomThread.
							List<Object> result = RoomManager.getInstance()
									.joinMultiUserChat(
											nickName,
											inputPw,
											ChatUtils.getNameFromJid(mConferenceRooms
													.get(position).getJid()),
											XMPPConnectionManger.conn);
							if ((Boolean) result.get(0)) {
								roomJid = mConferenceRooms.get(position)
										.getJid();
								roomName = mConferenceRooms.get(position)
										.getName();
								MainApplication.hasJoineds.put(roomJid,
										nickName);
								occuptes = RoomManager.getInstance()
										.findMulitUser((MultiUserChat) result
												.get(1));
								// One row goes into the "member" table for each member, with
								// "relative" holding the room JID to link the row to the room.
								for (MemberInfo m : occuptes) {
									ContentValues values = new ContentValues();
									values.put("jid", m.getJid());
									values.put("friendName", m.getNickName());
									values.put("role", m.getRole());
									values.put("relative", roomJid);
									DbUtils.getInstance(context).db
											.insert("member", null, values);
								}

								Message msg = handler.obtainMessage();
								msg.obj = result.get(1);
								msg.what = 0;
								handler.sendMessage(msg);

							} else {
								Message msg = handler.obtainMessage();
								msg.obj = "加入失败";
								msg.what = 1;
								handler.sendMessage(msg);
							}
						} catch (XMPPException e) {
							Message msg = handler.obtainMessage();
							msg.obj = e.getMessage();
							msg.what = 1;
							handler.sendMessage(msg);
						}

					}
				});

				// The thread is built before the dialog. Confirm stores the password and starts
				// it; cancel sets joinRoomThread back to null so the next click can build a new
				// one.
				if (mConferenceRooms.get(position).isPasswordProtected()) {
					final EditText editText = new EditText(context);
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					new AlertDialog.Builder(context)
							.setTitle("输入进群密码")
							.setView(editText)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											inputPw = editText.getText()
													.toString();
											dialog.dismiss();
											joinRoomThread.start();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											joinRoomThread = null;
										}
									}).setCancelable(false).show();
				} else {
					joinRoomThread.start();
				}

			}
		});

	}

	/**
	 * On the first call the adapter is created over mConferenceRooms; on any later call it is only
	 * notified, and then set on the list again.
	 */
	private void initData() {
		getRooms();
		if (mGroupChatListAdapter == null) {
			mGroupChatListAdapter = new GroupChatListAdapter(context,
					mConferenceRooms);
		} else {
			mGroupChatListAdapter.notifyDataSetChanged();
		}

		mListView.setAdapter(mGroupChatListAdapter);
	}

	public View getView() {
		return rootView;
	}

	/**
	 * Runs on the calling thread. Without network it shows the error layout and leaves the list as
	 * it was. The list is cleared before the fetch, so an XMPPException here leaves it empty. For
	 * example, three rooms shown and then a failed fetch gives an empty list.
	 */
	private void getRooms() {
		if (!HttpUtil.isNetWorkActive()) {
			layout_net_error.setVisibility(View.VISIBLE);
			srl_container.setVisibility(View.GONE);
			return;
		}
		layout_net_error.setVisibility(View.GONE);
		srl_container.setVisibility(View.VISIBLE);
		try {
			mConferenceRooms.clear();
			mRoomManager = RoomManager.getInstance();
			mConferenceRooms.addAll(mRoomManager.getConferenceRoom());
		} catch (XMPPException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Runs on the refresh thread. The rooms are fetched here, but the shared list is never touched
	 * here; every exit posts exactly one code (2, 3 or 4), which clears refreshThread.
	 */
	private void refreshRooms() {
		if (!HttpUtil.isNetWorkActive()) {
			handler.sendEmptyMessage(4);
			return;
		}
		List<Room> list = null;
		try {
			list = RoomManager.getInstance().getConferenceRoom();
			// The fetched rooms go to the handler, which replaces the list on the UI thread, so a
			// failed fetch (code 3) keeps the old rooms on screen.
			handler.sendMessage(handler.obtainMessage(2, list));
		} catch (XMPPException e) {
			handler.sendEmptyMessage(3);
		}

	}

	/**
	 * Message codes: 0 join succeeded, 1 join failed with the error text in obj, 2 refresh done
	 * with the rooms in obj, 3 refresh failed, 4 no network. Every refresh outcome clears
	 * refreshThread and every join outcome clears joinRoomThread, and these non-null checks are
	 * what keep a second refresh or join from starting.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Clearing the join field first lets another join start. Storing the MultiUserChat
				// in hasJoined makes the next click on this room take the direct path to
				// ChatActivity.
				synchronized (joinRoomThread) {
					joinRoomThread = null;

				}
				MainApplication.hasJoined.put(roomJid,
						(MultiUserChat) msg.obj);

				LogUtils.e("BuddyListGroup ------", "roomId" + roomJid
						+ ",MultiUserChat" + msg.obj);
				Intent intent = new Intent(BuddyListGroup.this.context,
						ChatActivity.class);
				intent.putExtra("nowChat", roomJid);
				intent.putExtra("roomName", roomName);
				intent.putExtra("occupant", occuptes);
				context.startActivity(intent);
				break;
			case 1:
				synchronized (joinRoomThread) {
					joinRoomThread = null;
				}
				ToastUtils.shortToast("进群失败,原因:" + msg.obj);
				break;
			case 2:

				if (refreshThread != null) {
					synchronized (refreshThread) {
						refreshThread = null;
					}
				}

				// The list is shown again if the error layout was up, such as after a refresh
				// started from the error layout's tv_refresh.
				if (srl_container.getVisibility() != View.VISIBLE) {
					srl_container.setVisibility(View.VISIBLE);
					layout_net_error.setVisibility(View.GONE);
				}

				// Clear plus addAll keeps the list object the adapter was built with, so the
				// notify call below redraws the new rooms.
				mConferenceRooms.clear();
				mConferenceRooms.addAll((List<Room>) msg.obj);
				mGroupChatListAdapter.notifyDataSetChanged();
				srl_container.setRefreshing(false);
				ToastUtils.shortToast("刷新完成");

				break;
			case 3:

				if (refreshThread != null) {
					synchronized (refreshThread) {
						refreshThread = null;
					}
				}

				// The old rooms stay on screen; only the spinner stops.
				srl_container.setRefreshing(false);
				ToastUtils.shortToast("刷新失败");

				break;

			case 4:
				if (refreshThread != null) {
					synchronized (refreshThread) {
						refreshThread = null;
					}
				}
				if (srl_container.isRefreshing()) {
					srl_container.setRefreshing(false);
				}
				// Network is checked again here, so if it came back since refreshRooms looked, the
				// list is shown instead of the error layout. The return on the no-network path
				// skips super.handleMessage.
				if (!HttpUtil.isNetWorkActive()) {
					layout_net_error.setVisibility(View.VISIBLE);
					srl_container.setVisibility(View.GONE);
					return;
				}
				layout_net_error.setVisibility(View.GONE);
				srl_container.setVisibility(View.VISIBLE);
				break;

			}
			super.handleMessage(msg);
		}
	};

}
