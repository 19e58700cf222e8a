package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity. Nothing in the app extends it; it exists
 * because Glide 3.7 tests every Context with instanceof against it.
 */
public class FragmentActivity extends Activity {
}
