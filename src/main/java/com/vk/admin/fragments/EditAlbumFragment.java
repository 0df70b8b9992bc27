/*
 * A form that creates a photo album or edits an existing one. onCreateView reads "album" and
 * "group_id" from the arguments and, for an existing album, fills in its title and description.
 * The done action calls save, which checks the title and sends either an edit or a create request
 * with one shared callback. On success it sets RESULT_OK and finishes the host activity; on
 * failure it shows a toast and leaves the form open to try again.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.attachments.Album;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.CommonUtils;

/**
 * Creates a photo album (argument "group_id" for a community's album) or edits the one given as
 * "album": title and description. Finishes with RESULT_OK once the API has taken the change.
 */
public class EditAlbumFragment extends BaseFragment {

    /**
     * Null means a new album is being created.
     */
    private Album album;
    /**
     * 0 when absent, and then no group_id is sent on create.
     */
    private long groupId;
    private EditText titleEdit;
    private EditText descriptionEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_album, container, false);
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setToolbar(toolbar);
        CommonUtils.styleToolbarOfView(root, this);
        titleEdit = (EditText) root.findViewById(R.id.name_edit_text);
        descriptionEdit = (EditText) root.findViewById(R.id.description_edit_text);
        if (getArguments() != null) {
            album = getArguments().getParcelable("album");
            groupId = getArguments().getLong("group_id");
        }
        if (album != null) {
            toolbar.setTitle(R.string.edit_album);
            // On recreation the text fields restore their own text, so the album values are
            // written only the first time and user edits are not overwritten.
            if (savedInstanceState == null) {
                titleEdit.setText(album.getAlbumTitle());
                descriptionEdit.setText(album.getDescription());
            }
        } else {
            toolbar.setTitle(R.string.new_album);
        }
        inflateToolbarMenu(R.menu.done_black);
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            save();
            // Consumes the done action so it is not handled a second time.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * photos.editAlbum for an existing album, photos.createAlbum for a new one.
     */
    private void save() {
        String title = titleEdit.getText().toString().trim();
        // The title is checked after trimming, so a title of only spaces is rejected with an error
        // on the field and no request is sent. The description is sent untrimmed.
        if (title.length() == 0) {
            titleEdit.setError(getString(R.string.title));
            return;
        }
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("description", descriptionEdit.getText().toString());
        ApiCallback2 callback = new ApiCallback2() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(ApiResponse response) {
                // Each callback checks for the activity because the answer can arrive after the
                // fragment has left it.
                if (getActivity() == null) return;
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), R.string.check_your_network_connection, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onApiFailure(ApiError error) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }
        };
        if (album != null) {
            // An existing album is addressed by the id and owner id it already carries, so groupId
            // plays no part in an edit.
            params.put("album_id", album.getId());
            params.put("owner_id", album.getOwnerId());
            VkApi.photosApi().editAlbum(params).execute(callback);
        } else {
            // group_id is sent only for a positive id; otherwise the album is created without one.
            if (groupId > 0) params.put("group_id", groupId);
            VkApi.photosApi().createAlbum(params).execute(callback);
        }
    }
}
