/* Plain stand-in for ExoPlayer 1.x's LeastRecentlyUsedCacheEvictor (only on Google's own
 * repository): not used, as SimpleCache stores nothing. */
package com.google.android.exoplayer.upstream.cache;

public class LeastRecentlyUsedCacheEvictor {

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    }
}
