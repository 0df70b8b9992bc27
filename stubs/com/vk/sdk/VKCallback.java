/* Plain stand-in for the login SDK's VKCallback (com.vk.sdk, not served by Maven Central): the
 * result of a sign-in. */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {
    void onResult(RESULT result);

    void onError(VKError error);
}
