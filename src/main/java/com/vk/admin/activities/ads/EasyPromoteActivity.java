/*
 * Shows a fixed web page in a WebView and hands it the user's access token. onCreate styles the
 * toolbar, sets up the optional copy-link menu and the WebView from intent extras, then loads the
 * page. PromoteWebClient toggles the progress bar; after the first page finishes, it wraps the
 * token with createEventJson and dispatches it to the page through sendEventToWeb. The pageLoaded
 * and linksDisabled fields decide whether later navigation stays in the WebView, opens in another
 * app or is blocked. The BaseActivity toolbar, search and panel hooks are left empty, and
 * resetLayout finishes the activity.
 */
package com.vk.admin.activities.ads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.utils.BottomNavigationHelper;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.SearchView;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyPromoteActivity extends BaseActivity {
    private WebView webView;
    private ContentLoadingProgressBar progressBar;
    /**
     * Stays false until the first onPageFinished. Until then the WebView follows navigation itself
     * and the token has not been sent.
     */
    boolean pageLoaded = false;
    /**
     * Read from the disabledLinks extra. When true, every navigation request from the page is
     * cancelled.
     */
    private boolean linksDisabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Установка тёмного текста в статус-бар
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(0xffe0e0e0);
            toolbar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        toolbar.setBackgroundColor(0xffffffff);
        toolbar.setNavigationIcon(R.drawable.ic_action_bar_navigation_close_24dp);
        toolbar.setTitleTextColor(ContextCompat.getColor(App.getInstance(), R.color.text_primary));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The copy-link menu appears unless the disabled_menu extra is true. It copies whatever
        // URL the WebView currently shows.
        if (!getIntent().getBooleanExtra("disabled_menu", false)) {
            toolbar.inflateMenu(R.menu.webview_activity);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.copy_link) {
                        CommonUtils.copyToClipboard(webView.getUrl());
                    }
                    return true;
                }
            });
        }

        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new PromoteWebClient());
        // Overview mode is always on, while the wide viewport follows the overview extra, which
        // defaults to true.
        boolean overview = getIntent().getBooleanExtra("overview", true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(overview);

        CookieSyncManager.createInstance(this);
        CookieManager.getInstance();
        Intent intent = getIntent();
        // JavaScript has to be on for the page to receive the event that sendEventToWeb
        // dispatches.
        webView.getSettings().setJavaScriptEnabled(true);
        String title = intent.getStringExtra("title");
        linksDisabled = intent.getBooleanExtra("disabledLinks", false);
        toolbar.setTitle(title);
        webView.loadUrl("https://static.vk.com/ads_easy_promote");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds {"type": type, "data": data}; sendEventToWeb then places this object under detail.
     */
    JSONObject createEventJson(String type, JSONObject data) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return event;
    }

    void sendEventToWeb(JSONObject eventJSON) {
        JSONObject params = new JSONObject();
        try {
            params.put("detail", eventJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON is inlined as the CustomEvent init object, so the page reads it from
        // event.detail. For example, the token event becomes window.dispatchEvent(new
        // CustomEvent('VKWebAppEvent',
        // {"detail":{"type":"VKWebAppAccessTokenReceived","data":{...}}})).
        String cs = String.format("window.dispatchEvent(new CustomEvent('VKWebAppEvent', %s));", params);
        webView.evaluateJavascript(cs, null);
    }

    @Override
    public void setToolbar(Toolbar toolbar) {

    }

    @Override
    public void setToolbarNavigation(Toolbar toolbar, boolean isBack) {

    }

    @Override
    public void setToolbarMenu(int menuRes, Toolbar.OnMenuItemClickListener listener) {

    }

    @Override
    public void setToolbarVisible(boolean visible) {

    }

    @Override
    public void setSearchView(SearchView view) {

    }

    @Override
    public boolean isSearchVisible() {
        return false;
    }

    @Override
    public void setSecondaryPanel(View view) {

    }

    @Override
    public BottomNavigationHelper getBottomPanel() {
        return null;
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return null;
    }

    @Override
    public void setContentLocked(boolean lock) {

    }

    /**
     * The only BaseActivity hook here that does anything: resetting the layout closes the screen.
     */
    @Override
    public void resetLayout() {
        finish();
    }

    @Override
    public void hideSearchView() {

    }

    private class PromoteWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            // Hand the access token to the page once the first page has finished loading
            if (!pageLoaded) {
                JSONObject data = new JSONObject();
                try {
                    data.put("access_token", AccountManager.getAccessToken());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendEventToWeb(createEventJson("VKWebAppAccessTokenReceived", data));
            }
            // Set after every finished page, so only the first finish sends the token.
            pageLoaded = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the load, so with links disabled the page cannot navigate at
            // all.
            if (linksDisabled) {
                return true;
            }
            // After the first page, a link is handed to whichever app handles ACTION_VIEW and the
            // WebView stays where it is; if no app can handle it, the link is dropped. Before
            // that, returning false lets the WebView load the URL itself.
            if (url != null && pageLoaded) {
                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            } else {
                return false;
            }
        }
    }

}
