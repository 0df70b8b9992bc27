/*
 * Shows one URL from intent extras in a WebView, with a close button, an optional copy-link menu
 * and a loading spinner. The static start overloads fill the extras that onCreate reads.
 * PageClient shows and hides the spinner. After the first page finishes, PageClient hands each
 * further link to an external app, or it blocks all links when disabledLinks is set. The
 * BaseActivity hooks for drawers, search, toolbars and bottom navigation do nothing or return null
 * here.
 */
package com.vk.admin.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.utils.BottomNavigationHelper;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.SearchView;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private ContentLoadingProgressBar progressBar;
    /**
     * Set by PageClient when a page first finishes and never cleared. From then on,
     * shouldOverrideUrlLoading sends links out of the WebView.
     */
    boolean pageLoaded = false;
    /**
     * Copied from the disabledLinks extra in onCreate. When true, every in-page navigation is
     * refused.
     */
    private boolean linksDisabled = false;

    /**
     * There is no layout to rebuild on this screen, so a reset simply closes it.
     */
    @Override
    public void resetLayout() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view_activity);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);
        // Indeterminate, so the bar only signals that loading is under way. PageClient shows it on
        // each page start and hides it on finish.
        progressBar.setIndeterminate(true);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23, so the light grey status bar with dark
        // icons is applied only from M on. Older versions keep the default status bar while the
        // toolbar still turns white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(0xffe0e0e0);
            toolbar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        toolbar.setBackgroundColor(0xffffffff);
        toolbar.setNavigationIcon(R.drawable.ic_action_bar_navigation_close_24dp);
        toolbar.setTitleTextColor(ContextCompat.getColor(App.getInstance(), R.color.text_primary));
        toolbar.setNavigationOnClickListener(view -> finish());

        // The menu is shown unless start passed disabledMenu as true, in which case the toolbar
        // gets no copy-link item.
        boolean disableMenu = getIntent().getBooleanExtra("disabled_menu", false);
        if(!disableMenu) {
            toolbar.inflateMenu(R.menu.webview_activity);
            toolbar.setOnMenuItemClickListener((item) -> {
                // Copies the URL the WebView reports at tap time, which need not equal the url
                // extra.
                if (item.getItemId() == R.id.copy_link)
                    CommonUtils.copyToClipboard(webView.getUrl());
                return true;
            });
        }

        // Passing true also deletes cached files on disk, so each opening fetches the page again.
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new PageClient());
        // Defaults to true, matching the start overloads that omit it. False turns off the wide
        // viewport so the page lays out at the WebView's width, while overview mode stays on
        // either way.
        final boolean overview = getIntent().getBooleanExtra("overview", true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(overview);
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance();

        Intent intent = getIntent();
        final String url = intent.getStringExtra("url");
        WebSettings webSettings = webView.getSettings();
        // JavaScript stays off unless the URL's host is vk.com over http or https; a
        // null URL leaves the setting untouched.
        if (webSettings != null && url != null){
            Uri parsed = Uri.parse(url);
            webSettings.setJavaScriptEnabled(("https".equals(parsed.getScheme()) || "http".equals(parsed.getScheme()))
                    && "vk.com".equals(parsed.getHost()));
        }
        String title = intent.getStringExtra("title");
        linksDisabled = intent.getBooleanExtra("disabledLinks", false);
        toolbar.setTitle(title);

        webView.loadUrl(url);
    }

    @Override
    public void setToolbar(Toolbar toolbar) {

    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return null;
    }

    @Override
    public void setSearchView(SearchView searchView) {

    }

    @Override
    public void setContentLocked(boolean locked) {

    }

    @Override
    public void setToolbarNavigation(Toolbar toolbar, boolean minimal) {

    }

    @Override
    public void setToolbarVisible(boolean visible) {

    }

    @Override
    public BottomNavigationHelper getBottomPanel() {
        return null;
    }

    @Override
    public void setSecondaryPanel(View actionPanel) {

    }

    @Override
    public void hideSearchView() {

    }

    @Override
    public boolean isSearchVisible() {
        return false;
    }

    @Override
    public void setToolbarMenu(int menu, Toolbar.OnMenuItemClickListener listener) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Drives the spinner through page start and finish, and decides whether a navigation may
     * happen inside the WebView.
     */
    private class PageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            pageLoaded = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL, so with disabledLinks every
            // link tap is ignored.
            if (linksDisabled)
                return true;

            // делаем попытку, вдруг уже загруженный сайт, попытается перейти по ссылке
            if (url != null && pageLoaded) {
                // Only after the first page has loaded: the link opens in whichever app handles it
                // and the WebView stays put. Before that, the false return below lets redirects of
                // the initial load happen in place.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // Ignored if no app on the device handles the URL's scheme.
                try {
                    view.getContext().startActivity(i);
                } catch (ActivityNotFoundException ignored) {
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Each shorter overload adds one default in turn: overview on, links enabled, menu shown.
     */
    public static void start(Context context, String url, String title) {
        start(context, url, title, true);
    }

    public static void start(Context context, String url, String title, boolean useOverview) {
        start(context, url, title, useOverview, false);
    }

    public static void start(Context context, String url, String title, boolean useOverview, boolean disabledLinks) {
        start(context, url, title, useOverview, disabledLinks, false);
    }

    /**
     * The extra keys must stay identical to those read in onCreate. For example, "disabled_menu"
     * uses an underscore while "disabledLinks" does not.
     */
    public static void start(Context context, String url, String title, boolean useOverview, boolean disabledLinks, boolean disabledMenu) {
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        i.putExtra("overview", useOverview);
        i.putExtra("disabledLinks", disabledLinks);
        i.putExtra("disabled_menu", disabledMenu);
        context.startActivity(i);
    }
}
