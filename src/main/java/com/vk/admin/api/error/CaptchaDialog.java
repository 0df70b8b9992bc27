/*
 * Shows a dialog that asks the user to type the text of a captcha image for a failed request, then
 * sends that same request again with the sid and the answer. The image is loaded with Picasso only
 * when imageUrl is non-empty. Pressing cancel, or having no current Activity, reports failure
 * through onNetworkFailure, but only when the listener is an ApiCallback2.
 */
package com.vk.admin.api.error;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;

/**
 * An dialog
 * for captcha on error
 */
public class CaptchaDialog {
    /**
     * The request that hit the captcha; resend sends this same object again after attaching the
     * captcha.
     */
    private ApiRequest requestSender;
    private ApiCallback listener;
    /**
     * Identifier sent back unchanged, together with the typed answer, in resend.
     */
    private String sid;
    private String imageUrl;

    public CaptchaDialog(String sid, String imageUrl, ApiRequest requestSender, ApiCallback listener) {
        this.sid = sid;
        this.imageUrl = imageUrl;
        this.requestSender = requestSender;
        this.listener = listener;
    }

    /**
     * Attaches the captcha sid and answer to the request and sends it again to the same listener.
     */
    private void resend(String sid, String captcha) {
        // setCaptcha must come before sendWithListener so that the resent request carries the
        // answer.
        requestSender.setCaptcha(sid, captcha);
        requestSender.sendWithListener(listener);
    }

    public void show() {
        // The dialog needs a live Activity as its context; when none is current, control goes
        // straight to the failure branch below.
        final Activity activity = App.getCurrentActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            View layout = LayoutInflater.from(activity).inflate(R.layout.captcha_dialog, null);

            final ImageView imageView = layout.findViewById(R.id.image_view);
            final EditText editText = layout.findViewById(R.id.edit_text);

            // A null or empty URL skips loading and leaves the image view empty, but the user can
            // still press OK and resend whatever they typed.
            if (imageUrl != null && imageUrl.length() > 0) {
               Picasso.get().load(imageUrl).into(imageView);
            }

            builder.setTitle(R.string.captcha);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only ApiCallback2 listeners hear about the cancel; a plain ApiCallback gets
                    // no call, so its request ends here.
                    if (listener != null && listener instanceof ApiCallback2) {
                        ((ApiCallback2) listener).onNetworkFailure(CaptchaDialog.this);
                    }
                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The field is read at click time, so an empty field resends the request with
                    // an empty answer.
                    resend(sid, editText.getText().toString());
                }
            });
            builder.setView(layout);
            builder.show();
        } else {
            // With no Activity to show on, the captcha counts as a failure, and an ApiCallback2
            // listener is told through onNetworkFailure with this dialog as the argument.
            if (listener != null && listener instanceof ApiCallback2) {
                ((ApiCallback2) listener).onNetworkFailure(this);
            }
        }
    }
}
