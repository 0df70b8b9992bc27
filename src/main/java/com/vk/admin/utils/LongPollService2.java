/*
 * Keeps one account's or group's message updates flowing by long polling. requestLongPollServer
 * asks the API for a server key, a server address, ts and pts, along with conversations, and for
 * groups counters and online status. startPolling then runs LongPollTask, which calls that server
 * repeatedly and passes each non-empty update array to processUpdates on the main thread.
 * processUpdates sorts updates by type code into immediate actions, message fetches and runnables
 * keyed by id, runs them and hands the collected intents to the LongPollListener. When the server
 * rejects the key or a request fails, the task ends and onPostExecute asks for a new server, so
 * these methods form a loop, while a timer watchdog disables messages for an owner that receives
 * too many message batches.
 */
package com.vk.admin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.ValidationActivity;
import com.vk.admin.api.AlbumResponseListener;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Message2;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.ads.details.ConversationsResponse;
import com.vk.admin.ads.details.FriendsList;
import com.vk.admin.cache.Defaults;
import com.vk.admin.cache.GroupUnreadCounters;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.DialogsListFragment;
import com.vk.admin.utils.db.DialogsDbHelper;
import com.vk.admin.utils.notifications.PushSettingsChecker;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one ownerId. Negative ids are groups, which send group_id and a dialogs
 * filter in the server request and receive unread counters and online status back.
 */
@SuppressWarnings("unchecked")
public class LongPollService2 {
    /**
     * Written with the id of every new or edited message seen in processUpdates;
     * requestLongPollServer sends it as max_msg_id.
     */
    public static Map<Long, Long> lastMessageIds = new HashMap<>(); //Map<ownerId, last msg id>
    /**
     * Holds 1 while a server request is in flight and 0 after it ends. stop() removes the entry,
     * and getStatus reports a missing entry as 0.
     */
    public static Map<Long, Integer> longPollStatuses = new HashMap<>(); //Map<ownerId, status>
    /**
     * Owner ids whose messages were switched off by disableMessages; saveDisabledMessages persists
     * the whole list.
     */
    public static List<Long> disabledMessages = new ArrayList<>();

    Context context;
    /**
     * At most one task is kept; startPolling replaces it only once it has finished.
     */
    LongPollService2.LongPollTask longPollTask;
    /**
     * Null means no usable server. Otherwise it holds the key, the server address and ts in that
     * order, and the task's loop ends whenever it finds this null. ts starts as a Long and later
     * holds the String from each poll response.
     */
    Object[] longPollParams;
    private LongPollListener listener;
    /**
     * The watchdog timer; startWatchdog replaces it and banForFlood cancels it.
     */
    private Timer timer;
    private boolean isRunning, isStopped;
    /**
     * Starts at -1 until a server response supplies one. It is sent as pts in every server request
     * and advanced after each poll response.
     */
    private long pts;
    long ownerId;
    /**
     * Counts update batches that contained message events since the watchdog's last tick.
     */
    private int flood;

    /**
     * Nothing starts here; requestLongPollServer must be called to begin.
     */
    public LongPollService2(Context context, long ownerId, LongPollListener listener) {
        Executors.newScheduledThreadPool(1);

        pts = -1;
        flood = 0;
        isRunning = false;
        isStopped = false;
        this.context = context;
        this.listener = listener;
        this.ownerId = ownerId;
    }

    /**
     * Replaces any previous timer with one that fires at once and then every 10 s. A tick that
     * finds 13 or more counted batches bans the owner and cancels its own task; otherwise the tick
     * only resets the counter. Example: 13 message batches arriving within one 10 s window trigger
     * banForFlood on the next tick.
     */
    private void startWatchdog() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (flood >= 13) {
                    banForFlood();
                    cancel();
                }
                // This also runs after a ban, so the counter always restarts at zero.
                flood = 0;
            }
        }, 0, 10000);
    }

    /**
     * Needs a foreground activity. With none, nothing is disabled, and because the tick cancels
     * its task the watchdog stays off until startPolling creates a new one.
     */
    private void banForFlood() {
        Activity activity = App.getCurrentActivity();
        if (activity != null) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // Disabling and the toast are posted to the UI thread because the tick runs on the
            // timer's own thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdminLog.logError("Stopping and banning longpoll for " + ownerId);
                    disableMessages(ownerId);
                    Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.flood_detected), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Returns 0 for owners with no recorded status, including after stop().
     */
    public static int getStatus(long ownerId) {
        if (longPollStatuses.containsKey(ownerId))
            return longPollStatuses.get(ownerId);
        else return 0;
    }

    /**
     * Stores the full list of disabled owners, joined by CommonUtils.joinIds, under a key that
     * includes only the given ownerId.
     */
    public static void saveDisabledMessages(long ownerId) {
        String list = CommonUtils.joinIds(disabledMessages);
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString("disabled_messages_" + ownerId, list).apply();
    }

    /**
     * Stores pts, not ts, under the last_ts_ key. It is called wherever polling ends, so the value
     * outlives the instance.
     */
    private void saveLastPts() {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putLong("last_ts_" + ownerId, pts).apply();
    }

    /**
     * If a server is already known, this only restarts polling. Otherwise it sends one API request
     * whose callbacks fill longPollParams and pts, replay any history and, for groups, start
     * polling. An owner id of 0 is ignored.
     */
    public void requestLongPollServer() {
        if (ownerId == 0) return;

        if (longPollParams == null) {
            AdminLog.logInfo("LongPollPackage: startLongPoll for " + ownerId);
            final Intent requestLpIntent = new Intent("com.vk.admin.broadcast.service");
            isRunning = true;
            requestLpIntent.putExtra("owner_id", ownerId);
            requestLpIntent.putExtra("action", "long_poll_status");
            // A request for this owner is already pending, so this call only marks the service
            // running and returns. The pending request's callbacks finish the work.
            if (VkApi.getRequest("get_long_poll_" + ownerId) != null) {
                return;
            }

            RequestParams requestParams = new RequestParams();
            if (ownerId < 0) {
                requestParams.put("group_id", -ownerId);
            }
            // The dialogs mode is captured now so that onResponse can drop conversations if the
            // mode changed while the request was out.
            final int mode = DialogsListFragment.getDialogsMode(ownerId);
            requestParams.put("pts", pts);
            requestParams.put("count", 30);
            if (ownerId < 0) requestParams.put("filter", DialogsListFragment.getModeName(mode));

            requestParams.put("func_v", 7);

            // max_msg_id is sent only after processUpdates has recorded a message id for this
            // owner.
            if (lastMessageIds.containsKey(ownerId))
                requestParams.put("max_msg_id", lastMessageIds.get(ownerId));
            // intents collects the broadcasts meant for the listener. stopServer, set in
            // onResponse, makes onResult skip all history, dialog and polling work.
            AlbumResponseListener responseListener = new AlbumResponseListener() {
                HashMap<String, Intent> intents = new HashMap<>();
                ConversationsResponse conversationsResponse;
                boolean stopServer = false;

                @Override
                public void onStart() {
                    // Status 1 is announced both locally and through App's counters update, so
                    // observers can show that a request is running.
                    longPollStatuses.put(ownerId, 1);

                    requestLpIntent.putExtra("status", 1);
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(requestLpIntent);
                    App.sendCountersUpdate();
                }

                @Override
                public void onResponse(Attachment attacment, JSONObject responseJson) {
                    try {
                        JSONObject response = responseJson.getJSONObject("response");
                        conversationsResponse = ConversationsResponse.parse(response.optJSONObject("conversations"));

                        // Conversations are cached only when the mode is unchanged and the
                        // response has both conversations and profiles. For a group in mode 0, a
                        // group entry is put first in the list.
                        if (DialogsListFragment.getDialogsMode(ownerId) == mode && conversationsResponse != null && conversationsResponse.getConversations() != null && conversationsResponse.getProfiles() != null) {
                            if (mode == 0 && ownerId < 0) {
                                conversationsResponse.getConversations().getItems().add(0, MessagesLoaderHelper.makeGroupEntry(ownerId));
                            }
                            MessagesLoaderHelper.joinOwners(ownerId, conversationsResponse.getConversations(), conversationsResponse.getProfiles());
                            AccountManager.cacheDialogs(conversationsResponse.getConversations(), conversationsResponse.getProfiles(), ownerId);
                        }

                        Object serverObject = response.opt("server");

                        // A boolean in place of a server object means messages are unavailable.
                        // The status intent carries messages_enabled=false to the listener, the
                        // dialogs database is rebuilt, and longPollParams stays null, so no
                        // polling starts.
                        if (serverObject instanceof Boolean) {
                            isRunning = false;
                            longPollStatuses.put(ownerId, 0);
                            requestLpIntent.putExtra("status", 0);
                            requestLpIntent.putExtra("messages_enabled", false);
                            intents.put("server", requestLpIntent);

                            new DialogsDbHelper(context, ownerId).recreate(null);
                            stopServer = true;
                        } else {
                            JSONObject server = (JSONObject) serverObject;
                            // The order matters: LongPollTask builds its URL with index 1 as the
                            // server, index 0 as the key and index 2 as ts.
                            longPollParams = new Object[3];
                            longPollParams[0] = server.optString("key");
                            longPollParams[1] = server.optString("server");
                            long serverPts = server.optLong("pts");
                            long ts = server.optLong("ts");
                            longPollParams[2] = ts;
                            pts = serverPts;
                        }

                        // Counters are applied only when present, and the three extra counts are
                        // stored under the group's positive id. An online status of "none" removes
                        // the cached name; any other value is cached.
                        if (ownerId < 0) {
                            if (!response.isNull("counters")) {
                                JSONObject countersJson = response.optJSONObject("counters");
                                GroupUnreadCounters unreadCounters = GroupUnreadCounters.fromJson(countersJson);
                                int events = response.optInt("notifications_count");
                                int important = response.optInt("important_count");
                                int unanswered = response.optInt("unanswered_count");
                                unreadCounters.setUnreadCount(-ownerId, "events", events);
                                unreadCounters.setUnreadCount(-ownerId, "important", important);
                                unreadCounters.setUnreadCount(-ownerId, "unanswered", unanswered);
                                AccountManager.setGroupsManager(unreadCounters);
                            }

                            JSONObject onlineObject = response.optJSONObject("online");
                            if (onlineObject != null) {
                                String newStatus = onlineObject.optString("status");
                                if (!newStatus.equals("none"))
                                    AccountManager.cacheName(-ownerId, newStatus);
                                else AccountManager.removeCachedName(-ownerId);
                            }
                        }

                    } catch (Exception e) {
                        // Any parse error is only printed; fields set before the failure keep
                        // their values.
                        e.printStackTrace();
                    }
                }


                @Override
                public void onResult(ApiResponse response) {
                    // This relies on onResponse having run first, because it sets stopServer and
                    // conversationsResponse.
                    if (!stopServer) {
                        try {
                            JSONObject responseJson = response.json.getJSONObject("response");
                            if (!responseJson.isNull("history")) {
                                Object historyObject = responseJson.get("history");
                                // History is handled only when it is an object; processHistory
                                // replays its update array through processUpdates with the parsed
                                // messages.
                                if (historyObject instanceof JSONObject) {
                                    JSONObject history = (JSONObject) historyObject;
                                    JSONArray historyArray = history.optJSONArray("history");
                                    ItemList messages = new ItemList(Message2.class);
                                    JSONObject messagesJson = history.optJSONObject("messages");
                                    messages.parse(messagesJson);
                                    processHistory(historyArray, messages);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isRunning = false;
                        }
                        // Groups also write the conversations to their dialogs database; every
                        // owner broadcasts that dialogs were updated.
                        if (conversationsResponse != null && conversationsResponse.getConversations() != null && conversationsResponse.getProfiles() != null) {
                            if (ownerId < 0) {
                                new DialogsDbHelper(App.getInstance(), ownerId).saveDialogsAsync(conversationsResponse.getConversations().getItems(), conversationsResponse.getProfiles());
                            }
                            AccountManager.sendDialogsUpdatedBroadcast(ownerId);
                        }
                        longPollStatuses.put(ownerId, 0);
                        requestLpIntent.putExtra("status", 0);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(requestLpIntent);
                        App.sendCountersUpdate();

                        // Only groups start polling here. Other owners end this callback with
                        // status 0 and longPollParams filled but no task, so a later
                        // requestLongPollServer call goes straight to startPolling.
                        if (ownerId < 0) {
                            startPolling();
                        }
                    }
                    // This runs even when stopServer is set, which is how the
                    // messages_enabled=false intent reaches the listener.
                    if (listener != null && intents.size() > 0)
                        listener.onUpdate(intents);
                }

                @Override
                public void onNetworkFailure(CaptchaDialog captchaDialog) {
                    // After a network failure, this only resets the status and does not retry.
                    isRunning = false;
                    longPollStatuses.put(ownerId, 0);
                    requestLpIntent.putExtra("status", 0);
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(requestLpIntent);
                }

                @Override
                public void onApiFailure(ApiError errorResponse) {
                    isRunning = false;
                    longPollStatuses.put(ownerId, 0);
                    requestLpIntent.putExtra("status", 0);
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(requestLpIntent);
                    // Code 17 opens ValidationActivity with the error's URL, at most once per 20 s
                    // measured from the stored last_validation_time. Example: a validation 15 000
                    // ms ago blocks it, and one 20 000 ms ago does not.
                    if (errorResponse.getCode() == 17) { //need validation
                        long lastValidation = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_validation_time", 0);
                        if (System.currentTimeMillis() - lastValidation >= 20000) {
                            Intent startIntent = new Intent(context, ValidationActivity.class);
                            startIntent.putExtra("redirect_url", errorResponse.getUrl());
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context
                            // that may not be an Activity.
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startIntent.putExtra("from_longpoll", true);
                            context.startActivity(startIntent);
                        }
                    } else if (errorResponse.getCode() != 884) {
                        errorResponse.getCode();
                    }
                }
            };
            // The request is tagged with the same key that the pending-request check above looks
            // up.
            VkApi.executeApi().getLongPoll(requestParams).execute("get_long_poll_" + ownerId, responseListener);
        } else startPolling();
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Returns at once after an outside stop(), so a stopped instance never polls again. A task
     * that is still running is left alone. Otherwise stop() clears the old task and timer and
     * saves pts, then a new watchdog starts before a fresh task runs on App.executor.
     */
    public void startPolling() {
        if (isStopped) {
            return;
        }

        if (longPollTask == null || longPollTask != null && longPollTask.getStatus() == AsyncTask.Status.FINISHED) {
            stop();
            startWatchdog();
            // This must come after stop(), because stop() sets isStopped to true.
            isStopped = false;
            longPollTask = new LongPollTask();
            longPollTask.executeOnExecutor(App.executor, null);
        }
    }

    /**
     * Each pass makes one long request and then advances ts, hands updates to the main thread, or
     * ends the task. If the task ends with failedSendRequest set, onPostExecute requests a new
     * server.
     */
    public class LongPollTask extends AsyncTask<Void, String, Void> {
        /**
         * The account id at start; if the current account changes, the loop ends.
         */
        Long userId;
        boolean failedSendRequest = false;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                userId = AccountManager.getCurrentUser().getId();
                while (!isCancelled()) {
                    isRunning = true;
                    if (userId != AccountManager.getCurrentUser().getId()) {
                        isRunning = false;
                        saveLastPts();
                        return null;
                    }
                    // With Defaults.batchSize at 0 and the app in the background for 300 000 ms (5
                    // min) or more, polling ends: the params are cleared, the listener hears
                    // onStopped on this background thread, and failedSendRequest stays false, so
                    // no new server is requested.
                    if (Defaults.batchSize == 0 && longPollParams != null
                            && System.currentTimeMillis() - CommonUtils.getBackgroundEnterTime() >= 300_000) {
                        longPollParams = null;
                        isRunning = false;
                        AdminLog.logInfo("LongPollService: stopping longPoll");
                        if (listener != null) listener.onStopped();
                        saveLastPts();
                        return null;
                    }

                    // Ends the task; whether a new server is requested depends only on
                    // failedSendRequest as set earlier.
                    if (longPollParams == null) {
                        return null;
                    }

                    // Only the scheme comes from VkApi.baseUrl; the host and path come from the
                    // server string, and key and ts are appended without URL encoding.
                    String url = VkApi.baseUrl.substring(0, VkApi.baseUrl.indexOf("://") + 3) + longPollParams[1] + "?act=a_check&key=" + longPollParams[0] + "&ts=" + longPollParams[2] + "&wait=25&mode=234&version=1";
                    if (userId != AccountManager.getCurrentUser().getId()) {
                        isRunning = false;
                        return null;
                    }
                    // Blocks this background thread for up to the 30 s connect timeout plus the 30
                    // s read timeout.
                    String response = sendRequest(url);
                    // A failed request clears the server, and onPostExecute then asks for a new
                    // one.
                    if (response == null) {
                        isRunning = false;
                        failedSendRequest = true;
                        longPollParams = null;
                        saveLastPts();
                        return null;
                    }
                    if (response != null) {
                        try {
                            AdminLog.logInfo("LongPollService: Response for " + ownerId + " : " + response);
                            JSONObject oResult = new JSONObject(response);

                            // failed=1 means only ts is outdated: the new ts is used and polling
                            // continues. Any other failed value drops the server, and the next
                            // loop pass ends the task with failedSendRequest set.
                            if (oResult.has("failed")) {//longpoll server needs to be reloaded
                                if (oResult.optInt("failed", 0) == 1) {
                                    String newTs = oResult.optString("ts");
                                    if (longPollParams != null)
                                        longPollParams[2] = newTs;
                                } else {
                                    saveLastPts();
                                    longPollParams = null;
                                    failedSendRequest = true;
                                    continue;
                                }
                            } else {
                                if (userId != AccountManager.getCurrentUser().getId()) {
                                    isRunning = false;
                                    return null;
                                }

                                if (oResult.getString("ts") == null) {
                                    longPollParams = null;
                                    isRunning = false;
                                    failedSendRequest = true;
                                    return null;
                                }
                                String ts = oResult.optString("ts"), pts = oResult.optString("pts");
                                JSONArray updatesJson = oResult.getJSONArray("updates");

                                // An empty array only advances pts and ts before the next request.
                                if (updatesJson.length() == 0) { //No updates
                                    if (longPollParams != null) {
                                        LongPollService2.this.pts = Long.parseLong(pts);
                                        longPollParams[2] = ts;
                                    }
                                    continue;
                                }
                                if (userId != AccountManager.getCurrentUser().getId()) {
                                    isRunning = false;
                                    return null;
                                }
                                // Updates are passed as a string. onProgressUpdate parses them
                                // again on the main thread while this loop goes on to the next
                                // request with the new ts.
                                publishProgress(updatesJson.toString());
                                if (longPollParams != null) {
                                    LongPollService2.this.pts = Long.parseLong(pts);
                                    longPollParams[2] = ts;
                                }
                            }
                            continue;
                        } catch (JSONException e) {
                            saveLastPts();
                            longPollParams = null;
                            isRunning = false;
                            failedSendRequest = true;
                            AdminLog.logInfo("LongPollService: Exception. Continue.");
                            return null;
                        }
                    }

                    Thread.sleep(250);
                }
            } catch (Exception e) {
                // Catches errors outside the JSON handling, including an interrupt from
                // cancel(true); the task then ends without requesting a new server.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                JSONArray updatesJson = new JSONArray(values[0]);
                handleUpdates(updatesJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Not called for a task cancelled by stop(), since AsyncTask calls onCancelled
            // instead, so a stopped task never requests a new server.
            if (failedSendRequest) {
                requestLongPollServer();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Calling this twice for one owner adds the id twice. The whole list is persisted, and message
     * pushes are turned off for that owner.
     */
    public static void disableMessages(long ownerId) {
        App.stopAllLongPolls();

        disabledMessages.add(ownerId);

        LongPollService2.saveDisabledMessages(ownerId);
        PushSettingsChecker.setMessagePushEnabled(ownerId, false);
    }

    /**
     * Indexes the history messages by id so that processUpdates can use them instead of fetching.
     * Passing a non-null map also keeps read updates (6 and 7) from being queued.
     */
    private void processHistory(JSONArray updatesJson, ItemList messages) {
        Map<Long, Message2> messagesMap = new HashMap<>();
        for (Message2 message : (ArrayList<Message2>) (ArrayList) messages.getItems()) {
            messagesMap.put(message.getId(), message);
        }

        processUpdates(updatesJson, messagesMap);
    }

    /**
     * Returns the body as a string, or null on response code -1, a malformed URL or any
     * IOException. HttpURLConnection throws IOException from getInputStream for error status
     * codes, so those also give null.
     */
    public String sendRequest(String urlString) {
        HttpURLConnection urlConnection = null;
        try {
            // This system property turns off HTTP keep-alive for the whole process, not just this
            // connection.
            System.setProperty("http.keepAlive", "false");
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");

            if (urlConnection.getResponseCode() == -1) {
                AdminLog.logInfo("response code=-1");
                return null;
            }

            InputStream stream = new BufferedInputStream(urlConnection.getInputStream(), 4096);
            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
            // gzip is always requested, but the stream is unwrapped only when the Content-Encoding
            // header says gzip, compared without case.
            boolean gzipped = contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip");

            if (gzipped) {
                stream = new GZIPInputStream(stream);
            }
            return readStream(stream);
        } catch (MalformedURLException e) {
            AdminLog.logError("sendRequestInternal MalformedURLException: " + e.getMessage());
        } catch (IOException e) {
            AdminLog.logError("sendRequestInternal IOException: " + e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Reads the whole stream as text in the platform default charset, 1024 chars at a time. The
     * stream is closed even if reading fails, and a failure to close is only printed.
     */
    public static String readStream(InputStream is) throws IOException {
        InputStreamReader r = new InputStreamReader(is);
        StringWriter sw = new StringWriter();

        char[] buffer = new char[1024];
        try {
            int n;
            while ((n = r.read(buffer)) != -1) {
                sw.write(buffer, 0, n);
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sw.toString();
    }

    /**
     * onUpdate always receives a HashMap of intents keyed by strings. onStopped is called only
     * from the task's idle stop, on its background thread.
     */
    public interface LongPollListener {
        void onUpdate(Object update);

        void onStopped();
    }

    /**
     * Cancels the watchdog and the task, asking AsyncTask to interrupt its thread. It then marks
     * the instance stopped, saves pts and clears the status so that getStatus returns 0.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }

        if (longPollTask != null) {
            longPollTask.cancel(true);
            longPollTask = null;
        }

        isStopped = true;
        saveLastPts();

        if (longPollStatuses.containsKey(ownerId))
            longPollStatuses.remove(ownerId);
    }

    /**
     * Keeps one intent per action in the batch's map and creates it with owner_id on first use, so
     * all online and offline events of one batch share a single broadcast.
     */
    private Intent getOrCreateIntent(String action, HashMap<String, Intent> intents) {
        Intent intent;
        if (!intents.containsKey(action)) {
            intent = new Intent(action);
            intent.putExtra("owner_id", ownerId);
            intents.put(action, intent);
        } else {
            intent = intents.get(action);
        }
        return intent;
    }

    /**
     * Returns the id list stored under listName on the intent, first storing a new empty list if
     * the extra is absent.
     */
    private ArrayList<Integer> getIdList(String listName, Intent intent) {
        ArrayList<Integer> list;
        if (!intent.hasExtra(listName)) {
            list = new ArrayList<>();
            intent.putExtra(listName, list);
        } else {
            list = intent.getIntegerArrayListExtra(listName);
        }
        return list;
    }

    /**
     * The live path: with no history map, read updates are queued and every message is built or
     * fetched.
     */
    public void handleUpdates(JSONArray updatesJson) {
        processUpdates(updatesJson, null);
    }

    /**
     * Updates are arrays whose first element is a type code. Deferred work is keyed by id in one
     * map: message updates overwrite an earlier entry with the same id, while the other types keep
     * only the first entry per id, across types as well. Example: a new message with minorId 77
     * followed by [7, 77, n] in one batch leaves only the message's runnable for 77.
     */
    public void processUpdates(JSONArray updatesJson, Map<Long, Message2> messagesMap) {
        if (isStopped)
            return;

        HashMap<String, Intent> intents = new HashMap<>();
        ArrayList<Long> messagesIds = new ArrayList<>();
        Map<Long, Long> unreadIds = new HashMap<>(), adminUserIds = new HashMap<>();
        ArrayList<Attachment> messages = new ArrayList<>();
        HashMap<Long, Runnable> deferredRunnables = new HashMap<>();
        boolean hasFlood = false;
        // A failing update is printed and skipped, and the rest of the batch still runs.
        for (int i = 0; i < updatesJson.length(); i++) {
            try {
                JSONArray update = updatesJson.getJSONArray(i);
                int type = update.getInt(0);
                switch (type) {
                    case 4:
                    case 5: {
                        // every message update counts towards the flood watchdog, even if it fails to parse
                        hasFlood = true;
                        long upMessageId = update.optLong(1);
                        // Every message update, including history replays, moves this owner's last
                        // message id.
                        lastMessageIds.put(ownerId, upMessageId);
                        int flags = update.optInt(2);
                        // minorId keys the deferred work and is the peer id given to onDialogMoved
                        // for this message.
                        long minorId = update.optLong(3);

                        final ArrayList<Integer> mFlags = Message2.splitFlags(flags);
                        final LongPollMessagesHelper dialogCallback = new LongPollMessagesHelper(new LongPollMessagesHelper.ItemChangeListener() {
                            @Override
                            public void onItemChanged(int oldPosition, int newPosition) {
                                onDialogMoved(oldPosition, newPosition, minorId);
                            }
                        }, mFlags);

                        // peerId starts equal to upMessageId and is not changed below.
                        Long peerId = upMessageId, messageAdminId = null;
                        // from_admin is parsed as a long; a non-numeric value throws and the catch
                        // skips the whole update.
                        JSONObject from = update.optJSONObject(7);
                        if (from != null && from.has("from_admin"))
                            messageAdminId = Long.parseLong(from.optString("from_admin"));

                        // Messages already present in the history map are not rebuilt: chat
                        // messages are queued for fetching by id, and the others are added from
                        // the map after the loop.
                        if (messagesMap != null && messagesMap.size() > 0 && messagesMap.get(upMessageId) != null) {
                            final Message2 existingMessage = messagesMap.get(upMessageId);
                            if (existingMessage.getChatId() != 0) {
                                messagesIds.add(0, upMessageId);
                                unreadIds.put(upMessageId, minorId);
                            } else {
                                messages.add(existingMessage);
                                unreadIds.put(existingMessage.getId(), minorId);
                            }
                            // continue moves on to the next update, so these messages get no
                            // deferred runnable and no admin id.
                            continue;
                        }

                        if (messageAdminId != null && messageAdminId > 0)
                            adminUserIds.put(peerId, messageAdminId);

                        // Flag 512 or an attach1, fwd or geo key in the extras sends the message
                        // down the media path.
                        boolean hasAttach = mFlags.contains(512);
                        if (hasAttach || from != null && (from.has("attach1") || from.has("fwd") || from.has("geo"))) { //has attachment
                            final long finalMinorId = minorId;
                            final int finalType = type;
                            final Long finalPeerId = peerId;
                            AdminLog.logInfo("LongPollService: Message contains media.");
                            deferredRunnables.put(minorId, new Runnable() {
                                @Override
                                public void run() {
                                    dialogCallback.loadMessage(finalPeerId, finalMinorId, ownerId, finalType == 5);
                                }
                            });
                            // The id is also queued for fetchMessagesByIds, so after the loop it
                            // is fetched by id as well as by the deferred loadMessage.
                            messagesIds.add(0, finalPeerId);
                            unreadIds.put(upMessageId, minorId);
                            continue;
                        }

                        // Field 4 is the timestamp and field 6 the text with HTML stripped. Field
                        // 5 is used as the chat title in buildMessage, and field 8 is the random
                        // id.
                        long timestamp = update.optLong(4);
                        String attachments = update.optString(5);
                        String text = update.optString(6);
                        text = CommonUtils.stripHtml(text);
                        long random_id = update.optLong(8);

                        // Two messages are built from the same fields. nonQueuedMessage, which
                        // takes the admin as sender when one is given, is added at once;
                        // existingMessage is added later by the deferred runnable.
                        final Message2 existingMessage = buildMessage(upMessageId, text, timestamp, mFlags, type, minorId, attachments, from, random_id);
                        final Message2 nonQueuedMessage = buildMessage(peerId, text, timestamp, mFlags, type, minorId, attachments, from, random_id);
                        if (messageAdminId != null && messageAdminId != 0) {
                            nonQueuedMessage.setFromId(messageAdminId);
                        }

                        // For service messages, the action type, the action text and the member id
                        // from the extras are copied to both messages, and the deferred step adds
                        // existingMessage as a service message.
                        if (from != null && from.has("source_act")) {
                            existingMessage.setActionType(from.optString("source_act"));
                            nonQueuedMessage.setActionType(existingMessage.getActionType());
                            existingMessage.setActionText(from.optString("source_text"));
                            nonQueuedMessage.setActionText(existingMessage.getActionText());
                            existingMessage.setMemberId(from.optLong("source_mid", 0));
                            nonQueuedMessage.setMemberId(existingMessage.getMemberId());

                            deferredRunnables.put(minorId, new Runnable() {
                                @Override
                                public void run() {
                                    dialogCallback.addServiceMessageToDialog(existingMessage, minorId, ownerId, 0);
                                }
                            });
                            dialogCallback.addSingleMessage(nonQueuedMessage, minorId, ownerId, 0);
                        } else {
                            deferredRunnables.put(minorId, new Runnable() {
                                @Override
                                public void run() {
                                    dialogCallback.addMessage(existingMessage, minorId, ownerId);
                                }
                            });
                            dialogCallback.addSingleMessage(nonQueuedMessage, minorId, ownerId, 0);
                        }

                        break;
                    }
                    // Type 13 removes the dialog, keyed by conversation id.
                    case 13:
                        long upConversationId = update.optLong(1);
                        if (!deferredRunnables.containsKey(upConversationId)) {
                            deferredRunnables.put(upConversationId, new ReadStateRunnable(this, upConversationId));
                        }
                        break;
                    case 61:
                    case 62:
                        long typingId = update.optLong(1);
                        long chatId = update.optLong(2);

                        Intent typingIntent = new Intent("com.vk.admin.broadcast.service");
                        typingIntent.putExtra("action", "typing");
                        typingIntent.putExtra("owner_id", ownerId);
                        typingIntent.putExtra("peer_id", typingId);

                        // Chat typing gets chat_id = chatId + 2000000000, for example 5 gives
                        // 2000000005, and its broadcast is left to TypingDialogCallback. Other
                        // typing is broadcast at once.
                        if (chatId > 1) {
                            typingIntent.putExtra("chat_id", chatId + 2000000000);
                        } else {
                            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(typingIntent);
                        }

                        if (!deferredRunnables.containsKey(typingId))
                            deferredRunnables.put(typingId, new TypingRunnable(this, typingId, chatId, typingIntent));
                        break;
                    // Type 80 sets the unread_dialogs counter for -ownerId and pushes a counters
                    // update immediately.
                    case 80:
                        int count = update.getInt(1);
                        AdminLog.logInfo("LongPollService: Unread messages count: " + count);
                        AccountManager.getGroupsManager().setUnreadCount(-ownerId, "unread_dialogs", count);
                        App.sendCountersUpdate();
                        break;
                    case 6:
                    case 7:
                        long dialogId = update.optLong(1);
                        long lastReadId = update.optLong(2);

                        // Read updates are queued only on the live path, when no history map is
                        // given.
                        if (!deferredRunnables.containsKey(dialogId) && !(messagesMap != null))
                            deferredRunnables.put(dialogId, new DialogUpdateRunnable(this, dialogId, type, lastReadId, intents));
                        break;
                    case 8: //user became online
                    case 9: //user became offline
                        // The user id arrives negated, and only the low 8 bits of the third field
                        // pick the platform. Example: [8, -42, 258] gives uid 42 and 258 & 0xff =
                        // 2, so mapTypeToId(2).
                        long uid = -update.getLong(1);
                        int extraFields = update.getInt(2) & 0xff;
                        long platform = mapTypeToId(extraFields);
                        String friendsKey = "friendslist_" + AccountManager.getCurrentUser().getId();
                        // When the friends list is cached, it is updated in place: the first
                        // friend with this id gets the new online flag and platform.
                        if (ItemCache.getInstance().getItemCache().containsKey(friendsKey)) {
                            final FriendsList friends = (FriendsList) ItemCache.getInstance().getItemCache().get(friendsKey);
                            for (Attachment item : friends.getAll()) {
                                UserProfile friend = (UserProfile) item;
                                if (friend.getId() == uid) {
                                    AdminLog.logInfo("LongPollService: Online status changed for " + friend.getName() + ": " + (type == 8 ? "online " : "offline ") + platform);
                                    friend.setOnline(type == 8);
                                    friend.setPlatform(platform);
                                    break;
                                }
                            }
                        }
                        Intent onlineIntent = getOrCreateIntent("com.vk.admin.broadcast.online", intents);
                        ArrayList<Integer> onlineIds = getIdList("online_ids", onlineIntent);
                        ArrayList<Integer> offlineIds = getIdList("offline_ids", onlineIntent);
                        if (type == 8) {
                            // uid is narrowed to int for the id lists.
                            onlineIds.add((int) uid);
                        } else if (type == 9) {
                            offlineIds.add((int) uid);
                        }
                        if (!deferredRunnables.containsKey(uid))
                            deferredRunnables.put(uid, new OnlineStatusRunnable(this, uid, type, platform));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // After the loop, history messages are added first, then queued ids are fetched, then
        // every deferred runnable runs in HashMap order, not arrival order.
        final LongPollMessagesHelper emptyHelper = new LongPollMessagesHelper(null, null);
        if (messages.size() > 0) {
            emptyHelper.addMessagesToHistory(messages, unreadIds, ownerId, 0, null);
        }
        if (messagesIds.size() > 0) {
            emptyHelper.fetchMessagesByIds(messagesIds, unreadIds, adminUserIds, ownerId);
        }
        for (Long dialog : deferredRunnables.keySet()) {
            Runnable r = deferredRunnables.get(dialog);
            r.run();
        }
        // This call comes after the runnables because DialogUpdateRunnable puts its intent into
        // this same map.
        if (intents.size() > 0 && listener != null)
            listener.onUpdate(intents);

        // flood rises by at most one per batch, however many message updates the batch holds.
        if (hasFlood) {
            flood++;
        }
    }

    /**
     * Builds one Message2 from a message update: flag 2 marks it outgoing and type 5 marks it
     * edited. For a minorId up to 2000000000, minorId 12345 with flag 2 gives fromId ownerId and
     * peerId 12345, and without flag 2 it gives fromId 12345. A larger minorId takes the title
     * from the attachments field and the sender from the from object, which must then be non-null.
     */
    private Message2 buildMessage(long id, String text, long timestamp, ArrayList<Integer> mFlags, int type, long minorId, String attachments, JSONObject from, long random_id) {
        Message2 msg = new Message2();
        msg.setId(id);
        msg.setBody(text);
        msg.setDate(timestamp);
        msg.setOut(mFlags.contains(2));
        msg.setRandomId(random_id);
        msg.setEdited(type == 5);
        if (minorId > 2000000000) {
            msg.setTitle(attachments);
            msg.setFromId(from.optLong("from", 0));
            msg.setChatId(2000000000 - minorId);
            msg.setPeerId(msg.getChatPeerId());
        } else {
            msg.setFromId(msg.isOut() ? ownerId : minorId);
            msg.setPeerId(minorId);
        }
        return msg;
    }

    /**
     * Tells the listener that a dialog moved from oldPosition to newPosition, in its own one-entry
     * map keyed by the action plus the peer id. With no listener, nothing is sent.
     */
    final void onDialogMoved(int oldPosition, int newPosition, long minorId) {
        Intent updateDialogsIntent = new Intent("com.vk.admin.broadcast.messages.updatedialogslist");
        updateDialogsIntent.putExtra("owner_id", ownerId);
        updateDialogsIntent.putExtra("moved_from", oldPosition);
        updateDialogsIntent.putExtra("moved_to", newPosition);
        updateDialogsIntent.putExtra("peer_id", minorId);

        HashMap<String, Intent> updates = new HashMap<>();
        updates.put("com.vk.admin.broadcast.messages.updatedialogslist" + minorId, updateDialogsIntent);
        AdminLog.logInfo("LongPollService: Sending broadcast update dialogs list.");
        if (listener != null)
            listener.onUpdate(updates);
    }

    /**
     * Maps the platform code from online updates to a fixed id. Codes 1 to 6 each get one, with 5
     * and 6 sharing one; any other code gives -1.
     */
    private long mapTypeToId(int type) {
        switch (type) {
            case 1:
                return 1;
            case 5:
            case 6:
                return 3502561;
            case 2:
                return 3140623;
            case 3:
                return 2847524;
            case 4:
                return 2274003;
        }
        return -1;
    }
}
