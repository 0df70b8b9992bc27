/*
 * Static helpers the screens call to convert units, query the screen and locale, handle the
 * keyboard and clipboard, open users and communities, join ids, format dates, numbers and sizes,
 * scale and decode images, and tint widgets and toolbars in the cached theme colours. Most of them
 * read the process-wide App instance for resources, system services and preferences, so the
 * application object has to exist before they run. All id joining goes through joinIds. The
 * compact-number, duration and file-size formatters pin Locale.US. createToolbarView builds the
 * subtitle line that setOnlineIndicator later finds by its id.
 */
package com.vk.admin.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the screens: units, keyboard, formatting, joining ids and styling the
 * support widgets in the theme colours.
 */
public class CommonUtils {
    /**
     * The one generator that every randomInRange call draws from.
     */
    private static final Random random = new Random();
    /**
     * When the app last went to the background (set by App when its last screen stops).
     */
    public static long backgroundEnterTime = 0;

    /**
     * Scales by the display density and rounds to the nearest pixel: at density 2.625, 16dp gives
     * 42.0 and so 42 px.
     */
    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics()));
    }

    public static int dpToPx(int dp) {
        return dpToPx((float) dp);
    }

    /**
     * Inverse of dpToPx: it divides by the density and rounds, so 300 px at density 2.0 gives 150
     * dp.
     */
    public static int pxToDp(float px) {
        return Math.round(px / metrics().density);
    }

    /**
     * Looks up the platform's own status_bar_height dimension by name. getIdentifier returns 0
     * when no such resource exists, and the height is then reported as 0 rather than failing.
     */
    public static int getStatusBarHeight() {
        int id = App.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? App.getInstance().getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Large screens are the tablet layouts (smallest width of 600dp or more).
     */
    public static boolean isLargeScreen() {
        return App.getInstance().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape() {
        return App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Any orientation other than landscape, including an undefined one, counts as portrait here.
     */
    public static boolean isPortrait() {
        return !isLandscape();
    }

    /**
     * This is the display width in pixels as the activity's resources report it; no view or window
     * is measured.
     */
    public static int getContentWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Takes the first locale of the configuration's list, which is the highest-priority one;
     * Configuration.getLocales needs API 24.
     */
    public static Locale getCurrentLocale() {
        return App.getInstance().getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package the package manager can't find,
     * and that becomes false; flags 0 asks for no extra package details.
     */
    public static boolean isAppInstalled(String packageName) {
        try {
            App.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The window token tells the input method which window's keyboard to close, so the edit text
     * has to be attached to a window.
     */
    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Focus comes first because the input method shows only for the focused view; with
     * SHOW_IMPLICIT the system may decline when input wasn't asked for explicitly.
     */
    public static void showKeyboard(EditText editText, Context context) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboardForActivity(Activity activity) {
        if (activity == null)
            return;
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies a window token, so the keyboard is
        // hidden either way.
        if (focus == null)
            focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void copyToClipboard(CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the primary clip with plain text that has no label.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Opens the screen of a user or a community: the community wall (screen 3) in the app, a user
     * page in the browser.
     */
    public static void openPeer(Context context, Attachment peer) {
        // An attachment that is neither a Group nor a UserProfile, and null as well, opens
        // nothing.
        if (peer instanceof Group) {
            Intent intent = new Intent(context, WrapperActivity.class);
            // fragment_id picks the screen that WrapperActivity hosts, and id carries the
            // community id as a long.
            intent.putExtra("fragment_id", 3);
            intent.putExtra("id", ((Group) peer).getId().longValue());
            context.startActivity(intent);
        } else if (peer instanceof UserProfile) {
            // User pages open outside the app: an ACTION_VIEW intent is sent for the profile web
            // page built from the user id.
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://vk.com/id" + ((UserProfile) peer).getId()));
            context.startActivity(intent);
        }
    }

    /**
     * Asks the API what a screen name stands for and opens that user or community; any other
     * answer opens the link itself (host and path, without scheme) in the browser.
     */
    public static void resolveScreenName(String screenName, final String link) {
        com.vk.admin.api.RequestParams params = new com.vk.admin.api.RequestParams();
        params.put("screen_name", screenName);
        // The callback runs once the API answers; the type and object_id in the response object
        // decide what opens.
        com.vk.admin.api.VkApi.utilsApi().resolveScreenName(params).execute(new com.vk.admin.api.ApiCallback2() {
            @Override
            public void onResult(com.vk.admin.api.ApiResponse response) {
                // A missing response object reads as an empty type and so falls through to the
                // browser branch.
                org.json.JSONObject object = response.json.optJSONObject("response");
                String type = object == null ? "" : object.optString("type");
                // Opening needs a current activity to start from; without one, even a resolved
                // user or community goes to the browser.
                Activity activity = App.getCurrentActivity();
                if (activity != null && type.equals("user")) {
                    UserProfile user = new UserProfile();
                    user.setId(object.optLong("object_id"));
                    openPeer(activity, user);
                } else if (activity != null && (type.equals("group") || type.equals("page") || type.equals("event"))) {
                    Group group = new Group();
                    group.setId(object.optLong("object_id"));
                    openPeer(activity, group);
                } else {
                    LinkOpener.checkLinkAndOpen("https://" + link);
                }
            }

            @Override
            public void onApiFailure(com.vk.admin.api.error.ApiError error) {
                // API errors fall back to the plain link, just as an unknown type does.
                LinkOpener.checkLinkAndOpen("https://" + link);
            }

            // A network failure opens nothing, and the start of the request needs no action.
            @Override
            public void onNetworkFailure(com.vk.admin.api.error.CaptchaDialog captcha) {
            }

            @Override
            public void onStart() {
            }
        });
    }

    /**
     * Users give their full name and communities their name; any other attachment, and null, give
     * an empty string.
     */
    public static String getSenderName(Attachment sender) {
        if (sender instanceof UserProfile)
            return ((UserProfile) sender).getFullName();
        if (sender instanceof Group)
            return ((Group) sender).getName();
        return "";
    }

    /**
     * Inclusive of both ends.
     */
    public static int randomInRange(int min, int max) {
        // max must not be below min, or nextInt gets a bound of 0 or less and throws. For min 3
        // and max 5, nextInt(3) yields 0 to 2, which gives 3 to 5.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Writes each element's toString with a comma between elements and none at either end, so [1,
     * 2, 3] gives "1,2,3" and an empty list gives an empty string.
     */
    public static String joinIds(List<?> ids) {
        StringBuilder builder = new StringBuilder();
        for (Object id : ids) {
            if (builder.length() > 0)
                builder.append(',');
            builder.append(id);
        }
        return builder.toString();
    }

    /**
     * Boxes the array into a list so that joinIds does the joining; {5, 7} gives "5,7".
     */
    public static String joinLongs(long[] ids) {
        ArrayList<Long> list = new ArrayList<>();
        for (long id : ids)
            list.add(id);
        return joinIds(list);
    }

    public static String joinWithComma(ArrayList<String> items) {
        return joinIds(items);
    }

    public static String joinWithCommaSpace(ArrayList<String> items) {
        // Joins with plain commas first, then widens every comma into a comma and a space: ["a",
        // "b"] gives "a, b".
        return joinIds(items).replace(",", ", ");
    }

    public static boolean isUrl(String text) {
        // The whole text must match the platform's WEB_URL pattern, so a link inside longer text
        // gives false.
        return Patterns.WEB_URL.matcher(text).matches();
    }

    public static String stripHtml(String html) {
        // Parses the markup with the legacy flags and keeps only the resulting text, so tags are
        // dropped and entities such as &amp; become characters.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * Scales width x height to fit maxWidth x maxHeight keeping the aspect ratio; with fill set it
     * covers the box instead. A bound of 0 leaves that side free.
     */
    public static Pair<Integer, Integer> scaleDimensions(int width, int height, int maxWidth, int maxHeight, boolean fill) {
        // A source without a positive size can't be scaled, so the box itself is returned.
        if (width <= 0 || height <= 0)
            return new Pair<>(maxWidth, maxHeight);
        // Fit takes the smaller ratio and leaves an unbounded side out of the min; fill takes the
        // larger ratio so both sides reach the box. 800x600 into 400x400 fits at min(0.5, 0.667) =
        // 0.5, giving 400x300, and fills at 0.667, giving 533x400.
        float ratio = fill ? Math.max((float) maxWidth / width, (float) maxHeight / height)
                : Math.min(maxWidth > 0 ? (float) maxWidth / width : Float.MAX_VALUE, maxHeight > 0 ? (float) maxHeight / height : Float.MAX_VALUE);
        return new Pair<>(Math.round(width * ratio), Math.round(height * ratio));
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles the power-of-two sample size while the next halving still leaves both sides at
        // least the requested size. A 4000x3000 file asked for 1000x700 goes 1, 2, 4 and stops
        // there because 4000/8 = 500 is below 1000, so it decodes at 1000x750.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
            sampleSize *= 2;
        options.inSampleSize = sampleSize;
        // The second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A unix time in seconds as "time ago" for the last day, as a date otherwise; withTime adds
     * the time of day to the date.
     */
    public static String formatTimestamp(long timestamp, boolean withTime) {
        // Unix seconds become milliseconds before they are compared with the clock.
        long millis = timestamp * 1000L;
        // Within 24 hours, and for any future time, where the difference is negative, the result
        // is a relative span in whole minutes such as "5 minutes ago".
        if (System.currentTimeMillis() - millis < DateUtils.DAY_IN_MILLIS)
            return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        return formatDate(timestamp, withTime);
    }

    public static String formatDate(long timestamp, boolean withTime) {
        // FORMAT_SHOW_DATE alone gives the date in the app's locale; adding FORMAT_SHOW_TIME
        // appends the clock time in the device's 12- or 24-hour style.
        int flags = DateUtils.FORMAT_SHOW_DATE;
        if (withTime)
            flags |= DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(App.getInstance(), timestamp * 1000L, flags);
    }

    public static String formatDateWithPattern(long timestamp, String pattern) {
        // The pattern takes SimpleDateFormat letters such as "dd.MM.yyyy", and month and day names
        // follow the default locale; a new formatter is made on each call, so no instance is
        // shared between calls.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp * 1000L));
    }

    public static String formatTimeOfDay(long timestamp) {
        return DateUtils.formatDateTime(App.getInstance(), timestamp * 1000L, DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour.
     */
    public static String formatDuration(long seconds) {
        // 95 gives "1:35". 3725 gives "1:02:05": 3725/3600 = 1 hour, the remaining 125 s make 2
        // minutes, and 5 seconds are left.
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatNumber(int number) {
        // Groups digits in the default locale's style, for example 1234567 as "1,234,567" in
        // English.
        return String.format(Locale.getDefault(), "%,d", number);
    }

    /**
     * 1234 as "1.2K", 2500000 as "2.5M".
     */
    public static String formatCompactNumber(float number) {
        // Compares the absolute value so that negatives scale too: -1500 gives "-1.5K", and 2000
        // gives "2K" after trimZero drops the ".0".
        if (Math.abs(number) >= 1000000)
            return trimZero(number / 1000000) + "M";
        if (Math.abs(number) >= 1000)
            return trimZero(number / 1000) + "K";
        return trimZero(number);
    }

    private static String trimZero(float value) {
        // One decimal place under Locale.US keeps the decimal point as '.', which the ".0" check
        // relies on: 1.234 gives "1.2" and 2.0 gives "2".
        String text = String.format(Locale.US, "%.1f", value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    public static String formatFileSize(long bytes) {
        // Uses binary units of 1024 and keeps one decimal even when it is zero, so 1536 gives "1.5
        // KB" and 1048576 gives "1.0 MB"; below 1024 the byte count is shown whole.
        if (bytes >= 1024 * 1024)
            return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
        if (bytes >= 1024)
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        return bytes + " B";
    }

    /**
     * Style 1 is the primary (filled) button, any other the secondary one.
     */
    public static void styleButton(AppCompatButton button, int style) {
        // Both colours come from the cached theme instance: the primary style gets white text on
        // its fill, the other style gets the primary colour as text on the secondary fill.
        ThemeColors colors = ThemeColors.getCachedInstance();
        if (style == 1) {
            button.setBackgroundTintList(ColorStateList.valueOf(colors.getPrimaryButtonNormal()));
            button.setTextColor(Color.WHITE);
        } else {
            button.setBackgroundTintList(ColorStateList.valueOf(colors.getSecondaryButtonNormal()));
            button.setTextColor(ThemeColors.getColorPrimary());
        }
    }

    public static void tintCheckBox(AppCompatCheckBox checkBox) {
        // ColorStateList.valueOf builds a one-colour list, so this widget and the ones in the
        // helpers below show the theme's primary colour in every state.
        checkBox.setButtonTintList(ColorStateList.valueOf(ThemeColors.getColorPrimary()));
    }

    public static void tintRadioButton(AppCompatRadioButton radioButton) {
        radioButton.setButtonTintList(ColorStateList.valueOf(ThemeColors.getColorPrimary()));
    }

    public static void tintSwitch(SwitchCompat switchView) {
        switchView.setThumbTintList(ColorStateList.valueOf(ThemeColors.getColorPrimary()));
    }

    public static void tintProgressBar(ProgressBar progressBar) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeColors.getColorPrimary()));
    }

    public static void tintFab(FloatingActionButton fab) {
        fab.setBackgroundTintList(ColorStateList.valueOf(ThemeColors.getColorPrimary()));
    }

    /**
     * Gives the toolbar of a content screen (R.id.toolbar in view) the toolbar colours.
     */
    public static void applyToolbarStyleToView(View view, Fragment fragment) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Returns quietly when the view contains no toolbar.
        if (toolbar == null)
            return;
        toolbar.setBackgroundColor(ThemeColors.getColorToolbar());
        toolbar.setTitleTextColor(ThemeColors.getColorTextPrimary());
    }

    /**
     * Online indicator for the platform of a user's last visit (last_seen.platform): platforms 1
     * to 5 are the mobile clients, any other value the full site.
     */
    public static int getPlatformIcon(long platform) {
        // 1 to 5 inclusive; 0, negatives and anything above 5 fall through to the full-site icon.
        if (platform >= 1 && platform <= 5)
            return R.drawable.ic_online_mobile;
        return R.drawable.ic_online;
    }

    /**
     * Gives a toolbar the toolbar colours.
     */
    public static void resetToolbarStyle(Toolbar toolbar) {
        toolbar.setBackgroundColor(ThemeColors.getColorToolbar());
        toolbar.setTitleTextColor(ThemeColors.getColorTextPrimary());
    }

    /**
     * Explains what the community's online status does. Shown once: it marks itself seen in the
     * preference community_online_info.
     */
    public static void showCommunityOnlineDialog(Context context) {
        // The flag is written before the dialog is built; apply updates the preferences in memory
        // at once and writes them to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putBoolean("community_online_info", true).apply();
        // The only button has no listener, so pressing it just dismisses the dialog.
        new android.app.AlertDialog.Builder(context)
                .setTitle(R.string.community_online_title)
                .setMessage(R.string.community_online_info)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Gives the toolbar of an editor screen (R.id.toolbar in view) a white background.
     */
    public static void styleToolbarOfView(View view, Fragment fragment) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar == null)
            return;
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setTitleTextColor(ThemeColors.getColorTextPrimary());
    }

    /**
     * Puts a title (R.id.title) and a subtitle line (R.id.subtitle) into the toolbar and returns
     * the view holding them.
     */
    public static View createToolbarView(Context context, Toolbar toolbar, String title) {
        // This vertical column stacks the title above the subtitle; the ids let setOnlineIndicator
        // and the screens find these views inside the toolbar later.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setId(R.id.title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(ThemeColors.getColorTextPrimary());
        titleView.setTypeface(App.robotoMedium);
        if (title != null)
            titleView.setText(title);
        TextView subtitleView = new TextView(context);
        subtitleView.setId(R.id.subtitle);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitleView.setTextColor(ThemeColors.getColorTextSecondary());
        // The subtitle starts hidden until something such as setOnlineIndicator fills it and shows
        // it.
        subtitleView.setVisibility(View.GONE);
        layout.addView(titleView);
        layout.addView(subtitleView);
        // The community's avatar frame before the titles; a user's screens hide it.
        LinearLayout row = new LinearLayout(context);
        FrameLayout avatarLayout = new FrameLayout(context);
        avatarLayout.setId(R.id.avatar_layout);
        row.addView(avatarLayout);
        // The row keeps LinearLayout's default horizontal orientation, so the avatar frame sits
        // before the titles; the row, not the column, is added to the toolbar and returned.
        row.addView(layout);
        toolbar.addView(row);
        return row;
    }

    /**
     * Shows the community online status cached by the main data in the toolbar's subtitle line.
     */
    public static void setOnlineIndicator(Toolbar toolbar, long groupId) {
        // Does nothing for a null toolbar, or for one whose subtitle line was not built by
        // createToolbarView.
        if (toolbar == null)
            return;
        TextView subtitle = (TextView) toolbar.findViewById(R.id.subtitle);
        if (subtitle == null)
            return;
        if (AccountManager.hasCachedName(groupId)) {
            subtitle.setText(R.string.online);
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }
    }

    public static long getBackgroundEnterTime() {
        return backgroundEnterTime;
    }

    /**
     * The ads accounts the user connected, in the stored order, or null when none were chosen.
     */
    public static List<String> getConnectedAdsCabinets(long userId) {
        // Each user's accounts are stored as one comma-separated string under "ads_cabinets_"
        // followed by the user id.
        String stored = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("ads_cabinets_" + userId, null);
        if (stored == null)
            return null;
        // Arrays.asList is fixed-size, so it is copied into an ArrayList that callers can add to
        // and remove from; "1,2" gives ["1", "2"].
        return new ArrayList<>(Arrays.asList(stored.split(",")));
    }

    private static DisplayMetrics metrics() {
        // Uses the application's resources, so density and sizes don't depend on any particular
        // activity.
        return App.getInstance().getResources().getDisplayMetrics();
    }
}
