/*
 * Holds parameters in a LinkedHashMap, so they come back out in insertion order.
 */
package com.vk.admin.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

public class RequestParams extends LinkedHashMap<String, Object> {

    /**
     * Stores the values as one comma-separated string of URL-encoded items; for example,
     * putJoined("ids", 5, null, "a b") stores "5,a+b". Null items are skipped without an extra
     * comma, an all-null input stores an empty string, and a null array stores nothing.
     */
    public void putJoined(String key, Object... multipleValues) {
        if (multipleValues == null) return;
        String joined = "";
        for (Object value : multipleValues) {
            if (value != null) {
                if (joined.length() != 0) joined += ",";
                try {
                    joined += URLEncoder.encode(String.valueOf(value), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        put(key, joined);
    }
}
