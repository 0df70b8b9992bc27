/*
 * An abstract Android fragment that shows a list of comments in a RecyclerView and lets the user
 * write, edit, delete, reply to and inspect them. Subclasses supply the list data, the API method
 * names, the request parameters and several ids through abstract methods. Sending puts the comment
 * into a pending list in ItemCache keyed by getUniqueId(). It then hands the API request and a
 * callback from createSendCallback to an AttachmentUploader, and that callback later updates the
 * list. When the view is recreated, the same key is used to reconnect callbacks to sends still in
 * flight. searchCommentInList runs on a worker thread and posts all view changes back through
 * runOnUiThread.
 */
package com.vk.admin.fragments.base;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.CommentAdapter;
import com.vk.admin.adapters.ItemListAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.methods.CommentApi;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Comment;
import com.vk.admin.model.OperationResult;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.CommentList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.d.t.poll.Poll;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.AttachmentUploader;
import com.vk.admin.utils.AttachmentsPicker;
import com.vk.admin.utils.BanUserDialog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.EventReporter;
import com.vk.admin.utils.LinkSpan;
import com.vk.admin.utils.NetworkStateReceiver;
import com.vk.admin.utils.StringPairList;
import com.vk.admin.utils.ViewAnimations;
import com.vk.admin.views.AttachmentItemView;
import com.vk.admin.views.CommentBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public abstract class CommentListFragment extends BaseFragment {
    /**
     * These buttons and the loading bars are not looked up in onCreateView, so setupViews or a
     * subclass must assign them. setMoreButtonMode checks moreButton for null, but the callbacks
     * in loadCommentsPage use moreButton and loadingBar directly.
     */
    protected AppCompatButton moreButton, previousButton;
    protected ProgressBar loadingBar, topLoadingBar, progressBar;
    /**
     * Sent as the "count" parameter of every page request in loadCommentsPage.
     */
    protected int pageSize = 100;
    protected RecyclerView recyclerView;
    protected TextView disabledCommentsText, emptyStateText;
    protected CommentBar commentBar;
    protected ViewGroup mainContainer, emptyStateLayout;
    /**
     * This class never assigns the field. The removal paths notify it only when a subclass has set
     * it. The restore paths in deleteComment call it inside try blocks.
     */
    protected CommentAdapter adapter;
    private AttachmentsPicker attachmentsHelper;
    /**
     * Holds the comments of one reply chain for the comment-queue dialog. queueAndSelect,
     * searchCommentInList and collectReplies fill it, and showCommentQueue empties it once the
     * dialog is built.
     */
    private ArrayList<Comment> commentQueue = new ArrayList<>();
    /**
     * When non-null, searchCommentInList walks the reply chain upward from this comment instead of
     * looking for the "comment_id_to_select" argument. showCommentQueue resets it to null.
     */
    private Comment selectedComment;
    private View goBackView;
    /**
     * At most one listener is kept here, so any old one is removed before a new one is added for a
     * fresh jump.
     */
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Last value passed to setCommentsEnabled. It is reapplied after each send and each clear so
     * the comment bar returns to that visibility, and it also decides whether the "reply" menu
     * entry appears.
     */
    private boolean commentsEnabled = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from getLayoutResId() so subclasses can swap it. It must contain
        // comment_bar and recyclerView, which are used without null checks, while disabledComments
        // and toolbar2 may be missing.
        View resultView = inflater.inflate(getLayoutResId(), container, false);
        progressBar = (ProgressBar) resultView.findViewById(R.id.progress_bar);
        CommonUtils.tintProgressBar(progressBar);
        emptyStateLayout = (ViewGroup) resultView.findViewById(R.id.empty_state_layout);
        recyclerView = (RecyclerView) resultView.findViewById(R.id.recyclerView);
        commentBar = (CommentBar) resultView.findViewById(R.id.comment_bar);
        mainContainer = (ViewGroup) resultView.findViewById(R.id.main_container);
        disabledCommentsText = (TextView) resultView.findViewById(R.id.disabledComments);
        goBackView = resultView.findViewById(R.id.go_back_view);
        emptyStateText = (TextView) resultView.findViewById(R.id.empty_state_text);
        commentBar.setListener(new CommentBar.CommentListener() {
            @Override
            public boolean sendComment(Long from_group, Comment comment) {
                // A send is attempted only while connected. The text must contain a non-whitespace
                // character, or the picker must hold at least one attachment. For example, "   "
                // with no attachments returns false and nothing is sent.
                if (NetworkStateReceiver.connected) {
                    if ((comment.getText() != null && comment.getText().length() > 0 && !comment.getText().toString().trim().isEmpty()) || attachmentsHelper.getAttachments().size() > 0) {
                        return postComment(from_group, comment, 0);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.check_your_network_connection, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            // New comments (negative id) are inserted into the list before it is sent, at size
            // minus getHeaderOffset(). With 5 items and an offset of 1, the comment goes to index
            // 4, the list grows to 6 and the view scrolls to 5. The bounds check only passes when
            // the offset is at least 1. Edits are not inserted, and the method reports true even
            // when there is no list.
            boolean postComment(Long from_group, Comment comment, int stickerID) {
                CommentList commentList = getCommentList();
                if (commentList != null) {
                    //add comment to the list
                    if (comment.getId() < 0) {
                        int index = commentList.getItems().size() - getHeaderOffset();
                        if (index >= 0 && commentList.getItems().size() > index) {
                            commentList.getItems().add(index, comment);
                            commentList.setTotalCount(commentList.getTotalCount() + 1);
                            // This notifies the insert index.
                            recyclerView.getAdapter().notifyItemInserted(index);
                            recyclerView.smoothScrollToPosition(commentList.getItems().size() - 1);
                        }
                    }
                    // The outer class is named explicitly so the call reaches the fragment's
                    // private sendComment(Comment, Long, int), not this listener's own
                    // sendComment(Long, Comment).
                    CommentListFragment.this.sendComment(comment, from_group, stickerID);
                    if (disabledCommentsText != null) {
                        disabledCommentsText.setVisibility(View.GONE);
                    }
                }
                // Reapplies the stored flag so the bar's visibility is the same as it was before
                // the send.
                setCommentsEnabled(commentsEnabled);
                return true;
            }

            @Override
            public boolean sendCommentWithSticker(Long from_group, Comment comment, int stickerID) {
                if (NetworkStateReceiver.connected) {
                    return postComment(from_group, comment, stickerID);
                } else {
                    Toast.makeText(getActivity(), R.string.check_your_network_connection, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            @Override
            public void onCleared() {
                setCommentsEnabled(commentsEnabled);
            }
        });
        // Must stay a LinearLayoutManager: searchCommentInList, its scroll listener and
        // loadCommentsPage all cast the layout manager to that class.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        CommonUtils.applyToolbarStyleToView(resultView, this);
        ((BaseActivity) getActivity()).setToolbarNavigation((Toolbar) resultView.findViewById(R.id.toolbar), true);
        ((BaseActivity) getActivity()).setToolbar((Toolbar) resultView.findViewById(R.id.toolbar2));
        // toolbar2 is optional in the layout. When it is present, its navigation icon is removed
        // and its title uses the secondary text color.
        if (resultView.findViewById(R.id.toolbar2) != null) {
            ((Toolbar) resultView.findViewById(R.id.toolbar2)).setNavigationIcon(null);
            ((Toolbar) resultView.findViewById(R.id.toolbar2)).setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.text_secondary));
        }
        // toolbar is a field inherited from BaseFragment.
        toolbar = (Toolbar) resultView.findViewById(R.id.toolbar);
        // Runs after the shared views are bound but before attachmentsHelper exists, so setupViews
        // must not use the picker. It can assign loadingBar, which is tinted at the end of this
        // method.
        setupViews(resultView, inflater, savedInstanceState);
        // The picker is limited to getMaxAttachments() items and scoped to getOwnerId(). Its
        // listener mirrors attachment changes, errors and place changes into the comment bar.
        attachmentsHelper = new AttachmentsPicker(getActivity(), getMaxAttachments(), new AttachmentsPicker.AttachmentsListener() {
            @Override
            public void onItemsChanged(ArrayList<AttachmentItemView> attachmentItems) {
                commentBar.setAttachments(attachmentItems);
            }

            @Override
            public void onError(String message) {
                commentBar.appendText(message);
            }

            @Override
            public void onPlaceChanged(AttachmentItemView place) {
                commentBar.setPlace(place);
            }

            @Override
            public void onPollEditRequested(Poll poll) {

            }
        }, getOwnerId(), 1);
        attachmentsHelper.onUploadError(getApiMethod());
        // Restores the picker's attachments from the Bundle written by saveState in
        // onSaveInstanceState.
        attachmentsHelper.restoreState(savedInstanceState);
        commentBar.setAttachButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentsHelper.requestAttachment();
            }
        });
        // Both steps run on every view creation, so a send started by an earlier instance of this
        // view reports to the current one. Both look data up by getUniqueId(), which must
        // therefore stay the same for the same list.
        restorePendingSends();
        reattachPendingListeners();
        commentBar.setUniqueID(getUniqueId());
        CommonUtils.tintProgressBar(loadingBar);

        return resultView;
    }

    /**
     * Reattaches the send callbacks to uploads and requests that are still pending for this list.
     */
    private void restorePendingSends() {
        // Looks up the uploaders registered under this list's id in
        // AttachmentUploader.getPending(). Each one gets a new send callback built around its
        // getPhotoAttachment(), replacing any callback tied to an older view.
        String uniqueId = getUniqueId();
        ArrayList<AttachmentUploader> pending = (ArrayList<AttachmentUploader>) AttachmentUploader.getPending().get(uniqueId);
        if (pending != null) {
            for (int i = 0; i < pending.size(); i++) {
                AttachmentUploader uploader = pending.get(i);
                uploader.setListener(createSendCallback(uploader.getPhotoAttachment(), uniqueId));
            }
        }
    }

    /**
     * For each comment still in the ItemCache pending list, finds the in-flight request stored
     * under the comment id followed by the unique id. For example, id 42 with id "X" gives the key
     * "42X". When that request exists, a fresh send callback is attached to it.
     */
    private void reattachPendingListeners() {
        String uniqueId = getUniqueId();
        ArrayList<Comment> pending = (ArrayList<Comment>) ItemCache.getInstance().getListCache().get(uniqueId);
        if (pending != null) {
            for (int i = 0; i < pending.size(); i++) {
                Comment comment = pending.get(i);
                ApiRequest request = VkApi.getRequest(String.valueOf(comment.getId()) + uniqueId);
                if (request != null) {
                    request.setCallback(createSendCallback(comment, uniqueId));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (commentBar != null) {
            // commentBar can be null here if the view was never created.
            commentBar.hideStickers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The picker's state is written before the superclass saves its own, using the same
        // Bundle.
        attachmentsHelper.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    protected abstract void setupViews(View parentView, LayoutInflater inflater, Bundle savedInstanceState);

    /**
     * Adds the comment once, marks it as the chain start, and starts a chain search in mode 0.
     * That search either shows the queue or reloads when the chain runs past the loaded items.
     */
    private void queueAndSelect(Comment comment) {
        if (!commentQueue.contains(comment))
            commentQueue.add(comment);
        selectedComment = comment;
        searchCommentInList(0);
    }

    protected long getCommentIdToSelect() {
        if (getArguments() != null) {
            // A value of 0 means there is nothing to select. It is also returned when the fragment
            // has no arguments.
            return getArguments().getLong("comment_id_to_select", 0);
        } else
            return 0;
    }

    /**
     * Mode 1 hides the button and modes 2 to 4 show it. Any other value, such as the 0 used after
     * loading from the start, leaves the visibility as it is. With no button, the mode is only
     * logged.
     */
    protected void setMoreButtonMode(int mode) {
        AdminLog.logInfo("set more comments button mode: " + String.valueOf(mode));
        if (moreButton != null) {
            switch (mode) {
                case 1:
                    moreButton.setVisibility(View.GONE);
                    break;
                case 2:
                case 3:
                case 4:
                    moreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private static void removePendingComment(Comment comment, String uniqueId) {
        // Removal uses equals on the shared list, so only the first matching entry is dropped. A
        // missing list is ignored.
        ArrayList<Comment> pending = (ArrayList<Comment>) ItemCache.getInstance().getListCache().get(uniqueId);
        if (pending != null) {
            pending.remove(comment);
        }
    }

    /**
     * Scans the adapter from startIndex for direct replies to the comment. Each reply that has an
     * attachment and is not yet queued is added, and the scan recurses from that reply's index.
     * For example, with A at 0, B replying to A at 3 and C replying to B at 5, B is added, and the
     * recursion from 3 then adds C.
     */
    private void collectReplies(Comment comment, int startIndex) {
        ItemListAdapter adapter = (CommentAdapter) recyclerView.getAdapter();
        for (int i = startIndex; i < adapter.getItems().size(); i++) {
            Comment item = (Comment) adapter.getItems().get(i);
            if (item.getReplyToCommentId() != null && item.getReplyToCommentId().equals(comment.getId())) {
                if (!commentQueue.contains(item) && item.getAttachment() != null) {
                    commentQueue.add(item);
                }
                collectReplies(item, i);
            }
        }
    }

    private void showCommentQueue() {
        // Sorting by date puts the newest queued comment last, and collectReplies then starts from
        // it. The queue must not be empty here, or get(size - 1) throws.
        Collections.sort(commentQueue, new Comparator<Comment>() {
            @Override
            public int compare(Comment c1, Comment c2) {
                return Long.valueOf(c1.getDate()).compareTo(c2.getDate());
            }
        });
        collectReplies(commentQueue.get(commentQueue.size() - 1), 0);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The adapter gets a copy of the queue, so clearing commentQueue below does not
                // empty the dialog's list.
                CommentAdapter commentAdapter = new CommentAdapter(getActivity(), new ArrayList<Attachment>(commentQueue), CommonUtils.dpToPx(200), getItemType(), getOwnerId());
                RecyclerView view = new RecyclerView(getActivity());
                view.setLayoutManager(new LinearLayoutManager(getActivity()));
                view.setAdapter(commentAdapter);
                // useCommentList is false, so the dialog's rows show no actions and open no menu.
                configureAdapter(commentAdapter, false);
                builder.setView(view);
                builder.setTitle(App.getInstance().getString(R.string.show_comment_queue));
                builder.setPositiveButton(R.string.close, null);
                builder.show();
                // Reset after building the dialog so the next search starts with no chain.
                selectedComment = null;
                commentQueue.clear();
            }
        });
    }

    private void hideGoBackView() {
        // Dropping "init_comment_id" ends the jump, so later searches do not show the back view
        // again. getArguments() must be non-null.
        getArguments().remove("init_comment_id");
        ViewAnimations.fadeTo(goBackView, 0, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                goBackView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void showGoBackView() {
        // Alpha is set to 0 before the view becomes visible so the fade-in starts from fully
        // transparent.
        goBackView.setAlpha(0);
        goBackView.setVisibility(View.VISIBLE);
        ViewAnimations.fadeTo(goBackView, 1);
        goBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the starting comment's id into "comment_id_to_select" and searches again.
                // For example, a tap on the time of comment 77, a reply to 50, first jumps to 50.
                // This click then jumps back to 77, and because "init_comment_id" is removed, the
                // back view does not reappear.
                getArguments().putLong("comment_id_to_select", getArguments().getLong("init_comment_id"));
                getArguments().remove("init_comment_id");
                goBackView.setVisibility(View.GONE);
                searchCommentInList(0);
                recyclerView.removeOnScrollListener(scrollListener);
            }
        });
    }

    @Override
    public boolean isClosable() {
        if (commentBar != null) {
            // The comment bar decides whether Back may close the screen; without a bar, closing is
            // always allowed.
            return commentBar.onBackPressed();
        } else
            return true;
    }

    /**
     * Returns a pixel width for comment content: the space left after an avatar plus 52dp. In
     * portrait it is the screen width minus that space. For example, 1080 px minus (120 px + 156
     * px at 3x density) gives 804. It falls back to 250dp without an activity and returns 0
     * without a WindowManager. In landscape it subtracts from 350dp on large screens, otherwise
     * from max_attachments_width.
     */
    public static int computeCommentWidth(Activity activity) {
        if (activity == null || activity.getResources() == null) {
            return CommonUtils.dpToPx(250);
        }
        int imageSize = App.getInstance().getResources().getDimensionPixelSize(R.dimen.avatar_size) + CommonUtils.dpToPx(52);
        if (CommonUtils.isPortrait()) {
            WindowManager wm = activity.getWindowManager();
            if (wm == null) return 0;
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return size.x - imageSize;
        } else {
            if (CommonUtils.isLargeScreen())
                return CommonUtils.dpToPx(350) - imageSize;
            else
                return App.getInstance().getResources().getDimensionPixelSize(R.dimen.max_attachments_width) - imageSize;
        }
    }

    protected int getLayoutResId() {
        return R.layout.fragment_comment_list;
    }

    protected abstract int getMaxAttachments();

    /**
     * commentBar must be non-null. Disabling replaces the bar with the "comments are disabled"
     * text when that view exists.
     */
    protected void setCommentsEnabled(boolean enabled) {
        commentsEnabled = enabled;
        if (enabled) {
            commentBar.setVisibility(View.VISIBLE);
            if (disabledCommentsText != null) {
                disabledCommentsText.setVisibility(View.GONE);
            }
        } else {
            commentBar.setVisibility(View.GONE);
            if (disabledCommentsText != null) {
                disabledCommentsText.setVisibility(View.VISIBLE);
                disabledCommentsText.setText(getString(R.string.comments_are_disabled));
            }
        }
    }

    public void searchCommentInList(int mode) {
        // The search runs on a new thread, and every view change is posted through runOnUiThread.
        // Mode 1 marks a final attempt: when nothing is found in any other mode, it calls
        // reloadComments(1000, true) instead of giving up. Any exception is caught and printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long pending = getCommentIdToSelect();
                    if ((pending != 0 || selectedComment != null) && recyclerView != null && recyclerView.getAdapter() != null) {
                        final CommentAdapter adapter = (CommentAdapter) recyclerView.getAdapter();
                        boolean found = false;
                        for (int i = 0; i < adapter.getItems().size(); i++) {
                            final Comment item = (Comment) adapter.getItems().get(i);
                            // In chain mode, comments that reply to the same comment as the
                            // selected one are queued. When the comment being replied to is
                            // reached, it is queued if it has an attachment. If it is itself a
                            // reply (non-null, non-zero id), it becomes the selection and a new
                            // search thread repeats the walk; otherwise the queue is shown.
                            if (selectedComment != null) {
                                if (item.getReplyToCommentId() != null && item.getReplyToCommentId().equals(selectedComment.getReplyToCommentId())) {
                                    if (!commentQueue.contains(item))
                                        commentQueue.add(item);
                                }
                                if (selectedComment.getReplyToCommentId() != null && selectedComment.getReplyToCommentId().equals(item.getId())) {
                                    if (item.getAttachment() != null)
                                        commentQueue.add(item);
                                    if (item.getReplyToCommentId() != null && item.getReplyToCommentId() != 0) {
                                        selectedComment = item;
                                        searchCommentInList(mode);
                                    } else {
                                        showCommentQueue();
                                    }
                                    return;
                                }
                            } else {
                                // found is only set in this branch, so in chain mode a missing
                                // parent is handled by the not-found code below.
                                if (item.getId() == pending) {
                                    found = true;
                                    final int position = i;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, CommonUtils.dpToPx(56));
                                                item.setCanReply(true);
                                                adapter.notifyItemChanged(position);
                                                // Clearing the key stops later searches, such as the
                                                // one after each page load, from scrolling back
                                                // here.
                                                getArguments().remove("comment_id_to_select");
                                                if (getArguments().getLong("init_comment_id", 0) != 0) {
                                                    showGoBackView();
                                                    if (scrollListener != null) {
                                                        recyclerView.removeOnScrollListener(scrollListener);
                                                        scrollListener = null;
                                                    }
                                                    // hides the "go back" view once the selected comment scrolls out of sight
                                                    scrollListener = new RecyclerView.OnScrollListener() {
                                                        @Override
                                                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                                            final int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                                                            final int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                                                            // The back view is hidden once the found row leaves
                                                            // the visible range. For example, at position 12
                                                            // with rows 8 to 15 visible it stays; once the first
                                                            // visible row is 13 it fades out and the listener
                                                            // removes itself.
                                                            if (firstVisiblePosition > position || lastVisiblePosition < position) {
                                                                CommentListFragment.this.recyclerView.removeOnScrollListener(this);
                                                                try {
                                                                    hideGoBackView();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                            super.onScrolled(recyclerView, dx, dy);
                                                        }
                                                    };
                                                    recyclerView.addOnScrollListener(scrollListener);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                        if (!found && mode != 1) {
                            AdminLog.logError("not all comments loaded");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reloadComments(1000, true);
                                }
                            });
                        } else if (!found && mode == 1) {
                            // A final attempt in chain mode shows whatever chain was gathered.
                            // Otherwise the user is told the comment was not found.
                            if (selectedComment != null) {
                                AdminLog.logError("complete search!");
                                showCommentQueue();
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(App.getInstance(), R.string.comment_not_found, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onCloseRequested() {
        if (commentBar != null) {
            // Clears the composer and always allows closing.
            commentBar.clearComposer();
        }
        return true;
    }

    public abstract String getUniqueId();

    private void confirmDelete(final Comment comment, final int position) {
        // Uses the platform AlertDialog, not the support one. Only the positive button starts the
        // delete.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.are_you_sure));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteComment(comment, position);
            }
        });
        builder.show();
    }

    private void startEditing(final Comment comment) {
        // The picker is loaded with the comment's meta and the bar switches to edit mode. The bar
        // is shown even when comments are disabled, because the comment keeps its positive id and
        // is later sent down the edit path.
        attachmentsHelper.setAttachments(comment.getMeta());
        commentBar.setEdit(comment);
        commentBar.setVisibility(View.VISIBLE);
    }

    public void onCommentsUpdated(int offset, boolean fromStart, int button) {
        // When the loaded item count equals getCommentsTotal(), the disabled-comments view is
        // reused to show "no comments".
        if (getCommentList().getItems().size() == getCommentsTotal()) {
            if (disabledCommentsText != null) {
                disabledCommentsText.setVisibility(View.VISIBLE);
                disabledCommentsText.setText(getString(R.string.no_comments));
            }
        }
        // Button value 4 skips the search. Any other value becomes the search mode, so 1 makes
        // this the final attempt.
        if (button != 4)
            searchCommentInList(button);
    }

    /**
     * Called with (1000, true) when a search does not find its comment among the loaded items.
     */
    public abstract void reloadComments(int offset, boolean fromStart);

    /**
     * Passed to the edit, delete and load calls and to the picker's upload error handler. The
     * board method also changes how a reply's message is built.
     */
    public abstract String getApiMethod();

    public abstract String getCreateMethod();

    /**
     * Used only for new comments. Edits always send the text under "message".
     */
    protected String getMessageParamName() {
        return "message";
    }


    /**
     * Called once per send and per delete, then extended here with keys such as "comment_id" or
     * the message.
     */
    public abstract RequestParams createRequestParams();

    private void sendComment(final Comment comment, final Long from_group, int stickerID) {
        // The pinned flag marks a failed send and makes the menu offer retry and delete. It is
        // cleared here so a retry starts clean.
        comment.setPinned(false);
        final String uID = getUniqueId();
        // The pending list in ItemCache is created the first time this id sends. Callbacks remove
        // entries from it, and reattachPendingListeners reads it after recreation.
        ArrayList<Comment> pendingList = (ArrayList<Comment>) ItemCache.getInstance().getListCache().get(uID);
        if (pendingList == null) {
            pendingList = new ArrayList<>();
            ItemCache.getInstance().getListCache().put(uID, pendingList);
        }
        pendingList.add(comment);
        RequestParams params = createRequestParams();
        if (from_group != null)
            params.put("from_group", from_group);
        // Edits send only the new text. Reply targets are sent only for new comments.
        if (comment.getId() > 0)
            params.put("message", comment.getText());
        else {
            if (getApiMethod() != CommentApi.boardPrefix) {
                if (comment.getReplyToUserId() != null) {
                    params.put("reply_to_user", comment.getReplyToUserId());
                }
                if (comment.getReplyToCommentId() != null) {
                    params.put("reply_to_comment", comment.getReplyToCommentId());
                }
                params.put(getMessageParamName(), comment.getText());
            } else {
                // board replies carry the mention link inside the message text
                String message = null;
                try {
                    if (comment.getReplyToUserId() != null) {
                        // On boards the reply is a mention link put at the start of the text. For
                        // user 15 replying to comment 300 with owner id -7, the result is
                        // "[id15:bp-7_300|" followed by comment.getRawText(), "], " and the text.
                        // A negative target such as -20 becomes "[club20". Any exception leaves
                        // the message parameter unset.
                        String nameLink = comment.getReplyToUserId() < 0 ? "[" + "club" + (-comment.getReplyToUserId()) : "[" + "id" + comment.getReplyToUserId();
                        message = nameLink + ":bp" + getOwnerId() + "_" + comment.getReplyToCommentId() + "|" + comment.getRawText() + "], " + comment.getText();
                    } else {
                        CharSequence text = comment.getText();
                        if (text != null)
                            message = text.toString();
                    }
                    params.put(getMessageParamName(), message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Subclass hook that runs once the text parameters are set and before attachments and the
        // request are prepared.
        onCommentBound(comment);
        // A sticker send carries only "sticker_id" and skips the attachment upload.
        if (stickerID != 0) {
            params.put("sticker_id", stickerID);
        } else {
            attachmentsHelper.uploadAttachment(comment);
        }
        ApiRequest request;
        if (comment.getId() > 0) {
            params.put("comment_id", comment.getId());
            // The row is refreshed at once so the edited text shows before the server answers.
            request = VkApi.commentApi().editComment(getApiMethod(), params);
            CommentList currentList = getCommentList();
            if (currentList != null) {
                int index = currentList.getItems().indexOf(comment);
                recyclerView.getAdapter().notifyItemChanged(index);
            }
        } else {
            request = VkApi.commentApi().callRaw(getCreateMethod(), params);
        }
        // Each send gets its own uploader keyed by the list id. The request and the callback are
        // attached before upload() is called.
        AttachmentUploader uploader = new AttachmentUploader(uID, comment);
        uploader.setListeners(request, createSendCallback(comment, uID));
        uploader.upload();
    }

    /**
     * Builds the callback that handles the result of sending the given comment.
     */
    protected ApiCallback2 createSendCallback(final Comment comment, final String uID) {
        return new ApiCallback2() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(ApiResponse result) {
                long id = comment.getId();
                boolean existing = id > 0;
                removePendingComment(comment, uID);
                try {
                    if (!existing) {
                        // The new id is read from "comment_id" when the response is an object, or
                        // is the response itself when it is a number. For example,
                        // {"response":{"comment_id":912}} and {"response":912} both give 912; an
                        // object without the key gives 0.
                        if (result.json.opt("response") instanceof JSONObject) {
                            JSONObject response = result.json.getJSONObject("response");
                            id = response.has("comment_id") ? response.optLong("comment_id") : 0;
                        } else {
                            id = result.json.optLong("response");
                        }
                        comment.setId(id);
                    }
                    // Clears the sticky flag, so the menu shows the full action list again instead
                    // of only cancel.
                    comment.setSticky(false);
                    updateInList(existing);
                    EventReporter eventReporter = new EventReporter("post_action");
                    eventReporter.withKey3("action", "comment");
                    eventReporter.send();
                    if (!existing) {
                        // Only new comments are passed to the onCommentSelected hook. An edit just
                        // refreshes its row.
                        onCommentSelected(comment);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {
                // On network failure the comment only leaves the pending list. It stays in the
                // list with its flags unchanged.
                removePendingComment(comment, uID);
            }

            private void updateInList(boolean existing) {
                // A new comment is appended only if it is missing. Usually postComment has already
                // inserted it, so only its row is refreshed.
                CommentList currentList = getCommentList();
                if (currentList != null) {
                    if (!existing) {
                        if (!currentList.getItems().contains(comment))
                            currentList.getItems().add(comment);
                    }
                    int index = currentList.getItems().indexOf(comment);
                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyItemChanged(index);
                    }
                }
            }

            @Override
            public void onApiFailure(ApiError error) {
                removePendingComment(comment, uID);
                // Pinning marks the send as failed, so the comment's menu now offers retry and
                // delete, and the row is redrawn to show that.
                comment.setPinned(true);
                updateInList(comment.getId() > 0);
                onCommentPosted(comment);
                Toast.makeText(App.getInstance(), R.string.error_white_sending_comment, Toast.LENGTH_SHORT).show();
            }
        };
    }

    protected void loadComments(RequestParams params) {
        // The default load fetches the next page of older comments rather than loading from the
        // start.
        loadCommentsPage(params, false);
    }

    protected void loadCommentsPage(RequestParams params, boolean fromStart) {
        final CommentList commentList = getCommentList();
        if (commentList != null) {
            ApiCallback2 callback = new ApiCallback2() {

                @Override
                public void onStart() {
                    // From-start loads use the top bar and the previous button; other loads use
                    // the bottom bar and the more button.
                    if (fromStart) {
                        if (topLoadingBar != null) topLoadingBar.setVisibility(View.VISIBLE);
                        if (previousButton != null) previousButton.setVisibility(View.GONE);
                    } else {
                        loadingBar.setVisibility(View.VISIBLE);
                        moreButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onResult(ApiResponse result) {
                    CommentList response = CommentList.fromHolder(result);
                    if (!fromStart) {
                        // The difference in item count before and after adding the page is
                        // reported to onCommentsCountChanged. For example, 40 items before and 60
                        // after gives 20.
                        int offset = getCommentList().getItems().size();
                        commentList.getPageItems().addAll(response.getPageItems());
                        // The search runs again after each page, since the comment being looked
                        // for may have just arrived.
                        setMoreButtonMode(commentList.computeButtonMode(recyclerView, AppSettings.getCommentsCountToLoad(), getCommentsTotal(), true));
                        searchCommentInList(0);
                        loadingBar.setVisibility(View.GONE);
                        offset = getCommentList().getItems().size() - offset;
                        onCommentsCountChanged(offset);
                    } else {
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        // The page is reversed and each comment is put just before the last item.
                        // For example, with 10 items the first goes to index 9 and the list grows
                        // to 11. Before each insert the first visible row is pinned back to its
                        // saved offset, so the visible content does not jump.
                        Collections.reverse(response.getPageItems());
                        if (layoutManager instanceof LinearLayoutManager) {
                            ((LinearLayoutManager) layoutManager).setStackFromEnd(false);
                        }
                        LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
                        int position = lm.findFirstVisibleItemPosition();

                        // keep the first visible item in place while older comments are inserted
                        View firstVisView = layoutManager.findViewByPosition(position);
                        int topOffset = (firstVisView == null) ? 0 : firstVisView.getTop();
                        for (final Attachment attachment : response.getPageItems()) {
                            lm.scrollToPositionWithOffset(position, topOffset);
                            commentList.getItems().add(commentList.getItems().size() - 1, attachment);
                            recyclerView.getAdapter().notifyItemInserted(commentList.getItems().size() - 2);
                        }
                        // Mode 0 leaves the more button as it is.
                        setMoreButtonMode(0);
                        topLoadingBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNetworkFailure(CaptchaDialog captchaDialog) {
                    loadingBar.setVisibility(View.GONE);
                    moreButton.setVisibility(View.VISIBLE);
                    if (topLoadingBar != null) topLoadingBar.setVisibility(View.GONE);
                    if (previousButton != null) previousButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onApiFailure(ApiError error) {
                    loadingBar.setVisibility(View.GONE);
                    moreButton.setVisibility(View.VISIBLE);
                    if (topLoadingBar != null) topLoadingBar.setVisibility(View.GONE);
                    if (previousButton != null) previousButton.setVisibility(View.VISIBLE);
                }
            };
            // The key ties at most one running load to this list. While one is in flight, a new
            // call only shows the loading bar and moves the callback onto that request.
            String url = "loadcomments" + getUniqueId();
            boolean hasSame = VkApi.getRequest(url) != null;
            if (!hasSame) {
                params.put("need_likes", 1);
                params.put("extended", 1);
                params.put("count", pageSize);
                params.put("offset", 1);
                params.put("fields", "photo_100,photo_200");
                if (!fromStart) {
                    params.put("sort", "desc");
                    // Older pages start from the item at index getCommentsTotal() when more items
                    // than that are loaded.
                    if (commentList.getItems().size() > getCommentsTotal()) {
                        params.put("start_comment_id", ((Comment) commentList.getItems().get(getCommentsTotal())).getId());
                    }
                } else {
                    // From-start loads begin at the second-to-last item. For example, with 7 items
                    // they use index 5; with fewer than 2, no start id is sent.
                    if (commentList.getItems().size() - 2 >= 0 && commentList.getItems().size() > commentList.getItems().size() - 2) {
                        params.put("start_comment_id", ((Comment) commentList.getItems().get(commentList.getItems().size() - 2)).getId());
                    }
                }
                VkApi.commentApi().getComments(getApiMethod(), params).execute(url, callback);
            } else {
                loadingBar.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
                ApiRequest request = VkApi.getRequest(url);
                if (request != null)
                    request.setCallback(callback);
            }
        }
    }

    /**
     * Hook called with each newly created comment once the server returns its id.
     */
    protected void onCommentSelected(Comment comment) {

    }

    /**
     * Hook told of removals (removed true) and of restores after a failed delete (removed false).
     */
    protected void onCommentRemoved(Comment comment, int position, boolean removed) {

    }

    private void onCommentPosted(Comment comment) {
    }

    public void attachAdapter(CommentAdapter commentAdapter) {
        configureAdapter(commentAdapter, true);
    }

    /**
     * With useCommentList false, only the actions are hidden and no listener is set, as in the
     * comment-queue dialog.
     */
    public void configureAdapter(final CommentAdapter commentAdapter, boolean useCommentList) {
        commentAdapter.setActionsVisible(useCommentList);
        // A one-element array is used because the anonymous listener must update the last click
        // time while the captured local stays final.
        final long[] lastClick = {0};
        if (useCommentList) {
            commentAdapter.setListener(new CommentAdapter.OnCommentActionListener() {
                @Override
                public void onItemClick(final Attachment attachmentItem, final int position) {
                    long time = System.currentTimeMillis();
                    // ignore repeated clicks within half a second
                    if (time - lastClick[0] < 500) {
                        return;
                    }
                    lastClick[0] = time;
                    final Comment comment = (Comment) attachmentItem;
                    final StringPairList menu = new StringPairList();
                    int linksStart = 0;
                    // Pinned comments, which failed to send, offer only retry and delete. Sticky
                    // comments offer only cancel. Every other comment gets the full menu.
                    if (comment.isPinned()) {
                        menu.add(getString(R.string.retry), "retry");
                        menu.add(getString(R.string.delete), "remove_unsent");
                    } else if (comment.isSticky()) {
                        menu.add(getString(R.string.cancel), "cancel");
                    } else {
                        if (commentsEnabled)
                            menu.add(getString(R.string.reply), "reply");
                        if (comment.isCanEdit())
                            menu.add(getString(R.string.edit), "edit");
                        if (comment.getMeta() == null || !comment.getMeta().isPlain())
                            menu.add(getString(R.string.copy_text), "copy_text");
                        int sorting = getSortMode();
                        // Delete is offered for the user's own comment, when getSortMode() is at
                        // least 2, or when it is 1 and the author id is positive. In each case
                        // canDeleteAt(position) must also agree.
                        if (comment.getFromId() == AccountManager.getCurrentUser().getId()
                                || sorting >= 2
                                || (sorting == 1 && comment.getFromId() > 0))
                            if (canDeleteAt(position))
                                menu.add(getString(R.string.delete), "delete");
                        if (comment.getLikesCount() > 0)
                            menu.add(getString(R.string.who_liked), "who_liked");
                        // Ban needs canBanUsers(), an author who is not the current user, and a
                        // UserProfile attachment.
                        if (canBanUsers() && comment.getFromId() != AccountManager.getCurrentUser().getId()) {
                            // Check its an attachment of a Profile
                            if (comment.getAttachment() instanceof UserProfile) {
                                menu.add(getString(R.string.ban_user), "ban");
                            }
                        }
                        menu.add(getString(R.string.show_comment_queue), "comments_chain");
                        // linksStart marks where the link entries begin, so a dialog index can be
                        // mapped back to a link. For example, with 5 fixed entries and 2 links,
                        // which = 6 gives link index 1. For pinned and sticky comments it stays 0,
                        // but no links are added then.
                        linksStart = menu.size();
                        ArrayList<String[]> linksList = ((Comment) attachmentItem).getTextLinks();
                        if (linksList != null) {
                            for (String[] link : linksList) {
                                menu.add(link[2], "link");
                            }
                        }
                    }
                    final int size = linksStart;
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setItems(menu.toArray(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String action = menu.valueAt(which);
                            if (action.equals("retry")) {
                                // A comment written as a community is sent again in its name (a
                                // negative author id), the user's own without from_group.
                                sendComment(comment, comment.getFromId() < 0 ? -comment.getFromId() : null, 0);
                            } else if (action.equals("remove_unsent")) {
                                // Removing an unsent comment also lowers the total count. The
                                // adapter is notified only when the subclass has set the adapter
                                // field.
                                getCommentList().getItems().remove(comment);
                                getCommentList().setTotalCount(getCommentList().getTotalCount() - 1);
                                onCommentRemoved(comment, position, true);
                                if (adapter != null)
                                    adapter.notifyItemRemoved(position);
                            } else if (action.equals("reply")) {
                                commentBar.setReplyToComment(comment);
                                commentBar.showKeyboard();
                                recyclerView.scrollToPosition(position);
                            } else if (action.equals("copy_text")) {
                                if (comment.getText() != null)
                                    CommonUtils.copyToClipboard(comment.getText().toString());
                            } else if (action.equals("delete")) {
                                confirmDelete(comment, position);
                            } else if (action.equals("who_liked")) {
                                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                                intent.putExtra("fragment_id", 2);
                                intent.putExtra("owner_id", getOwnerId());
                                intent.putExtra("item_id", comment.getId());
                                intent.putExtra("type", getItemType());
                                startActivity(intent);
                            } else if (action.equals("comments_chain")) {
                                queueAndSelect(comment);
                            } else if (action.equalsIgnoreCase("ban")) {
                                long userId = 0;
                                Attachment at = comment.getAttachment();

                                if (at instanceof UserProfile) {
                                    userId = ((UserProfile) at).getId();
                                } else if (at instanceof Group) {
                                    userId = -((Group) at).getId();
                                }
                                // A Group author gets a negative id, and the ban dialog is given
                                // the negated owner id.
                                new BanUserDialog(getActivity(), userId, -getOwnerId()).showDialogFor(at);
                            } else if (action.equals("link")) {
                                ArrayList<String[]> linksList = ((Comment) attachmentItem).getTextLinks();
                                FragmentActivity activity = getActivity();
                                if (linksList != null && activity != null) {
                                    String[] link = linksList.get(which - size);
                                    LinkSpan.handleLink(link[0], link[1], activity);
                                }
                            } else if (action.equals("edit")) {
                                startEditing(comment);
                            }
                        }
                    });
                    builder.show();
                }

                @Override
                public void onReplyClick(Comment comment, int position) {
                    commentBar.setReplyToComment(comment);
                    commentBar.showKeyboard();
                    recyclerView.scrollToPosition(position);
                }

                @Override
                public void onTimeClick(Comment comment, int position) {
                    // Jumps to the comment being replied to and remembers this comment in
                    // "init_comment_id", which is what makes the go-back view appear.
                    getArguments().putLong("comment_id_to_select", comment.getReplyToCommentId());
                    getArguments().putLong("init_comment_id", comment.getId());
                    searchCommentInList(0);
                }
            });
        }
    }

    /**
     * May return null. postComment, the edit path of sendComment, updateInList and
     * loadCommentsPage check for that, while onCommentsUpdated and the delete paths do not.
     */
    public abstract CommentList getCommentList();

    private void deleteComment(final Comment comment, final int position) {
        final RequestParams params = createRequestParams();
        params.put("comment_id", comment.getId());
        VkApi.commentApi().deleteComment(getApiMethod(), params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                // The comment is removed as soon as the request starts. On either failure it is
                // put back at the same position with the count restored.
                getCommentList().getItems().remove(comment);
                getCommentList().setTotalCount(getCommentList().getTotalCount() - 1);
                onCommentRemoved(comment, position, true);
                if (adapter != null)
                    adapter.notifyItemRemoved(position);
            }

            @Override
            public void onResult(ApiResponse result) {
                // The parsed result is not used; success keeps the removal made in onStart.
                OperationResult.fromHolder(result);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {
                try {
                    // The restore uses notifyItemInserted after re-adding the comment.
                    getCommentList().getItems().add(position, comment);
                    getCommentList().setTotalCount(getCommentList().getTotalCount() + 1);
                    onCommentRemoved(comment, position, false);
                    adapter.notifyItemInserted(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiFailure(ApiError error) {
                try {
                    // Same restore as on network failure: the item goes back at its old position,
                    // and onCommentRemoved is told with removed set to false.
                    getCommentList().getItems().add(position, comment);
                    getCommentList().setTotalCount(getCommentList().getTotalCount() + 1);
                    onCommentRemoved(comment, position, false);
                    adapter.notifyItemInserted(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hook told how many items a page load added, measured on the item list.
     */
    protected void onCommentsCountChanged(int diff) {

    }

    /**
     * Subtracted from the item count to find where a new comment is inserted; it must be at least
     * 1 for the insert to happen.
     */
    public abstract int getHeaderOffset();

    public abstract boolean canBanUsers();

    public abstract int getSortMode();

    /**
     * Used as an index threshold for older pages and compared with the loaded count to decide when
     * to show "no comments".
     */
    public abstract int getCommentsTotal();

    public abstract boolean canDeleteAt(int position);

    /**
     * Called right before the comment is sent.
     */
    protected void onCommentBound(Comment comment) {

    }

    /**
     * Passed to CommentAdapter and sent as the "type" extra when showing who liked a comment.
     */
    protected abstract String getItemType();

    /**
     * Scopes the attachment picker, forms the board mention link, fills the "owner_id" extra, and
     * is negated for the ban dialog.
     */
    protected abstract long getOwnerId();

}
