/*
 * Offers only add, show, hide and commit, each passed to a platform transaction, unlike the fuller
 * support class.
 */
package android.support.v4.app;

/**
 * Stand-in for the support library's FragmentTransaction, handing on to the platform's
 * android.app.FragmentTransaction.
 */
public class FragmentTransaction {

    private final android.app.FragmentTransaction ft;

    FragmentTransaction(android.app.FragmentTransaction ft) {
        this.ft = ft;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        ft.add(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        ft.show(fragment);
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        ft.hide(fragment);
        return this;
    }

    public int commit() {
        return ft.commit();
    }
}
