/*
 * Checks that the recent-chat list and the chat message list format a message time the same way in
 * three cases: today as hour and minute, an earlier day of this year with year, month and day, and
 * a past year as a full date with seconds. Both adapters are driven directly through getView on a
 * bare activity. The logged-in user is set to alice, so the chat adapter shows bob's row on the
 * receiving side and alice's on the sending side.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.zs.chat.Adapter.MessageListAdapter;
import com.zs.chat.Adapter.RecentChatAdapter;
import com.zs.chat.Beans.MyMessage;
import com.zs.chat.Beans.RecentMessage;
import com.zs.chat.Utils.SharePrefrenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TimeFormsTest extends AppTestBase {

    @Test
    public void recentAndChatRowsShowTodayYearAndOlderForms() {
        SharePrefrenceUtil.setUserId("alice");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(screen);
        Calendar c = Calendar.getInstance();
        long today = c.getTimeInMillis();
        int year = c.get(Calendar.YEAR);
        // Picks a same-year day other than today: January 1, or December 31 when today is January
        // 1, in both cases at 09:30:15.
        c.set(year, c.get(Calendar.DAY_OF_YEAR) == 1 ? Calendar.DECEMBER : Calendar.JANUARY,
                c.get(Calendar.DAY_OF_YEAR) == 1 ? 31 : 1, 9, 30, 15);
        long sameYear = c.getTimeInMillis();
        c.set(year - 1, Calendar.MAY, 2, 9, 30, 15);
        long older = c.getTimeInMillis();
        String day = new SimpleDateFormat("MM-dd").format(new Date(sameYear));
        // Expected text per case. For 2 May of last year the older form keeps seconds, giving
        // year-05-02 09:30:15, while the same-year form drops them.
        String[] shown = {new SimpleDateFormat("HH:mm").format(new Date(today)),
                year + "-" + day + " 09:30", (year - 1) + "-05-02 09:30:15"};
        long[] times = {today, sameYear, older};
        for (int i = 0; i < 3; i++) {
            List<RecentMessage> recents = new ArrayList<>();
            RecentMessage recent = new RecentMessage();
            recent.setUsername("bob");
            recent.setIsGroupChat("false");
            recent.setLast_content("hi");
            recent.setLast_time(times[i]);
            recents.add(recent);
            TextView recentTime = new RecentChatAdapter(screen, recents).getView(0, null, parent)
                    .findViewById(R.id.tv_recent_time);
            assertEquals(shown[i], recentTime.getText().toString());

            List<MyMessage> messages = new ArrayList<>();
            messages.add(message("bob", times[i]));
            messages.add(message("alice", times[i]));
            MessageListAdapter chat = new MessageListAdapter(screen, messages, false, null);
            TextView left = chat.getView(0, null, parent).findViewById(R.id.text_time_jieshou);
            TextView right = chat.getView(1, null, parent).findViewById(R.id.text_time_fasong);
            assertEquals(shown[i], left.getText().toString());
            assertEquals(shown[i], right.getText().toString());
        }
    }

    private static MyMessage message(String from, long time) {
        MyMessage m = new MyMessage();
        m.setMsgType("text");
        m.setContent("hi");
        m.setFromUser(from);
        m.setToUser("alice".equals(from) ? "bob" : "alice");
        m.setCreateTime(time);
        return m;
    }
}
