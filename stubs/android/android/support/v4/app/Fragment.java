package android.support.v4.app;

/**
 * Stand-in for the support library's Fragment: the platform's android.app.Fragment, so the
 * activity's own fragment manager creates, attaches and shows it.
 */
public class Fragment extends android.app.Fragment {
}
