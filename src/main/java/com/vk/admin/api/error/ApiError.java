package com.vk.admin.api.error;

import com.vk.admin.api.ApiRequest;

/**
 * The name callers use for the error object; ApiResponse holds the fields.
 */
public class ApiError extends ApiResponse {

    /**
     * Each constructor passes its arguments unchanged to the ApiResponse constructor with the same
     * parameters.
     */
    public ApiError(int code, int code1, String url, String sid) {
        super(code, code1, url, sid);
    }

    public ApiError(int code, int code1, String url, String sid, byte[] bytes) {
        super(code, code1, url, sid, bytes);
    }

    public ApiError(int code, int code1, String url, String sid, byte[] bytes, ApiRequest request, String key) {
        super(code, code1, url, sid, bytes, request, key);
    }
}
