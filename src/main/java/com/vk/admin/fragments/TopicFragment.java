/*
 * Shows one discussion-board topic as a paged comment list and, when the "new" argument is set,
 * lets the user create a topic by sending its first comment. loadTopic fetches the topic and a
 * block of comments, or reuses the copy kept in ItemCache under getUniqueId, and hideGoBackView
 * binds that data to the adapter and comment bar. Scrolling near either end pulls more comments
 * through restorePendingSends or reloadComments. A floating page selector maps the first visible
 * position to a 20-comment page through pageOffset, and picking a page reloads the topic at that
 * page's offset. The selector fades in while the list scrolls and fades out two seconds after it
 * stops, driven by hideTimer.
 */
package com.vk.admin.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.dialogs.TopicPageSelectorActivity;
import com.vk.admin.adapters.CommentAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.methods.CommentApi;
import com.vk.admin.model.Comment;
import com.vk.admin.api.model.audio.CommentList;
import com.vk.admin.ads.details.PostCommentsItem;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.fragments.base.CommentListFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.IntentBuilder;
import com.vk.admin.utils.QrCodeDialog;
import com.vk.admin.utils.ViewAnimations;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TopicFragment extends CommentListFragment implements View.OnClickListener
{
	/**
	 * Request code for TopicPageSelectorActivity; onActivityResult acts only on results carrying
	 * this code.
	 */
	private int pageSelectorRequestCode = 2;
	private Button firstPageButton;
	private Button prevPageButton;
	private Button pageNumberButton;
	private Button nextPageButton;
	private Button lastPageButton;
	private View pageSelectorView;
	/**
	 * Comments per navigation page, used for page numbers and offsets; separate from the inherited
	 * pageSize, which setupViews sets to 100.
	 */
	private int pageSize2 = 20;

	@Override
	protected String getItemType()
	{
		return "topic_comment";
	}

	@Override
	public int getHeaderOffset()
	{
		return 1;
	}

	@Override
	public void onLoadingChanged(boolean value)
	{
	}

	@Override
	public boolean canDeleteAt(int position)
	{
		// Positions 0 and 1 can never be deleted; only later rows are offered for deletion.
		return position > 1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == pageSelectorRequestCode && resultCode == Activity.RESULT_OK)
		{
			// The selector returns a 1-based page number, which goToPage turns into a comment
			// offset.
			goToPage(data.getIntExtra("page", 0));
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.go_prev_page:
				goToPage(currentPage - 1);
				break;
			case R.id.go_next_page:
				goToPage(currentPage + 1);
				break;
			case R.id.go_last_page:
				// Jumps to the start of the last page: with 45 comments there are 3 pages, so the
				// offset is (3 - 1) * 20 = 40.
				loadTopic(true, (reattachPendingListeners() - 1) * pageSize2);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.copy_link)
		{
			// Builds the topic link from the absolute group id and topic id and shows it as a QR
			// code before the default menu handling runs.
			QrCodeDialog.show(getActivity(), "https://vk.com/topic-" + Math.abs(groupId) + "_" + topicId);
		}
		return super.onOptionsItemSelected(item);
	}

	private void goToPage(int num)
	{
		// Converts a 1-based page into an offset and forces a fresh request, e.g. page 3 gives
		// offset 40.
		loadTopic(true, (num - 1) * pageSize2);
	}

	/**
	 * Page last shown on the selector; it starts at 0 so the first scroll event always refreshes
	 * the buttons.
	 */
	private int currentPage = 0;
	/**
	 * Does nothing when the page is unchanged, so scroll events that stay on one page cost no view
	 * updates. currentPage is written only at the end, after the comparison and all label and
	 * visibility changes.
	 */
	private void updatePageButtons(int newPage)
	{
		if (currentPage != newPage)
		{
			prevPageButton.setText(String.valueOf(newPage - 1));
			pageNumberButton.setText(String.valueOf(newPage));
			nextPageButton.setText(String.valueOf(newPage + 1));

			if (newPage == 1)
			{
				firstPageButton.setVisibility(View.GONE);
				prevPageButton.setVisibility(View.GONE);
			}
			else
			{
				firstPageButton.setVisibility(View.VISIBLE);
				prevPageButton.setVisibility(View.VISIBLE);
			}

			// reattachPendingListeners returns the total page count, so reaching it hides the next
			// and last buttons.
			if (newPage == reattachPendingListeners())
			{
				lastPageButton.setVisibility(View.GONE);
				nextPageButton.setVisibility(View.GONE);
			}
			else
			{
				lastPageButton.setVisibility(View.VISIBLE);
				nextPageButton.setVisibility(View.VISIBLE);
			}

			// Reapplies the selector's layout (40dp high, right-aligned below the toolbar, 8dp
			// margins) after the current layout pass, since button text and visibility have just
			// changed.
			pageSelectorView.post(new Runnable()
			{
				@Override
				public void run()
				{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CommonUtils.dpToPx(40.0f));
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.BELOW, R.id.toolbar);
					int margin = CommonUtils.dpToPx(8.0f);
					params.setMargins(margin, margin, margin, margin);
					pageSelectorView.setLayoutParams(params);
				}
			});

			currentPage = newPage;
		}
	}

	/**
	 * Returns the number of 20-comment pages as the ceiling of total count / pageSize2, e.g. 41
	 * comments give 3 pages. Before any topic is loaded it returns 1, which also makes the
	 * page-number button do nothing.
	 */
	private int reattachPendingListeners()
	{
		if (topicData == null)
		{
			return 1;
		}
		return (int) Math.ceil(((float) topicData.getComments().getTotalCount()) / pageSize2);
	}

	/**
	 * Holds the one pending hide; each schedule or show cancels the previous timer first.
	 */
	Timer hideTimer;
	/**
	 * Schedules the page selector to fade to transparent over 300 ms, 2000 ms from now, and then
	 * sets it GONE. The Timer fires on a background thread, so the animation goes through
	 * runOnUiThread, and nothing runs once the fragment has no activity.
	 */
	private void showCommentQueue()
	{
		if (hideTimer != null)
		{
			hideTimer.cancel();
		}
		hideTimer = new Timer();
		hideTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if (getActivity() != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (pageSelectorView != null)
							{
								pageSelectorView
										.animate()
										.alpha(0.0f)
										.setListener(new Animator.AnimatorListener()
										{
											@Override
											public void onAnimationStart(Animator animator)
											{

											}

											@Override
											public void onAnimationEnd(Animator animator)
											{
												pageSelectorView.setAlpha(0.0f);
												pageSelectorView.setVisibility(View.GONE);
											}

											@Override
											public void onAnimationCancel(Animator animator)
											{

											}

											@Override
											public void onAnimationRepeat(Animator animator)
											{

											}
										})
										.setDuration(300)
										.start();
							}
						}
					});
				}
			}
		}, 2000);
	}

	/**
	 * Binds loaded topicData to the screen: a fresh CommentAdapter over the comment items, the
	 * load-more header and footer, the title and the comment bar's group. With no topic item it
	 * instead disables commenting and shows the empty state.
	 */
	private void hideGoBackView()
	{
		if (topicData.getItem() == null)
		{
			setCommentsEnabled(false);
			ViewAnimations.fadeTo(emptyStateLayout, 1.0f);
			progressBar.setVisibility(View.GONE);
			return;
		}

		commentBar.setStickersEnabled(true);
		toolbar.setTitle(topicData.getItem().getTopicTitle());
		adapter = new CommentAdapter(getActivity(), topicData.getComments().getItems(), computeCommentWidth(getActivity()), getItemType(), -groupId);
		recyclerView.setAdapter(adapter);
		attachAdapter(adapter);

		adapter.setHeaderView(loadMoreHeader);
		adapter.setFooterView(loadMoreFooter);

		// Comment entry stays disabled for a closed topic.
		setCommentsEnabled(!topicData.getItem().isClosed());
		setMoreButtonMode(topicData.getComments().getLoadMode(getCommentsTotal()));

		if (topicData.getGroup() != null)
		{
			commentBar.setGroup(topicData.getGroup());
		}
	}

	/**
	 * Cancels any pending hide first, so a hide scheduled when a previous scroll stopped cannot
	 * fade the selector out while the list is moving.
	 */
	private void showGoBackView()
	{
		if (hideTimer != null)
		{
			hideTimer.cancel();
		}

		// Visibility is restored before animating, since the hide leaves the view GONE and fading
		// a GONE view would not show it.
		pageSelectorView.setVisibility(View.VISIBLE);
		pageSelectorView
				.animate()
				.alpha(1.0f)
				.setDuration(200)
				.setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animator)
					{

					}

					@Override
					public void onAnimationEnd(Animator animator)
					{
						pageSelectorView.setAlpha(1.0f);
					}

					@Override
					public void onAnimationCancel(Animator animator)
					{

					}

					@Override
					public void onAnimationRepeat(Animator animator)
					{

					}
				})
				.start();
	}

	private long topicId;

	private long groupId;

	@Override
	public boolean onCloseRequested()
	{
		// Drops the cached topic so a later open with the same id fetches fresh data instead of
		// the stale cache entry.
		ItemCache.getInstance().getItemCache().remove(getUniqueId());
		return super.onCloseRequested();
	}

	private PostCommentsItem topicData;

	@Override
	public int getSortMode()
	{
		// Uses the group's admin level when the group is known, otherwise 0.
		return topicData == null || topicData.getGroup() == null
				? 0
				: topicData.getGroup().getAdminLevel();
	}

	@Override
	public CommentList getCommentList()
	{
		// Before data arrives, returns a list of two blank comments so code reading index 1 and
		// size - 2 does not fail on an empty list.
		if (topicData == null)
		{
			CommentList list = new CommentList();
			list.getItems().add(new Comment());
			list.getItems().add(new Comment());
			return list;
		}
		return topicData.getComments();
	}

	private View loadMoreHeader;
	private View loadMoreFooter;

	@Override
	protected void onCommentsCountChanged(int countDelta)
	{
		// Keeps pageOffset in step with comments added or removed, so positions still map to the
		// right page.
		pageOffset -= countDelta;
	}

	/**
	 * The mode argument is not read; the buttons follow the ids instead. The header button hides
	 * when index 1 holds the topic's first comment, the footer button when index size - 2 holds
	 * the last.
	 */
	@Override
	protected void setMoreButtonMode(int mode)
	{
		if (((Comment) getCommentList().getItems().get(getCommentsTotal())).getId() == topicData.getFirstCommentId())
		{
			moreButton.setVisibility(View.GONE);
		}
		else
		{
			moreButton.setVisibility(View.VISIBLE);
		}
		if (((Comment) getCommentList().getItems().get(getCommentList().getItems().size() - 2)).getId() == topicData.getLastCommentId())
		{
			previousButton.setVisibility(View.GONE);
		}
		else
		{
			previousButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected long getOwnerId()
	{
		// groupId is kept positive, so the owner id is its negation, as used for the adapter and
		// getUniqueId.
		return -groupId;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.fragment_topic;
	}

	@Override
	protected int getMaxAttachments()
	{
		return 10;
	}

	@Override
	public String getCreateMethod()
	{
		// With "new" set the send creates the topic itself; otherwise it posts a comment into the
		// existing topic.
		if (getArguments().getBoolean("new"))
		{
			return getApiMethod() + "addTopic";
		}
		else
		{
			return getApiMethod() + "createComment";
		}
	}

	@Override
	public RequestParams createRequestParams()
	{
		RequestParams params = new RequestParams();
		params.put("group_id", groupId);
		// A new topic is identified by its title, an existing one by topic_id; group_id is sent
		// either way.
		if (getArguments().getBoolean("new"))
		{
			params.put("title", getArguments().getString("title"));
		}
		else
		{
			params.put("topic_id", topicId);
		}
		return params;
	}

	@Override
	protected String getMessageParamName()
	{
		if (getArguments().getBoolean("new"))
		{
			return "text";
		}
		else
		{
			return super.getMessageParamName();
		}
	}

	@Override
	public String getApiMethod()
	{
		return CommentApi.boardPrefix;
	}

	@Override
	public String getUniqueId()
	{
		// This key names the cache entry, the in-flight request for loadTopic and the id extra
		// checked by isCloseRequestFor.
		return "topic_" + getOwnerId() + "_" + topicId;
	}

	@Override
	public boolean canBanUsers()
	{
		// The current user's own id as group id grants banning; otherwise it needs admin level 1
		// or more on the loaded group, and is false while no group is known.
		if (groupId == AccountManager.getCurrentUser().getId())
		{
			return true;
		}
		else
		{
			return topicData != null && topicData.getGroup() != null ? topicData.getGroup().getAdminLevel() >= 1 : false;
		}
	}

	/**
	 * Requests the next comment page for this topic through loadCommentsPage, then schedules the
	 * selector hide like a finished scroll. Called from the footer button and from scrolling near
	 * the end.
	 */
	public void restorePendingSends()
	{
		RequestParams params = new RequestParams();
		params.put("group_id", groupId);
		params.put("topic_id", topicId);
		loadCommentsPage(params, true);
		showCommentQueue();
	}

	@Override
	public int getCommentsTotal()
	{
		// Fixed at 1; it serves as the index of the first real comment and as the number
		// subtracted in the scroll page formula.
		return 1;
	}


	@Override
	protected void onCommentBound(Comment comment)
	{
		// In new-topic mode, binding the first comment shows the progress bar and hides the
		// empty-state prompt.
		if (getArguments().getBoolean("new"))
		{
			progressBar.setVisibility(View.VISIBLE);
			emptyStateLayout.setAlpha(0.0f);
		}
	}

	@Override
	protected void onCommentRemoved(Comment comment, int position, boolean byMe)
	{
		// With fewer than three items there are no real comments to take the first or last id
		// from.
		if (topicData.getComments().getItems().size() < 3)
		{
			return;
		}
		if (comment.getId() == topicData.getFirstCommentId())
		{
			// The first-comment id moves to the comment at index 1, the last-comment id to the one
			// at size - 2, as read when this callback runs.
			topicData.setFirstCommentId(((Comment) topicData.getComments().getItems().get(1)).getId());
		}
		else if (comment.getId() == topicData.getLastCommentId())
		{
			topicData.setLastCommentId(((Comment) topicData.getComments().getItems().get(topicData.getComments().getItems().size() - 2)).getId());
		}
	}

	@Override
	public boolean isCloseRequestFor(Intent intent)
	{
		// Matches only intents whose id extra equals this topic's unique id, the value
		// putIdentityExtras writes.
		String id = intent.getStringExtra("id");
		return id != null && id.equals(getUniqueId());
	}

	@Override
	protected void onCommentSelected(Comment comment)
	{
		progressBar.setVisibility(View.GONE);
		// The chosen comment's id becomes the topic's last-comment id, which the scroll and
		// footer-button checks compare against.
		topicData.setLastCommentId(comment.getId());
	}


	@Override
	protected void setupViews(View root, LayoutInflater inflater, Bundle savedInstanceState)
	{
		// Server batch size for comment loads; page navigation uses pageSize2 instead.
		pageSize = 100;
		topicId = getArguments().getLong("topic_id");
		groupId = getArguments().getLong("group_id");
		// groupId is stored without sign whatever form the caller passed; getOwnerId adds the
		// minus back.
		if (groupId < 0) groupId = -groupId;

		pageSelectorView = root.findViewById(R.id.page_selector);

		firstPageButton = (Button) root.findViewById(R.id.go_first_page);
		firstPageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadTopic(true, 0);
			}
		});
		prevPageButton = (Button) root.findViewById(R.id.go_prev_page);
		pageNumberButton = (Button) root.findViewById(R.id.go_new_page);
		pageNumberButton.setTextColor(ThemeColors.getColorPrimary());
		pageNumberButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With a single page there is nothing to choose, so the page selector dialog is
				// not opened.
				if (reattachPendingListeners() == 1)
				{
					return;
				}

				IntentBuilder intentBuilder = new IntentBuilder(getActivity(), TopicPageSelectorActivity.class);
				intentBuilder.putExtra("total_pages", reattachPendingListeners());
				intentBuilder.startForResult(pageSelectorRequestCode);
			}
		});
		nextPageButton = (Button) root.findViewById(R.id.go_next_page);
		lastPageButton = (Button) root.findViewById(R.id.go_last_page);
		lastPageButton.setOnClickListener(this);
		nextPageButton.setOnClickListener(this);
		prevPageButton.setOnClickListener(this);

		String uniqueId = getUniqueId();
		// A topic cached by an earlier screen is reused, and loadTopic(false, 0) then binds it
		// without a request.
		topicData = (PostCommentsItem) ItemCache.getInstance().getItemCache().get(uniqueId);
		if (getArguments().containsKey("title"))
		{
			toolbar.setTitle(getArguments().getString("title"));
		}
		else
		{
			toolbar.setTitle(getString(R.string.topic));
		}

		// Header and footer are built from the same layout: the header holds the button that calls
		// reloadComments, the footer the one that calls restorePendingSends.
		loadMoreHeader = inflater.inflate(R.layout.load_more_view, null, false);
		moreButton = (AppCompatButton) loadMoreHeader.findViewById(R.id.add_more_comments_button);
		loadingBar = (ProgressBar) loadMoreHeader.findViewById(R.id.progressBar);

		loadMoreFooter = inflater.inflate(R.layout.load_more_view, null, false);
		previousButton = (AppCompatButton) loadMoreFooter.findViewById(R.id.add_more_comments_button);
		topLoadingBar = (ProgressBar) loadMoreFooter.findViewById(R.id.progressBar);

		CommonUtils.styleButton(moreButton, 0);
		CommonUtils.styleButton(previousButton, 0);
		CommonUtils.tintProgressBar(topLoadingBar);
		commentBar.setShowReplicantNameInEditText(false);
		commentBar.setCanChooseSender(false);

		moreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				reloadComments(1000, true);
			}
		});

		previousButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				restorePendingSends();
			}
		});

		if (!getArguments().getBoolean("new"))
		{
			loadTopic(false, 0);
		}
		else
		{
			// New-topic mode has no server data: a Group built from the arguments gives the
			// comment bar its id and admin level, and the adapter runs over the two-placeholder
			// list with blank header and footer views.
			Group group = new Group();
			group.setId(groupId);
			group.setAdminLevel(getArguments().getInt("admin_level"));
			commentBar.setGroup(group);
			adapter = new CommentAdapter(getActivity(), getCommentList().getItems(), computeCommentWidth(getActivity()), getItemType(), -groupId);
			recyclerView.setAdapter(adapter);
			attachAdapter(adapter);

			adapter.setHeaderView(new View(getActivity()));
			adapter.setFooterView(new View(getActivity()));

			emptyStateLayout.setAlpha(1.0f);
			emptyStateText.setText(R.string.enter_a_comment_to_create_a_topic);
			setCommentsEnabled(true);
			commentBar.setStickersEnabled(false);
		}

		// One-element array so the anonymous scroll listener can store the item count in a final
		// local.
		final int[] lastItemCount = new int[1];
		final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
				// Idle schedules the selector hide; dragging or settling shows it again and
				// cancels that hide.
				if (newState == RecyclerView.SCROLL_STATE_IDLE)
				{
					showCommentQueue();
				}
				else
				{
					showGoBackView();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
				int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
				// Page of the first visible comment, counted from the loaded offset
				int page = ((firstVisibleItem + pageOffset - getCommentsTotal()) / pageSize2) + 1;

				updatePageButtons(page);

				lastItemCount[0] = layoutManager.getItemCount();
				// Near the end, when the comment at size - 2 is not the topic's last comment, the
				// next page is loaded after 200 ms. The request key is that comment's id followed
				// by getUniqueId, and no load is queued while a request with that key is pending.
				if (lastItemCount[0] <= lastVisibleItem + 2)
				{
					Comment comment = (Comment) getCommentList().getItems().get(getCommentList().getItems().size() - 2);
					if (topicData != null && comment.getId() != topicData.getLastCommentId())
					{
						if (VkApi.getRequest(comment.getId() + getUniqueId()) == null)
						{
							new Handler().postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (getActivity() != null)
									{
										getActivity().runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												restorePendingSends();
											}
										});
									}
								}
							}, 200);
						}
					}
				}
				// Near the top, when index 1 is not the topic's first comment, earlier comments
				// are added through reloadComments under the same 200 ms delay and request-key
				// check.
				if (firstVisibleItem <= 2)
				{
					Comment comment = (Comment) getCommentList().getItems().get(getCommentsTotal());
					if (topicData != null && comment.getId() != topicData.getFirstCommentId())
					{
						if (VkApi.getRequest(comment.getId() + getUniqueId()) == null)
						{
							new Handler().postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (getActivity() != null)
									{
										getActivity().runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												reloadComments(1000, true);
											}
										});
									}
								}
							}, 200);
						}
					}
				}
			}
		});

		inflateToolbarMenu(R.menu.fragment_topic);
	}

	@Override
	protected ApiCallback2 createSendCallback(final Comment replicant, final String originalText)
	{
		// Only topic creation gets a custom callback; replies use the inherited one.
		if (getArguments().getBoolean("new"))
		{
			return new ApiCallback2()
			{
				@Override
				public void onStart()
				{
					// no-op
				}

				@Override
				public void onResult(ApiResponse response)
				{
					long commentId = 0;

					try
					{
						// The response may be an object holding comment_id or a bare number;
						// either value ends up in topicId, and it stays 0 if neither is present.
						if (response.json.opt("response") instanceof JSONObject)
						{
							JSONObject jsonObject = response.json.getJSONObject("response");
							if (jsonObject.has("comment_id"))
							{
								commentId = jsonObject.optLong("comment_id");
							}
						}
						else
						{
							commentId = response.json.optLong("response");
						}
						emptyStateText.setText(R.string.error_occurred);
						topicId = commentId;
						getActivity().setResult(Activity.RESULT_OK);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					emptyStateText.setVisibility(View.GONE);
					// Clearing "new" turns every later mode check into the existing-topic path
					// before the reload fetches the created topic.
					getArguments().remove("new");
					loadTopic(true, 0);
				}

				@Override
				public void onApiFailure(ApiError error)
				{
					if (error != null && error.getUrl() != null)
					{
						// Failures are recognised by text in the error's URL; a missing title or
						// text shows a toast and closes the activity, and any other failure is
						// ignored.
						if (error.getUrl().contains("title is undefined"))
						{
							Toast.makeText(App.getContext(),
									App.getContext().getString(R.string.topic_title_invalid_error),
									Toast.LENGTH_SHORT)
									.show();
							if (getActivity() != null)
								getActivity().finish();
						}
						else if (error.getUrl().contains("text is undefined"))
						{
							Toast.makeText(App.getContext(),
									App.getContext().getString(R.string.invalid_comment_text),
									Toast.LENGTH_SHORT)
									.show();
							if (getActivity() != null)
								getActivity().finish();
						}
					}
				}

				@Override
				public void onNetworkFailure(CaptchaDialog dialog)
				{
					// no-op
				}
			};
		}

		return super.createSendCallback(replicant, originalText);
	}

	/**
	 * Requests the topic when none is loaded or forceReload is set, otherwise only rebinds the
	 * loaded data. A request already running under getUniqueId gets this callback added instead of
	 * a second request.
	 */
	private void loadTopic(boolean forceReload, final int offset)
	{
		if (topicData == null || forceReload)
		{
			ApiCallback2 callback = new ApiCallback2()
			{
				@Override
				public void onStart()
				{
					progressBar.setVisibility(View.VISIBLE);
					ViewAnimations.fadeTo(recyclerView, 0.0f);
					ViewAnimations.fadeTo(emptyStateLayout, 0.0f);
				}

				@Override
				public void onResult(ApiResponse response)
				{
					// An invalid topic id ends loading with the empty state and leaves topicData
					// unchanged.
					if (response.hasErrorMessage(null, "invalid tid"))
					{
						progressBar.setVisibility(View.GONE);
						ViewAnimations.fadeTo(recyclerView, 0.0f);
						ViewAnimations.fadeTo(emptyStateLayout, 1.0f);
						return;
					}
					try
					{
						topicData = PostCommentsItem.fromHolder(response);
						topicId = topicData.getItem().getId();
						// The resolved id is written back to the arguments so a recreated fragment
						// loads the same topic.
						getArguments().putLong("topic_id", topicId);
						topicId = topicData.getItem().getId();

						if (!getArguments().getBoolean("from_end", false))
						{
							// Except when opened from the end, the loaded block is reversed and
							// the list is not stacked from the bottom.
							Collections.reverse(topicData.getComments().getLoadedItems());
							RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
							if (layoutManager instanceof LinearLayoutManager)
								((LinearLayoutManager) layoutManager).setStackFromEnd(false);
						}

						String cacheKey = getUniqueId();
						ItemCache.getInstance().getItemCache().put(cacheKey, topicData);

						// Binds the new data, then shows the selector so the reader sees the
						// current page.
						hideGoBackView();
						showGoBackView();

						reloadComments(1000, false);


						if (getArguments().getBoolean("from_end"))
						{
							recyclerView.getLayoutManager().scrollToPosition(topicData.getComments().getItems().size() - 2);
							// When opened from the end, the offset is the count of comments before
							// the loaded block, whose size excludes the two placeholders. pageOffset
							// is then always increased by 1, for the topic's opening post.
							pageOffset = topicData.getComments().getTotalCount() - (topicData.getComments().getItems().size() - 2);
						}
						else
						{
							pageOffset = offset;
						}
						pageOffset++;
						// from_end and offset affect only the first load; later jumps use plain
						// offset paging.
						getArguments().remove("from_end");
						getArguments().remove("offset");

						progressBar.setVisibility(View.GONE);
						ViewAnimations.fadeTo(recyclerView, 1.0f);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void onApiFailure(ApiError error)
				{
					progressBar.setVisibility(View.GONE);
					ViewAnimations.fadeTo(emptyStateLayout, 1.0f);
				}

				@Override
				public void onNetworkFailure(CaptchaDialog dialog)
				{
					progressBar.setVisibility(View.GONE);
					ViewAnimations.fadeTo(emptyStateLayout, 1.0f);
				}
			};

			String key = getUniqueId();
			if (VkApi.getRequest(key) == null)
			{
				RequestParams params = new RequestParams();
				params.put("group_id", groupId);
				params.put("topic_id", topicId);

				// A page jump sends an ascending query with its offset, e.g. offset 40 for page 3.
				// At offset 0 the order is descending when from_end is set, otherwise ascending.
				if (offset != 0)
				{
					params.put("sort", "asc");
					params.put("offset", offset);
				}
				else
				{
					if (getArguments().getBoolean("from_end"))
					{
						params.put("sort", "desc");
					}
					else
					{
						params.put("sort", "asc");
					}
				}

				VkApi.executeApi().getTopic(params)
						.execute(key, callback);
			}
			else
			{
				VkApi.getRequest(key).addCallback(callback);
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			hideGoBackView();
		}
	}

	@Override
	public void reloadComments(int offset, boolean withAnimation)
	{
		// When a comment is waiting to be selected, the offset passed to addComments is forced to
		// 1000 whatever the caller asked.
		if (getCommentIdToSelect() != 0L)
		{
			offset = 1000;
		}
		int sizeBefore = getCommentList().getItems().size();
		int addResult = topicData.getComments().addComments(recyclerView, offset, 1, withAnimation);
		AdminLog.logInfo("Comments addition result: " + addResult);
		int sizeAfter = getCommentList().getItems().size();
		// pageOffset falls by however much the list grew, the same adjustment
		// onCommentsCountChanged makes for a count delta.
		pageOffset -= sizeAfter - sizeBefore;
		setMoreButtonMode(addResult);

		// A result of 4 from addComments starts a server fetch for this group and topic.
		if (addResult == 4)
		{
			RequestParams params = new RequestParams();
			params.put("group_id", groupId);
			params.put("topic_id", topicId);
			loadComments(params);
		}

		showCommentQueue();
		super.onCommentsUpdated(offset, withAnimation, addResult);
	}

	/**
	 * Offset of the first loaded comment plus one for the opening post, so a position maps to a
	 * page as (position + pageOffset - 1) / 20 + 1. After a jump to offset 40 it is 41, and
	 * position 5 gives page 3.
	 */
	private int pageOffset = 0;

	@Override
	public void putIdentityExtras(Intent intent)
	{
		super.putIdentityExtras(intent);
		// Tags outgoing intents with this topic's id so isCloseRequestFor can match a later close
		// request.
		intent.putExtra("id", getUniqueId());
	}
}
