package com.vk.admin;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the main looper until the app's background work (HTTP calls to the API stand-in, databases)
 * has posted back what a test waits for.
 */
public final class Idle {
    private Idle() {
    }

    /**
     * Returns the first non-null, non-false value of the condition; fails after ten seconds.
     */
    public static <T> T until(Callable<T> condition) throws Exception {
        // The deadline uses real time, because the awaited work runs on other threads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // A Boolean condition passes only on true; any other non-null value is returned as is.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            // The pause lets background threads post their results before the next idle.
            Thread.sleep(20);
        }
        fail("timed out waiting");
        // This line is never reached, because fail throws.
        return null;
    }
}
