/*
 * Edits image compression settings kept in the default SharedPreferences. buildContent inflates a
 * layout, loads the stored values into the controls, and hooks listeners. The listeners mirror the
 * quality slider into a label and show or hide the option groups. The stored defaults are
 * disabled, no resize, quality 75, width 1280 and the wifi box unchecked. onConfirmed writes the
 * controls back and closes. No result intent or request key is involved, so every exit is a plain
 * finish.
 */
package com.vk.admin.activities.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.utils.CommonUtils;

public class CompressorActivity extends AlertDialogsActivity {

    /**
     * These controls are captured in buildContent and read back in onConfirmed; they are recreated
     * whenever the dialog is rebuilt.
     */
    SeekBar qualitySeekBar;
    CheckBox resizeBox;
    EditText maxWidthInput;
    CheckBox wifiOnlyBox;
    Switch enabledSwitch;

    @Override
    protected void readArguments(Bundle args) {
    }

    @Override
    protected int getCancelTextRes() {
        return 0;
    }

    @Override
    protected int getPositiveTextRes() {
        return 0;
    }

    @Override
    protected int getTitleRes() {
        return R.string.compression_settings;
    }

    @Override
    protected String getRequestKey() {
        // Null tells finishWithResult there is no request to cancel.
        return null;
    }

    @Override
    protected void hideKeyboard() {
        // The width field is the only text entry in this dialog.
        CommonUtils.hideKeyboard(this, maxWidthInput);
    }

    @Override
    protected void buildContent(AlertDialog.Builder builder) {
        LayoutInflater inflater = getLayoutInflater();
        final View dialogContent = inflater.inflate(R.layout.compressor_dialog, null);
        qualitySeekBar = (SeekBar) dialogContent.findViewById(R.id.seekBar);
        final TextView valueText = (TextView) dialogContent.findViewById(R.id.textView1);
        resizeBox = (CheckBox) dialogContent.findViewById(R.id.checkBox);
        maxWidthInput = (EditText) dialogContent.findViewById(R.id.editText2);
        final ViewGroup resizeLayout = (ViewGroup) dialogContent.findViewById(R.id.resize_layout);

        wifiOnlyBox = (CheckBox) dialogContent.findViewById(R.id.checkBox1);
        final ViewGroup mainContainer = (ViewGroup) dialogContent.findViewById(R.id.main_container);
        enabledSwitch = (Switch) dialogContent.findViewById(R.id.switch1);

        // The listener is registered before the stored quality is applied, and the label is also
        // set directly after that, because setProgress fires no callback when the value does not
        // change.
        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Shows the width row only while resizing is checked; it is registered before the stored
        // state is applied, so a stored true reveals the row through this callback.
        resizeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resizeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Hiding the main container hides every other option while compression is switched
                // off.
                mainContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        boolean isEnabled = preferences.getBoolean("compression_options_enabled", false);
        enabledSwitch.setChecked(isEnabled);
        // Set explicitly because setChecked(false) on an already unchecked switch fires no
        // listener, which would leave the layout's own visibility in place.
        mainContainer.setVisibility(isEnabled ? View.VISIBLE : View.GONE);

        boolean resize = preferences.getBoolean("compression_options_resize", false);
        int quality = preferences.getInt("compression_options_quality", 75);
        int maxWidth = preferences.getInt("compression_options_maxw", 1280);
        // The wifi checkbox is stored under the "compression_options_dont_comp_on_wifi" key, and
        // the same key is written back on confirm.
        boolean wifiOnly = preferences.getBoolean("compression_options_dont_comp_on_wifi", false);
        resizeBox.setChecked(resize);
        qualitySeekBar.setProgress(quality);
        maxWidthInput.setText(String.valueOf(maxWidth));
        wifiOnlyBox.setChecked(wifiOnly);
        valueText.setText(String.valueOf(quality));

        builder.setView(dialogContent);
    }

    @Override
    protected void onDialogCreated() {
    }

    @Override
    protected void onConfirmed() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // apply() saves the enabled flag at once; the later puts go into the same editor and are
        // saved by the commit() at the end.
        editor.putBoolean("compression_options_enabled", enabledSwitch.isChecked()).apply();

        editor.putBoolean("compression_options_resize", resizeBox.isChecked());
        editor.putInt("compression_options_quality", qualitySeekBar.getProgress());

        // The width is stored only when the field is non-empty and positive; for example, "0" or
        // an empty field keeps the previously stored width.
        if (maxWidthInput.getText().length() > 0) {
            int maxw = Integer.valueOf(maxWidthInput.getText().toString());
            if (maxw > 0) {
                editor.putInt("compression_options_maxw", maxw);
            }
        }
        editor.putBoolean("compression_options_dont_comp_on_wifi", wifiOnlyBox.isChecked());
        // commit() writes synchronously, so the values are saved before the activity finishes.
        editor.commit();
        finishWithResult(null);
    }

    @Override
    protected void onCancelled() {
        finishWithResult(null);
    }
}
