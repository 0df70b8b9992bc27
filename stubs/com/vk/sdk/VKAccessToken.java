/* Plain stand-in for the login SDK's VKAccessToken (com.vk.sdk, not served by Maven Central): the
 * token VKSdk hands back after sign-in. */
package com.vk.sdk;

public class VKAccessToken {
    public String accessToken;
    /** The signed-in user's id, as a string. */
    public String userId;
    /** Seconds the token lives, 0 for ever. */
    public int expiresIn;
}
