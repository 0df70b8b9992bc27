/* Plain stand-in for ExoPlayer 1.x's DefaultUriDataSource (only on Google's own repository): not
 * read by the MediaPlayer-backed player, which opens the Uri itself. */
package com.google.android.exoplayer.upstream;

import android.content.Context;

public class DefaultUriDataSource {

    public DefaultUriDataSource(Context context, Object transferListener, String userAgent) {
    }
}
