/* Plain stand-in for ExoPlayer 1.x's DefaultAllocator (only on Google's own repository): not used
 * by the MediaPlayer-backed player, which buffers itself. */
package com.google.android.exoplayer.upstream;

public class DefaultAllocator {

    /**
     * Holds no memory, unlike ExoPlayer's allocator, which hands out buffers of this size.
     */
    public DefaultAllocator(int individualAllocationSize) {
    }
}
