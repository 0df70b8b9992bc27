/* Plain stand-in for ExoPlayer 1.x's SimpleCache (only on Google's own repository): not used by
 * the MediaPlayer-backed player, which does not cache. */
package com.google.android.exoplayer.upstream.cache;

import java.io.File;

public class SimpleCache {

    /**
     * Stores nothing in cacheDir, unlike ExoPlayer's cache.
     */
    public SimpleCache(File cacheDir, LeastRecentlyUsedCacheEvictor evictor) {
    }
}
