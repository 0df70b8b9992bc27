/* Plain stand-in for ExoPlayer 1.x's CacheDataSource (only on Google's own repository): not read
 * by the MediaPlayer-backed player, which opens the Uri itself. */
package com.google.android.exoplayer.upstream.cache;

import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public class CacheDataSource {

    /**
     * All arguments are ignored, and nothing is read or cached, unlike ExoPlayer's.
     */
    public CacheDataSource(SimpleCache cache, DefaultUriDataSource upstream, boolean blockOnCache, boolean ignoreCacheOnError) {
    }
}
