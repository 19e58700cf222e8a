/*
 * Hosts three tab fragments in one container and switches them through a radio group: every tab
 * already added is hidden, then the chosen one is added on first use and shown, all in one
 * transaction. loadData starts MService and a broadcast receiver, and onStart and onStop bind and
 * unbind the service. The connection callback registers this screen, so send can turn connection
 * states into a loading dialog and toasts. The top-right icon opens a clear-history dialog on the
 * recent tab or a popup of friend and group actions on the contacts tab. Both forward to handlers
 * supplied through the two setters, and receiver broadcasts toggle the unread badge or finish the
 * screen.
 */
package com.zs.chat.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Callback.ContactsEventHandler;
import com.zs.chat.Callback.IConnectionCallBack;
import com.zs.chat.Callback.RecentChatEventHandler;
import com.zs.chat.Fragment.ContactsFragment;
import com.zs.chat.Fragment.OAFragment;
import com.zs.chat.Fragment.RecentChatFragment;
import com.zs.chat.R;
import com.zs.chat.Service.MService;
import com.zs.chat.Utils.ChatUtils;
import com.zs.chat.Utils.GlideRoundTransform;
import com.zs.chat.Utils.LoadingUtils;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;

/**
 * Main screen with three tabs (recent chats, contacts, OA) held in one container. It binds to
 * MService while it is started and turns its connection states into a loading dialog and
 * toasts.
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, IConnectionCallBack {

	/**
	 * Broadcast action on which Receiver finishes this screen.
	 */
	public static final String finishAction = "mainActivityFinish";

	private TextView tv_red;
	private PopWindowOnClick click;
	/**
	 * Each tab fragment stays null until its tab is first selected; it is then added once and
	 * afterwards only hidden or shown.
	 */
	private Fragment ContactsFragm = null, RecentChatFragm = null,OAFragm=null;
	private PopupWindow popupWindow;
	/**
	 * Transaction of the current setSelect call; hideFragments works on it, so it must be begun
	 * before hideFragments runs.
	 */
	private FragmentTransaction ft;
	private RadioGroup group_main;
	private RecentChatEventHandler recentChatEventHandler;
	private ContactsEventHandler mainEventHandler;
	private Receiver receiver;
	/**
	 * Loading dialog that send shows while MService reports Connecting; it is nulled in onDestroy.
	 */
	private Dialog dialog;
	/**
	 * Set when the binding connects and cleared on an unexpected disconnect; it stays null until
	 * the first bind completes.
	 */
	private MService mService;

	/**
	 * Handler for the clear-history confirmation; it is called without a null check, so it must be
	 * set before that dialog's positive button is pressed.
	 */
	public void setRecentChatEventHandler(RecentChatEventHandler recentChatEventHandler) {
		this.recentChatEventHandler = recentChatEventHandler;
	}

	/**
	 * Handler for the three contacts-popup actions; it is used without a null check, so it must be
	 * set before the popup is used.
	 */
	public void setMainEventHandler(ContactsEventHandler mainEventHandler) {
		this.mainEventHandler = mainEventHandler;
	}

	@Override
	public View setCreateView() {
		View view = View.inflate(this, R.layout.activity_main, null);
		return view;
	}

	@Override
	public void loadView() {
		group_main = (RadioGroup) findViewById(R.id.group_main);
		// The listener is attached before the recent button is checked, so that check fires
		// onCheckedChanged and adds and shows the recent tab at startup.
		group_main.setOnCheckedChangeListener(this);
		tv_red = (TextView) findViewById(R.id.tv_red);
		((RadioButton) findViewById(R.id.btn_recent_chat)).setChecked(true);
		// Created once here, so send shows and dismisses the same dialog each time.
		dialog = LoadingUtils.createDialog(this);
	}

	@Override
	public void loadData() {
		hiddenMiddleTitlt();
		isShowBackIcon(false);
		isShowRight(true);
		setRightImageRes(R.mipmap.clear_chat);
		registerReceiver();
		// Started as well as bound, so the service keeps running after the unbind in onStop.
		startService(new Intent(this, MService.class));
		showUserAvatar();
		requestPermissions();
	}

	private void requestPermissions() {
		// Asks for both storage permissions if either one is missing; the runtime request exists
		// only from API 23 (M), and below that nothing is asked.
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, RECORD_STORAGE);
		}
	}

	/**
	 * Request code that ties this request to its case in onRequestPermissionsResult.
	 */
	private static final int RECORD_STORAGE = 204;

	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
		switch (permsRequestCode) {
			case RECORD_STORAGE: {
				// a cancelled request delivers empty result arrays
				boolean readAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				// Index 1 holds write because the request lists read first and write second.
				boolean writeAccepted = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;

				// Both permissions must be granted; otherwise a toast asks the user to turn on
				// storage permission in settings.
				if (readAccepted && writeAccepted) {

				} else {
					Toast.makeText(this, "请在设置中开启存储空间权限", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bound while the screen is started and unbound when it stops, so a dialog taking the
		// window's focus neither unbinds it nor logs in again when it closes.
		bindMService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindMService();
	}

	private void showUserAvatar() {
		// Reloads the saved avatar path on every call, drawing it with rounded corners and falling
		// back to the default image; onResume calls it again, so a changed path shows on return.
		Glide.with(this).load(SharePrefrenceUtil.getAvatarPath()).error(R.mipmap.default_avatar).fitCenter()
				.transform(new GlideRoundTransform(this, 48)).into(iv_main_avatar);
	}

	/**
	 * 隐藏所有的Fragment
	 */
	private void hideFragments() {
		if (ContactsFragm != null) {
			ft.hide(ContactsFragm);
		}
		if (RecentChatFragm != null) {
			ft.hide(RecentChatFragm);
		}
		if(OAFragm!=null){
			ft.hide(OAFragm);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
			case R.id.btn_recent_chat:
				setSelect(0);
				break;
			case R.id.btn_contacts:
				setSelect(1);
				break;
			case R.id.btn_oa:
				setSelect(2);
				break;
		}
	}

	/**
	 * Begins a transaction, hides all existing tabs, then adds the chosen fragment on first use
	 * and shows it. For example, choosing 1 for the first time adds ContactsFragment and hides
	 * RecentChatFragment. Coming from onCheckedChanged the matching button is already checked, so
	 * checking it again fires no second change.
	 */
	private void setSelect(int i) {
		FragmentManager fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		hideFragments();
		switch (i) {

			case 0://最近会话
				if (RecentChatFragm == null) {
					RecentChatFragm = new RecentChatFragment();
					ft.add(R.id.layout_main, RecentChatFragm);
				}
				ft.show(RecentChatFragm);
				((RadioButton) findViewById(R.id.btn_recent_chat)).setChecked(true);

				// The right icon follows the tab: clear-chat on recent, invite on contacts, hidden
				// on OA; onClick picks its action from whichever button is checked.
				isShowRight(true);
				setRightImageRes(R.mipmap.clear_chat);

				break;
			case 1://通讯录
				if (ContactsFragm == null) {
					ContactsFragm = new ContactsFragment();
					ft.add(R.id.layout_main, ContactsFragm);
				}
				ft.show(ContactsFragm);
				((RadioButton) findViewById(R.id.btn_contacts)).setChecked(true);

				isShowRight(true);
				setRightImageRes(R.mipmap.bg_invite);
				break;
			case 2://OA
				if(OAFragm==null){
					OAFragm=new OAFragment();
					ft.add(R.id.layout_main,OAFragm);
				}
				ft.show(OAFragm);
				((RadioButton) findViewById(R.id.btn_oa)).setChecked(true);
				isShowRight(false);
				break;
		}
		ft.commit();
	}

	/**
	 * Builds a new popup on each open, with its three items sharing one PopWindowOnClick, and
	 * drops it below the anchor, shifted 30 dp left and 10 dp down. It is focusable and has a
	 * background, so a touch outside dismisses it.
	 */
	private void initPopWindow(View dianji) {

		View view = LayoutInflater.from(this).inflate(R.layout.popuwindowbyself, null);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(view);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		click = new PopWindowOnClick();
		view.findViewById(R.id.textView1).setOnClickListener(click);
		view.findViewById(R.id.textView2).setOnClickListener(click);
		view.findViewById(R.id.textView3).setOnClickListener(click);
		popupWindow.showAsDropDown(dianji, -ChatUtils.dp2px(this, 30), ChatUtils.dp2px(this, 10));

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// The avatar opens MineActivity sliding in from the left. The more icon acts according to
		// the checked tab, and on OA neither branch matches, so it does nothing.
		switch (v.getId()) {

			case R.id.iv_main_avatar:
				startActivity(new Intent(this, MineActivity.class));
				overridePendingTransition(R.anim.in_from_left, 0);
				break;
			case R.id.iv_more:
				boolean isLastMessage = ((RadioButton) findViewById(R.id.btn_recent_chat)).isChecked();
				if (isLastMessage) {
					new AlertDialog.Builder(this).setTitle(R.string.clear_recent_title).setMessage(R.string.clear_recent)
							.setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									recentChatEventHandler.clearHistoryMessageEvent();
								}
							}).setNegativeButton(R.string.unsure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();

				} else {
					boolean contactsChecked = ((RadioButton) findViewById(R.id.btn_contacts)).isChecked();
					if (contactsChecked) {
						// A second click on the icon while the popup is showing closes it instead
						// of opening another.
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						} else {
							initPopWindow(v);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Routes popup item clicks: the first two forward to mainEventHandler, and the third asks for
	 * a group name in a dialog. Every item dismisses the popup; for the third this happens right
	 * after the name dialog opens, not when it closes.
	 */
	class PopWindowOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.textView1:
					// 添加好友
					mainEventHandler.showPopWindowToFindFriendEvent();
					popupWindow.dismiss();
					break;
				case R.id.textView2:
					// 发起群聊
					mainEventHandler.showPopWindowToCreateGroupChatEvent();
					popupWindow.dismiss();
					break;
				case R.id.textView3:
					//创建群组
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("请输入小组名称");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					final EditText editText = new EditText(MainActivity.this);
					builder.setView(editText);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String shuru = editText.getText().toString().trim();
							// A blank or whitespace-only name shows a toast, and the dialog closes
							// with nothing created; otherwise the trimmed name is forwarded.
							if (TextUtils.isEmpty(shuru)) {
								ToastUtils.showToast(MainActivity.this, "请输入小组名");
							} else {
								mainEventHandler.showPopWindowToCreateGroup(shuru);
							}
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
					popupWindow.dismiss();
					break;
			}
		}
	}

	/**
	 * On connect it takes the service from the binder, registers this screen for send callbacks,
	 * and logs in with the saved user id and password only if the service is not already active.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called only when the service dies unexpectedly, not on unbindService, so the
			// callback stays registered after a normal unbind, until onDestroy.
			mService.unRegisterCallback();
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MService.MyBinder) service).getService();
			mService.registerCallback(MainActivity.this);
			if (!mService.isActive())
				mService.login(SharePrefrenceUtil.getUserId(), SharePrefrenceUtil.getPassword());
		}
	};

	/**
	 * Maps connection states. unConnection hides the dialog and shows a forced-offline toast when
	 * the reason contains "(conflict)", or a re-login toast otherwise. Connecting shows the dialog
	 * once, and Conectioned hides it and toasts that the server is connected. Any other value is
	 * only logged, and season must be non-null because contains is called on it.
	 */
	@Override
	public void send(int connectState, String season) {
		//连接状态
		LogUtils.e("MainActivity-----", season);
		switch (connectState) {
			case MService.unConnection:
				if(dialog.isShowing())
					dialog.dismiss();
				if(season.contains("(conflict)"))
					ToastUtils.shortToast("此账号已在别处登录，你已被迫下线！");
				else
					ToastUtils.shortToast("当前账号出现异常，请重新登录");
				break;
			case MService.Connecting:
				if(!dialog.isShowing()){
					dialog.show();
				}
				break;
			case MService.Conectioned:
				if(dialog.isShowing())
					dialog.dismiss();
				ToastUtils.shortToast("已连接到服务器");
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		showUserAvatar();
		// Every callback in MainApplication's shared list is resumed here and paused in onPause,
		// following this screen's foreground state.
		if (MainApplication.BackPressCallbacks.size() > 0) {
			for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
				backPressCallback.resume();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (MainApplication.BackPressCallbacks.size() > 0) {
			for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
				backPressCallback.pause();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the receiver registered in loadData.
		unregisterReceiver();
		// The service stops calling send on this screen before dialog is nulled here.
		if (mService != null)
			mService.unRegisterCallback(this);
		dialog = null;
	}

	private void bindMService() {
		Intent in = new Intent(this, MService.class);
		// BIND_AUTO_CREATE creates the service if it is not running yet.
		bindService(in, serviceConnection, BIND_AUTO_CREATE);
	}

	private void unbindMService() {
		unbindService(serviceConnection);
	}

	/**
	 * Listens for the two badge actions and finishAction; the receiver stays registered until
	 * onDestroy, so badge updates arrive while the screen is stopped too.
	 */
	private void registerReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zs.chat.show");
		filter.addAction("com.zs.chat.hide");
		filter.addAction(finishAction);
		registerReceiver(receiver, filter);
	}

	private void unregisterReceiver() {
		unregisterReceiver(receiver);
	}

	/**
	 * show makes the badge visible and sets its text from the "count" string extra, hide makes it
	 * INVISIBLE so it keeps its space, and finishAction closes the screen.
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "com.zs.chat.show")) {
				if (tv_red.getVisibility() != View.VISIBLE)
					tv_red.setVisibility(View.VISIBLE);
				String count = intent.getStringExtra("count");
				tv_red.setText(count);
			} else if (TextUtils.equals(intent.getAction(), "com.zs.chat.hide")) {
				if (tv_red.getVisibility() == View.VISIBLE)
					tv_red.setVisibility(View.INVISIBLE);
			} else if (TextUtils.equals(intent.getAction(), finishAction)) {
				finish();
			}
		}
	}
}
