/*
 * Composes a new wall post, edits an existing one, or publishes a suggested post, then sends it
 * through an AttachmentUploader and closes the activity at once without waiting for the result.
 * startEditor stores the post in the static pendingPost, and onCreateView copies its id, owner,
 * text, attachments and settings into the form before clearing it. AttachmentsPicker owns the
 * attachments, and its listener callbacks rebuild the horizontal attachment strip. On success the
 * callback broadcasts a group update and shows a snackbar that links to the post. For some API
 * error codes it changes the request parameters and uploads again.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.cache.PostSettings;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.WallPost;
import com.vk.admin.d.t.poll.Poll;
import com.vk.admin.utils.AttachmentUploader;
import com.vk.admin.utils.AttachmentsPicker;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DialogUtils;
import com.vk.admin.views.AttachmentItemView;

import java.util.ArrayList;

import org.json.JSONException;

public class WallPostCreatorFragment extends BaseFragment {

    /**
     * Wall owner. It comes from the owner_id argument, falls back to the current user's id, and is
     * replaced by the loaded post's owner.
     */
    private long ownerId = 0;
    private boolean isAdmin = false;

    /**
     * Zero for a new post. A loaded post's id is kept here and, together with suggested, chooses
     * between editing and posting.
     */
    private long postId = 0;
    /**
     * Set once submitPost has dispatched, so onCloseRequested lets the screen close without the
     * discard prompt.
     */
    private boolean published = false;
    private boolean suggested = false;
    private boolean isPublic = false;
    private int wallLevel = 0;
    /**
     * Both flags are set when the loaded post has copy history. They are saved to the bundle
     * because pendingPost is gone after recreation.
     */
    private boolean hideAttachButton = false;
    private boolean hasRepost = false;

    private EditText editText;
    private ImageButton settingsButton;
    private ImageButton attachButton;
    private HorizontalScrollView attachmentsScroll;
    private ViewGroup attachmentsLayout;

    private AttachmentsPicker attachmentManager;

    private PostSettings postSettings;

    private AttachmentItemView singleAttachment;
    private ArrayList<AttachmentItemView> attachmentViews;

    /**
     * Static handoff from startEditor to the next onCreateView, shared by all instances. It is
     * cleared as soon as it has been read.
     */
    private static WallPost pendingPost;

    /**
     * A suggested post has an id but is published as a new post, so it does not count as an edit.
     * For example, postId 5 with suggested true gives false, and buildRequest uses post().
     */
    private boolean isEditingPost(){
        return postId != 0 && !suggested;
    }

    /**
     * Rebuilds the strip from scratch each time: the single attachment goes first, then the list.
     * The scroll view is hidden when neither is present.
     */
    private void updateAttachmentViews(){
        attachmentsLayout.removeAllViews();
        boolean hasViews = false;
        if (singleAttachment != null){
            attachmentsLayout.addView(singleAttachment);
            hasViews = true;
        }
        if (attachmentViews != null && attachmentViews.size() > 0){
            for (View view : attachmentViews){
                attachmentsLayout.addView(view);
            }
            hasViews = true;
        }
        attachmentsScroll.setVisibility(hasViews ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 322 is the request code used by onPollEditRequested below. The returned poll replaces
        // the one held by the picker.
        if (request == 322 && result == Activity.RESULT_OK){
            Poll poll = data.getParcelableExtra("poll");
            attachmentManager.setPoll(poll);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wall_post_creator_fragment, container, false);

        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setToolbar(toolbar);
        CommonUtils.styleToolbarOfView(root, this);

        editText = (EditText) root.findViewById(R.id.edit_text);

        settingsButton = (ImageButton) root.findViewById(R.id.settings);

        attachButton = (ImageButton) root.findViewById(R.id.attach);

        attachmentsScroll = (HorizontalScrollView) root.findViewById(R.id.attachments_scroll);
        attachmentsLayout = (ViewGroup) root.findViewById(R.id.attachments_layout);

        // Settings are restored from the saved state so that choices made in the settings dialog
        // survive recreation.
        postSettings = PostSettings.fromBundle(savedInstanceState);

        // parsing parameters and bundle
        if (getArguments().containsKey("owner_id")){
            ownerId = getArguments().getLong("owner_id", 0);
        } else {
            ownerId = AccountManager.getCurrentUser().getId();
        }

        isAdmin = getArguments().getBoolean("is_admin", false);

        suggested = getArguments().getBoolean("suggested", false);
        isPublic = getArguments().getBoolean("is_public", false);
        wallLevel = getArguments().getInt("wall_level", 0);

        // onItemsChanged and onPlaceChanged feed the two halves of the strip drawn by
        // updateAttachmentViews. Picker errors are appended to the post text, and the cursor moves
        // to the end.
        attachmentManager = new AttachmentsPicker(getActivity(), 10, new AttachmentsPicker.AttachmentsListener() {
            @Override
            public void onItemsChanged(ArrayList<AttachmentItemView> attachments) {
                setAttachments(attachments);
            }

            @Override
            public void onError(String text) {
                editText.setText(editText.getText().toString() + " " + text);
                editText.setSelection(editText.getText().length());
            }

            @Override
            public void onPlaceChanged(AttachmentItemView place) {
                setSingleAttachment(place);
            }

            @Override
            public void onPollEditRequested(Poll poll) {
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 116);
                intent.putExtra("poll", poll);
                intent.putExtra("owner_id", ownerId);
                startActivityForResult(intent, 322);
            }
        }, ownerId, 2);
        // Restores picked attachments after recreation, before the argument and pendingPost steps
        // below add or replace any.
        attachmentManager.restoreState(savedInstanceState);

        if (getArguments().containsKey("attachment")) {
            Attachment attachment = (Attachment) getArguments().get("attachment");
            attachmentManager.addAttachment(attachment);
            // The key is removed because arguments survive recreation. Without this, the same
            // attachment would be added again every time the view is rebuilt.
            getArguments().remove("attachment");
        }

        if (pendingPost != null){
            postId = pendingPost.getPostId();
            ownerId = pendingPost.getOwnerId();

            attachmentManager.setAttachments(pendingPost.getOptions());

            editText.setText(pendingPost.getRawText());

            postSettings.setAds(pendingPost.hasAds());

            // Post dates are in seconds, so the current time is divided by 1000. A date still in
            // the future marks the post as scheduled at that date.
            if (pendingPost.getDate() > System.currentTimeMillis()/1000){
                postSettings.setPublishDate(pendingPost.getDate());
                postSettings.setScheduled(true);
            }

            postSettings.setGroupLocked(true);
            // A negative fromId is treated as posted on behalf of the group. A positive fromId
            // turns off the ads option.
            postSettings.setFromGroup(pendingPost.getFromId()<0);
            if (pendingPost.getFromId()>0){
                postSettings.setAdsAllowed(false);
            }

            // Suggested posts force the signature on. Other posts are shown as signed only when
            // they carry a signer id.
            if (suggested){
                postSettings.setSignatureEnabled(true);
                postSettings.setSigned(true);
            } else {
                postSettings.setSigned(pendingPost.getSignerId() != 0);
            }
            postSettings.disableAdsAfterPublish(pendingPost.getDate());

            if (pendingPost.getCopyHistory() != null){
                // attachments unsupported
                hideAttachButton = true;
                postSettings.setSignatureLocked(true);

                // repost
                hasRepost = true;
            }

            // Cleared so that an editor opened later without startEditor starts empty instead of
            // reloading this post.
            pendingPost = null;
        }

        postSettings.setFromGroupLocked(isPublic);
        postSettings.setOwnerMode(wallLevel);

        // Saved values take precedence on recreation, when pendingPost has already been consumed.
        if (savedInstanceState!=null) {
            postId = savedInstanceState.getLong("post_id", 0);
            hideAttachButton = savedInstanceState.getBoolean("hide_attach_button", false);
            hasRepost = savedInstanceState.getBoolean("has_repost", false);
        }

        if (hideAttachButton){
            attachButton.setVisibility(View.GONE);
        }

        if (postId!=0){
            toolbar.setTitle(R.string.edit);
        } else {
            toolbar.setTitle(R.string.new_post);
        }

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentManager.requestAttachment();
            }
        });

        // Post settings are only reachable for admins. For everyone else the button is hidden.
        if (!isAdmin) {
            settingsButton.setVisibility(View.GONE);
        } else {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open dialog
                    postSettings.showSettingsDialog(getActivity(), ownerId, isAdmin);
                }
            });
        }

        // Submit button
        inflateToolbarMenu(R.menu.done_black);

        // The keyboard is opened only on first creation, 300 ms later, and not after a
        // configuration change.
        if (savedInstanceState==null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showKeyboard(editText, getActivity());
                }
            }, 300);
        }
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            submitPost();
        }
        // Every item is reported as handled, so the superclass never sees menu selections.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // post_id is written only when it is nonzero, because restoring falls back to 0 for a new
        // post.
        if (postId!=0){
            savedInstanceState.putLong("post_id", postId);
        }
        savedInstanceState.putBoolean("hide_attach_button", hideAttachButton);
        savedInstanceState.putBoolean("has_repost", hasRepost);
        attachmentManager.saveState(savedInstanceState);
        postSettings.saveToBundle(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * && binds tighter than ||, so this reads repost OR (non-blank text) OR attachments. Text of "
     * " alone counts as no content.
     */
    private boolean hasContent(){
        return hasRepost
                || editText.getText().length() > 0
                && !editText.getText().toString().trim().isEmpty()
                || attachmentManager.hasAttachments();
    }

    /**
     * Blank posts are silently ignored. Otherwise the post and its parameters are built, and the
     * upload is started before the activity finishes. Callbacks therefore use App.getInstance()
     * rather than the finished activity.
     */
    private void submitPost(){
        if (!hasContent()) return;

        final WallPost post = buildPost();
        final RequestParams params = new RequestParams();

        attachmentManager.putLocationParams(params);
        attachmentManager.uploadAttachment(post);

        // A random value from the negative range. It serves both as the request guid and as the
        // uploader's "new_post_" key.
        int guid = CommonUtils.randomInRange(Integer.MIN_VALUE + 1, -1);
        params.put("message", post.getFullText().toString());
        params.put("guid", String.valueOf(guid));

        // Also sent for suggested posts, which go through post() but still carry their id.
        if (postId != 0){
            params.put("post_id", postId);
        }
        params.put("owner_id", ownerId);
        // Settings such as schedule, signature and ads are added last and may overwrite defaults.
        // The error handlers below edit these same params.
        postSettings.writeParams(params, ownerId, isAdmin);

        final AttachmentUploader uploader = new AttachmentUploader("new_post_"+String.valueOf(guid), post);

        uploader.setListeners(buildRequest(params), new ApiCallback2() {
            @Override
            public void onResult(final ApiResponse response) {
                Intent updateIntent = new Intent("com.vk.admin.broadcast.group");
                updateIntent.putExtra("owner_id", ownerId);
                if (postSettings!=null){
                    String str;
                    // New posts report created or postponed depending on scheduling. Edits of real
                    // posts report edited. Suggested posts become new posts, so they use the
                    // created or postponed texts.
                    if (postId == 0){
                        if (!postSettings.getScheduled())
                            str = App.getInstance().getResources().getString(R.string.post_created);
                        else
                            str = App.getInstance().getResources().getString(R.string.post_created_postpone);
                    } else {
                        if (!suggested)
                            str = App.getInstance().getResources().getString(R.string.post_edited);
                        else {
                            if (!postSettings.getScheduled())
                                str = App.getInstance().getResources().getString(R.string.post_created);
                            else
                                str = App.getInstance().getResources().getString(R.string.post_created_postpone);
                        }
                    }
                    App.showSnackbar(str, App.getInstance().getResources().getString(R.string.show_post), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(App.getInstance(), WrapperActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("fragment_id", 21);
                            intent.putExtra("owner_id", ownerId);
                            // An edited post keeps its own id. For new or suggested posts the id
                            // is read from response.post_id. If that lookup fails, the intent
                            // opens without item_id.
                            if (postId != 0 && !suggested) {
                                intent.putExtra("item_id", postId);
                            } else {
                                try {
                                    intent.putExtra("item_id", response.json.getJSONObject("response").getLong("post_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            App.getInstance().startActivity(intent);
                        }
                    });
                }
                // The update broadcast is sent even when postSettings is null, so wall screens
                // refresh on every success.
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(updateIntent);
            }

            @Override
            public void onApiFailure(ApiError error) {
                if (error!=null){
                    switch (error.getCode()) {
                        case 214: {
                            // The publish time collides with another scheduled post, so it is
                            // moved 60 seconds later and the request is retried. For example, T
                            // becomes T+60, and repeated collisions keep adding 60. The cast
                            // expects publish_date to be present as a Long.
                            if (error.getUrl().contains("post is already scheduled")){
                                // Another post is scheduled at this time, shift by a minute
                                params.put("publish_date", ((Long)params.get("publish_date"))+60);
                                ApiRequest request = buildRequest(params);
                                request.setRetryCount(error.getAttempts() + 1);
                                uploader.setListeners(request, this);
                                uploader.upload();
                                Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.post_already_scheduled_at_this_time), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(App.getInstance(), error.getUrl(), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 100: {
                            // The rejected publish_date is dropped, so the retry publishes without
                            // a scheduled time.
                            if (error.getUrl().contains("invalid publish_date")){
                                // Drop the rejected publish date and retry
                                params.remove("publish_date");
                                uploader.setListeners(buildRequest(params), this);
                                uploader.upload();
                            } else {
                                Toast.makeText(App.getInstance(), error.getUrl(), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 15:
                        case 219: {
                            // Code 219 always means the ads limit. Code 15 counts only with the
                            // "too many ads posts" message, and other code 15 errors pass without
                            // any feedback. The retry resends the post without mark_as_ads.
                            if (error.getCode() == 219 || error.getUrl().contains("too many ads posts")) {
                                // Looks like we reached ads limit, remove its parameter
                                Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.ad_posts_limit_reached_error), Toast.LENGTH_SHORT).show();
                                params.remove("mark_as_ads");
                                ApiRequest request = buildRequest(params);
                                request.setRetryCount(error.getAttempts() + 1);
                                uploader.setListeners(request, this);
                                uploader.upload();
                            }
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {

            }

            @Override
            public void onStart() {

            }
        });
        // First attempt. Retries reuse the same uploader with a new request and this callback.
        uploader.upload();

        // Marked before finishing so that onCloseRequested does not prompt while the activity
        // closes.
        published = true;
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * New posts get a random negative temporary id. Existing posts keep theirs. The body is taken
     * straight from the editor.
     */
    private WallPost buildPost(){
        WallPost post = new WallPost();
        if (postId != 0) {
            post.setPostId(postId);
        } else {
            post.setPostId(CommonUtils.randomInRange(Integer.MIN_VALUE + 1, -1));
        }
        post.setFullText(editText.getText());
        return post;
    }

    /**
     * Returns true to allow closing. When text or attachments exist it returns false and shows a
     * discard prompt. Confirming clears both fields and finishes the activity itself. A null
     * editText means the view was never built.
     */
    @Override
    public boolean onCloseRequested() {
        if (published || editText == null) {
            return true;
        }
        if (editText.getText().length() > 0 || attachmentManager.getAttachments().size() > 0) {
            DialogUtils.showConfirmDialogById(getActivity(),
                    isEditingPost() ? R.string.wall_editor_exit_confirm : R.string.wall_crearor_exit_confirm,
                    R.string.yes,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    editText.setText("");
                    attachmentManager.getAttachments().clear();
                    getActivity().finish();
                }
            });
            return false;
        }
        return true;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    public static void startEditor(Context context, WallPost post, boolean isAdmin){
        startEditor(context, post, isAdmin, false);
    }

    public static void startEditor(Context context, WallPost post, boolean isAdmin, boolean suggested){
        startEditor(context, post, isAdmin, suggested, 0);
    }

    /**
     * A requestCode of 0 means a plain start. Any other value requires context to be an Activity,
     * because it is cast for startActivityForResult.
     */
    public static void startEditor(Context context, WallPost post, boolean isAdmin, boolean suggested, int requestCode){
        pendingPost = post;
        Intent intent = new Intent(context, WrapperActivity.class);
        intent.putExtra("fragment_id", 59);
        intent.putExtra("owner_id", post.getOwnerId());
        intent.putExtra("is_admin", isAdmin);
        intent.putExtra("suggested", suggested);
        if (requestCode != 0) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    public void setAttachments(ArrayList<AttachmentItemView> attachments){
        attachmentViews = attachments;
        updateAttachmentViews();
    }

    public void setSingleAttachment(AttachmentItemView attachment){
        singleAttachment = attachment;
        updateAttachmentViews();
    }

    /**
     * Only true edits go to wall edit. New and suggested posts go to wall post, with post_id added
     * when one is known.
     */
    private ApiRequest buildRequest(RequestParams params){
        if (isEditingPost()) {
            return VkApi.wallApi().edit(params);
        } else {
            return VkApi.wallApi().post(params);
        }
    }
}
