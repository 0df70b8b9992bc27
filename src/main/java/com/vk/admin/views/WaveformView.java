/*
 * Draws a voice message's waveform as bottom-aligned bars scaled against the message's peak, and
 * plays the message through a MediaPlayer that is prepared asynchronously. play() toggles: it
 * stops any existing player, otherwise it builds a new one whose prepared callback starts the
 * audio and tells the listener. stop() releases the player and tells the listener, and it runs on
 * completion, on error, on a failed setup, on a message change and on detaching from the window.
 * player and prepared are the state shared between the callbacks and onDraw. While a player
 * exists, onDraw reads the played fraction from it and schedules itself again every animation
 * frame.
 */
package com.vk.admin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;

import com.vk.admin.cache.ThemeColors;
import com.vk.admin.model.AudioMessage;

import java.io.IOException;

/**
 * Draws a voice message's waveform as bars and plays the message; the played part of the bars is
 * drawn in the theme colour.
 */
public class WaveformView extends View {

    /**
     * Told when playback starts and when it stops or ends.
     */
    public interface PlaybackListener {
        void onPlayStarted();

        void onPlayStopped();
    }

    /**
     * Colour of bars not yet played; init() sets it from the theme.
     */
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Colour of bars whose position is already played; init() sets it from the theme's primary
     * colour.
     */
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AudioMessage audioMessage;
    private PlaybackListener listener;
    /**
     * Non-null from play() until stop(), including while still preparing; play() and onDraw use it
     * as the "playing" flag.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and stop(); onDraw asks the player for position and duration
     * only then.
     */
    private boolean prepared;

    public WaveformView(Context context) {
        super(context);
        init();
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        barPaint.setColor(ThemeColors.getColorTextSubtle());
        playedPaint.setColor(ThemeColors.getColorPrimary());
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void setAudioMessage(AudioMessage audioMessage) {
        // A different message ends the current playback, while setting the same instance again
        // keeps it playing. From play() the player is already null here, so stop() returns at
        // once.
        if (this.audioMessage != audioMessage) stop();
        this.audioMessage = audioMessage;
        invalidate();
    }

    /**
     * Starts the message, or stops it when it is already playing.
     */
    public void play(AudioMessage message) {
        // Any player, even one still preparing, counts as playing: the call only stops it and does
        // not start the given message, even when that message is a different one.
        if (player != null) {
            stop();
            return;
        }
        setAudioMessage(message);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
                if (listener != null) listener.onPlayStarted();
                // Starts the per-frame redraw that onDraw keeps going, so the played part grows
                // while audio runs.
                postInvalidateOnAnimation();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releasing on completion sets player to null, so the next play() starts from the
                // beginning instead of stopping.
                stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener as well.
                return true;
            }
        });
        try {
            player.setDataSource(message.getLinkMp3());
            // prepareAsync returns at once; start and the listener's onPlayStarted come later from
            // onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad link or a setup failure releases the player and still calls onPlayStopped,
            // although onPlayStarted was never called.
            stop();
        }
    }

    private void stop() {
        if (player == null) return;
        // player is cleared before release and before the listener runs, so a play() or stop()
        // made from onPlayStopped sees no player.
        MediaPlayer p = player;
        player = null;
        prepared = false;
        p.release();
        if (listener != null) listener.onPlayStopped();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the audio when the view leaves the window; with player null, onDraw also stops
        // scheduling frames.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (audioMessage == null || audioMessage.getWaveform() == null) return;
        int[] bars = audioMessage.getWaveform();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Each bar gets an equal slot of the padded width: 300 px for 50 bars gives step 6, bar
        // width 3.6 and a gap of 2.4.
        float step = width / bars.length;
        float barWidth = Math.max(1f, step * 0.6f);
        float played = 0f;
        if (player != null && prepared) {
            try {
                int duration = player.getDuration();
                // Fraction played, from 0 to 1: 3000 ms of 12000 gives 0.25. A duration of zero or
                // less leaves 0, so no bar is coloured.
                if (duration > 0) played = (float) player.getCurrentPosition() / duration;
            } catch (IllegalStateException e) {
                played = 0f;
            }
        }
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < bars.length; i++) {
            // Scales each value against the message's peak: height 40, value 15 and peak 30 give
            // 20 px. The 2 px minimum keeps quiet bars visible.
            float barHeight = Math.max(2f, height * bars[i] / audioMessage.getPeak());
            float left = getPaddingLeft() + i * step;
            // A bar counts as played when its start fraction i/n is below played: with 50 bars and
            // 0.25, bars 0 to 12 qualify (12/50 = 0.24) and bar 13 (0.26) does not.
            Paint paint = (float) i / bars.length < played ? playedPaint : barPaint;
            canvas.drawRect(left, bottom - barHeight, left + barWidth, bottom, paint);
        }
        // Keeps redrawing every frame while a player exists, even before it is prepared. After
        // stop() the invalidate there draws once with no played bars.
        if (player != null) postInvalidateOnAnimation();
    }
}
