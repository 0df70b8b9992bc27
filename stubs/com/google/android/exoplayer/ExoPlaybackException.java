/* Plain stand-in for ExoPlayer 1.x's ExoPlaybackException (only on Google's own repository): a
 * playback error. */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
