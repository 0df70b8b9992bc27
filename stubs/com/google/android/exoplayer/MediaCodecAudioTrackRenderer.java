/* Plain stand-in for ExoPlayer 1.x's MediaCodecAudioTrackRenderer (only on Google's own
 * repository): marks the source's audio for the player. */
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, MediaCodecSelector selector) {
        // The selector is ignored here, unlike ExoPlayer, which picks the decoder with it.
        super(source);
    }
}
