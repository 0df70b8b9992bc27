/*
 * API requests built through VkApi and ApiRequest run against TestApp.server and report into a
 * Recorder, whose fields the tests poll with Idle.until. Before each test the sample data is
 * reloaded and the sample user's account is added with the server's token. The tests follow each
 * kind of outcome: a parsed list, an error object, a refused connection, a captcha answered or
 * cancelled, a validation redirect, and a revoked token among several stored accounts.
 */
package com.vk.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.vk.admin.activities.AboutActivity;
import com.vk.admin.activities.AccountManagerActivity;
import com.vk.admin.activities.ValidationActivity;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.HttpClient;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.model.UserProfile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;

import okhttp3.Dispatcher;

import static com.vk.admin.Session.anna;
import static com.vk.admin.Session.listMethod;
import static com.vk.admin.Session.fillIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The API layer: requests built by the app's *Api classes against the API stand-in, and
 * what each error the stand-in answers leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /** What a request reports back. */
    static class Recorder implements ApiCallback2 {
        /**
         * Callback fields are written when the request finishes and read by polling; null means no
         * answer of that kind has arrived yet.
         */
        ApiResponse result;
        ApiError error;
        /**
         * Set together with error, so a test can wait on failure alone.
         */
        boolean failed;

        public void onResult(ApiResponse response) {
            result = response;
        }

        public void onApiFailure(ApiError response) {
            error = response;
            failed = true;
        }

        /**
         * Nothing is recorded here; the refused connection in the error test arrives through
         * onApiFailure with code 0 instead.
         */
        public void onNetworkFailure(CaptchaDialog captcha) {
        }

        public void onStart() {
        }
    }

    @Before
    public void signIn() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        // Adds the sample user with the server's token, so requests in the tests are made as that
        // account.
        AccountManager.addAccount(anna(), TestApp.server.token());
    }

    private static RequestParams users(String ids) {
        RequestParams params = new RequestParams();
        params.put("user_ids", ids);
        return params;
    }

    private static String firstName(ApiResponse response) {
        // Casts the parser to ItemList and takes the first profile; an empty list would throw
        // instead of returning a name.
        return ((UserProfile) ((ItemList) response.parser).getItems().get(0)).getFirstName();
    }

    @Test
    public void usersApiRequestReturnsParsedProfiles() throws Exception {
        final Recorder callback = new Recorder();
        VkApi.usersApi().get(users("2")).execute(callback);
        Idle.until(() -> callback.result);
        assertEquals("Boris", firstName(callback.result));
    }

    @Test
    public void errorObjectAndNetworkFailureReachOnApiFailure() throws Exception {
        final Recorder callback = new Recorder();
        VkApi.usersApi().get(users("999")).execute(callback);
        // An unknown user id, 999, is answered with error code 113 and reaches onApiFailure;
        // onResult is never called.
        assertEquals(113, Idle.until(() -> callback.error).getCode());
        assertNull(callback.result);

        int port;
        // Binds a free port and closes the socket at once, so nothing is listening there and the
        // connection below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Recorder offline = new Recorder();
        new ApiRequest().create("http://127.0.0.1:" + port + "/method/users.get", users("2"), ApiRequest.GET,
                new ItemList(UserProfile.class)).execute(offline);
        Idle.until(() -> offline.failed);
        // A connection-level failure reaches onApiFailure with code 0, not through
        // onNetworkFailure.
        assertEquals(0, offline.error.getCode());
        assertNull(offline.result);
    }

    @Test
    public void captchaDialogResendsWithSidAndKey() throws Exception {
        // With users.get listed under captcha, the first answer to that method is a captcha, and
        // the dialog for it is looked for below.
        listMethod("captcha", "users.get");
        Robolectric.buildActivity(AboutActivity.class).setup();
        final Recorder callback = new Recorder();
        VkApi.usersApi().get(users("2")).execute(callback);

        // The captcha dialog is filled in and confirmed; the request is then expected to be sent
        // again and succeed with no error recorded.
        AlertDialog dialog = Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("x7k2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The stand-in answers only when the sid it handed out comes back with a key.
        Idle.until(() -> callback.result);
        assertEquals("Boris", firstName(callback.result));
        assertNull(callback.error);
    }

    @Test
    public void cancelledCaptchaAtSignInBringsBackTheForm() throws Exception {
        listMethod("captcha", "execute.getUserLogin");
        final AccountManagerActivity login = fillIn(new Intent(App.getInstance(), AccountManagerActivity.class), "boris@example.org", "sample-pass");
        // Cancelling the captcha at sign-in must show the form again and hide the progress bar.
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Idle.until(() -> login.findViewById(R.id.main).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void validationErrorOpensValidationActivity() throws Exception {
        listMethod("validation", "users.get");
        final AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        VkApi.usersApi().get(users("2")).execute(new Recorder());

        Intent intent = Idle.until(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(ValidationActivity.class.getName(), intent.getComponent().getClassName());
        // The redirect URL is the server's base with "method/" replaced by
        // "validate?method=users.get".
        assertEquals(TestApp.server.baseUrl().replace("method/", "validate?method=users.get"),
                intent.getStringExtra("redirect_url"));
        // Building the validation screen from the recorded intent checks that it starts with those
        // extras.
        Robolectric.buildActivity(ValidationActivity.class, intent).setup();
    }

    @Test
    public void revokedTokenRemovesOnlyItsAccount() throws Exception {
        AccountManager.addAccount(UserProfile.fromJson(new JSONObject("{\"id\":2,\"first_name\":\"Boris\"}")), "sample-token-2");
        // The later addAccount for the same profile gives it the token named revoked-token; at the
        // end only one account, id 2, may remain.
        AccountManager.addAccount(anna(), "revoked-token");
        // the answers come one after another
        Dispatcher dispatcher = HttpClient.INSTANCE.getClient().dispatcher();
        int max = dispatcher.getMaxRequests();
        // One request at a time makes the three answers arrive in order. The limit is restored in
        // finally because HttpClient.INSTANCE is shared with other tests.
        dispatcher.setMaxRequests(1);
        try {
            for (int i = 0; i < 3; i++) {
                VkApi.usersApi().get(users("2")).execute(new Recorder());
            }
            // Waits until no call is running or queued, so all three answers have been handled.
            Idle.until(() -> dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0);
        } finally {
            dispatcher.setMaxRequests(max);
        }
        Idle.until(() -> AccountManager.getCurrentUser() != null && AccountManager.getCurrentUser().getId() == 2);
        assertEquals(1, App.accounts.size());
    }
}
