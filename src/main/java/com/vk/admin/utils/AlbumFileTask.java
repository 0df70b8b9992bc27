/*
 * Uploads the files of an album request on a background thread and reports the server reply
 * through a Handler. Each file is size-checked, optionally recompressed to a temporary JPEG
 * according to the compression preferences, and added as a multipart part. The first reply string
 * then becomes message 1 with a parsed PhotoUpload, or message 999 with error text, for
 * AlbumHandler to handle. The uploader's listener and the outer catch share httpErrorReported, so
 * an HTTP failure already sent to the album listener is not sent again as 999.
 */
package com.vk.admin.utils;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.vk.admin.App;
import com.vk.admin.model.ApiResult;
import com.vk.admin.model.PhotoUpload;
import com.vk.admin.cache.AppStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class AlbumFileTask implements Runnable {
    final AlbumUploadCallback uploadCallback;
    final ApiResult apiResult;
    final Handler handler;
    // Set once the uploader has told the listener of an HTTP error itself.
    boolean httpErrorReported;

    AlbumFileTask(AlbumUploadCallback uploadCallback, ApiResult apiResult, Handler handler) {
        this.uploadCallback = uploadCallback;
        this.apiResult = apiResult;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            MultipartUploader uploader = new MultipartUploader(apiResult.getResponse(), "UTF-8");
            // The anonymous subclass sets httpErrorReported before super.onError tells the album
            // listener "http", so the outer catch can see that this failure was already reported.
            uploader.setListener(new MultipartProgressListener(this) {
                @Override
                public void onError() {
                    httpErrorReported = true;
                    super.onError();
                }
            });
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            // Settings are read once per batch from the default SharedPreferences: compression is
            // off by default, quality defaults to 75 (the 0 to 100 JPEG quality passed to
            // Bitmap.compress) and the maximum width to 1280 pixels.
            final boolean compressionEnabled = sp.getBoolean("compression_options_enabled", false);
            final boolean resizeEnabled = sp.getBoolean("compression_options_resize", false);
            final int quality = sp.getInt("compression_options_quality", 75);
            final int maxW = sp.getInt("compression_options_maxw", 1280);
            sp.getBoolean("compression_options_dont_comp_on_wifi", false);
            ArrayList<File> cache = new ArrayList<>();
            for (int i = 0; i < uploadCallback.files.size(); i++) {
                File photoFile = (File) uploadCallback.files.get(i);
                if (photoFile.length() > 52428800L) {
                    // skip files larger than 50 MB
                    continue;
                }

                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // The whole image is decoded into memory as ARGB_8888. If decodeFile cannot
                    // read the file it returns null, getWidth throws, and the per-file catch skips
                    // that file.
                    Bitmap photoBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opts);
                    int photoW = photoBitmap.getWidth();
                    int photoH = photoBitmap.getHeight();

                    // Images whose width plus height exceeds 14000 are skipped: 8000 by 7000 sums
                    // to 15000 and is dropped, while 6000 by 4000 is kept.
                    if (photoW + photoH > 14000) {
                        photoBitmap.recycle();
                        continue;
                    }

                    if (compressionEnabled) {
                        String photoFolder = AppStorage.getAppFolder();
                        File albumPhotoDir = new File(photoFolder);
                        albumPhotoDir.mkdirs();

                        String newPhotoName = String.valueOf(CommonUtils.randomInRange(100, Integer.MAX_VALUE)) + ".jpg";
                        // photoFile now points at a new randomly named JPEG in the app folder, so
                        // the compressed copy is uploaded and the original is left untouched.
                        photoFile = new File(albumPhotoDir, newPhotoName);
                        FileOutputStream fos = new FileOutputStream(photoFile);

                        // Only the width is compared with maxW: with the default 1280, a 4000 by
                        // 3000 image is scaled and 1000 by 3000 is not. The target size comes from
                        // CommonUtils.scaleDimensions.
                        if (resizeEnabled && photoW > maxW) {
                            Pair scaledDims = CommonUtils.scaleDimensions(photoW, photoH, maxW, 0, true);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(photoBitmap, (Integer) scaledDims.first, (Integer) scaledDims.second, false);
                            photoBitmap.recycle();
                            photoBitmap = scaledBitmap;
                        }

                        photoBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                        fos.flush();
                        fos.close();
                        photoBitmap.recycle();
                        // Recorded so that the temporary copy can be deleted after the upload.
                        cache.add(photoFile);
                    }

                    // Part names follow the file's index in the list, not the number of parts
                    // added: if the second of three files is skipped, the parts are file1 and
                    // file3.
                    uploader.addFilePart("file" + String.valueOf(i + 1), photoFile);
                    AdminLog.logInfo("part");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When the returned list is empty, no message is sent and the handler hears nothing.
            List<String> response = uploader.finish();
            // Only the first reply string is checked, with a plain substring test: "error"
            // anywhere in it sends 999 with the raw text.
            if (response.size() > 0) {
                String uploadString = response.get(0);
                AdminLog.logInfo("Multipart response: " + uploadString);
                // photo upload error catch
                if (uploadString.contains("error")) {
                    Message msg = new Message();
                    msg.obj = uploadString;
                    msg.what = 999;
                    handler.sendMessage(msg);
                }
                // photo upload success catch
                else {
                    PhotoUpload photoUpload = new PhotoUpload();
                    photoUpload.parseJson(new JSONObject(response.get(0)));
                    Message msg = new Message();
                    msg.obj = photoUpload;
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }
            // Temporary JPEGs are deleted after the result message is sent; this step runs only
            // when no exception reaches the outer catch.
            if (cache.size() > 0) {
                for (File file : cache) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An HTTP error is reported once, by the uploader's listener.
            if (!httpErrorReported) {
                Message msg = new Message();
                msg.obj = e.toString();
                msg.what = 999;
                handler.sendMessage(msg);
            }
        }
    }
}
