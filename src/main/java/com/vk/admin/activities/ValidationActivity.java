package com.vk.admin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vk.admin.api.VkAuth;

/**
 * Shows the validation page from "redirect_url" in a WebView and finishes when the page redirects
 * back to blank.html. With "2fa" set, the token and user id from that redirect are returned as
 * "access_token" and "uid".
 */
public class ValidationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only validations started from the long poll record their time.
        if (getIntent().getBooleanExtra("from_longpoll", false)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("last_validation_time", System.currentTimeMillis()).apply();
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading blank.html itself.
                return handleRedirect(url) || super.shouldOverrideUrlLoading(view, url);
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("redirect_url"));
    }

    /**
     * Finishes with the result once the page has come back to blank.html; other URLs load as usual.
     */
    boolean handleRedirect(String url) {
        // Any URL with "/blank.html" anywhere in it ends the validation.
        if (url == null || !url.contains("/blank.html")) {
            return false;
        }

        if (!getIntent().getBooleanExtra("2fa", false)) {
            setResult(RESULT_OK);
        } else try {
            // auth[0] is the token and auth[1] the user id. A parse failure or a non-numeric id
            // ends with RESULT_CANCELED.
            String[] auth = VkAuth.parseRedirectUrl(url);
            Intent result = new Intent();
            result.putExtra("2fa", true);
            result.putExtra("access_token", auth[0]);
            result.putExtra("uid", Long.parseLong(auth[1]));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        // Every path through blank.html finishes the screen, with whatever result was set.
        finish();
        return true;
    }
}
