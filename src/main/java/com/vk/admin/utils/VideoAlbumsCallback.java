/*
 * Handles the albums-by-video response. It dismisses the spinner, parses the community's albums
 * from "all", and marks each one whose id is in the "albums" array. It then shows a multi-choice
 * dialog, or a "no albums" message when the list is empty. The request context is kept in fields
 * so the OK handler, AlbumSelectListener, can read the target, album, video and callbacks.
 */
package com.vk.admin.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Album;
import com.vk.admin.model.Video;
import com.vk.admin.api.model.audio.ItemList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class VideoAlbumsCallback implements ApiCallback2 {
    final Context context;
    final Long albumId;
    final Video video;
    final ProgressDialog progressDialog;
    final VideoActions.AlbumToggleCallback toggleCallback;
    final VideoActions videoActions;
    final long targetId;

    VideoAlbumsCallback(VideoActions videoActions,
                        ProgressDialog progressDialog,
                        Context context,
                        Long albumId,
                        long targetId,
                        Video video,
                        VideoActions.AlbumToggleCallback toggleCallback) {
        this.videoActions = videoActions;
        this.progressDialog = progressDialog;
        this.context = context;
        this.albumId = albumId;
        this.targetId = targetId;
        this.video = video;
        this.toggleCallback = toggleCallback;
    }

    @Override
    public void onResult(ApiResponse response) {
        // Dismissed first, so the spinner closes even when parsing throws below.
        progressDialog.dismiss();
        try {
            ItemList albums = new ItemList(Album.class);
            // "all" is parsed only when it is an object. Anything else leaves the list empty and
            // leads to the "no albums" message.
            Object obj = response.json.getJSONObject("response").get("all");
            if (obj != null && (obj instanceof JSONObject)) {
                albums.parse(response.json.getJSONObject("response").getJSONObject("all"));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.manage_albums_n));
            if (albums.getItems().size() > 0) {
                ArrayList<Integer> userAlbums = new ArrayList<>();
                // Ids of the albums that already contain this video.
                JSONArray albumids = response.json.getJSONObject("response").getJSONArray("albums");
                for (int i = 0; i < albumids.length(); i++) {
                    userAlbums.add(albumids.getInt(i));
                }
                CharSequence[] names = new CharSequence[albums.getItems().size()];
                final boolean[] checked = new boolean[albums.getItems().size()];
                for (int i = 0; i < albums.getItems().size(); i++) {
                    Album album = (Album) (albums.getItems().get(i));
                    names[i] = album.getAlbumTitle();
                    // The id is cast to int so contains() compares against the boxed Integer
                    // values read above. For example, album 5 with [5, 9] starts checked.
                    checked[i] = userAlbums.contains((int) album.getId());
                }
                builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1, boolean arg2) {
                        // Updates the shared array in place, so AlbumSelectListener sees the final
                        // choices when OK is pressed.
                        checked[arg1] = arg2;
                    }

                });

                builder.setPositiveButton("OK", new AlbumSelectListener(this, checked, albums));
            } else {
                builder.setMessage(R.string.no_video_albums);
            }
            builder.setNegativeButton(context.getString(R.string.cancel), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiFailure(ApiError error) {
        // Failures only close the spinner and show no message.
        progressDialog.dismiss();
    }

    @Override
    public void onNetworkFailure(CaptchaDialog captcha) {
        progressDialog.dismiss();
    }

    @Override
    public void onStart() {
    }
}
