/*
 * Exposes one method, onResult, which takes an ApiResponse.
 */
package com.vk.admin.api;

public interface ApiCallback {
    void onResult(ApiResponse response);
}
