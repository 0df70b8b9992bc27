/*
 * Shows one wall post with its comment thread, and lets the user like, share, edit, delete or
 * report it. setupViews reads the owner and item ids from the arguments and looks up the post
 * under getUniqueId() and the full response under getUniqueId() + "_item" in ItemCache. When no
 * usable response is cached, loadPost fetches one and merges it into wallItemData. showGoBackView
 * then binds the header, builds the comment adapter once and reapplies menu visibility. Like taps
 * go through showCommentQueue, which updates the counter and avatars before the server answers and
 * reverts them on failure. Deletes and like changes reach the calling activity through setResult
 * codes 333 and 335.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.CommentAdapter;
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
import com.vk.admin.model.Likes;
import com.vk.admin.model.UserProfile;
import com.vk.admin.model.WallPost;
import com.vk.admin.api.model.audio.CommentList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.ads.details.DiscoverResponse;
import com.vk.admin.ads.details.WallItemResponse;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.CommentListFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.AttachmentsLayoutBuilder;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.ReportDialog;
import com.vk.admin.utils.ViewAnimations;
import com.vk.admin.utils.WallItemActions;
import com.vk.admin.utils.WallPostSharer;
import com.vk.admin.views.CounterImageButton;
import com.vk.admin.views.WallItemContentView;

/**
 * setupViews must run first, since it assigns the header views, the more button and the menu items
 * that the other methods use.
 */
public class WallItemCommentsFragment extends CommentListFragment {

	/**
	 * Holds the post items, the liked users and the comments; its comment list gets a blank
	 * Comment at the front before binding.
	 */
	private WallItemResponse wallItemData;
	private ViewGroup likesAvatarsLayout;
	private ViewGroup addMoreContainer;
	/**
	 * Taken from the cache, or from the first item of wallItemData; most methods do nothing while
	 * it is null.
	 */
	private WallPost post;
	/**
	 * Both ids come from the fragment arguments and form the cache and request key, so owner -5
	 * and item 42 give "wall_item_-5_42".
	 */
	private long ownerId;
	private long itemId;
	private CounterImageButton likesButton;
	private View headerView;
	/**
	 * Sent with the local broadcast at the end of setupViews, together with the unique id.
	 */
	private int randomId2 = CommonUtils.randomInRange(0, 99999);
	/**
	 * Holds the more button and the loading bar; showGoBackView puts it either in addMoreContainer
	 * or in the adapter header slot.
	 */
	private View loadMoreView;
	private CounterImageButton repostButton;

	/**
	 * Menu items
	 */
	private MenuItem editItem;
	/**
	 * These stay null until setupViews inflates the toolbar menu, after its first showGoBackView
	 * call.
	 */
	private MenuItem deleteItem;
	private MenuItem publishNowItem;
	private MenuItem linkItem;
	private MenuItem hideAllNewsItem;
	private MenuItem hideThisItem;
	private MenuItem claimItem;
	private MenuItem goToPhotosItem;
	private MenuItem goToVideosItem;
	private MenuItem goToAudiosItem;

	@Override
	public int getHeaderOffset() {
		return 0;
	}

	@Override
	public int getCommentsTotal() {
		// A constant 1 is passed to addComments and getMoreButtonMode, and it makes the
		// go_to_comments scroll check in loadPost always pass.
		return 1;
	}

	@Override
	protected String getItemType() {
		return "comment";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 555 is the request code that the edit and publish-now actions give to the editor; a
		// successful edit closes this screen.
		if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
			getActivity().finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		// Every action here reads the post, so without one the item goes straight to the
		// superclass.
		if (post != null) {
			final WallPostSharer sharer = new WallPostSharer(getActivity());

			switch (id) {
				case R.id.link:
					sharer.shareWallPost(post);
					break;
				case R.id.go_to_photos:
					Intent intent1 = new Intent(getActivity(), WrapperActivity.class);
					// WrapperActivity chooses the screen from fragment_id (31 here, 37 for videos)
					// and opens it for the post's owner.
					intent1.putExtra("fragment_id", 31);
					intent1.putExtra("owner_id", post.getOwnerId());
					startActivity(intent1);
					break;
				case R.id.go_to_videos:
					Intent intent2 = new Intent(getActivity(), WrapperActivity.class);
					intent2.putExtra("fragment_id", 37);
					intent2.putExtra("owner_id", post.getOwnerId());
					startActivity(intent2);
					break;
				case R.id.delete:
					// Position 0 is passed because this screen shows a single post rather than a
					// list.
					new WallItemActions(getActivity()).confirmDelete(post, 0, new WallItemActions.DeleteListener() {
						@Override
						public void onDeleted(WallPost obj, int pos) {

							/**
							 * Try to remove it from newsfeed if it is there
							 */
							if (post != null && ItemCache.getInstance().getItemCache().containsKey("newsfeed_" + AccountManager.getCurrentUser().getId())) {
								DiscoverResponse response = (DiscoverResponse) ItemCache.getInstance().getItemCache().get("newsfeed_" + AccountManager.getCurrentUser().getId());

								for (Attachment attachment : response.getItems().getList()) {
									WallPost wallPost = (WallPost) attachment;
									if (wallPost.getOwnerId() == ownerId && wallPost.getPostId() == post.getPostId()) {
										response.getItems().getList().remove(attachment);
										// The loop stops right after the removal, so iteration
										// never goes on over the changed list.
										break;
									}
								}
							}

							Activity activity = getActivity();
							if (activity != null) {
								Intent intent = new Intent();
								intent.putExtra("item_id", itemId);
								// Result code 333 with item_id tells the calling screen which post
								// was deleted before this one closes.
								activity.setResult(333, intent);
								activity.finish();
							}
						}

						@Override
						public void onDeleteStarted(WallPost obj, int pos) {
						}
					});

					break;
				case R.id.claim:
					new ReportDialog(getActivity(), 5, post.getOwnerId(), post.getPostId()).show();
					break;
				case R.id.edit:
					// The third argument is true only for sort mode 2 or 3, that is the user's own
					// wall or a group admin level above 1.
					WallPostCreatorFragment.startEditor(getActivity(), post, getSortMode() > 1, false, 555);
					break;
				case R.id.publish_now:
					WallPostCreatorFragment.startEditor(getActivity(), post, true, true, 555);
					break;
			}
		}

		// The superclass still sees every item, including those handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds the current user to the liked users and redraws the avatars; it runs when a like is
	 * applied or an unlike is rolled back.
	 */
	private void restorePendingSends() {
		if (wallItemData != null) {
			wallItemData.getLikedUsers().getList().add(AccountManager.getCurrentUser());
			refreshLikesAvatars();
		}
	}

	/**
	 * Only turns menu items on, apart from link and claim, which it turns off. Any exception, such
	 * as a menu item still being null when called from showGoBackView before the menu exists, is
	 * logged and the remaining items are skipped.
	 */
	private void reattachPendingListeners() {
		if (post != null) {
			try {
				int sortMode = getSortMode();
				long fromId = post.getFromId();
				// Delete is shown for the post's author, for sort mode 2 or more, or for mode 1
				// when the post comes from a positive from id; a post by user 123 in a group where
				// the admin level is 1 qualifies.
				if (fromId == AccountManager.getCurrentUser().getId() || sortMode >= 2 || (sortMode == 1 && fromId > 0)) {
					deleteItem.setVisible(true);

					if (post.getPostType().equals("suggest") && sortMode >= 2) {
						publishNowItem.setVisible(true);
					}
				}

				if (post.isEditable()) {
					editItem.setVisible(true);
				}

				if (post.getOwnerId() == AccountManager.getCurrentUser().getId()) {
					deleteItem.setVisible(true);
					claimItem.setVisible(false);

					if (post.getPostType().equals("post")) {
						// Posts on the user's own wall stay editable for one day: a post dated
						// 3600 s ago passes, since 3600 < 86400.
						int hour = 86400; // 24 hours in seconds

						// Milliseconds are divided by 1000 so the difference is in seconds, like
						// the post date.
						if (System.currentTimeMillis() / 1000 - post.getDate() < hour) {
							editItem.setVisible(true);
						}
					}
				}

				// Photo, video and audio posts get a link to their section in place of the plain
				// link item.
				if (post.getPostType().equals("photo") || post.getPostType().equals("photo_tag")) {
					goToPhotosItem.setVisible(true);
					linkItem.setVisible(false);
					claimItem.setVisible(false);
				} else if (post.getPostType().equals("video")) {
					goToVideosItem.setVisible(true);
					linkItem.setVisible(false);
				} else if (post.getPostType().equals("audio")) {
					goToAudiosItem.setVisible(true);
					linkItem.setVisible(false);
				}
			} catch (Exception e) {
				AdminLog.logError("Menu items not ready yet");
			}
		}
	}

	/**
	 * Toggles the current user's like on the post: it removes the like when the post is already
	 * liked and adds one otherwise.
	 */
	private void showCommentQueue() {
		if (post != null) {
			String requestKey = getUniqueId() + "_likes";

			// A new request starts only when none is pending under this key, so repeated taps
			// during a request send nothing.
			if (VkApi.getRequest(requestKey) == null) {
				// The state before the tap is captured so the failure callbacks can restore it
				// exactly.
				final boolean liked = post.isLikedByUser();
				final int likesCount = post.getLikesCount();

				RequestParams params = new RequestParams();
				params.put("type", "post");
				params.put("owner_id", post.getOwnerId());
				params.put("item_id", post.getPostId());

				ApiCallback2 listener = new ApiCallback2() {
					@Override
					public void onStart() {
						// Show the new like state before the server answers
						post.setLikesCount(liked ? likesCount - 1 : likesCount + 1);
						post.setUserLiked(!liked);

						// Unliking removes the current user's avatar, and liking adds it.
						if (liked) {
							hideGoBackView();
						} else {
							restorePendingSends();
						}

						// Errors while updating the button are only printed, so the optimistic
						// state above stays in place.
						try {
							likesButton.setHighlighted(liked ? false : true);
							likesButton.setText(String.valueOf(post.getLikesCount()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onResult(ApiResponse response) {
						Likes likes = Likes.fromHolder(response);

						// A negative count from the response is ignored, which leaves the
						// optimistic values shown.
						if (likes.getLikes() >= 0) {
							post.setLikesCount(likes.getLikes());
							post.setUserLiked(!liked);

							Activity activity = getActivity();
							if (activity != null) {
								Intent intent = new Intent();
								intent.putExtra("item_id", itemId);
								intent.putExtra("likes_count", likes.getLikes());
								// Result code 335 carries the item id and the server's like count
								// back to the calling screen.
								activity.setResult(335, intent);
							}

							try {
								likesButton.setHighlighted(liked ? false : true);
								likesButton.setText(String.valueOf(post.getLikesCount()));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onApiFailure(ApiError error) {
						// Roll back to the state before the request
						post.setLikesCount(likesCount);
						post.setUserLiked(liked);

						if (liked) {
							restorePendingSends();
						} else {
							hideGoBackView();
						}

						try {
							likesButton.setHighlighted(liked);
							likesButton.setText(String.valueOf(likesCount));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onNetworkFailure(CaptchaDialog captcha) {
						// A network failure is rolled back the same way as an API error.
						post.setLikesCount(likesCount);
						post.setUserLiked(liked);

						if (liked) {
							restorePendingSends();
						} else {
							hideGoBackView();
						}

						try {
							likesButton.setHighlighted(liked);
							likesButton.setText(String.valueOf(likesCount));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};

				ApiRequest request = VkApi.getRequest(requestKey);
				if (request != null) {
					request.setListener(listener);
				} else {
					// An already liked post gets a delete request, and any other post gets an add
					// request.
					request = liked ? VkApi.likesApi().delete(params) : VkApi.likesApi().add(params);
					request.execute(requestKey, listener);
				}
			}
		}
	}

	@Override
	public boolean isCloseRequestFor(Intent intent) {
		// Matches the "id" extra that putIdentityExtras writes, so only requests aimed at this
		// post close it.
		String id = intent.getStringExtra("id");
		return id != null && id.equals(getUniqueId());
	}

	@Override
	public boolean onCloseRequested() {
		/**
		 * Remove from cache as well
		 */
		ItemCache.getInstance().getItemCache().remove(getUniqueId());
		ItemCache.getInstance().getItemCache().remove(getUniqueId() + "_item");

		return super.onCloseRequested();
	}

	@Override
	public void putIdentityExtras(Intent intent) {
		super.putIdentityExtras(intent);
		intent.putExtra("id", getUniqueId());
	}

	/**
	 * Removes the first liked user whose id equals the current user's id, then redraws the
	 * avatars; the break ends the loop right after the removal.
	 */
	private void hideGoBackView() {
		if (wallItemData != null) {
			for (Attachment userProfile : wallItemData.getLikedUsers().getList()) {

				if (((UserProfile) userProfile).getId() == AccountManager.getCurrentUser().getId()) {
					wallItemData.getLikedUsers().getList().remove(userProfile);
					refreshLikesAvatars();

					break;
				}
			}
		}
	}

	/**
	 * Binds the post into the header, wires the like, repost and avatar clicks, and creates the
	 * comment adapter on the first call that has a post. Later calls only notify the existing
	 * adapter.
	 */
	private void showGoBackView() {
		if (post != null) {
			WallItemContentView contentView = (WallItemContentView) headerView.findViewById(R.id.main_content);

			if (post.getSource() instanceof Group)
				commentBar.setGroup(post.getSource());

			contentView.reset();

			int max_width;

			// In portrait, attachments may use the whole screen width; in landscape, they are
			// limited to the max_attachments_width dimension.
			if (CommonUtils.isPortrait()) {
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				max_width = size.x;
			} else {
				max_width = getResources().getDimensionPixelSize(R.dimen.max_attachments_width);
			}

			contentView.setHeaderClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.openPeer(getActivity(), post.getAuthor());
				}
			});

			contentView.getOverflow().setVisibility(View.GONE);

			AttachmentsLayoutBuilder builder = new AttachmentsLayoutBuilder(getActivity(), max_width);
			contentView.reset();
			contentView.setPost(post, builder, false);
			// Reposted content from the copy history is drawn into the header's container layout.
			builder.bindWallItems(post.getCopyHistory(), (ViewGroup) headerView.findViewById(R.id.container_layout), true, max_width, true);
			repostButton.setText(post.getRepostsText());
			repostButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareDialogFragment.showShareSheetWithOptions(getActivity(), post, true, !post.isPublishable(), true, new ShareDialogFragment.ShareListener() {
						@Override
						public void onShare(ShareDialogFragment dialog) {
							dialog.shareText("https://vk.com/" + post.getTitle());
						}
					});
				}
			});

			repostButton.setHighlighted(post.isRepostedByUser());

			String postType = post.getPostType();

			// Postponed and suggested posts show neither a like nor a repost button.
			if (postType.equals("postpone") || postType.equals("suggest")) {
				likesButton.setVisibility(View.GONE);
				repostButton.setVisibility(View.GONE);
			} else {
				repostButton.setVisibility(View.VISIBLE);
			}

			likesButton.setText(post.getLikesText());
			likesButton.setHighlighted(post.isLikedByUser());
			likesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCommentQueue();
				}
			});

			likesAvatarsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the avatars opens the liked-users list for this owner and item, of
					// type "post".
					Intent intent = new Intent(getActivity(), WrapperActivity.class);
					intent.putExtra("fragment_id", 2);
					intent.putExtra("owner_id", ownerId);
					intent.putExtra("item_id", itemId);
					intent.putExtra("type", "post");
					startActivity(intent);
				}
			});

			refreshLikesAvatars();
		}

		// The adapter is created only once, when none is set yet and a post exists.
		if (recyclerView.getAdapter() == null && post != null) {
			adapter = new CommentAdapter(getActivity(), wallItemData.getComments().getList(), CommentListFragment.computeCommentWidth(getActivity()), getItemType(), ownerId);

			// On large landscape screens the header sits beside the list instead of inside it
			ViewGroup parent = null;
			// On large landscape screens the header sits in mainContainer beside the list and
			// loadMoreView becomes the list header. Otherwise the header is the list header and
			// loadMoreView goes inside it.
			if (CommonUtils.isLargeScreen() && CommonUtils.isLandscape()) {
				parent = mainContainer;
			}

			if (parent != null) {
				parent.addView(headerView);
				adapter.setHeaderView(loadMoreView);
			} else {
				addMoreContainer.addView(loadMoreView);
				adapter.setHeaderView(headerView);
			}

			recyclerView.setAdapter(adapter);
			attachAdapter(adapter);

			// The comment input follows whether the post allows comments.
			setCommentsEnabled(post.canPostComments());
		} else if (recyclerView.getAdapter() != null) {
			((CommentAdapter) recyclerView.getAdapter()).notifyDataSetChanged();
		}

		setMoreButtonMode(wallItemData.getComments().getMoreButtonMode(getCommentsTotal()));

		reattachPendingListeners();
	}

	/**
	 * Redraws at most the first five liked users, so eight likers give five avatars.
	 */
	private void refreshLikesAvatars() {
		if (wallItemData != null) {
			likesAvatarsLayout.removeAllViews();

			if (wallItemData.getLikedUsers().getList().size() > 0) {
				for (int i = 0; i < wallItemData.getLikedUsers().getList().size(); i++) {
					if (i == 5)
						break;

					UserProfile u = (UserProfile) wallItemData.getLikedUsers().getList().get(i);
					addLikeAvatar(u);
				}
			}
		}
	}

	/**
	 * Adds a round 28 dp avatar with 2 dp side margins, loaded through Picasso; it does nothing
	 * once the fragment is detached.
	 */
	private void addLikeAvatar(UserProfile user) {
		if (getActivity() == null)
			return;

		ImageView avatar = new ImageView(getActivity());
		int size = CommonUtils.dpToPx(28.0F);
		int margin = CommonUtils.dpToPx(2.0F);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.setMargins(margin, 0, margin, 0);
		avatar.setLayoutParams(params);

		RequestCreator creator = Picasso.get().load(user.getPhotoUrl());
		creator.transform(new CircleTransform());
		creator.into(avatar);

		likesAvatarsLayout.addView(avatar);
	}

	@Override
	public boolean canDeleteAt(int position) {
		return true;
	}

	@Override
	public void onLoadingChanged(boolean loading) {
	}

	/**
	 * Check admin level of the post
	 **/
	@Override
	public int getSortMode() {
		// Gives 3 on the user's own wall and the group's admin level when the source is a Group;
		// any other case gives 0.
		if (ownerId == AccountManager.getCurrentUser().getId())
			return 3;
		else if (post != null && post.getSource() != null && post.getSource() instanceof Group) {
			return ((Group)post.getSource()).getAdminLevel();
		}

		return 0;
	}

	@Override
	public boolean canBanUsers() {
		// Banning is allowed on the user's own wall, or for a group admin level of 1 or more.
		if (ownerId == AccountManager.getCurrentUser().getId())
			return true;

		if (post != null && post.getSource() != null && post.getSource() instanceof Group) {
			return ((Group) post.getSource()).getAdminLevel() >= 1;
		}

		return false;
	}

	@Override
	public CommentList getCommentList() {
		// Stays null until wallItemData exists.
		return wallItemData == null ? null : wallItemData.getComments();
	}

	@Override
	protected long getOwnerId() {
		return ownerId;
	}

	@Override
	protected int getMaxAttachments() {
		return 2;
	}

	@Override
	public String getCreateMethod() {
		// The method name is the wall prefix followed by "createComment".
		return getApiMethod() + "createComment";
	}

	@Override
	public RequestParams createRequestParams() {
		// Used for creating and loading comments; loadPost adds item_id and owner_id on top of
		// these.
		RequestParams params = new RequestParams();
		params.put("owner_id", ownerId);
		params.put("post_id", itemId);

		return params;
	}

	@Override
	public String getApiMethod() {
		return CommentApi.wallPrefix;
	}

	@Override
	public String getUniqueId() {
		// Also used as the request key in loadPost, and with "_likes" or "_item" added for the
		// like request and the cached response.
		return "wall_item_" + String.valueOf(ownerId) + "_" + String.valueOf(itemId);
	}

	@Override
	protected void setupViews(final View view, LayoutInflater inflater, Bundle savedInstanceState) {
		toolbar.setTitle(R.string.post);

		// The header is inflated with recyclerView only for its layout params and is left
		// unattached, because showGoBackView decides where it goes.
		headerView = inflater.inflate(R.layout.wall_item_header, recyclerView, false);
		addMoreContainer = (ViewGroup) headerView.findViewById(R.id.add_more_container);
		likesAvatarsLayout = (ViewGroup) headerView.findViewById(R.id.likes_avatars_layout);
		likesButton = (CounterImageButton) headerView.findViewById(R.id.likes_button);
		repostButton = (CounterImageButton) headerView.findViewById(R.id.repost_button);

		// The more button and the loading bar here are the superclass's fields, so the
		// superclass's comment logic drives them.
		loadMoreView = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_view, null);
		moreButton = (AppCompatButton) loadMoreView.findViewById(R.id.add_more_comments_button);
		loadingBar = (ProgressBar) loadMoreView.findViewById(R.id.progressBar);

		CommonUtils.styleButton(moreButton, 0);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the configured number of further comments, with animation.
				reloadComments(AppSettings.getCommentsCountToLoad(), true);
			}
		});

		if (getArguments() != null) {
			itemId = getArguments().getLong("item_id");
			ownerId = getArguments().getLong("owner_id");

			String uniqueId = getUniqueId();
			post = (WallPost) ItemCache.getInstance().getItemCache().get(uniqueId);

			if (ItemCache.getInstance().getItemCache().containsKey(uniqueId + "_item")) {
				wallItemData = (WallItemResponse) ItemCache.getInstance().getItemCache().get(uniqueId + "_item");

				// A cached response with items supplies the post. An empty one is replaced by a
				// fresh response with a blank comment, and the post is then fetched.
				if (wallItemData.getItems().getList().size() > 0)
					post = (WallPost) wallItemData.getItems().getList().get(0);

				else {
					wallItemData = new WallItemResponse();
					wallItemData.getComments().getList().add(new Comment());
					loadPost(true);
				}
			} else {
				wallItemData = new WallItemResponse();
				wallItemData.getComments().getList().add(new Comment());

				loadPost(true);
			}
		}

		// Runs before the menu exists, so reattachPendingListeners is called again once the menu
		// items are assigned.
		showGoBackView();

		Menu menu = inflateToolbarMenu(R.menu.newsfeed_popup);
		editItem = menu.findItem(R.id.edit);
		publishNowItem = menu.findItem(R.id.publish_now);
		deleteItem = menu.findItem(R.id.delete);
		linkItem = menu.findItem(R.id.link);
		hideAllNewsItem = menu.findItem(R.id.hide_all_news);
		// The hide items are never shown on this screen.
		hideAllNewsItem.setVisible(false);
		hideThisItem = menu.findItem(R.id.hide_this_item);
		hideThisItem.setVisible(false);
		// the post screen has nothing to subscribe to, as the wall row's menu
		menu.findItem(R.id.subscribe).setVisible(false);
		claimItem = menu.findItem(R.id.claim);
		goToAudiosItem = menu.findItem(R.id.go_to_audios);
		goToPhotosItem = menu.findItem(R.id.go_to_photos);
		goToVideosItem = menu.findItem(R.id.go_to_videos);

		reattachPendingListeners();

		commentBar.setStickersEnabled(true);

		Intent intent = new Intent("com.vk.admin.broadcast.wall");
		intent.putExtra("random_id", randomId2);
		intent.putExtra("unique_id", getUniqueId());

		// Announces through a local broadcast that this post's screen has opened, with its random
		// and unique ids.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	/**
	 * If data exists and no refresh is asked for, it only rebinds. Otherwise it starts the wall
	 * item request under the unique id, or attaches the listener to a request already pending
	 * under that key.
	 */
	private void loadPost(final boolean refresh) {
		if (wallItemData != null && !refresh) {
			showGoBackView();
		} else {
			ApiCallback2 listener = new ApiCallback2() {
				@Override
				public void onStart() {
					// The full-screen progress bar is used while there is no post yet, and the
					// smaller loading bar after that.
					if (post == null)
						progressBar.setVisibility(View.VISIBLE);
					else
						loadingBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onResult(ApiResponse response) {
					try {
						if (wallItemData == null) {
							wallItemData = WallItemResponse.fromContext(response);
						} else {
							WallItemResponse temp = WallItemResponse.fromContext(response);
							wallItemData.setItems(temp.getItems());
							wallItemData.setLikedUsers(temp.getLikedUsers());
							wallItemData.getComments().merge(temp.getComments());
						}

						/**
						 * Postponed posts skip the deleted-post check
						 */
						String postType = null;
						// Postponed posts skip the deleted-post check.
						if (wallItemData.getItems().getList().size() > 0
								&& ((WallPost) wallItemData.getItems().getList().get(0)).getPostType().equals("postpone")) {
							postType = "postpone";
						}

						// A "post was deleted" error shows the not-found state and hides the
						// loading bars and the comment bar.
						if (postType == null && response.hasErrorMessage(null, "post was deleted")) {
							emptyStateText.setText(R.string.post_not_found);
							ViewAnimations.fadeTo(emptyStateLayout, 1.0F);

							loadingBar.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
							commentBar.setVisibility(View.GONE);
						} else {
							if (post == null) {
								// If there is no post and the response has no items, the empty
								// state is shown and nothing is cached or bound.
								if (wallItemData.getItems().getList().size() > 0) {
									post = (WallPost) wallItemData.getItems().getList().get(0);
								} else {
									ViewAnimations.fadeTo(emptyStateLayout, 1.0F);

									loadingBar.setVisibility(View.GONE);
									progressBar.setVisibility(View.GONE);
									return;
								}
							}

							wallItemData.getComments().getList().add(0, new Comment());
							String uniqueId = getUniqueId() + "_item";

							if (ItemCache.getInstance().getItemCache().containsKey(uniqueId))
								ItemCache.getInstance().getItemCache().remove(uniqueId);
							else
								ItemCache.getInstance().getItemCache().put(uniqueId, wallItemData);

							showGoBackView();
							reloadComments(AppSettings.getInitCommentsCount(), false);

							loadingBar.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);

							// The go_to_comments extra is removed once used, so a later load does
							// not scroll again; the scroll goes to position 1 with a 48 dp offset.
							if (getActivity().getIntent().getBooleanExtra("go_to_comments", false)) {
								getActivity().getIntent().removeExtra("go_to_comments");

								int position = 1;

								if (getCommentsTotal() > 0) {
									if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
										LinearLayoutManager lm = (LinearLayoutManager)recyclerView.getLayoutManager();
										lm.scrollToPositionWithOffset(position, CommonUtils.dpToPx(48.0F));
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onNetworkFailure(CaptchaDialog captcha) {
					loadingBar.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onApiFailure(ApiError error) {
					loadingBar.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
			};
			String key = getUniqueId();

			// Reusing the pending request avoids a second fetch when the view is rebuilt during a
			// load.
			if (VkApi.getRequest(key) == null) {
				RequestParams params = createRequestParams();
				params.put("item_id", itemId);
				params.put("owner_id", ownerId);

				ApiRequest request = VkApi.executeApi().getWallItem(params);
				request.execute(key, listener);
			} else {
				ApiRequest request = VkApi.getRequest(key);
				request.setListener(listener);

				if (post == null)
					progressBar.setVisibility(View.VISIBLE);
				else
					loadingBar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void reloadComments(int amount, boolean animate) {
		// When a comment is to be selected, up to 1000 comments are requested, so a request for 20
		// becomes 1000.
		if (getCommentIdToSelect() != 0)
			amount = 1000;
		// The result code drives the more button and the superclass update; code 4 means more
		// comments must be fetched from the server.
		int res = wallItemData.getComments().addComments(recyclerView, amount, getCommentsTotal(), animate);
		AdminLog.logInfo("Comments addition result: " + String.valueOf(res));
		setMoreButtonMode(res);

		// More comments have to be fetched from the server
		if (res == 4)
			loadComments(createRequestParams());

		super.onCommentsUpdated(amount, animate, res);
	}
}
