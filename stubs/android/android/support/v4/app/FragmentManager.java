package android.support.v4.app;

/**
 * Stand-in for the support library's FragmentManager, handing on to the activity's
 * android.app.FragmentManager.
 */
public class FragmentManager {

    private final android.app.FragmentManager fm;

    /**
     * Built around a platform manager; the support library's FragmentManager is abstract.
     */
    public FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fm.beginTransaction());
    }
}
