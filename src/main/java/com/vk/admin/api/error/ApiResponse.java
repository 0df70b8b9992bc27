/*
 * Holds the details of a failed API call for error handling: a code, the URL, a sid and a key,
 * plus a retry counter that callers read and set. The shorter constructors pass null for the
 * missing trailing arguments and delegate down to the seven-argument one, which does all the
 * stores.
 */
package com.vk.admin.api.error;

import com.vk.admin.api.ApiRequest;

/**
 * Simple class for error communication
 */
public class ApiResponse {
    private int code;
    private String url;
    private String sid;
    private String key;
    /**
     * Starts at zero and is never incremented in this class; callers keep the count through
     * setAttempts.
     */
    private int attempts = 0;

    public ApiResponse(int code, int code1, String url, String sid) {
        this(code, code1, url, sid, null);
    }

    public ApiResponse(int code, int code1, String url, String sid, byte[] bytes) {
        this(code, code1, url, sid, bytes, null);
    }

    public ApiResponse(int code, int code1, String url, String sid, byte[] bytes, ApiRequest request) {
        this(code, code1, url, sid, bytes, request, null);
    }

    /**
     * getCode returns code1, the second int argument, not the first one.
     */
    public ApiResponse(int code, int code1, String url, String sid, byte[] bytes, ApiRequest request, String key) {
        this.code = code1;
        this.url = url;
        this.sid = sid;
        this.key = key;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public String getSid() {
        return sid;
    }
}
