/* Plain stand-in for ExoPlayer 1.x's MediaCodecVideoTrackRenderer (only on Google's own
 * repository): the source's video, the surface it is drawn on (MSG_SET_SURFACE) and the listener
 * told of the video size, on eventHandler. */
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    /** Message whose object is the Surface to draw on, or null. */
    public static final int MSG_SET_SURFACE = 1;

    /** Told of decoder and video events. */
    public interface EventListener {
        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);

        void onCryptoError(MediaCodec.CryptoException e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDroppedFrames(int count, long elapsed);

        void onDrawnToSurface(Surface surface);
    }

    final Handler eventHandler;
    final EventListener eventListener;

    public MediaCodecVideoTrackRenderer(Context context, ExtractorSampleSource source, MediaCodecSelector selector,
                                        int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler,
                                        EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    void notifyVideoSize(final int width, final int height) {
        if (eventListener == null) {
            return;
        }
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                // Rotation and pixel ratio are fixed at 0 and 1 here; ExoPlayer reports the
                // stream's own values.
                eventListener.onVideoSizeChanged(width, height, 0, 1f);
            }
        };
        if (eventHandler != null) {
            eventHandler.post(notify);
        } else {
            notify.run();
        }
    }
}
