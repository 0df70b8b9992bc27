/* Plain stand-in for ExoPlayer 1.x's ExtractorSampleSource (only on Google's own repository): the
 * Uri to play. The framework's MediaPlayer reads and buffers it itself, so the data source,
 * allocator and buffer size are not used. */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.cache.CacheDataSource;

public class ExtractorSampleSource {
    private final Uri uri;

    /**
     * Keeps only uri; the data source, allocator and buffer size are ignored here, while
     * ExoPlayer's class reads through them.
     */
    public ExtractorSampleSource(Uri uri, CacheDataSource dataSource, DefaultAllocator allocator, int requestedBufferSize) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
