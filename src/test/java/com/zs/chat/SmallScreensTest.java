/*
 * Tests three plain screens with one shared helper. The helper launches each screen through
 * Host.show with an explicit Intent, compares its title bar text with a string resource, taps the
 * back icon and expects the activity to finish. The about screen also gets checks on its version
 * label and on the toast raised by its check-version button.
 */
package com.zs.chat;

import static com.zs.chat.RecentChatsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zs.chat.Activity.AboutUsActivity;
import com.zs.chat.Activity.FeedBackActivity;
import com.zs.chat.Activity.FindGroupActivity;
import com.zs.chat.start.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SmallScreensTest extends AppTestBase {

    /** Opens the screen by its Intent, checks its title, taps back. */
    private static Activity titledAndBack(Class<? extends Activity> type, int title) {
        // Host.show sets the activity up, gives it window focus and idles the main looper, so the
        // title view is filled before it is read.
        Activity a = Host.show(type, new Intent(RuntimeEnvironment.getApplication(), type));
        assertEquals(a.getString(title), text(a.getWindow().getDecorView(), R.id.tv_base_title));
        a.findViewById(R.id.iv_back).performClick();
        assertTrue(a.isFinishing());
        return a;
    }

    @Test
    public void aboutFeedbackAndFindGroupShowTitleVersionAndGoBack() {
        Activity about = titledAndBack(AboutUsActivity.class, R.string.about);
        assertEquals("V1.0", text(about.getWindow().getDecorView(), R.id.tv_app_version));
        about.findViewById(R.id.tv_check_version).performClick();
        // getTextOfLatestToast reads the last toast made so far, so this check must come right
        // after the click.
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        titledAndBack(FeedBackActivity.class, R.string.feedback);
        titledAndBack(FindGroupActivity.class, R.string.add_group);
    }
}
