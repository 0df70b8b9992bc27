/* Plain stand-in for the network's Android login SDK (com.vk.sdk, not served by Maven Central),
 * not a rebuild of it. Sign-in here uses no network: login() asks the network's own app, through
 * an SDK_AUTH intent started for a result, and onActivityResult() reads the token that the answer
 * carries (extras "access_token", "user_id", "expires_in"; "error" when refused) and hands it to
 * the VKCallback. The token source is therefore whatever answers that intent: under Robolectric a
 * test answers it with ShadowActivity.receiveResult(...) using a token that the API stand-in knows. */
package com.vk.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;

public class VKSdk {

    /** Request code of the sign-in result. */
    public static final int VK_SDK_REQUEST_CODE = 282;
    /** Action answered by the network's app with a token. */
    public static final String ACTION_SDK_AUTH = "com.vkontakte.android.action.SDK_AUTH";
    /** Package of the network's app. */
    public static final String NETWORK_APP_PACKAGE = "com.vkontakte.android";

    /** Starts sign-in through the network's app for the given scopes. */
    public static void login(Activity activity, String... scope) {
        VKUIHelper.setApplicationContext(activity.getApplicationContext());
        Intent intent = new Intent(ACTION_SDK_AUTH);
        intent.setPackage(NETWORK_APP_PACKAGE);
        intent.putExtra("scope", TextUtils.join(",", scope));
        // Unlike the real SDK, which falls back to a web sign-in page when the app is missing,
        // nothing starts here and the callback is never called.
        try {
            activity.startActivityForResult(intent, VK_SDK_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // Without the network's app there is nobody to sign in with; the caller shows the
            // button only when the app is installed.
        }
    }

    /**
     * Returns true when the result is the answer to login(), after calling callback.onResult with
     * the token, or callback.onError when the answer carries none.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            VKAccessToken accessToken = new VKAccessToken();
            accessToken.accessToken = token;
            accessToken.userId = data.getStringExtra("user_id");
            accessToken.expiresIn = data.getIntExtra("expires_in", 0);
            callback.onResult(accessToken);
        } else {
            VKError error = new VKError(resultCode == Activity.RESULT_OK ? VKError.VK_API_ERROR : VKError.VK_CANCELED);
            if (data != null) {
                error.errorMessage = data.getStringExtra("error");
            }
            callback.onError(error);
        }
        return true;
    }
}
