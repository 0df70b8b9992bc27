/* Part of the ExoPlayer 1.x stand-in (only on Google's own repository): the player that
 * ExoPlayer.Factory makes, handing on to the framework's MediaPlayer. */
package com.google.android.exoplayer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

final class MediaPlayerExoPlayer implements ExoPlayer {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaCodecVideoTrackRenderer videoRenderer;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean prepared;
    private boolean released;
    private int bufferedPercentage;

    MediaPlayerExoPlayer() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                setState(STATE_BUFFERING);
                if (playWhenReady) {
                    mediaPlayer.start();
                }
                setState(STATE_READY);
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    setState(STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    setState(STATE_READY);
                }
                return false;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferedPercentage = percent;
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (videoRenderer != null) {
                    videoRenderer.notifyVideoSize(width, height);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_ENDED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra));
                return true;
            }
        });
    }

    @Override
    public void prepare(MediaCodecTrackRenderer... renderers) {
        Uri uri = null;
        for (MediaCodecTrackRenderer renderer : renderers) {
            if (renderer instanceof MediaCodecVideoTrackRenderer) {
                videoRenderer = (MediaCodecVideoTrackRenderer) renderer;
            }
            // The first renderer's Uri serves the whole player, because MediaPlayer plays audio
            // and video from one data source; ExoPlayer 1.x reads each renderer's own source.
            if (uri == null && renderer.source != null) {
                uri = renderer.source.getUri();
            }
        }
        try {
            mediaPlayer.setDataSource(String.valueOf(uri));
            setState(STATE_PREPARING);
            mediaPlayer.prepareAsync();
        } catch (final Exception e) {
            // Reported after prepare() returns, as the real player does, so that listeners added
            // right after it hear of the error.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fail(new ExoPlaybackException(e));
                }
            });
        }
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            if (prepared && !released && state != STATE_ENDED) {
                if (playWhenReady) {
                    mediaPlayer.start();
                } else {
                    mediaPlayer.pause();
                }
            }
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
        // ExoPlayer 1.x calls this later, once its playback thread has taken the change, and not
        // when the value is unchanged; this stub calls it at once on every call, even when the
        // value did not change.
        for (Listener listener : listeners) {
            listener.onPlayWhenReadyCommitted();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        if (prepared && !released) {
            mediaPlayer.seekTo((int) positionMs);
            if (state == STATE_ENDED) {
                if (playWhenReady) {
                    mediaPlayer.start();
                }
                setState(STATE_READY);
            }
        }
    }

    @Override
    public void stop() {
        if (!released) {
            mediaPlayer.reset();
            prepared = false;
            setState(STATE_IDLE);
        }
    }

    @Override
    public void release() {
        if (!released) {
            released = true;
            prepared = false;
            mediaPlayer.release();
            state = STATE_IDLE;
        }
    }

    @Override
    public void sendMessage(MediaCodecTrackRenderer target, int messageType, Object message) {
        // ExoPlayer 1.x hands each message to the target renderer on its playback thread; this
        // stub acts only on MSG_SET_SURFACE sent to a video renderer, applies it at once on the
        // calling thread, and drops every other message.
        if (!released && target instanceof MediaCodecVideoTrackRenderer
                && messageType == MediaCodecVideoTrackRenderer.MSG_SET_SURFACE) {
            mediaPlayer.setSurface((Surface) message);
        }
    }

    @Override
    public void blockingSendMessage(MediaCodecTrackRenderer target, int messageType, Object message) {
        sendMessage(target, messageType, message);
    }

    @Override
    public long getDuration() {
        return prepared && !released ? mediaPlayer.getDuration() : UNKNOWN_TIME;
    }

    @Override
    public long getCurrentPosition() {
        return prepared && !released ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getBufferedPercentage() {
        return bufferedPercentage;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    private void fail(ExoPlaybackException error) {
        prepared = false;
        state = STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
