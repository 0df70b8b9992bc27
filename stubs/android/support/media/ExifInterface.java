/* Stand-in for the support library's ExifInterface (not served by Maven Central), which Picasso
 * 2.71828 reads the orientation of image files with: hands on to android.media.ExifInterface.
 * Only the members Picasso calls. */
package android.support.media;

import java.io.IOException;

public class ExifInterface {
    public static final String TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION;

    private final android.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new android.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
