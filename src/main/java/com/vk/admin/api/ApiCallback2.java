/*
 * Adds start and failure hooks to ApiCallback; ApiRequest calls onStart before sending and
 * onApiFailure on errors.
 */
package com.vk.admin.api;

import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;

public interface ApiCallback2 extends ApiCallback{
    public void onNetworkFailure(CaptchaDialog captcha);
    public void onApiFailure(ApiError response);
    public void onStart();
}
