/*
 * Signs a user into an account through one of three paths and hands the result back to whichever
 * activity started this one. The password form posts an OAuth password grant to a token endpoint
 * and reacts to captcha, redirect-validation and bad-credential errors; the redirect path goes
 * through ValidationActivity, and a third path uses VKSdk when the official app is installed.
 * Every path ends by storing a token in accessToken and calling loadCurrentUser, which fetches the
 * profile, registers the account and opens WrapperActivity. That activity's result is handled in
 * onActivityResult, which finishes through returnResultAndFinish with the token and profile.
 */
package com.vk.admin.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.VkAuth;
import com.vk.admin.api.TextFormatter;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.AccountManager;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.accounts.AccountSetup;
import com.vk.admin.utils.accounts.AccountTask;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen whose two fields, accessToken and currentUser, are shared by the asynchronous
 * callbacks, so the later steps read whatever the last successful step wrote.
 */
public class AccountManagerActivity  extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and used later to read the default shared preferences when
     * posting the token request.
     */
    Context context;
    // UI references.
    AppCompatEditText usernameField, passwordField;
    AppCompatButton loginButton;
    View mainView;
    ProgressBar progressBar;
    /**
     * Written by the password-grant response, by a ValidationActivity result or by the VKSdk
     * callback, and always before loadCurrentUser runs, because that method sends it with the
     * profile request and stores it with the account.
     */
    private String accessToken = null;
    /**
     * Stays null until a profile has been parsed; returnResultAndFinish and the setup branch of
     * onActivityResult do nothing while it is null.
     */
    private UserProfile currentUser;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the recents entry shows the app name in the theme's primary
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(
                    getString(R.string.app_name), null, App.theme.getPrimaryColor());
            setTaskDescription(tDesc);
        }
        setContentView(R.layout.account_manager_activity);
        // Phones are locked to portrait; only screens that CommonUtils reports as large may
        // rotate.
        if (!CommonUtils.isLargeScreen())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(0xFFFFFF);
        toolbar.setNavigationIcon(R.drawable.ic_action_bar_arrow_back_black_24dp);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        context = this;

        // Set up the login form.
        usernameField = (AppCompatEditText)findViewById(R.id.username_edit_text);
        passwordField = (AppCompatEditText)findViewById(R.id.password_edit_text);
        loginButton = (AppCompatButton)findViewById(R.id.login_button);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // 6 is the value of EditorInfo.IME_ACTION_DONE, so the keyboard's done key submits
                // like the login button. Returning true consumes it, and any other action falls
                // through to default handling.
                if (id == 6) {
                    attemptLogin(null, null);
                    CommonUtils.hideKeyboard(AccountManagerActivity.this, passwordField);
                    return true;
                }
                return false;
            }
        });


        findViewById(R.id.forgot_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the account-restore page in a browser; this activity stays underneath in
                // the task.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/restore"));
                startActivity(browserIntent);

            }
        });

        mainView = findViewById(R.id.main);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Submits with no captcha values, the same as the done key, and then hides the keyboard.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin(null, null);
                CommonUtils.hideKeyboard(AccountManagerActivity.this, passwordField);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // On Marshmallow and later the status bar is an opaque light grey, since 0xFF is the
            // alpha byte.
            window.setStatusBarColor(0xFFCCCCCC);
        }

        SpannableString ss = new SpannableString(Html.fromHtml(getString(R.string.login_warn)));
        TextFormatter.replaceUrlSpans(ss);

        // если стоит вконтакте, то можно использовать официальные средства входа
        if (CommonUtils.isAppInstalled("com.vkontakte.android")) {
            // Hidden by default and shown only when the official app is present. VKSdk.login
            // reports back through onActivityResult, where the VKSdk callback takes over.
            final View btn = findViewById(R.id.sdk_login);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           VKSdk.login(AccountManagerActivity.this, VkAuth.getScope(true));
                                       }
                                   }
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow finishes without calling setResult, so the caller gets the default
        // canceled result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the captcha image and a text field. OK retries the password login with the captcha sid
     * and the typed answer, and Cancel just closes the dialog, leaving the form that the failure
     * handler has already restored.
     */
    public void showCaptchaDialog(String image, final String sid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(AccountManagerActivity.this);
        View layout = inflater.inflate(R.layout.captcha_dialog, null);

        ImageView imageView = (ImageView) layout.findViewById(R.id.image_view);
        final EditText editText = (EditText) layout.findViewById(R.id.edit_text);

        // A null or empty image URL skips loading, so the dialog opens with a blank image.
        if (image != null && image.length() > 0)
            Picasso.get().load(image).into(imageView);

        builder.setTitle(R.string.captcha);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                attemptLogin(sid, editText.getText().toString());
            }
        });
        builder.setView(layout).show();
    }


    /**
     * Validates the form and posts a password grant; the captcha arguments are null on a first
     * attempt and filled in only by the captcha dialog's retry.
     */
    private void attemptLogin(String captchaId, String captchaSolution) {
        // A field of zero or one character gets the error hint and no request is sent, and the
        // username is checked first, so only one error shows at a time.
        if (usernameField.getText().length() <= 1) {
            usernameField.setError(getString(R.string.cannot_be_empty));
        }
        else if (passwordField.getText().length()<= 1) {
            passwordField.setError(getString(R.string.cannot_be_empty));
        }
        else {
            final RequestParams requestParams = new RequestParams();
            // Form fields of the OAuth password grant, sent as the POST body.
            requestParams.put("grant_type", "password");
            requestParams.put("client_id", "YOUR_CLIENT_ID");
            requestParams.put("client_secret", "YOUR_CLIENT_SECRET");
            requestParams.put("username", usernameField.getText().toString());
            requestParams.put("password", passwordField.getText().toString());
            requestParams.put("2fa_supported", 0);
            // Added only on a captcha retry; a first attempt sends neither key.
            if (captchaSolution != null)
                requestParams.put("captcha_key", captchaSolution);
            if (captchaId != null)
                requestParams.put("captcha_sid", captchaId);

            // The form is swapped for the spinner here. On success it stays hidden until
            // loadCurrentUser's callbacks decide what to show.
            mainView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            // The endpoint can be overridden through the "vk_oauth_server" preference; otherwise
            // the default token URL is used.
            asyncHttpClient.post(PreferenceManager.getDefaultSharedPreferences(context).getString("vk_oauth_server", "https://oauth.vk.com/token"), requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response == null)
                        Toast.makeText(App.getContext(), App.getContext().getString(R.string.check_your_network_configuration), Toast.LENGTH_LONG).show();
                    else try {
                        // optString yields "" and optLong yields 0 when a key is absent, so a
                        // reply missing user_id still reaches loadCurrentUser with id 0.
                        accessToken = response.optString("access_token");
                        final long accountId = response.optLong("user_id", 0);
                        loadCurrentUser(accountId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        // No JSON body means the request never got a usable reply, so the form
                        // comes back with a network hint.
                        if (errorResponse == null) {
                            Toast.makeText(App.getContext(), R.string.check_your_network_configuration, Toast.LENGTH_LONG).show();
                            mainView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                        else {
                            AdminLog.logInfo("Auth resp fail: " + errorResponse.toString());
                            if (errorResponse.has("error")) {

                                final String s = errorResponse.getString("error");
                                // A redirect_uri means the server wants extra validation.
                                // ValidationActivity is started with request code 100, and its
                                // token comes back in onActivityResult.
                                if (errorResponse.has("redirect_uri")) {
                                    String uri = errorResponse.optString("redirect_uri");
                                    if (errorResponse.has("validation_sid")) {
                                    }
                                    Intent intent = new Intent(AccountManagerActivity.this, ValidationActivity.class);
                                    intent.putExtra("redirect_url", uri);
                                    intent.putExtra("2fa", true);
                                    startActivityForResult(intent, 100);
                                }

                                // Only this error string gets the wrong-login toast; other error
                                // strings just bring the form back.
                                if (s.equals("invalid_client")) {
                                    Toast.makeText(AccountManagerActivity.this, R.string.pass_or_login_incorrent, Toast.LENGTH_SHORT).show();
                                }

                                // getString throws when captcha_sid or captcha_img is missing; the
                                // catch below then only prints the trace, and the form stays
                                // hidden.
                                if (s.equals("need_captcha")) {
                                    final String captchaId = errorResponse.getString("captcha_sid");
                                    String captchaImage = errorResponse.getString("captcha_img");
                                    showCaptchaDialog(captchaImage, captchaId);
                                    AdminLog.logInfo("Captcha needed");
                                }
                                // The form is restored for every response carrying "error",
                                // including while ValidationActivity or the captcha dialog is
                                // shown on top.
                                mainView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fetches the logged-in user's profile under the "auth_get_user" request key. On success it
     * saves the account with accessToken and opens WrapperActivity with request code 3112.
     * Failures bring the form back.
     */
    public void loadCurrentUser(final long accountId) {
        final com.vk.admin.api.RequestParams params = new com.vk.admin.api.RequestParams();
        // The id comes from the login step, so a reply without user_id asks about id 0.
        params.put("user_ids", accountId);
        params.put("fields", "uid, nickname, screen_name, sex, bdate, city, country," +
                "photo, photo_medium_rec, timezone, photo_50, photo_100, photo_200_orig, " +
                "photo_max, has_mobile, contacts, education, online, counters, relation," +
                " last_seen, status, can_write_private_message, can_see_all_posts, can_post, " +
                "universities, activities, interests, music, movies, tv, books, games, about, quotes");
        // The token goes into the parameters directly, because the account is only registered with
        // AccountManager after this call succeeds.
        params.put("access_token", accessToken);

        ApiCallback apiCallback = new ApiCallback2() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
                mainView.setVisibility(View.GONE);
            }

            @Override
            public void onResult(ApiResponse response) {
                try {
                    // The reply must hold a "response" object; if it is absent, getJSONObject
                    // throws and the catch only prints the trace, leaving the spinner up.
                    final JSONObject json = response.json.getJSONObject("response");
                    if (json.has("fatal_error")) {
                        int error = json.optInt("fatal_error");
                        // Only fatal_error 983 gets a toast and closes the screen; any other value
                        // leaves the spinner showing.
                        if (error == 983) {
                            Toast.makeText(AccountManagerActivity.this, R.string.user_not_a_tester, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        final ItemList userParser = new ItemList(UserProfile.class);

                        if (json.optJSONArray("me") == null || json.optJSONArray("me").length() == 0) {
                            progressBar.setVisibility(View.GONE);
                            mainView.setVisibility(View.VISIBLE);
                            return;
                        }
                        userParser.parse(json.optJSONArray("me"));
                        final List<UserProfile> list = (List) userParser.getItems();

                        // Only the first parsed user is used. A missing or empty "me" array
                        // restores the login form above instead.
                        currentUser = list.get(0);
                        progressBar.setVisibility(View.GONE);
                        // The account is registered before WrapperActivity opens, so that screen
                        // starts with the account already stored.
                        AccountManager.addAccount(currentUser, accessToken);
                        // Request code 3112 routes this screen's result to the second branch of
                        // onActivityResult, and the extras carry the new user's id and token.
                        Intent intent = new Intent(AccountManagerActivity.this, WrapperActivity.class);
                        intent.putExtra("fragment_id", 106);
                        intent.putExtra("owner_id", currentUser.getId());
                        intent.putExtra("access_token", accessToken);
                        intent.putExtra("flag_no_account", true);
                        intent.putExtra("from_login", true);
                        startActivityForResult(intent, 3112);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetworkFailure(CaptchaDialog error) {
                // Both failure kinds undo the onStart swap so the user can try again.
                progressBar.setVisibility(View.GONE);
                mainView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onApiFailure(ApiError error) {
                progressBar.setVisibility(View.GONE);
                mainView.setVisibility(View.VISIBLE);
            }
        };

        // reuse a pending request if one is already running
        if (VkApi.getRequest("auth_get_user") == null) VkApi.executeApi().getUserLogin(params).execute("auth_get_user", apiCallback);
        else {
            // A request under the same key is already running, so no new request starts; this
            // callback is attached to it, and the spinner is shown here directly.
            progressBar.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.GONE);
            VkApi.getRequest("auth_get_user").setCallback(apiCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result of ValidationActivity. A returned intent carrying 2fa=true supplies the token and
        // uid, and a missing intent retries the password login. An intent without the flag does
        // nothing.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    if (intent.getBooleanExtra("2fa", false)) {
                        // The token must be stored before loadCurrentUser, which reads accessToken
                        // when building its parameters.
                        accessToken = intent.getExtras().getString("access_token");
                        long uid = intent.getExtras().getLong("uid");
                        loadCurrentUser(uid);
                        // getCurrentFocus can be null, so the keyboard hide is wrapped, and any
                        // exception is logged rather than thrown.
                        try {
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        } catch (Exception e) {
                            AdminLog.logError("Error: " + e.getMessage());
                        }
                    }
                }
                else {
                    CommonUtils.hideKeyboard(AccountManagerActivity.this, passwordField);
                    // With no data returned, the same credentials are posted again without captcha
                    // values.
                    attemptLogin(null, null);
                }
            }
        }
        else if (requestCode == 3112) {
            // When WrapperActivity returns OK, the result goes straight back to the caller.
            if (resultCode == Activity.RESULT_OK)
                returnResultAndFinish();
            else if (currentUser != null && this != null) {
                // Any other result first runs AccountSetup for the new user with an empty group
                // list, and the result is returned only when its listener reports done.
                new AccountSetup(currentUser.getId(), this).start(new ArrayList<Group>(), new AccountTask.Listener() {
                    @Override
                    public void onDone() {
                        returnResultAndFinish();
                    }
                });
            }
        }
        // Every result is also offered to VKSdk, which returns true only when it recognises its
        // own login result. On success the SDK token replaces accessToken, and its user id string
        // is parsed as the account id; Long.parseLong throws on a non-numeric id.
        if (!VKSdk.onActivityResult(requestCode, resultCode, intent, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken result) {
                accessToken = result.accessToken;
                long uid = Long.parseLong(result.userId);
                loadCurrentUser(uid);
            }

            // SDK login errors are ignored, so the form simply stays as it was.
            @Override
            public void onError(VKError error) {

            }
        })) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns the token and profile under "token" and "user" and closes. While currentUser is null
     * nothing is set, and the activity stays open.
     */
    public void returnResultAndFinish() {
        final Intent resultIntent = new Intent();
        if (currentUser != null) {
            resultIntent.putExtra("token", accessToken);
            resultIntent.putExtra("user", currentUser);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both fields are cleared of the soft keyboard so it does not stay up after the screen
        // loses focus.
        CommonUtils.hideKeyboard(this, usernameField);
        CommonUtils.hideKeyboard(this, passwordField);
    }
}
