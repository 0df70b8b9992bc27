/*
 * Builds one VK API call, sends it over the shared OkHttp client and routes the JSON reply to an
 * ApiCallback. A request comes from create (or one of its aliases) and may be given a key, a
 * captcha answer or a retry count. Then execute registers it with VkApi under the key, adds the
 * API version, access token and language, and enqueues either a GET with a query string or a POST
 * form. The OkHttp callback reacts to API error codes (captcha, validation, refused token, retry),
 * parses a success into the Attachment container and posts onResult or onApiFailure through
 * App.postToMainHandler. Those posted calls read the listener field when they run, so cancel or
 * clearListener stops deliveries still pending. Replies and HTTP failures unregister the key; the
 * retry paths keep it registered and run execute again on the same object.
 */
package com.vk.admin.api;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.ValidationActivity;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.NetworkStateReceiver;
import com.vk.admin.utils.db.AccountDbHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiRequest {

    public static int GET = 1;    /* Parameters will be sent using GET method */
    public static int POST = 2;   /* Parameters will be sent using POST method */
    public static final int METHOD_GET = 1, KIND_DEFAULT = 1;     /* Other names of GET */
    public static final int METHOD_POST = 2, KIND_ALTERNATE = 2;  /* Other names of POST */

    private String url;           /* Request URL */
    private ApiCallback listener; /* Request callback */
    private RequestParams params; /* Request parameters */
    private int method;           /* Request method */
    private Attachment parser;           /* Output data container */
    /**
     * Kept so the delayed retries can call execute again with the same key; null for unkeyed
     * requests.
     */
    private String requestKey;    /* Key under which the request is registered */
    /**
     * Shared by the error 6 and execute-error 9 retry paths. Execute gives up at 3, so repeated
     * code 6 replies allow three sends, with counts 0, 1 and 2; the fourth execute finds 3 and
     * stops without any callback.
     */
    private int retryCount = 0;   /* Counter for retries in case of errors */
    /**
     * Replaced each time execute enqueues; cancel() aborts only the latest call held here.
     */
    private Call call;            /* HTTP call in flight */

    private boolean skipAccessToken = false; /* Skip the access token check and the GET query string */

    /* Captcha params */
    private String captchaSid = null;
    /**
     * Set by setCaptcha; added to the query or form only when both are non-null.
     */
    private String captchaKey = null;

    /**
     * Returns a fresh ApiRequest with a zero retry count, no captcha and the token check on. The
     * object it is called on is left unchanged, so callers must keep and send the returned one.
     */
    public ApiRequest create(String url, RequestParams params, int method, Attachment parseContainer){
        ApiRequest request = new ApiRequest();
        request.url = url; /* Request URL */
        request.params = params; /* Request parameters */
        request.method = method; /* GET/POST method */
        request.parser = parseContainer; /* Container the response is parsed into */
        return request;
    }

    /**
     * Other names of create, used by the *Api classes.
     */
    public ApiRequest setup(String url, RequestParams params, int method, Attachment parseContainer){
        return create(url, params, method, parseContainer);
    }

    public ApiRequest with(String url, RequestParams params, int method, Attachment parseContainer){
        return create(url, params, method, parseContainer);
    }

    public ApiRequest call(String url, RequestParams params, int method, Attachment parseContainer){
        return create(url, params, method, parseContainer);
    }

    /**
     * Execute rebinds the listener to its argument, so this clears any listener set earlier and
     * the reply reaches no one.
     */
    public void send(){
        sendWithListener(null);
    }

    /**
     * Limits lang to en, ru or uk; any other language, for example de, becomes en. Returns null
     * when CommonUtils reports no locale.
     */
    private String languageCode(){
        Locale user = CommonUtils.getCurrentLocale();
        if(user != null){
            String code = user.getLanguage();

            if (!code.equals("en") && !code.equals("ru") && !code.equals("uk")) {
                code = "en";
            }

            return code;
        }

        return null;
    }

    /**
     * Other names of setListener, used by many callers: attach a listener to a request in flight.
     */
    public void setCallback(ApiCallback listener){
        setListener(listener);
    }

    public void addCallback(ApiCallback listener){
        setListener(listener);
    }

    /**
     * Posted callbacks read this field when they run, so replacing or clearing it changes who
     * receives results that are still in flight.
     */
    public void setListener(ApiCallback listener){
        this.listener = null;
        this.listener = listener;
    }

    public ApiCallback getListener(){
        return listener;
    }

    /**
     * When true, execute sends even with no token in params or AccountManager. A GET then goes out
     * with no query string at all, so its params, lang and any captcha answer are not sent.
     */
    public void setSkipAccessToken(boolean add){
        skipAccessToken = add;
    }

    /**
     * Presets the counter read by execute and the retry paths; a value of 3 makes the next execute
     * unregister the key and return without sending.
     */
    public void setRetryCount(int count){
        retryCount = count;
    }

    /**
     * Joins params as key=value pairs, then appends the captcha pair, v=5.72 and the current
     * token; v and the token are skipped when params already hold v or access_token. Example:
     * params {owner_id=1, lang=en} with token T gives owner_id=1&lang=en&v=5.72&access_token=T, in
     * the order of params.entrySet(). Empty params, no captcha and no token give just v=5.72.
     */
    private String buildQueryString(){
        if(skipAccessToken){
            return null;
        }

        String finalUrl = "";
        try{
            boolean addVersion = true;
            boolean addAccessToken = true;

            if(params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if(finalUrl.length() != 0) {
                        finalUrl += "&";
                    }
                    // Keys go in as they are; only the values are URL-encoded as UTF-8.
                    finalUrl += entry.getKey() + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "utf-8");

                    if (entry.getKey().equals("access_token")) {
                        addAccessToken = false;
                    }

                    if (entry.getKey().equals("v")) {
                        addVersion = false;
                    }
                }
            }

            /* Parametry kapchi */
            if(captchaKey != null && captchaSid != null){
                if(finalUrl.length() != 0) {
                    finalUrl += "&";
                }
                // The captcha values are appended without encoding.
                finalUrl += "captcha_sid=" + captchaSid + "&captcha_key=" + captchaKey;
            }

            if(finalUrl.length() != 0){
                finalUrl += "&";
            }

            if(addVersion){
                finalUrl += "v=5.72";

            }

            // The token comes from AccountManager, not from params; an access_token already in
            // params suppresses it.
            String accessToken = AccountManager.getAccessToken();
            if (addAccessToken && accessToken != null){
                finalUrl += "&access_token=" + accessToken;
            }
        }
        catch (UnsupportedEncodingException e){
            e.printStackTrace();
            // On an encoding failure the pairs built so far are returned, without v or the token.
            return finalUrl;
        }
        return finalUrl;
    }

    public RequestParams getParams(){
        return params;
    }

    /**
     * Unkeyed, so the request is not registered with VkApi and has no key to remove.
     */
    public void sendWithListener(ApiCallback listener){
        execute(null, listener);
    }

    /**
     * Sends asynchronously and returns at once. The listener field is set to the argument, so a
     * listener given earlier is replaced, even by null.
     */
    public void execute(final String key, final ApiCallback listener){
        /* Проверяем наличие access token */
        /* If the api.vk method requires user login, and we have no active account,	*/
        /* then we should not execute this method.                                  */
        if (!skipAccessToken && TextUtils.isEmpty((String) params.get("access_token")) && TextUtils.isEmpty(AccountManager.getAccessToken())) {
            return;
        }

        // Once three retries have happened, the request is unregistered and dropped without a call
        // to the listener.
        if(retryCount == 3){
            cancel(key);
            return;
        }

        // Being offline only shows a toast; the request is still built and enqueued.
        if(!NetworkStateReceiver.connected){
            Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.check_your_network_connection), Toast.LENGTH_SHORT).show();
        }

        this.requestKey = key;

        setListener(listener);

        if(key != null){
            // Retries call execute again with the same key, which registers this object under it
            // again.
            VkApi.addRequest(key, this);
        }

        // onStart runs on the caller's thread, before the HTTP call is queued.
        if(this.listener != null && this.listener instanceof ApiCallback2){
            ((ApiCallback2) this.listener).onStart();
        }

        // self names this request inside the nested Runnables, where this would mean the Runnable.
        final ApiRequest self = this;
        // The token the request goes with; error 5 removes the account that holds it.
        final String token = params != null && !TextUtils.isEmpty((String) params.get("access_token"))
                ? (String) params.get("access_token") : AccountManager.getAccessToken();
        Callback callback = new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                AdminLog.logError("HTTP error: " + e.getMessage() + e);

                // A network failure becomes ApiError type 2 with code 0, the exception message,
                // the failing URL and an empty body.
                final ApiError apiError = new ApiError(2, 0, e.getMessage(), call.request().url().toString(), new byte[]{});

                // A certificate pinning failure makes Crashlytics crash the app instead of only
                // reporting to the listener.
                if(e.getMessage() != null && e.getMessage().contains("Certificate pinning failure")){
                    Crashlytics.getInstance().crash();
                }

                apiError.setAttempts(retryCount);
                e.printStackTrace();

                if(ApiRequest.this.listener != null && ApiRequest.this.listener instanceof ApiCallback2){
                    App.postToMainHandler(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                ((ApiCallback2) ApiRequest.this.listener).onApiFailure(apiError);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    });
                }

                // HTTP failures are not retried; the key is dropped straight away.
                cancel(key);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // string() reads the whole body; it is parsed once and the same JSONObject is
                // shared by every consumer below.
                if(response.body() != null){
                    try{
                        final JSONObject json = new JSONObject(response.body().string());
                        AdminLog.logInfo(json.toString());

                        if(json.has("error")){
                            JSONObject err = json.getJSONObject("error");
                            // optInt gives 0 when error_code is missing, so such a reply falls to
                            // the generic failure branch with code 0.
                            int code = err.optInt("error_code");
                            String msg = err.optString("error_msg");
                            String msg2 = err.optString("error_text", "");

                            /* Captcha required: show the captcha dialog for this request and listener. */
                            if (code == 14) {
                                final String sid = err.optString("captcha_sid");
                                final String img = err.optString("captcha_img");
                                // The dialog is built on the main thread, like the listener calls.
                                App.postToMainHandler(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog gets this request and the listener argument
                                        // of execute, not the current listener field. The listener
                                        // receives no failure call for code 14.
                                        new CaptchaDialog(sid, img, self, listener).show();
                                    }
                                });

                                /* Account validation required: open ValidationActivity with the redirect URI. */
                            } else if(code == 17){
                                // With no current activity nothing is opened; the listener is not
                                // told in either case.
                                if (App.getCurrentActivity() != null) {
                                    final Intent confirmIntent = new Intent(App.getCurrentActivity(), ValidationActivity.class);
                                    confirmIntent.putExtra("redirect_url", err.optString("redirect_uri"));
                                    confirmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    App.getCurrentActivity().startActivity(confirmIntent);
                                }
                            } else if(code == 5){
                                /* Remove the account whose token was refused and report the event. */
                                App.postToMainHandler(new Runnable() {
                                    @Override
                                    public void run() {
                                        long uid = 0;
                                        // uid stays 0 when the account is gone already (an earlier
                                        // error 5 for the same token); the others stay.
                                        for (UserProfile account : new ArrayList<>(App.accounts)) {
                                            // Each account's stored token is loaded through its
                                            // own AccountDbHelper and compared with the token this
                                            // request used; each match is removed and a counters
                                            // broadcast is sent. The listener receives no call for
                                            // code 5.
                                            if (token != null && token.equals(new AccountDbHelper(App.getInstance(), account.getId()).loadUser().getAccessToken())) {
                                                uid = account.getId();
                                                AccountManager.removeAccount(uid, null);
                                                App.sendCountersBroadcast(true);
                                            }
                                        }
                                        Answers.getInstance().logCustom(new CustomEvent("Error 5").putCustomAttribute("user_id", String.valueOf(uid)));
                                    }
                                });
                            }

                            /* Error 6: repeat the request after a random delay. */
                            else if(code == 6){
                                // The retry runs 1000 to 2000 ms later on the main handler. The
                                // return skips cancel(key), so the key stays registered and this
                                // reply reaches no listener.
                                self.retryCount++;

                                App.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        self.execute(self.requestKey, self.listener);
                                    }
                                }, CommonUtils.randomInRange(1000, 2000));

                                return;
                            }

                            else {
                                // Any other code becomes ApiError type 1 carrying error_msg and
                                // error_text.
                                final ApiError apiError = new ApiError(1, code, msg, msg2);
                                apiError.setAttempts(retryCount);

                                App.postToMainHandler(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            if(ApiRequest.this.listener != null && ApiRequest.this.listener instanceof ApiCallback2){
                                                ((ApiCallback2) ApiRequest.this.listener).onApiFailure(apiError);
                                            }
                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }

                            // Captcha, validation, code 5 and generic errors all unregister the
                            // key here.
                            cancel(key);

                            return;
                        }

                        /* Errors of single methods inside an execute call ("execute_errors"). */
                        ArrayList<ApiError> errors = null;
                        if(json.has("execute_errors")){
                            errors = new ArrayList<ApiError>();

                            JSONArray executeErrors = json.optJSONArray("execute_errors");
                            for(int i = 0; i < executeErrors.length(); i++){
                                JSONObject er = executeErrors.optJSONObject(i);
                                int code = er.optInt("error_code", 0);
                                String msg = er.optString("error_msg");
                                String method = er.optString("method");

                                // Execute errors are type 2 and carry the failing method name
                                // instead of a URL.
                                ApiError executeError = new ApiError(2, code, msg, "", null, null, method);
                                executeError.setAttempts(retryCount);
                                errors.add(executeError);

                                /* On error 9 repeat the request (at most twice) after a random delay. */
                                if(code == 9 && self.retryCount < 2){
                                    self.retryCount += 1;
                                    App.getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            self.execute(self.requestKey, self.listener);
                                        }
                                    }, CommonUtils.randomInRange(1000, 2000));

                                    return;
                                }
                            }
                        }

                        long time = System.currentTimeMillis();
                        if(parser != null){
                            try{
                                // Fills the container in place. A parse exception is only printed
                                // and the reply is still delivered with whatever the container
                                // holds.
                                parser.parseJson(json);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        // AlbumResponseListener gets the raw json on this callback thread,
                        // synchronously and before the posted onResult.
                        if(ApiRequest.this.listener != null && ApiRequest.this.listener instanceof AlbumResponseListener){
                            try {
                                ((AlbumResponseListener) ApiRequest.this.listener).onResponse(parser, json);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        AdminLog.logInfo("Response parsed in: " + (System.currentTimeMillis() - time) + "ms");

                        final ApiResponse apiResponse = new ApiResponse();
                        apiResponse.parser = parser;
                        apiResponse.json = json;
                        apiResponse.errors = errors;

                        // Because this is posted, a listener cleared before the Runnable runs gets
                        // nothing.
                        App.postToMainHandler(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (ApiRequest.this.listener != null) {
                                        ApiRequest.this.listener.onResult(apiResponse);
                                    }
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });

                        cancel(key);
                    }
                    catch (Exception ex){
                        // Any exception while reading or parsing, such as a body that is not JSON,
                        // reports onApiFailure(null); listeners must accept a null error.
                        App.postToMainHandler(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(ApiRequest.this.listener != null && ApiRequest.this.listener instanceof ApiCallback2){
                                        ((ApiCallback2) ApiRequest.this.listener).onApiFailure(null);
                                    }
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });

                        ex.printStackTrace();
                        cancel(key);
                    }
                }
                else{
                    /* Пробросим тупо запрос о том, что всё видимо сломалось */
                    App.postToMainHandler(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(ApiRequest.this.listener != null && ApiRequest.this.listener instanceof ApiCallback2){
                                    ((ApiCallback2) ApiRequest.this.listener).onApiFailure(null);
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                    cancel(key);
                }
            }
        };

        try{
            OkHttpClient client = HttpClient.INSTANCE.getClient();

            // A method equal to GET (1) builds a GET; any other value takes the POST branch.
            if(method == GET){ // Выполним GET запрос и скомпануем адрес
                if(params != null) {
                    // lang is written into the caller's params map, so it stays there for later
                    // sends of the same map.
                    params.put("lang", languageCode()); // А так же язык пользователя
                }
                String query = buildQueryString();
                String sUrl = this.url + (query != null ? "?" + query : "");

                // The token is masked before the URL is logged.
                AdminLog.logInfo(sUrl.replaceAll("access_token=[^&]*", "access_token=***"));
                Request.Builder builder = new Request.Builder();
                builder.url(sUrl);
                builder.tag((Object) key);

                (call = client.newCall(builder.build())).enqueue(callback);
            }
            else{
                // A null map becomes an empty one and, unlike in the else branch, gets no
                // access_token, v or lang.
                if(params == null){
                    params = new RequestParams();
                }
                else{
                    // Only the AccountManager token fills in a missing access_token.
                    if(!params.containsKey("access_token") && AccountManager.getAccessToken() != null){
                        params.put("access_token", AccountManager.getAccessToken());
                    }

                    if(!params.containsKey("v")) {
                         params.put("v", "5.72");
                    }

                    /* Также указываем текущий язык пользователя */
                    params.put("lang", languageCode());
                }

                FormBody.Builder formData = new FormBody.Builder();
                String paramsString = "POST parameters: ";
                for (Map.Entry<String, Object> pair : this.params.entrySet()) {
                    String name = pair.getKey();
                    String value = String.valueOf(pair.getValue());
                    formData.add(name, value);
                    // The token value is masked in the log line.
                    paramsString += name + "=" + (name.equals("access_token") ? "***" : value) + ", ";
                }
                AdminLog.logInfo(paramsString);

                // The captcha fields are added after the params, so they are not in the logged
                // line.
                if (captchaKey != null && captchaSid != null) {
                    formData.add("captcha_sid", captchaSid);
                    formData.add("captcha_key", captchaKey);
                }

                Request.Builder builder = new Request.Builder();
                builder.url(this.url);
                builder.post(formData.build());
                builder.tag((Object) key);

                (call = client.newCall(builder.build())).enqueue(callback);
            }
        }
        catch (Exception ex){
            // A failure while building or enqueueing is only printed: the listener gets no call
            // and the key stays registered.
            ex.printStackTrace();
        }
    }

    /**
     * Other names of execute, used by many callers.
     */
    public void execute(ApiCallback listener){
        execute(null, listener);
    }

    public void enqueue(ApiCallback listener){
        execute(null, listener);
    }

    public void enqueue(String key, ApiCallback listener){
        execute(key, listener);
    }

    /**
     * Drops the listener and cancels the HTTP call in flight, if any.
     */
    public void cancel(){
        // Clearing the listener first means posted deliveries find null and do nothing; the VkApi
        // registration is left as it is.
        clearListener();
        if(call != null){
            call.cancel();
        }
    }

    public void clearListener(){
        setListener(null);
    }

    /**
     * Only unregisters the key; the HTTP call itself is not cancelled.
     */
    private void cancel(String key){
        if(key != null){
            VkApi.removeRequest(key);
        }
    }

    /**
     * Both values must be non-null to be sent. They are not cleared after use, so every later send
     * of this object carries them.
     */
    public void setCaptcha(String sid, String value){
        this.captchaSid = sid;
        this.captchaKey = value;
    }
}
