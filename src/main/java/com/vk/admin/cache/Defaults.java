package com.vk.admin.cache;

public class Defaults {
    /**
     * Upper bound on requests issued at once.
     */
    public static int maxConcurrentRequests = 3;
    public static int batchSize;
}
