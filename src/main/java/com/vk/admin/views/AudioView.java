/*
 * Shows an audio track's title, artist and duration with a play button, but never plays anything:
 * every tap on the row or on the button opens a dialog saying the audio can't be played. The
 * constructors inflate audio_view and wire the listeners, and set() only fills in the text.
 */
package com.vk.admin.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.vk.admin.R;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.model.Audio;

public class AudioView extends FrameLayout implements View.OnClickListener {
    private MyTextView titleView, artistView, durationView;
    private ImageButton playButton;

    private Context context;
    private Audio audio;

    public AudioView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public AudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.audio_view, this);

        titleView = view.findViewById(R.id.title);
        artistView = view.findViewById(R.id.artist);
        durationView = view.findViewById(R.id.duration);
        playButton = view.findViewById(R.id.playButton);
        // Multiplies the play button's background by the theme's primary color, tinting it without
        // replacing the drawable.
        playButton.getBackground().setColorFilter(ThemeColors.getColorPrimary(), PorterDuff.Mode.MULTIPLY);
        playButton.setOnClickListener(this);
        // The whole view and the play button share this listener, so both taps lead to the same
        // dialog.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The dialog is built from the tapped view's context.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(R.string.cant_play_audio_dialog_title);
        builder.setMessage(R.string.cant_play_audio_dialog_message);
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    public void set(Audio audio) {
        // audio must not be null, since its getters are called right away to fill the three text
        // views.
        this.audio = audio;
        artistView.setText(this.audio.getArtist());
        titleView.setText(this.audio.getTitle());
        durationView.setText(this.audio.getDurationText());
    }
}
