package com.vk.admin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: mvn -q test-compile exec:java@start [-Dexec.args=DATA.json]. Runs {@link AppRun} through
 * JUnitCore, so that Robolectric hosts the app, with the API stand-in on the given data file.
 */
public final class Launch {
    public static void main(String[] args) {
        if (args.length > 0) {
            // The property is set before the run, so the server starts on the given file.
            System.setProperty("api.data", args[0]);
        }
        Result result = new JUnitCore().run(AppRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader());
            System.err.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "APP RUN OK" : "APP RUN FAILED");
        // The exit code is 0 only on success; exit also ends threads the run left behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
