package com.vk.admin.cache;

public class Defaults {
    /**
     * Upper bound on requests issued at once.
     */
    public static int maxConcurrentRequests = 3;
    /**
     * The number of started activities: zero while the app is in the background.
     */
    public static int batchSize;
}
