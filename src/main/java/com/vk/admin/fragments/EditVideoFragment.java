/*
 * Lets the user either edit an existing video's title, description and privacy, or create a new
 * video from a local file or from a link. The fragment arguments pick the mode: a "video"
 * parcelable means editing, otherwise it is an upload, and "by_url" switches the upload to a link.
 * The who-can-view and who-can-comment choices are made in a separate screen and come back through
 * onActivityResult. They are kept as a level plus a user list for each, and refreshPrivacyText
 * renders them. Tapping done calls save, which either edits the video and returns it to the
 * caller, or requests an upload URL. That URL then goes to LoaderService with the file, or is
 * itself requested for link uploads. Named requests ("edit_video", "upload_video", "save_video")
 * are checked through VkApi.getRequest so that a repeated tap does not start a second request
 * while one under that name is held.
 */
package com.vk.admin.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.ApiResult;
import com.vk.admin.model.OperationResult;
import com.vk.admin.model.Privacy;
import com.vk.admin.model.UserProfile;
import com.vk.admin.model.Video;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.services.LoaderService;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.PermissionDialogs;

import java.io.File;
import java.util.ArrayList;

/**
 * The hosting activity must be a BaseActivity, since onCreateView casts it to install the toolbar;
 * results reach the caller through that activity's setResult and finish.
 */
public class EditVideoFragment extends BaseFragment
{
    private EditText nameInput;
    private EditText descriptionInput;
    private EditText urlInput;
    private ViewGroup whoCanViewLayout;
    private ViewGroup whoCanCommentLayout;
    private ViewGroup editLayout;

    private TextView whoCanViewText;
    private TextView whoCanCommentText;
    private TextView videoTitleText;

    private AppCompatCheckBox autorepeatCheckBox;
    private AppCompatCheckBox commentsDisabledCheckBox;

    /**
     * Holds a filesystem path resolved by getPathFromUri, not a content URI; it becomes the File
     * handed to LoaderService, and validateInput refuses a file upload while it is null.
     */
    private String fileUri;
    private String fileName;
    private Video video;
    /**
     * Read from the "by_url" argument; when true the URL field is shown, the storage permission
     * check is skipped and the upload ends with a request to the returned URL instead of a file
     * transfer.
     */
    private boolean byUrl = false;
    /**
     * A negative owner means a group: save sends its absolute value as group_id, e.g. -123 gives
     * group_id 123. With the default 0 no group_id is sent and the admins section stays hidden.
     */
    private long ownerId = 0;

    /**
     * Users attached to each privacy level; the picker result or restored state replaces these
     * lists wholesale, while loadUsers appends to them in edit mode.
     */
    private ArrayList<UserProfile> viewUsers = new ArrayList<>();
    private ArrayList<UserProfile> commentUsers = new ArrayList<>();
    /**
     * Both levels start at 4, which privacyLabel shows as all users, and 4 is also the fallback
     * whenever an intent or bundle lacks the value.
     */
    private int viewPrivacy = 4;
    private int commentPrivacy = 4;

    /**
     * Set from the save response and kept in saved state so it survives recreation.
     */
    private String uploadUrl = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 12 and 13 match the two privacy picker launches in onCreateView, and 102 matches
        // the video picker started by pickVideo.
        switch (requestCode)
        {
            case 12:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The picker returns the complete list and level, so both replace the current
                    // values rather than being merged with them.
                    viewUsers = data.getParcelableArrayListExtra("users");
                    viewPrivacy = data.getIntExtra("privacy", 4);
                    refreshPrivacyText();
                }
                break;
            case 13:
                if (resultCode == Activity.RESULT_OK)
                {
                    commentUsers = data.getParcelableArrayListExtra("users");
                    commentPrivacy = data.getIntExtra("privacy", 4);
                    refreshPrivacyText();
                }
                break;
            case 102:
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    // getPathFromUri yields "" on any failure, so the empty check keeps the
                    // previously chosen file.
                    String path = getPathFromUri(data.getData());

                    if (path != null && !path.isEmpty())
                    {
                        fileUri = path;
                        fileName = new File(path).getName();
                        videoTitleText.setText(fileName);
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.edit_video_layout, container, false);

        // The cast requires the host to be a BaseActivity; any other activity throws
        // ClassCastException here.
        toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        ((BaseActivity)getActivity()).setToolbar(toolbar);
        CommonUtils.styleToolbarOfView(view, this);

        nameInput = (EditText)view.findViewById(R.id.name);
        descriptionInput = (EditText)view.findViewById(R.id.description);
        whoCanViewLayout = (ViewGroup)view.findViewById(R.id.who_can_view);
        whoCanCommentLayout = (ViewGroup)view.findViewById(R.id.who_can_comment);
        whoCanViewText = (TextView)view.findViewById(R.id.who_can_view_text);
        whoCanCommentText = (TextView)view.findViewById(R.id.who_can_view_comment);
        autorepeatCheckBox = (AppCompatCheckBox)view.findViewById(R.id.autorepeat);
        commentsDisabledCheckBox = (AppCompatCheckBox)view.findViewById(R.id.comments_disabled);
        editLayout = (ViewGroup)view.findViewById(R.id.edit_layout);
        videoTitleText = (TextView)view.findViewById(R.id.video_title);
        urlInput = (EditText)view.findViewById(R.id.url);

        CommonUtils.tintCheckBox(autorepeatCheckBox);
        CommonUtils.tintCheckBox(commentsDisabledCheckBox);

        AppCompatButton chooseVidButton = (AppCompatButton)view.findViewById(R.id.choose_vid_button);
        CommonUtils.styleButton(chooseVidButton, 2);

        chooseVidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                pickVideo();
            }
        });

        whoCanViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The picker is opened with the current level and users so it starts from the
                // present choice; its answer returns under request code 12.
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 33);
                intent.putExtra("title", getString(R.string.privacy));
                intent.putExtra("privacy", viewPrivacy);
                intent.putParcelableArrayListExtra("users", viewUsers);
                startActivityForResult(intent, 12);
            }
        });

        whoCanCommentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Same picker as for viewing, but seeded with the comment settings and answered
                // under code 13 so onActivityResult updates the comment fields.
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 33);
                intent.putExtra("title", getString(R.string.comment_privacy));
                intent.putExtra("privacy", commentPrivacy);
                intent.putParcelableArrayListExtra("users", commentUsers);
                startActivityForResult(intent, 13);
            }
        });

        // Restored state is read before the arguments so that, in edit mode, the video's stored
        // privacy does not overwrite what the user had already changed.
        if (savedInstanceState != null)
        {
            viewUsers = savedInstanceState.getParcelableArrayList("users_view");
            viewPrivacy = savedInstanceState.getInt("view_privacy", 4);
            commentUsers = savedInstanceState.getParcelableArrayList("users_comment");
            commentPrivacy = savedInstanceState.getInt("comment_privacy", 4);
            uploadUrl = savedInstanceState.getString("upload_url");
            fileName = savedInstanceState.getString("file_name");
            fileUri = savedInstanceState.getString("file_uri");
        }

        if (getArguments() != null)
        {
            video = getArguments().getParcelable("video");
            ownerId = getArguments().getLong("owner_id");
            byUrl = getArguments().getBoolean("by_url", false);

            if (video != null)
            {
                toolbar.setTitle(R.string.edit_video);
                // Only on first creation: on recreation the restored lists already hold the users,
                // and calling loadUsers again would append them a second time.
                if (savedInstanceState == null)
                {
                    nameInput.setText(video.getVideoTitle());
                    descriptionInput.setText(video.getDescription());

                    if (video.getPrivacyView() != null)
                        viewPrivacy = video.getPrivacyView().getLevel();

                    if (video.getPrivacyComment() != null)
                        commentPrivacy = video.getPrivacyComment().getLevel();

                    // Loading users if specified
                    loadUsers();
                }

                // The file chooser area is hidden both when editing and for link uploads, so it is
                // visible only for file uploads.
                editLayout.setVisibility(View.GONE);
            }
            else
            {
                toolbar.setTitle(R.string.upload_video);
            }
        }

        if (ownerId < 0)
        {
            view.findViewById(R.id.admins_layout).setVisibility(View.VISIBLE);
        }

        // After recreation the restored file name is shown again, because the TextView is inflated
        // fresh.
        if (fileName != null)
            videoTitleText.setText(fileName);

        if (byUrl)
        {
            editLayout.setVisibility(View.GONE);
            view.findViewById(R.id.url_layout).setVisibility(View.VISIBLE);
        }

        // Runs after restoration and argument handling so the labels reflect the final levels and
        // user lists.
        refreshPrivacyText();
        inflateToolbarMenu(R.menu.done_black);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.done) {
            // Saving does not consume the event; the item still goes on to the superclass handler.
            save();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCloseRequested()
    {
        // Always returns true, for every state of the form.
        return true;
    }

    @Override
    public void onLoadingChanged(boolean loading)
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only code 123, the request made by pickVideo, re-runs the picker once access is granted;
        // the permissions length check guards the read of grantResults[0].
        if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 123)
        {
            pickVideo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys mirror those read back in onCreateView; the text fields and check boxes are not
        // saved here.
        outState.putParcelableArrayList("users_view", viewUsers);
        outState.putInt("view_privacy", viewPrivacy);
        outState.putParcelableArrayList("users_comment", commentUsers);
        outState.putInt("comment_privacy", commentPrivacy);
        outState.putString("upload_url", uploadUrl);
        outState.putString("file_name", fileName);
        outState.putString("file_uri", fileUri);

        super.onSaveInstanceState(outState);
    }

    private boolean checkStoragePermission(int requestCode)
    {
        // Returns false only when access is missing on Android 6.0 or later, after starting a
        // request with the given code. On older versions permissions are granted at install, so it
        // returns true.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                PermissionDialogs.requestFragmentPermissions(this, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE);
                return false;
            }
        }

        return true;
    }

    /**
     * Maps levels 0 to 4 to their labels; any other value falls back to the all-users label, the
     * same as 4.
     */
    private String privacyLabel(int privacy)
    {
        switch (privacy)
        {
            case 0:
                return getString(R.string.only_me);
            case 1:
                return getString(R.string.only_certain_friends);
            case 2:
                return getString(R.string.friends_only);
            case 3:
                return getString(R.string.friends_and_friends_of_friends);
            case 4:
                return getString(R.string.all_users);
            default:
                return getString(R.string.all_users);
        }
    }

    private void save()
    {
        if (video != null)
        {
            // Editing video
            if (VkApi.getRequest("edit_video") == null)
            {
                RequestParams params = new RequestParams();

                String name = nameInput.getText().toString();
                String desc = descriptionInput.getText().toString();

                // The local video is updated before the request so the object put into the result
                // intent already carries the new title and description.
                video.setTitle(name);
                video.setDescription(desc);

                params.put("name", name);
                params.put("owner_id", video.getOwnerId());
                params.put("video_id", video.getId());
                params.put("desc", desc);
                // Privacy.buildValueString encodes each level together with its chosen users into
                // the request value.
                params.put("privacy_view", Privacy.buildValueString(viewPrivacy, viewUsers));
                params.put("privacy_comment", Privacy.buildValueString(commentPrivacy, commentUsers));
                // Check box states are sent as 1 or 0.
                params.put("no_comments", commentsDisabledCheckBox.isChecked() ? 1 : 0);
                params.put("repeat", autorepeatCheckBox.isChecked() ? 1 : 0);

                VkApi.videoApi().edit(params).execute("edit_video", new ApiCallback2()
                {
                    @Override
                    public void onResult(ApiResponse response)
                    {
                        OperationResult result = OperationResult.fromHolder(response);

                        // Only a successful edit closes the screen; on any other outcome it stays
                        // open with the input intact.
                        if (result.isSuccess())
                        {
                            Intent data = new Intent();
                            data.putExtra("video", video);
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onApiFailure(com.vk.admin.api.error.ApiError error) { }

                    @Override
                    public void onNetworkFailure(CaptchaDialog dialog) { }

                    @Override
                    public void onStart() { }
                });
            }
        }
        else
        {
            // Either the save call or the follow-up link request being held blocks a new upload,
            // covering both stages of the flow.
            if (VkApi.getRequest("upload_video") != null || VkApi.getRequest("save_video") != null)
                return;

            ///Uploading new video
            if (!byUrl && !checkStoragePermission(11))
                return;

            if (!validateInput())
                return;

            RequestParams params = new RequestParams();
            params.put("name", nameInput.getText().toString());

            // Only group owners add group_id; a zero or positive owner leaves it out.
            if (ownerId < 0)
                params.put("group_id", -ownerId);

            params.put("desc", descriptionInput.getText().toString());
            params.put("privacy_view", Privacy.buildValueString(viewPrivacy, viewUsers));
            params.put("privacy_comment", Privacy.buildValueString(commentPrivacy, commentUsers));
            params.put("no_comments", commentsDisabledCheckBox.isChecked() ? 1 : 0);
            params.put("repeat", autorepeatCheckBox.isChecked() ? 1 : 0);
            
            // The link is sent only for link uploads; file uploads send the file later to the
            // returned URL.
            if (byUrl)
                params.put("link", urlInput.getText().toString());

            VkApi.videoApi().save(params).execute("upload_video", new ApiCallback2()
            {
                @Override
                public void onResult(ApiResponse response)
                {
                    // The response of the save call is taken as the upload URL and kept in the
                    // field so it is also saved with instance state.
                    ApiResult result = ApiResult.fromHolder(response);
                    uploadUrl = result.getResponse();

                    if (!byUrl)
                    {
                        // The file, URL and task number go to LoaderService, which does the
                        // transfer. The activity finishes right after starting it, so the upload
                        // continues outside this screen.
                        Intent intent = new Intent(getActivity(), LoaderService.class);
                        intent.putExtra("file", new File(fileUri));
                        intent.putExtra("url", uploadUrl);
                        intent.putExtra("task", 2);
                        getActivity().startService(intent);
                        getActivity().finish();
                    }
                    else
                    {
                        // For link uploads the returned URL is itself requested through VkApi, and
                        // that reply decides whether the link was accepted.
                        VkApi.videoApi().createRequest(uploadUrl).execute("save_video", new ApiCallback2()
                        {
                            @Override
                            public void onResult(ApiResponse response)
                            {
                                // optInt defaults to 0, so a reply without error_code counts as
                                // success; any nonzero code is shown as an invalid link.
                                if (response.json.optInt("error_code", 0) != 0)
                                {
                                    Toast.makeText(App.getInstance(), R.string.invalid_video_link, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                Toast.makeText(App.getInstance(), R.string.video_uploaded, Toast.LENGTH_SHORT).show();

                                // The activity may already be gone when this late callback
                                // arrives, so it is checked before finishing; RESULT_OK tells the
                                // videos screen to reload.
                                if (getActivity() != null)
                                {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onApiFailure(com.vk.admin.api.error.ApiError error)
                            {
                                // An API error on the second stage shows a generic upload error
                                // and leaves the screen open.
                                Toast.makeText(App.getInstance(), R.string.error_uploading, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onNetworkFailure(CaptchaDialog dialog) { }

                            @Override
                            public void onStart() { }
                        });
                    }
                }

                @Override
                public void onApiFailure(com.vk.admin.api.error.ApiError error)
                {
                    // An API error on the save call shows the same upload error; nothing is sent
                    // to LoaderService.
                    Toast.makeText(App.getInstance(), R.string.error_uploading, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNetworkFailure(CaptchaDialog dialog) { }

                @Override
                public void onStart() { }
            });
        }
    }

    /**
     * Turns numeric entries of the video's privacy values into user ids and fetches those profiles
     * in one users request. For view values [5, -7, "x"], viewIds becomes [5, 7] and ids becomes
     * "5,7,". Comment ids are appended to the same string, so the reply is split back by the two
     * id lists.
     */
    private void loadUsers()
    {
        if (video != null)
        {
            final ArrayList<Integer> viewIds = new ArrayList<>();
            final ArrayList<Integer> commentIds = new ArrayList<>();
            String ids = "";

            if (video.getPrivacyView() != null && video.getPrivacyView().getValues() != null)
            {
                for (Object o : video.getPrivacyView().getValues())
                {
                    // String entries are skipped; only numeric entries are treated as user ids.
                    if (o instanceof String)
                        continue;

                    try {
                        // The cast from Object succeeds only for an Integer; other numeric types
                        // throw ClassCastException, which is caught and logged so the remaining
                        // entries are still read.
                        int id = (int) o;

                        // Negative entries are stored as their absolute value, e.g. -7 becomes 7,
                        // and the fetched profiles are matched against those positive ids.
                        if (id < 0) id = -id;

                        viewIds.add(id);
                        ids += id + ",";

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (video.getPrivacyComment() != null && video.getPrivacyComment().getValues() != null)
            {
                for (Object o : video.getPrivacyComment().getValues())
                {
                    if (o instanceof String)
                        continue;

                    try {
                        int id = (int) o;

                        if (id < 0) id = -id;

                        commentIds.add(id);
                        ids += id + ",";

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            RequestParams params = new RequestParams();
            params.put("user_ids", ids);
            params.put("fields", "photo_100");

            VkApi.usersApi().get(params).execute(new ApiCallback2()
            {
                @Override
                public void onResult(ApiResponse response)
                {
                    // The item list is cast unchecked to UserProfile; an item of any other type
                    // would fail in the loop below.
                    ArrayList<UserProfile> items = (ArrayList<UserProfile>) (ArrayList) ItemList.fromHolder(response).getItems();
                    for (UserProfile p : items)
                    {
                        // The id is narrowed to int and boxed, so contains compares by value. A
                        // user listed under both settings is added to both lists.
                        if (viewIds.contains((int) p.getId()))
                            viewUsers.add(p);

                        if (commentIds.contains((int) p.getId()))
                            commentUsers.add(p);
                    }

                    // The reply arrives after onCreateView has already drawn the labels, so they
                    // are redrawn with the fetched names.
                    refreshPrivacyText();
                }

                @Override
                public void onNetworkFailure(CaptchaDialog dialog) { }

                @Override
                public void onApiFailure(com.vk.admin.api.error.ApiError error) { }

                @Override
                public void onStart() { }
            });
        }
    }

    private void pickVideo()
    {
        // Without access on Android 6.0 or later this returns after requesting it with code 123,
        // and onRequestPermissionsResult calls this method again once the request is granted.
        if (!checkStoragePermission(123))
            return;

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");

        // If no app can handle the pick, the exception is caught and a toast is shown instead of a
        // crash.
        try {
            startActivityForResult(intent, 102);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "No application found!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves a picked content URI to a file path through the media DATA column. A null cursor or
     * any exception yields "", and an empty cursor also ends there because getString throws after
     * moveToFirst fails. The cursor is closed in the finally block on every path.
     */
    @SuppressWarnings("deprecation")
    public String getPathFromUri(Uri contentUri)
    {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getActivity().getContentResolver().query(contentUri,  proj, null, null, null);

            if (cursor == null)
                return "";

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);

        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return "";
    }

    /**
     * Link mode requires only a non-empty URL; file mode requires a chosen file and a non-empty
     * title. A missing file returns false without a toast, while a missing URL or title shows one.
     */
    private boolean validateInput()
    {
        if (byUrl)
        {
            if (urlInput.getText() == null || urlInput.getText().length() == 0)
            {
                Toast.makeText(getActivity(), R.string.enter_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        else
        {
            if (fileUri == null)
                return false;

            if (nameInput.getText() == null || nameInput.getText().length() == 0)
            {
                Toast.makeText(getActivity(), R.string.enter_title, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    /**
     * Builds each label as level text, then a suffix, then the users' full names joined by ", ".
     * Level 1 with users A and B gives the only-certain-friends label followed by ": A, B"; level
     * 2 with A gives the friends-only label, the lowercased except word, then A.
     */
    private void refreshPrivacyText()
    {
        String viewPrivacyText = privacyLabel(viewPrivacy);
        if (viewUsers != null && viewUsers.size() > 0)
        {
            viewPrivacyText += privacySuffix(viewPrivacy);

            for (int i = 0; i < viewUsers.size(); i++)
            {
                viewPrivacyText += viewUsers.get(i).getFullName();
                if (i != viewUsers.size() - 1)
                    viewPrivacyText += ", ";
            }
        }

        whoCanViewText.setText(viewPrivacyText);

        String commentPrivacyText = privacyLabel(commentPrivacy);
        if (commentUsers != null && commentUsers.size() > 0)
        {
            commentPrivacyText += privacySuffix(commentPrivacy);

            for (int i = 0; i < commentUsers.size(); i++)
            {
                commentPrivacyText += commentUsers.get(i).getFullName();
                if (i != commentUsers.size() - 1)
                    commentPrivacyText += ", ";
            }
        }

        whoCanCommentText.setText(commentPrivacyText);
    }

    /**
     * Levels 2 to 4 list users as exceptions, level 1 introduces them with a colon, and level 0
     * adds nothing. An unknown level returns the all-users text.
     */
    private String privacySuffix(int privacy)
    {
        switch (privacy)
        {
            case 0:
                return "";
            case 1:
                return ": ";
            case 2:
                return " " + getString(R.string.except).toLowerCase() + " ";
            case 3:
                return " " + getString(R.string.except).toLowerCase() + " ";
            case 4:
                return " " + getString(R.string.except).toLowerCase() + " ";
            default:
                return getString(R.string.all_users);
        }
    }
}
