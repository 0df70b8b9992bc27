/* Plain stand-in for ExoPlayer 1.x's MediaCodecTrackRenderer (only on Google's own repository):
 * the base of the audio and video renderers, holding the sample source they play. */
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public abstract class MediaCodecTrackRenderer {

    /** A decoder could not be set up. */
    public static class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message) {
            super(message);
        }
    }

    final ExtractorSampleSource source;

    MediaCodecTrackRenderer(ExtractorSampleSource source) {
        this.source = source;
    }
}
