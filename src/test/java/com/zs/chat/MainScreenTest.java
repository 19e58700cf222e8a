/*
 * Exercises the main screen after a real login, using Robolectric shadows to check its tabs, its
 * title-bar "more" icon, the unread badge, the avatar shortcut and the add-menu popup. The tap,
 * popup and started helpers are building blocks for menu and newGroup, which chain them to open
 * the popup, pick an item and fill the group-name dialog. The started helper is package-visible
 * and is reused by MeTest. Assertions read the newest dialog, popup or started intent, so each
 * check must follow the action it is meant to observe.
 */
package com.zs.chat;

import static com.zs.chat.LoginTest.toastSaid;
import static com.zs.chat.RecentChatsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.zs.chat.Activity.CreateGroupChatActivity;
import com.zs.chat.Activity.FindFriendactivity;
import com.zs.chat.Activity.MainActivity;
import com.zs.chat.Activity.MineActivity;
import com.zs.chat.start.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTestBase {

    /**
     * Host.idle() runs after the click so that work the click posts has happened before the caller
     * asserts on views.
     */
    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * Only the newest popup the application has shown is returned, so a second tap on the same
     * icon is checked against the same window.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls check successive
     * starts; if nothing was started the call fails with a NullPointerException.
     */
    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tabsSwitchFragmentsTitleActionsAvatarAndBadge() {
        MainActivity main = (MainActivity) Host.login("alice", "alice123");
        View more = main.findViewById(R.id.iv_more);
        // The recent tab is tracked through the list's parent, and isShown() is false whenever any
        // ancestor is hidden, which makes it usable for tab switching.
        View recent = (View) main.findViewById(R.id.lv_recent_chat).getParent();
        assertTrue(recent.isShown());
        // On the recent tab the "more" icon opens the clear-recent confirmation dialog; on the
        // contacts tab the same icon toggles a popup instead (see below).
        more.performClick();
        AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.clear_recent_title), shadowOf(clear).getTitle().toString());
        clear.dismiss();

        tap(main, R.id.btn_contacts);
        View contacts = main.findViewById(R.id.group_contacts);
        assertTrue(contacts.isShown());
        assertFalse(recent.isShown());
        more.performClick();
        assertTrue(popup().isShowing());
        assertEquals("添加好友", text(popup().getContentView(), R.id.textView1));
        // A second click on the icon closes the popup it opened, so the icon acts as a toggle.
        more.performClick();
        assertFalse(popup().isShowing());

        tap(main, R.id.btn_oa);
        // The OA tab removes the icon with GONE, and returning to the recent tab makes it visible
        // again.
        assertEquals(View.GONE, more.getVisibility());
        assertFalse(contacts.isShown());
        assertFalse(recent.isShown());
        tap(main, R.id.btn_recent_chat);
        assertTrue(recent.isShown());
        assertEquals(View.VISIBLE, more.getVisibility());

        TextView badge = (TextView) main.findViewById(R.id.tv_red);
        // The count travels as a String extra on the com.zs.chat.show broadcast, and the badge
        // displays it unchanged ("3" gives "3").
        main.sendBroadcast(new Intent("com.zs.chat.show").putExtra("count", "3"));
        Host.idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        // The hide broadcast leaves the badge INVISIBLE rather than GONE.
        main.sendBroadcast(new Intent("com.zs.chat.hide"));
        Host.idle();
        assertEquals(View.INVISIBLE, badge.getVisibility());

        tap(main, R.id.iv_main_avatar);
        assertEquals(MineActivity.class.getName(), started(main));
    }

    /**
     * tap already idles after opening the popup, so the item is looked up in the popup's content
     * view once it exists.
     */
    private static void menu(MainActivity main, int item) {
        tap(main, R.id.iv_more);
        popup().getContentView().findViewById(item).performClick();
        Host.idle();
    }

    /**
     * Menu item textView3 opens the group-name dialog, whose view is the EditText itself; the
     * positive button submits the name.
     */
    private static void newGroup(MainActivity main, String name) {
        menu(main, R.id.textView3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请输入小组名称", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void addMenuOpensFindFriendAndCreateRoomAndAddsRosterGroup() {
        MainActivity main = ContactsTest.contacts();
        menu(main, R.id.textView1);
        assertEquals(FindFriendactivity.class.getName(), started(main));
        // Choosing a popup item also dismisses the popup.
        assertFalse(popup().isShowing());
        menu(main, R.id.textView2);
        assertEquals(CreateGroupChatActivity.class.getName(), started(main));

        // A name made only of spaces is rejected with a toast, so blank input is judged after
        // trimming.
        newGroup(main, "  ");
        assertTrue(toastSaid("请输入小组名"));
        newGroup(main, "t1同事");
        ExpandableListView elv = ((PullToRefreshExpandableListView) main.findViewById(R.id.expali_buddylist_friend_listvew))
                .getRefreshableView();
        // Polls the adapter for up to 5000 ms. The first group header whose name matches decides
        // the result: true only if it shows "0" friends. With no such group yet the lambda returns
        // false and polling continues.
        assertTrue(Host.idleUntil(() -> {
            ExpandableListAdapter ad = elv.getExpandableListAdapter();
            for (int g = 0; g < ad.getGroupCount(); g++) {
                View group = ad.getGroupView(g, false, null, elv);
                if (text(group, R.id.text_parent_name).equals("t1同事")) {
                    return text(group, R.id.text_all_friends).equals("0");
                }
            }
            return false;
        }, 5000));
    }
}
