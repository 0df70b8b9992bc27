/* Plain stand-in for ExoPlayer 1.x (only on Google's own repository, long discontinued), not a
 * rebuild: the player interface the app calls, made by Factory over the framework's MediaPlayer
 * (MediaPlayerExoPlayer). The Uri comes from the renderers' ExtractorSampleSource, the surface from
 * MSG_SET_SURFACE, and the video size goes to the video renderer's EventListener. */
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
    /** Duration or position not known yet. */
    long UNKNOWN_TIME = -1;

    /** Told of state changes and errors, on the thread that made the player. */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {
        private Factory() {
        }

        /** A player; rendererCount is the number of renderers prepare() gets. */
        public static ExoPlayer newInstance(int rendererCount) {
            // rendererCount is ignored here; ExoPlayer's own factory sizes the player for that
            // many renderers.
            return new MediaPlayerExoPlayer();
        }
    }

    void prepare(MediaCodecTrackRenderer... renderers);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    void sendMessage(MediaCodecTrackRenderer target, int messageType, Object message);

    void blockingSendMessage(MediaCodecTrackRenderer target, int messageType, Object message);

    long getDuration();

    long getCurrentPosition();

    int getBufferedPercentage();
}
