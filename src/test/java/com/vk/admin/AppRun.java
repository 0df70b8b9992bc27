package com.vk.admin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.vk.admin.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test (its name does not end in Test): the app's start under Robolectric, run by {@link Launch}.
 * Starts the launcher activity, follows the screen it opens (the sign-in screen when no account is
 * stored) and writes a screenshot of what shows to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        System.out.println("API stand-in: " + TestApp.server.baseUrl());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work posted during setup must run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The message is printed only when MainActivity opened another screen and did not finish
        // itself.
        if (next != null && !activity.isFinishing()) {
            System.out.println("MainActivity opened " + next.getComponent().getClassName());
        }
        if (next != null) {
            // Robolectric records a started activity without launching it, so the recorded intent
            // is built here by hand.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View decor = activity.getWindow().getDecorView();
        // The decor view must have been laid out: createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory has to exist.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + activity.getClass().getName() + ", screenshot " + out.getAbsolutePath());
    }
}
