package com.vk.admin.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick one or more images with the system picker and hands back local file paths
 * (content is copied into the app's cache when it is not a plain file) with the source URIs.
 */
public class ImagePicker {

    /**
     * Gets the picked images: file paths, their source URIs, and the type given when picking.
     */
    public interface MultiPathCallback {
        void onPathsReady(List<String> paths, List<String> uris, int type);
    }

    private final Fragment fragment;
    private final MultiPathCallback callback;
    /** Request code of each running pick mapped to the type the caller gave it. */
    private final Map<Integer, Integer> pendingTypes = new HashMap<>();

    public ImagePicker(Fragment fragment, MultiPathCallback callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    /**
     * Picks with the type as the request code.
     */
    public void pickImage(boolean multiple, int type) {
        // Since the type doubles as the request code, a second pick of the same type replaces the
        // first one's entry.
        startImagePicker(multiple, type, type);
    }

    public void startImagePicker(boolean multiple, int type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        // The pick is recorded before it starts, so its result can be matched to the type.
        pendingTypes.put(requestCode, type);
        fragment.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    /**
     * Takes any activity result; only those of a pick started here are handled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Removing the entry means each result is handled once. A cancelled pick still clears its
        // entry.
        Integer type = pendingTypes.remove(requestCode);
        if (type == null || resultCode != Activity.RESULT_OK || data == null) return;
        List<Uri> picked = new ArrayList<>();
        ClipData clip = data.getClipData();
        // Multiple selection arrives as ClipData. A single pick arrives as getData.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) picked.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        List<String> paths = new ArrayList<>();
        List<String> uris = new ArrayList<>();
        Context context = fragment.getActivity();
        for (Uri uri : picked) {
            String path = toLocalPath(context, uri);
            // Images that fail to copy are dropped, so paths and uris stay aligned by index.
            if (path != null) {
                paths.add(path);
                uris.add(uri.toString());
            }
        }
        // This is called even when nothing usable was picked, with empty lists.
        callback.onPathsReady(paths, uris, type);
    }

    private static String toLocalPath(Context context, Uri uri) {
        // File URIs are used in place, without a copy.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try {
            // Every copy gets a .jpg suffix whatever the image type. The files stay in the cache
            // directory.
            File out = File.createTempFile("picked", ".jpg", context.getCacheDir());
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) os.write(buffer, 0, read);
            } finally {
                in.close();
                os.close();
            }
            return out.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            AdminLog.logError("image pick failed: " + e);
            return null;
        }
    }
}
