/*
 * Lets a signed-in user search the XMPP server's user directory by username and send a roster
 * request to one of the results. A search refills mSearchResults in place, leaving out the user's
 * own JID and anyone already on the roster. A row's apply button calls back into apply, which
 * locks the search controls and shows a panel of group names read from the local myGroup table.
 * Group taps go through updateGroupList, confirm creates the roster entry, and cancel or confirm
 * call reset to unlock the search again.
 */
package com.zs.chat.Activity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zs.chat.Adapter.GroupSelectAdapter;
import com.zs.chat.Adapter.SearchFriendAdapter;
import com.zs.chat.Base.BaseActivity;
import com.zs.chat.Beans.MyRosterGroup;
import com.zs.chat.Beans.SerarchFriendBean;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.Database.DbHelper;
import com.zs.chat.Manager.FriendManager;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.R;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Session;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;

/**
 * Implements SearchFriendAdapter.ClickCallBack, so a result row reports its JID and its own Button
 * back to this activity through apply.
 */
public class FindFriendactivity extends BaseActivity implements SearchFriendAdapter.ClickCallBack {
    private ImageView iv_search;
    private ListView lv_searchResult;
    private LinearLayout iv_noFriend;
    private EditText et_inputNumber;
    private LinearLayout ll_showResult;
    private ListView lv_myGroupList;
    private EditText et_checkMessage;
    private Button btn_cancel;
    private Button btn_confirm;
    private GroupSelectAdapter mGroupSelectAdapter;
    private List<MyRosterGroup> mMyRosterGroups;
    /**
     * The adapter is built on this same list, so results are cleared and added in place rather
     * than replaced, or the adapter would keep showing the old list.
     */
    private List<SerarchFriendBean> mSearchResults = new ArrayList<>();
    private SearchFriendAdapter mSearchFriendAdapter;
    /**
     * Index into mMyRosterGroups of the last tapped group, or -1 when no group has been tapped
     * since the panel opened or since reset.
     */
    private int lastClick = -1;
    /**
     * Set by apply and read by confirm; reset leaves both fields as they are.
     */
    private String addFriendJid = null;
    private Button applyButton;

    @Override
    public View setCreateView() {
        View view = View.inflate(this, R.layout.activity_findfriend, null);
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells every registered BackPressCallback that the screen is visible again; onPause sends
        // the matching pause.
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
    public void loadView() {
        et_inputNumber = (EditText) findViewById(R.id.et_inputNumber);
        iv_search = (ImageView) findViewById(R.id.iv_search);
        iv_noFriend = (LinearLayout) findViewById(R.id.iv_nofriendfound);
        lv_searchResult = (ListView) findViewById(R.id.lv_findFriend);
        ll_showResult = (LinearLayout) findViewById(R.id.ll_showResult);
        lv_myGroupList = (ListView) findViewById(R.id.lv_mygrouplist);
        et_checkMessage = (EditText) findViewById(R.id.et_checkMessage);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        iv_search.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        mSearchFriendAdapter = new SearchFriendAdapter(this, mSearchResults, this);
        lv_searchResult.setAdapter(mSearchFriendAdapter);
        // Group rows toggle their selection instead of acting at once; the choice only takes
        // effect on confirm.
        lv_myGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                updateGroupList(i);
            }
        });
    }

    @Override
    public void loadData() {
        isShowBackIcon(true);
        isShowRight(false);
        setMiddleTitlt(getResources().getString(R.string.add_friend));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_search:
                String keyword = et_inputNumber.getText().toString();
                // The keyboard is hidden before the connection check, so it closes even when the
                // search then does nothing.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_inputNumber.getWindowToken(), 0);
                // Without an authenticated connection the search button does nothing, with no
                // message, and the current results stay on screen.
                if (XMPPConnectionManger.conn != null && XMPPConnectionManger.conn.isConnected() && XMPPConnectionManger.conn.isAuthenticated()) {
                    if (TextUtils.isEmpty(keyword)) {
                        ToastUtils.shortToast("账号不能为空");
                        return;
                    }
                    // A failed search returns null and an empty one returns an empty list; both
                    // show the not-found view and hide the list.
                    mSearchResults.clear();
                    List<SerarchFriendBean> results = searchFriend(keyword);
                    if (results != null && results.size() > 0) {
                        mSearchResults.addAll(results);
                        iv_noFriend.setVisibility(View.GONE);
                        lv_searchResult.setVisibility(View.VISIBLE);
                        mSearchFriendAdapter.notifyDataSetChanged();
                    } else {
                        iv_noFriend.setVisibility(View.VISIBLE);
                        lv_searchResult.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.btn_cancel:
                reset();
                break;
            case R.id.btn_confirm:
                if (XMPPConnectionManger.conn != null && XMPPConnectionManger.conn.isConnected() && XMPPConnectionManger.conn.isAuthenticated()) {
                    FriendManager friendManager = FriendManager.getInstance();
                    // A group is used only if one was tapped and is still checked. Tapping group 2
                    // twice leaves lastClick at 2 with mIsChecked false, so the request goes out
                    // with no group.
                    if (lastClick != -1 && mMyRosterGroups.get(lastClick).mIsChecked) {
                        try {
                            // The group with this default name is sent as no group (a null array),
                            // and any other group goes as a one-element array of group names.
                            if ("我的好友".equals(mMyRosterGroups.get(lastClick).gropupName)) {
                                friendManager.getRoster().createEntry(addFriendJid, "", null);
                            } else {
                                friendManager.getRoster().createEntry(addFriendJid, "", new String[]{mMyRosterGroups.get(lastClick).gropupName});
                            }
                            ToastUtils.shortToast("添加好友请求发送成功");
                            reset();
                            // reset has already run, but applyButton still points to the tapped
                            // row's button, which is relabelled and greyed to show the request was
                            // sent.
                            applyButton.setText("已申请");
                            applyButton.setBackgroundColor(getResources().getColor(R.color.littlegray));
                        } catch (XMPPException e) {
                            e.printStackTrace();
                            ToastUtils.shortToast("添加好友请求发送失败");
                            reset();
                            break;
                        }

                    } else {
                        try {
                            friendManager.getRoster().createEntry(addFriendJid, "", null);
                            ToastUtils.shortToast("添加好友请求发送成功");
                            applyButton.setText("已申请");
                            applyButton.setBackgroundColor(getResources().getColor(R.color.littlegray));
                            reset();
                        } catch (XMPPException e) {
                            e.printStackTrace();
                            ToastUtils.shortToast("添加好友请求发送失败");
                            reset();
                            break;
                        }

                    }
                    // Result code 200 is set once a request went out; a failed createEntry
                    // leaves the result as it was.
                    setResult(200);

                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed while the group panel shows, so the panel can only close through
        // cancel or confirm.
        if (keyCode == KeyEvent.KEYCODE_BACK && ll_showResult.getVisibility() == View.VISIBLE) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drops the group selection and unlocks the search controls so another search or apply can
     * follow.
     */
    private void reset() {
        ll_showResult.setVisibility(View.GONE);
        lv_searchResult.setEnabled(true);
        mGroupSelectAdapter = null;
        lastClick = -1;
        mMyRosterGroups = null;
        iv_search.setEnabled(true);
        et_inputNumber.setEnabled(true);
    }

    private List<SerarchFriendBean> searchFriend(String userName) {
        List<SerarchFriendBean> listUser = new ArrayList<>();
        try {
            // The search service is addressed as "search." plus the server's service name, so a
            // service named chat.local is queried at search.chat.local.
            UserSearchManager search = new UserSearchManager(XMPPConnectionManger.conn);
            Form searchForm;
            searchForm = search.getSearchForm("search."
                    + XMPPConnectionManger.conn.getServiceName());

            Form answerForm = searchForm
                    .createAnswerForm();
            // Asks the service to match the keyword against the Username field.
            answerForm.setAnswer("Username", true);
            answerForm.setAnswer("search", userName);

            ReportedData data = search.getSearchResults(answerForm, "search." + XMPPConnectionManger.conn.getServiceName());

            Iterator<ReportedData.Column> it = data.getColumns();

            ReportedData.Column column;
            while (it.hasNext()) {
                column = it.next();
                column.getVariable(); // 变量
                column.getLabel(); // 标签
                column.getType();

            }
            // Each row gives the first value of its Username, jid and name columns. A row is kept
            // only if its jid differs from the stored own JID and has no roster entry yet.
            Iterator<ReportedData.Row> rows = data.getRows();
            while (rows.hasNext()) {
                ReportedData.Row row = rows.next();
                Session session = new Session();
                session.setFrom(row.getValues("Username").next().toString());
                String jid = row.getValues("jid").next().toString();
                if (!jid.equals(SharePrefrenceUtil.getJid()) && XMPPConnectionManger.conn.getRoster().getEntry(jid) == null) {
                    String name = row.getValues("Username").next().toString();
                    String nickName = row.getValues("name").next().toString();
                    // Results carry no avatar; the bean always gets a null bitmap.
                    Bitmap bitmap = null;
                    SerarchFriendBean bean = new SerarchFriendBean(name, nickName, bitmap);
                    listUser.add(bean);
                }
            }
        } catch (XMPPException e) {
            // Null, not an empty list, marks a failed query; the caller treats both as no results.
            listUser = null;
            e.printStackTrace();
        }
        return listUser;
    }

    private List<MyRosterGroup> getGroups() {
        List<MyRosterGroup> grouplist = null;
        XMPPConnection con = XMPPConnectionManger.conn;
        // Returns null when there is no connection. Otherwise it returns one unchecked
        // MyRosterGroup for each row of myGroup, and closes the cursor and helper before
        // returning.
        if (con != null) {
            con.getRoster();
            DbHelper dbHelper = new DbHelper(MainApplication.mcontext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("myGroup", null, null, null, null, null, null);
            grouplist = new ArrayList<>();
            while (cursor.moveToNext()) {
                String groupName = cursor.getString(cursor.getColumnIndex("myGroupName"));
                grouplist.add(new MyRosterGroup(groupName, false));
            }
            cursor.close();
            dbHelper.close();
        }
        return grouplist;
    }

    @Override
    public void apply(String jid, Button button) {
        // Disabling the result list and the search input keeps the chosen JID and button fixed
        // until reset.
        lv_searchResult.setEnabled(false);
        mMyRosterGroups = getGroups();
        mGroupSelectAdapter = new GroupSelectAdapter(this, mMyRosterGroups);
        lv_myGroupList.setAdapter(mGroupSelectAdapter);
        ll_showResult.setVisibility(View.VISIBLE);
        addFriendJid = jid;
        applyButton = button;
        iv_search.setEnabled(false);
        et_inputNumber.setEnabled(false);

    }

    /**
     * Keeps at most one group checked. With lastClick at 1 and group 1 checked, tapping 3 unchecks
     * 1, checks 3 and sets lastClick to 3; tapping 3 again unchecks it.
     */
    public void updateGroupList(int i) {
        if (lastClick == -1) {
            mMyRosterGroups.get(i).mIsChecked = !mMyRosterGroups.get(i).mIsChecked;
        } else {
            if (lastClick == i) {
                mMyRosterGroups.get(i).mIsChecked = !mMyRosterGroups.get(i).mIsChecked;
            } else {
                mMyRosterGroups.get(lastClick).mIsChecked = false;
                mMyRosterGroups.get(i).mIsChecked = !mMyRosterGroups.get(i).mIsChecked;
            }
        }
        lastClick = i;
        mGroupSelectAdapter.notifyDataSetChanged();
    }
}
