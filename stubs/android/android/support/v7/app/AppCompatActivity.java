package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

/**
 * Stand-in for the support library's AppCompatActivity: a platform Activity whose support
 * fragment manager hands on to the platform's fragment manager.
 */
public class AppCompatActivity extends Activity {

    /**
     * A new wrapper each call, not one lasting manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
