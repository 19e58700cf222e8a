package com.zs.chat.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zs.chat.R;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: boots the app as its manifest declares it (MainApplication, LoginActivity as the
 * launcher), logs in with -Daccount and -Dpassword against the server that Constart names, and
 * prints the main screen's recent and contacts tabs, saving a screenshot of each under target/.
 * Run it with: mvn -q test -Dtest=AppStart -Daccount=alice -Dpassword=alice123
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        // Missing properties log in with empty strings.
        Activity main = Host.login(System.getProperty("account", ""), System.getProperty("password", ""));
        // Null means the login screen did not finish; the latest toast tells why.
        if (main == null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // The condition never holds, so this always runs the looper for the full 3 seconds, for
        // data that arrives after login.
        Host.idleUntil(() -> false, 3000);
        show(main, "recent", R.id.btn_recent_chat);
        show(main, "contacts", R.id.btn_contacts);
    }

    private static void show(Activity main, String name, int tab) throws IOException {
        main.findViewById(tab).performClick();
        Host.idleUntil(() -> false, 2000);
        StringBuilder text = new StringBuilder();
        texts(main.findViewById(R.id.layout_main), text);
        System.out.println("== " + name + " ==" + text);
        View root = main.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The target directory must exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void texts(View view, StringBuilder out) {
        // Hidden subtrees are skipped, so only the shown tab's text prints.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Text typed into edit fields is left out.
            out.append(view instanceof android.widget.EditText ? "" : "\n  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
