/* Plain stand-in for ExoPlayer 1.x's MediaCodecSelector (only on Google's own repository): the
 * framework's MediaPlayer picks the codecs, so there is only the default. */
package com.google.android.exoplayer;

public class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
