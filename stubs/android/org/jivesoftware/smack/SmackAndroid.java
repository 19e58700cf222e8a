package org.jivesoftware.smack;

import android.content.Context;

/**
 * Stand-in for aSmack's SmackAndroid. On Smack 3.2.1 the jars carry their own configuration, so
 * init only loads it (SmackConfiguration reads smack-config.xml and runs its startup classes).
 */
public class SmackAndroid {

    private static SmackAndroid instance;

    private SmackAndroid() {
        SmackConfiguration.getVersion();
    }

    /**
     * The context is unused here; aSmack's init registers a connectivity receiver with it.
     */
    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            instance = new SmackAndroid();
        }
        return instance;
    }
}
