/*
 * Shows one roster contact's details, taken from the XMPP roster and the contact's vCard, and lets
 * the user change the contact's remark and group, call the contact, or delete them. loadView binds
 * the widgets and creates the loading dialog. loadData then calls initData, which builds the group
 * list with a default entry at index 0, and initInfo, which fills the fields and caches the
 * avatar. Saving runs on a worker thread that posts result codes to mHandler, which dismisses the
 * dialog on the main thread and, on FINISH, broadcasts a refresh and closes the screen. While
 * started, the activity is bound to MService and reacts to its connection states through send.
 */
package com.zs.chat.Activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Callback.IConnectionCallBack;
import com.zs.chat.Database.DbUtils;
import com.zs.chat.Manager.FriendManager;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.R;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.FileUtil;
import com.zs.chat.Utils.LoadingUtils;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;
import com.zs.chat.Views.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

public class FriendDetailActivity extends BaseActivity implements IConnectionCallBack {
	private Dialog dialog;
	private Roster mRoster;
	private FriendManager mFriendManager;
	private EditText et_remark;
	private CircleImageView civ_Avatar;
	private EditText tv_name;
	private EditText tv_account;
	private EditText et_email;
	private EditText et_phoneNum;
	private EditText et_company;
	private Button btn_resize, btn_delfriend;
	private Spinner sp_group;
	/**
	 * Index 0 holds a default label that is not a roster group, and indexes 1 and up follow the
	 * roster's group iteration order; the spinner adapter, mNowGroupIndex and moveRoster all use
	 * these same indexes.
	 */
	private String[] groupsList = null;// 分组名数组
	/**
	 * Set only by the spinner listener; moveRoster compares it with groupsList entries to decide
	 * whether the contact moves.
	 */
	private String selectedGroup;// 选中的分组名
	/**
	 * Found once by getWhichGroup in initInfo and used by moveRoster as the "unchanged" reference.
	 */
	private int mNowGroupIndex;// 当前所属分组的Index
	private String friendJid;// 好友JID
	private String phoneHome;
	private String emailHome;
	private static final int FINISH = 0;
	private static final int UPDATE_SUCCESS = 1;
	private static final int UPDATE_FAILED = 2;
	 
	/**
	 * Created on the main thread, so messages posted from the save thread are handled on the UI
	 * thread, where the dialog and toasts may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// The "FriendDetailActivity" broadcast with refresh=true tells receivers to reload
				// their contact data before this screen closes.
				case FINISH:
					if (dialog.isShowing())
						dialog.dismiss();
					Intent mIntent = new Intent();
					mIntent.setAction("FriendDetailActivity");
					mIntent.putExtra("refresh", true);
					sendBroadcast(mIntent);
					finish();
					break;
				case UPDATE_SUCCESS:
					if (dialog.isShowing())
						dialog.dismiss();
					ToastUtils.shortToast("更新信息成功");
					break;
				case UPDATE_FAILED:
					if (dialog.isShowing())
						dialog.dismiss();
					ToastUtils.shortToast("更新信息失败");
					break;
			}
		}
	};
	private MService mService;

	@Override
	public View setCreateView() {
		View view = View.inflate(this, R.layout.activity_friend_detail, null);
		return view;
	}

	@Override
	public void loadView() {
		civ_Avatar = (CircleImageView) findViewById(R.id.civ_friendInfo_avatar);
		tv_name = (EditText) findViewById(R.id.tv_nickname);
		tv_account = (EditText) findViewById(R.id.tv_account);
		sp_group = (Spinner) findViewById(R.id.sp_group);
		et_remark = (EditText) findViewById(R.id.et_remark);
		et_email = (EditText) findViewById(R.id.et_email);
		et_email.setOnClickListener(this);
		et_phoneNum = (EditText) findViewById(R.id.et_phoneNum);
		et_phoneNum.setOnClickListener(this);
		et_company = (EditText) findViewById(R.id.et_company);
		btn_resize = (Button) findViewById(R.id.btn_resize);
		btn_delfriend = (Button) findViewById(R.id.btn_delfriend);
		btn_resize.setOnClickListener(this);
		btn_delfriend.setOnClickListener(this);
		dialog = LoadingUtils.createDialog(this);
	}

	@Override
	public void loadData() {
		isShowBackIcon(true);
		isShowRight(false);
		setMiddleTitlt(getResources().getString(R.string.friend_data));
		// initData returns false when the jid is not a roster contact; the screen then shows a
		// toast and closes without attaching the spinner listener.
		if (initData()) {
			initListener();
		} else {
			ToastUtils.shortToast("TA不是您的好友");
			finish();
		}

	}
	@Override
	protected void onStart() {
		super.onStart();
		// Binding follows the started state. The service is bound when the screen starts and
		// unbound when it stops, so each bind is paired with one unbind.
		bindMService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindMService();
	}
	/**
	 * BIND_AUTO_CREATE starts the service if it is not already running.
	 */
	private void bindMService() {
		Intent in = new Intent(this,MService.class);
        bindService(in, serviceConnection, BIND_AUTO_CREATE);
	}
	
	private void unbindMService() {
		unbindService(serviceConnection);
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // The dialog reference is cleared once the Activity is destroyed and no longer the
	    // service's callback.
	    if (mService != null) {
	        mService.unRegisterCallback(this);
	    }
	    dialog = null;
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    if(MainApplication.BackPressCallbacks.size()>0) {
		   for(BackPressCallback backPressCallback :MainApplication.BackPressCallbacks) {
		       backPressCallback.resume();
		   }
	   }
	}
	@Override
	protected void onPause() {
	    super.onPause();
	   if(MainApplication.BackPressCallbacks.size()>0) {
		   for(BackPressCallback backPressCallback :MainApplication.BackPressCallbacks) {
		       backPressCallback.pause();
		   }
	   }
	}
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Registering here makes the service call send with connection states; if the service
			// reports it is not active, it logs in again with the stored credentials.
			mService = ((MService.MyBinder) service).getService();
			 mService.registerCallback(FriendDetailActivity.this);
			if (!mService.isActive()) {
				mService
					.login(SharePrefrenceUtil.getUserId(), SharePrefrenceUtil.getPassword());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService.unRegisterCallback();
			mService = null;
		}
	};
	
	@Override
	public void send(int connectState, String season) {
		LogUtils.e("FriendActivity-----", season);
	    switch (connectState) {
		case MService.unConnection:
		    if (dialog.isShowing())
				dialog.dismiss();
			// A reason containing "(conflict)" means the account was signed in elsewhere, and it
			// gets its own message; any other disconnect asks the user to log in again.
			if (season.contains("(conflict)")) {
			    ToastUtils.shortToast("此账号已在别处登录，你已被迫下线！");
			} else
				ToastUtils.shortToast("当前账号出现异常，请重新登录");
		    break;
		case MService.Connecting:
		    if (!dialog.isShowing())
			dialog.show();
		    break;
		case MService.Conectioned:
		    if (dialog.isShowing())
			dialog.dismiss();
		    ToastUtils.shortToast("已连接到服务器");
		    break;
	    }
	}
	/**
	 * 初始化监听器
	 */
	private void initListener() {
		sp_group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
				// The position indexes groupsList directly because the adapter was built from that
				// same array.
				selectedGroup = groupsList[position];
				Log.e("selectedGroup----", selectedGroup + "");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private boolean initData() {
		boolean flag = false;
		// getEntry returns null for a jid that is not in the roster, and that makes initData
		// return false.
		mRoster = XMPPConnectionManger.conn.getRoster();
		friendJid = getIntent().getStringExtra("jid");
		if (mRoster.getEntry(friendJid) != null) {
			mFriendManager = FriendManager.getInstance();
			Collection<RosterGroup> entriesGroup = XMPPConnectionManger.conn.getRoster().getGroups();
			Iterator<RosterGroup> iterator = entriesGroup.iterator();
			// There is one slot more than the roster's group count for the default entry; for
			// example, groups "Work" and "Family" give ["我的好友", "Work", "Family"].
			groupsList = new String[entriesGroup.size() + 1];
			groupsList[0] = "我的好友";
			int j = 1;
			while (iterator.hasNext()) {
				RosterGroup group = iterator.next();
				groupsList[j] = group.getName();
				j++;
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					FriendDetailActivity.this,
					android.R.layout.simple_spinner_dropdown_item, groupsList);
			sp_group.setAdapter(adapter);
			initInfo();
			flag = true;
		}
		return flag;
	}

	/**
	 * 初始化界面 更新界面
	 */
	private void initInfo() {
		try {
			// The current group must be found before setSelection so the spinner opens on the
			// contact's real group.
			mNowGroupIndex = getWhichGroup(friendJid);
			sp_group.setSelection(mNowGroupIndex);
			VCard vCard = new VCard();
			// Registers the parser for the vCard element in the vcard-temp namespace so the reply
			// to vCard.load is read into the VCard; load waits for the server and throws
			// XMPPException on failure.
			ProviderManager.getInstance().addIQProvider("vCard", "vcard_temp",
					new VCardProvider());
			vCard.load(XMPPConnectionManger.conn, friendJid);
			emailHome = vCard.getEmailHome();
			phoneHome = vCard.getEmailWork();
			String name = vCard.getNickName();
			String company = vCard.getOrganization();
			byte[] image = vCard.getAvatar();
			et_email.setText(emailHome == null ? "无" : emailHome );
			et_phoneNum.setText(phoneHome == null ? "无" : phoneHome);
			// Without a nickname, the part of the jid before "@" is shown (for example
			// "alice@host" becomes "alice"), and the account field is hidden because the name
			// already shows it.
			tv_name.setText(name == null ? friendJid.substring(0, friendJid.indexOf("@")) : name);
			et_company.setText(company == null ? "无" : company);
			tv_account.setVisibility(name == null ? View.GONE : View.VISIBLE);
			tv_account.setText(friendJid);
			String imagePath = null;
			if (image == null) {
				civ_Avatar.setImageResource(R.mipmap.default_avatar_friend);
			} else {
				// decodeByteArray returns null for bytes it cannot decode; in that case nothing is
				// written to disk and the database is not touched.
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				civ_Avatar.setImageBitmap(bitmap);
				if(bitmap!=null){
					// The avatar is cached as a PNG named jid + ".png" under FileUtil.avatarPath;
					// an existing file is deleted and created again, so the cache holds the latest
					// vCard image.
					File file = new File(FileUtil.avatarPath, friendJid + ".png");
					if (file.exists()) {
						file.delete();
						File avatarFile = new File(FileUtil.avatarPath, friendJid + ".png");
						avatarFile.createNewFile();
						try (FileOutputStream fos =new FileOutputStream(avatarFile)) {
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							imagePath = avatarFile.getAbsolutePath();
							fos.flush();
						}
					} else {
						file.createNewFile();
						try (FileOutputStream fos =new FileOutputStream(file)) {
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							imagePath = file.getAbsolutePath();
							fos.flush();
						}
					}
					// Stores the cached file's path in friendAvatar for the friend row whose jid
					// matches, so other screens can read the avatar from the database.
					ContentValues values = new ContentValues();
					values.put("friendAvatar", imagePath);
					DbUtils.getInstance(MainApplication.mcontext).db.update("friend", values, "jid = ?", new String[]{friendJid});
				}
			}
			// A missing remark is shown as "无", and the save handler checks for that same text so
			// the placeholder is not written back.
			String reMark = mFriendManager.getReMark(friendJid);
			et_remark.setText(reMark == null ? "无" : reMark);
		} catch (XMPPException e) {
			ToastUtils.shortToast("获取好友资料失败");
		} catch (IOException e) {
			ContentValues values = new ContentValues();
			values.put("friendAvatar", "");
			DbUtils.getInstance(MainApplication.mcontext).db.update("friend", values, "jid = ?", new String[]{friendJid});
		}
	}

	// 更新信息按钮 和删除按钮的点击监听
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_phoneNum:
			new AlertDialog.Builder(this)
				.setMessage("给TA打电话").setPositiveButton(R.string.ensure, new
				DialogInterface.OnClickListener() {
					
					@Override	
					public void onClick (DialogInterface dialog,int which){
					
						// Calling needs a non-empty number and CALL_PHONE granted to the app
						// package; otherwise a toast explains why nothing happens.
						if (TextUtils.isEmpty(phoneHome) == false) {
							if (getPackageManager().
								checkPermission("android.permission.CALL_PHONE","com.zs.chat") == PackageManager.PERMISSION_GRANTED) {
				
								startActivity(new Intent("android.intent.action.CALL",
									Uri.parse("tel:" + phoneHome)));
							}else {
								ToastUtils.shortToast("请在手机设置中授予拨打电话权限");
							}
					
						} else {
							ToastUtils.shortToast("号码为空");
						}
					}
				
				}).setNegativeButton (R.string.unsure, new DialogInterface.OnClickListener () {
					
					@Override	
					public void onClick (DialogInterface dialog,int which){
						dialog.dismiss();
					}
				
				}).show();
				
					
			break;
		case R.id.btn_resize:
			// Saving is attempted only with a connected and authenticated connection; otherwise
			// the click does nothing.
			if (XMPPConnectionManger.conn != null && XMPPConnectionManger.conn.isConnected()
					&& XMPPConnectionManger.conn.isAuthenticated()) {
				if (!dialog.isShowing())
					dialog.show();
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String remark = et_remark.getText().toString().trim();
							// Skipping "无" keeps the displayed placeholder from being saved as a
							// real remark.
							if (!"无".equals(remark))
								mFriendManager.updateRemark(friendJid, remark);
							moveRoster(friendJid, selectedGroup);
							// UPDATE_SUCCESS and FINISH are queued in this order, so the success
							// toast shows before the screen closes; on XMPPException only
							// UPDATE_FAILED is sent and the screen stays open.
							mHandler.sendEmptyMessage(UPDATE_SUCCESS);
							mHandler.sendEmptyMessage(FINISH);
						} catch (XMPPException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(UPDATE_FAILED);
						}
					}
				}).start();
			}
			break;
		case R.id.btn_delfriend:
			if (XMPPConnectionManger.conn != null && XMPPConnectionManger.conn.isConnected()
					&& XMPPConnectionManger.conn.isAuthenticated()) {
				try {
					// Deletion runs on the calling thread. After the refresh broadcast,
					// FLAG_ACTIVITY_CLEAR_TOP returns to MainActivity and clears the activities
					// above it if MainActivity is already in the task.
					removeRosterEntry(friendJid);
					Intent mIntent = new Intent();
					mIntent.setAction("FriendDetailActivity");
					mIntent.putExtra("refresh", true);
					sendBroadcast(mIntent);
					Intent mainIntent = new Intent(FriendDetailActivity.this,
							MainActivity.class);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
				} catch (XMPPException e) {
					ToastUtils.shortToast("删除失败");
				}
			}
			break;

		case R.id.iv_back:
			finish();
			break;
		}
	}

	/**
	 * 移动好友到选定的分组
	 *
	 * @param userName 好友的jid
	 * @param groupName 目标分组名
	 * @throws XMPPException .
	 */
	private void moveRoster(String userName, String groupName) throws XMPPException {
		// If the chosen group equals the current one, nothing is sent. The default entry
		// re-creates the contact with no groups. Any other name re-creates it with only that group
		// and keeps its roster name; for example, moving from "Work" to "Family" leaves the
		// contact in "Family" only.
		if ((groupsList[mNowGroupIndex]).equals(groupName)) {
			LogUtils.e("FriendDetailActivity ------", "分组还是同一个没变");
		} else {
			if (groupsList[0].equals(groupName)) {
				LogUtils.e("FriendDetailActivity ------", "移到默认分组去");
				mRoster.createEntry(userName, mRoster.getEntry(userName).getName(), null);
			} else {
				mRoster.createEntry(userName, mRoster.getEntry(userName).getName(), new String[]{groupName});
			}
		}
	}

	/**
	 * 获取RosterGroup
	 */
	private RosterGroup getRosterGroup(String groupName) {
		// A missing group is created when the name is non-empty; an empty name that matches no
		// group returns null.
		RosterGroup group = mRoster.getGroup(groupName);
		if (groupName.length() > 0 && group == null) {
			group = mRoster.createGroup(groupName);
		}
		return group;
	}

	/**
	 * 将RosterEntry从分组中删除,如果一个RosterEntry只位于一个分组中,这条
	 * RosterEntry就不属于任何分组了,它就成了未分组的RosterEntry了(类似QQ的陌生人)
	 */
	private void removeRosterEntryFromGroups(RosterEntry rosterEntry) {
		// Every group listed for the entry is removed in turn; a failure on one group is only
		// printed, and the loop goes on to the next.
		Collection<RosterGroup> oldGroups = rosterEntry.getGroups();
		for (RosterGroup group : oldGroups) {
			removeRosterEntryFromGroup(group, rosterEntry);
		}
	}

	private void removeRosterEntryFromGroup(RosterGroup group, RosterEntry rosterEntry) {
		try {
			group.removeEntry(rosterEntry);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除用户的RosterEntry
	 */
	private void removeRosterEntry(String user) throws XMPPException {
		// The roster is read again from the current connection; a jid with no entry is ignored
		// without error.
		mRoster = XMPPConnectionManger.conn.getRoster();
		RosterEntry entry = mRoster.getEntry(user);
		if (null != entry) {
			mRoster.removeEntry(entry);
		}
	}

	/**
	 * 查找friendJid位于哪个分组,返回在分组数组中的index
	 *
	 * @return index
	 */
	public int getWhichGroup(String friendJid) {
		// The scan starts at index 1 and returns the first roster group that contains the contact;
		// if none does, it returns 0, the default entry. For example, with ["我的好友", "Work",
		// "Family"] and the contact in "Family", it returns 2.
		int i = 0;
		for (i = 1; i < groupsList.length; i++) {
			RosterGroup group = getRosterGroup(groupsList[i]);
			RosterEntry entry = mRoster.getEntry(friendJid);
			if (group.contains(entry)) {
				LogUtils.e("FriendDetailActivity ------", "当前分组是：" + groupsList[i]);
				return i;
			}
		}
		LogUtils.e("FriendDetailActivity ------", "当前分组是：" + groupsList[0]);
		return 0;
	}
}
