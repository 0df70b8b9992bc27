/* Plain stand-in for the login SDK's VKError (com.vk.sdk, not served by Maven Central): why a
 * sign-in failed. */
package com.vk.sdk.api;

public class VKError {
    /** The user cancelled the sign-in. */
    public static final int VK_CANCELED = -102;
    /** The answer carried no token. */
    public static final int VK_API_ERROR = -101;

    public final int errorCode;
    public String errorMessage;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
