/*
 * Shows a dialog with one URI text field and, on OK, passes the trimmed text to the callback as a
 * link attachment. Cancel does nothing, and OK with empty text closes the dialog without calling
 * the callback.
 */
package com.vk.admin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.vk.admin.R;
import com.vk.admin.model.LinkAttachment;

/**
 * Asks for a web address and hands it back as a link attachment.
 */
public class LinkPickerDialog {

    /**
     * Gets the link the user entered.
     */
    public interface LinkPickerCallback {
        void onLinkSelected(LinkAttachment link);
    }

    private final Activity activity;
    private final LinkPickerCallback callback;

    public LinkPickerDialog(Activity activity, LinkPickerCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void show() {
        // A new field is made on each show, so every dialog opens empty; the OK listener below
        // reads this same field.
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint(R.string.link_picker_hint);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.link)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = input.getText().toString().trim();
                        // Whitespace-only input trims to empty and is dropped here; the dialog
                        // still closes, since an AlertDialog button dismisses it after its
                        // listener runs.
                        if (url.length() == 0) return;
                        LinkAttachment link = new LinkAttachment();
                        link.setUrl(url);
                        // Title and description are set to empty text rather than left unset.
                        link.setTitle("");
                        link.setDescription("");
                        callback.onLinkSelected(link);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
