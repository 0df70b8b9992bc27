/* Plain stand-in for Crashlytics (Fabric, discontinued, not served by Maven Central), not a
 * rebuild: there is no crash report service, crash() just crashes the app. */
package com.crashlytics.android;

public class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    /** Throws, as the real call does, to crash the app on purpose. */
    public void crash() {
        throw new RuntimeException("This is a crash caused by calling Crashlytics.crash()");
    }
}
