package com.vk.admin;

import android.preference.PreferenceManager;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.File;

import apiserver.ApiServer;
import apiserver.NotificationHandlers;

/**
 * The Application under Robolectric (found by its name, "Test" + App): starts the API stand-in on this
 * machine and points the app's own settings "vk_server" and "vk_oauth_server" at it, and "updates_server" at its
 * updates-server address, before App reads its settings.
 */
public class TestApp extends App {
    public static final String SAMPLE_DATA = "stubs/apiserver/sample-data.json";

    public static ApiServer server;

    @Override
    public void onCreate() {
        // The "api.data" system property can name another data file. Without it, the sample data
        // is loaded.
        server = ApiServer.start(new File(System.getProperty("api.data", SAMPLE_DATA)));
        // commit() writes at once, so the settings are in place when super.onCreate reads them.
        // vk_oauth_server is the base URL with "/method/" swapped for "/token".
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("vk_server", server.baseUrl())
                .putString("vk_oauth_server", server.baseUrl().replace("/method/", "/token"))
                .putString("updates_server", NotificationHandlers.serve(server)).commit();
        // The host installs the manifest's providers before the Application starts; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Runs last, once the server, settings and provider are ready.
        super.onCreate();
    }
}
