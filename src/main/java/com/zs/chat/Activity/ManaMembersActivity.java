/*
 * Lists the occupants of a joined group chat room, lets the user select members and, after a
 * confirmation, kicks them from the room through the Smack MultiUserChat. The room is found by the
 * "groupJid" intent extra in MainApplication.hasJoined. Its occupants fill mMemberInfos, which the
 * adapter shares, so removals made by delMember show once notifyDataSetChanged runs. MService is
 * bound from start to stop, and as its connection callback the activity shows a loading dialog
 * while connecting and toasts on connect or loss. After a removal the activity returns the
 * remaining nicknames as its result.
 */
package com.zs.chat.Activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Beans.MemberInfo;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Callback.IConnectionCallBack;
import com.zs.chat.Database.DbUtils;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.R;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.Constart;
import com.zs.chat.Utils.LoadingUtils;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;
import com.zs.chat.Views.ManaMemberItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

public class ManaMembersActivity extends BaseActivity implements View.OnClickListener, IConnectionCallBack {
	private ListView mLv_manaMember;
	/**
	 * Backing list for the adapter in initData2 (and, through removeDuplicateNicknames, in
	 * initData); each entry's isSelected flag marks it for removal.
	 */
	private List<MemberInfo> mMemberInfos = new ArrayList<MemberInfo>();
	private MService mService;
	private Button mButton;
	private MyManaMemberAdapter mAdapter;

	/**
	 * Loading dialog driven by send(); it is created in loadView, so send() relies on loadView
	 * having run first.
	 */
	private Dialog dialog;
	private String groupJid;
	private MultiUserChat mMultiUserChat;

	@Override
	protected void onStart() {
		super.onStart();
		// Each start binds and each stop unbinds, so binding follows the activity lifecycle and
		// not window focus, which a dialog takes.
		bindMService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindMService();
	}

	private void bindMService() {
		Intent in = new Intent(this, MService.class);
		bindService(in, serviceConnection, BIND_AUTO_CREATE);
	}

	private void unbindMService() {
		unbindService(serviceConnection);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mService != null) {
			// Stops the service from calling send() on this destroyed activity.
			mService.unRegisterCallback(this);
		}
		dialog = null;
	}

	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService.unRegisterCallback();
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connect the activity registers itself for connection-state callbacks and logs in
			// again with the stored credentials if the service reports it is not active.
			mService = ((MService.MyBinder)service).getService();
			mService.registerCallback(ManaMembersActivity.this);
			if (!mService.isActive()){
				mService.login(SharePrefrenceUtil.getUserId(), SharePrefrenceUtil.getPassword());
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		// Every registered BackPressCallback is told the activity resumed, and in onPause that it
		// paused.
		if(MainApplication.BackPressCallbacks.size()>0){
			for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
				backPressCallback.resume();
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(MainApplication.BackPressCallbacks.size()>0){
			for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
				backPressCallback.pause();
			}
		}
	}
	@Override
	public View setCreateView() {
		View view = View.inflate(this, R.layout.activity_mana_members, null);
		return view;
	}

	@Override
	public void loadView() {
		mLv_manaMember = (ListView) findViewById(R.id.lv_mana_member);
		mButton = (Button) findViewById(R.id.remove_member);
		mButton.setOnClickListener(this);
		dialog = LoadingUtils.createDialog(this);
		
	}

	@Override
	public void loadData() {
		isShowBackIcon(true);
		isShowRight(false);
		setMiddleTitlt(getResources().getString(R.string.group_manager_member));
		// The service is started as well as bound, so it keeps running when the binding is
		// dropped at stop.
		startService(new Intent(this, MService.class));
		// An XMPPException leaves the member list empty, with a message.
		try {
			initData2();
		} catch (XMPPException e) {
			LogUtils.e("ManaMembersActivity ------", "获取成员失败" + e);
			ToastUtils.shortToast("获取成员失败");
		}
	}

	// 初始化数据 ---- 根据数据库
	private void initData() {
		Intent intent = getIntent();
		// An absent extra gives an empty room id, which then finds no room in hasJoined.
		groupJid = intent.getExtras().getString("groupJid", "");
		mMultiUserChat = MainApplication.hasJoined.get(groupJid);

		List<MemberInfo> nicknames = new ArrayList<>();
		// Reads the stored member names for this room; only friendName is copied, so jid stays at
		// whatever MemberInfo defaults to.
		Cursor cursor = DbUtils.getInstance(this).db.query("member", null,
				"relative =?", new String[] { groupJid }, null, null, null);
		while (cursor.moveToNext()) {
			MemberInfo temp = new MemberInfo();
			temp.setNickName(cursor.getString(cursor.getColumnIndex("friendName")));
			nicknames.add(temp);
		}
		cursor.close();

		for (MemberInfo info : nicknames) {
			MemberInfo memberInfo = new MemberInfo();
			memberInfo.nickName = info.getNickName();
			memberInfo.jid = info.getJid();
			memberInfo.isSelected = false;
			mMemberInfos.add(memberInfo);
		}
		nicknames.clear();

		List<MemberInfo> infos = removeDuplicateNicknames(mMemberInfos);
		mAdapter = new MyManaMemberAdapter(infos);
		mLv_manaMember.setAdapter(mAdapter);
	}

	// 初始化数据---根据本次群聊集合
	private void initData2() throws XMPPException {
		Intent intent = getIntent();
		// Same room lookup as initData, but members come from the live room's occupant list, not
		// the database.
		groupJid = intent.getExtras().getString("groupJid", "");
		LogUtils.e("ManaMembersActivity ------", "groupJid"+groupJid);
		mMultiUserChat = MainApplication.hasJoined.get(groupJid);
		LogUtils.e("ManaMembersActivity ------", "MultiUserChat"+mMultiUserChat);
		if (mMultiUserChat == null) {
			ToastUtils.shortToast("你已离开此聊天室");
			finish();
			return;
		}
		
		// RoomInfo is only used to log the server-side occupant count; if this query throws,
		// loadData catches the XMPPException and the list stays empty.
		RoomInfo info = MultiUserChat.getRoomInfo(XMPPConnectionManger.conn, groupJid);
		Iterator<String> iterator = mMultiUserChat.getOccupants();
		LogUtils.e("ManaMembersActivity ------", "count"+mMultiUserChat.getOccupantsCount());
		LogUtils.e("ManaMembersActivity ------", "newCount"+info.getOccupantsCount());
		// Each occupant id, typically of the form room@service/nick, becomes an unselected
		// MemberInfo.
		while (iterator.hasNext()) {
			MemberInfo memberInfo = new MemberInfo();
			memberInfo.nickName = iterator.next();
			memberInfo.isSelected = false;
			mMemberInfos.add(memberInfo);
		}

		mAdapter = new MyManaMemberAdapter(mMemberInfos);
		mLv_manaMember.setAdapter(mAdapter);
	}

	/**
	 * Removes later entries whose nickname equals an earlier one, in place, and returns the same
	 * list. Example: [a, b, a, a] with i=0 removes j=3 then j=2, giving [a, b]. Walking j downward
	 * keeps the indices still to be checked valid after a remove.
	 */
	private List<MemberInfo> removeDuplicateNicknames(List<MemberInfo> memberInfos) {
		for (int i = 0; i < memberInfos.size() - 1; i++) {
			for (int j = memberInfos.size() - 1; j > i; j--) {
				if (TextUtils.equals(memberInfos.get(j).getNickName(), memberInfos.get(i).getNickName())) {
					memberInfos.remove(j);
				}
			}
		}
		return memberInfos;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.remove_member:
			// Without a live connection the screen just closes; if the room has been left, a toast
			// explains why before closing.
			if (XMPPConnectionManger.conn == null || !XMPPConnectionManger.conn.isConnected()) {
				finish();
			} else {
				if (!MainApplication.hasJoined.containsKey(groupJid)) {
					ToastUtils.shortToast("你已离开此聊天室");
					finish();
					break;
				}
				// A separate confirmation dialog; the loading-dialog field of the same name is not
				// touched here. On confirm, members are kicked first so backResult reports only
				// those still present.
				AlertDialog dialog = new AlertDialog.Builder(this).setMessage("是否移除选中的好友")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								delMember();
								backResult();
							}
						}).create();
				dialog.show();
				break;
			}
		}
	}

	private void backResult() {
		// Result "back_occ" holds the nicknames left in mMemberInfos after delMember has dropped
		// the kicked ones.
		ArrayList<String> nicknames = new ArrayList<>();
		for (MemberInfo mm : mMemberInfos) {
			nicknames.add(mm.nickName);
		}
		Intent data = new Intent();
		data.putStringArrayListExtra("back_occ",nicknames);
		setResult(RESULT_OK, data);
	}

	// 只能由管理员移除实际
	public void delMember() {
		// A separate list of the selected entries, so mMemberInfos can be changed inside the loop
		// without breaking this iteration.
		List<MemberInfo> removeMemberList = getRemoveMemberList();
		for(MemberInfo mem : removeMemberList){
			String temp = "";
			try {
				int i = mem.nickName.indexOf("/");
				if (i != -1) {
					temp = mem.nickName.substring(i + 1);
					Log.e("temp", mem.nickName + "");
				} else {
					temp = mem.nickName;
				}
				mMultiUserChat.kickParticipant(temp, "管理员请出房间");
				// The member leaves the list and the stored member table only when the kick did
				// not throw.
				mMemberInfos.remove(mem);
				DbUtils.getInstance(this).db.delete("member", "friendName = ? and relative = ?",
						new String[] { mem.getNickName(), groupJid });
				LogUtils.e("ManaMembersActivity ------", "移除成功");
			} catch (XMPPException e) {
				// A failed kick of the user's own nickname or own JID name shows a message and
				// stops the loop, so selections after it are not processed; any other failure
				// shows a no-permission message and moves on.
				if(TextUtils.equals(temp,SharePrefrenceUtil.getNickName())
				|| TextUtils.equals(temp,ChatUtils.getNameFromJid(SharePrefrenceUtil.getJid()))
						){
					ToastUtils.shortToast("您不能将自己移除聊天室");
					break;
				}
				ToastUtils.shortToast("您无权执行此操作");
			}
		}
		// Refreshes the list even after a partial failure, showing whichever kicks succeeded.
		mAdapter.notifyDataSetChanged();
		removeMemberList.clear();
	}

	public List<MemberInfo> getRemoveMemberList() {
		// Collects, in list order, the entries whose isSelected flag is set.
		List<MemberInfo> tempList = new ArrayList<>();
		for (int i = 0; i < mMemberInfos.size(); i++) {
			if (mMemberInfos.get(i).isSelected) {
				tempList.add(mMemberInfos.get(i));
			}
		}
		return tempList;
	}

	class MyManaMemberAdapter extends BaseAdapter {
		private List<MemberInfo> infos;

		public MyManaMemberAdapter(List<MemberInfo> infos) {
			this.infos = infos;
		}

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public Object getItem(int position) {
			return infos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ManaMemberHolder holder;
			if (convertView == null) {
				holder = new ManaMemberHolder();
				convertView = View.inflate(getApplicationContext(), R.layout.item_mana_members, null);
				holder.item = (ManaMemberItem) convertView.findViewById(R.id.member_item);
				convertView.setTag(holder);
			} else {
				holder = (ManaMemberHolder) convertView.getTag();
			}

			if (infos.get(position).getNickName().contains("conference." + Constart.XMPP_SERVICE_NAME)) {
				int i = infos.get(position).nickName.indexOf("/");
				holder.item.setNickName(infos.get(position).nickName.substring(i + 1));
			} else {
				holder.item.setNickName(infos.get(position).nickName);
			}

			// Tapping a row toggles the model's isSelected flag together with the item view's own
			// response, so the flag read by getRemoveMemberList tracks what the user tapped.
			holder.item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.item.responseOnclick();
					boolean temp = infos.get(position).isSelected;
					infos.get(position).isSelected = !temp;
				}
			});
			return convertView;
		}
	}

	class ManaMemberHolder {
		public ManaMemberItem item;
	}

	@Override
	public void send(int connectState, String season) {
		LogUtils.e("ManaMembersActivity-----",season);
		switch (connectState) {
		case MService.Connecting:
			if (!dialog.isShowing()) {
				dialog.show();
			}
			break;
		case MService.Conectioned:
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			ToastUtils.shortToast("已连接到服务器");
			break;
		case MService.unConnection:
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// A reason string containing "(conflict)" is treated as the account being logged in
			// elsewhere; any other disconnect asks the user to log in again.
			if (season.contains("(conflict)")) {
				ToastUtils.shortToast("此账号已在别处登录，你已被迫下线！");
			} else {
				ToastUtils.shortToast("当前账号出现异常，请重新登录");
			}
			break;
		}
		
	}

}
