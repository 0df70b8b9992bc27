/*
 * Runs one kind of search inside a SearchActivity and shows the results in a RecyclerView. The
 * kind comes from the integer mode argument: 0 people, 1 groups, 2 goods, 3 videos, 4 documents, 5
 * wall posts, 6 messages, 7 audio. onCreateView builds the layout manager, and for modes 0 to 3 it
 * also builds a parameters view placed in a bottom sheet; the sheet and the activity's search view
 * collapse each other. performSearch turns the query into RequestParams, cancels the previous
 * request and runs the matching VkApi request. The request's callback builds a mode-specific
 * adapter, toggles the progress bar and fades an empty-state layout in or out. In pick mode, or
 * with certain activity extras, tapping a result hands it back through setResult.
 */
package com.vk.admin.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.SearchActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.AudioListAdapter;
import com.vk.admin.adapters.DialogsAdapter;
import com.vk.admin.adapters.DocumentListAdapter;
import com.vk.admin.adapters.ItemListAdapter;
import com.vk.admin.adapters.ItemListAdapter2;
import com.vk.admin.adapters.UserGroupListAdapter;
import com.vk.admin.adapters.VideoListAdapter;
import com.vk.admin.adapters.WallAdapter;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Audio;
import com.vk.admin.model.Dialog;
import com.vk.admin.model.Message2;
import com.vk.admin.model.UserProfile;
import com.vk.admin.model.Video;
import com.vk.admin.model.WallPost;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.ads.details.ProfileList;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DrawerItemListener;
import com.vk.admin.utils.FriendActionHelper;
import com.vk.admin.utils.GroupJoiner;
import com.vk.admin.utils.MessagesLoaderHelper;
import com.vk.admin.utils.ReportDialog;
import com.vk.admin.utils.SynonymStore;
import com.vk.admin.utils.WallItemActions;
import com.vk.admin.utils.WallPostSharer;
import com.vk.admin.views.MyTextView;
import com.vk.admin.views.SearchView;
import com.vk.admin.views.searchparams.GoodsSearchParametersView;
import com.vk.admin.views.searchparams.GroupsSearchParametersView;
import com.vk.admin.views.searchparams.PeopleSearchParametersView;
import com.vk.admin.views.searchparams.SearchParametersView;
import com.vk.admin.views.searchparams.VideosSearchParametersView;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Expects to be hosted by SearchActivity: onCreateView and the bottom-sheet callback cast
 * getActivity() to it to reach its searchView. Several result handlers also read extras from that
 * activity's intent.
 */
public class SearchFragment extends Fragment {
    private RecyclerView resultsView;
    private ProgressBar progressBar;
    /**
     * Changed only through its alpha, by showEmptyState and hideEmptyState; its visibility is
     * never set in this class.
     */
    private ViewGroup emptyStateLayout;
    /**
     * Selects the search kind. It is read from the "mode" argument in onCreate and compared in
     * onCreateView, addDefaultParams and performSearch. A value outside 0 to 7 gets the default
     * list layout, and performSearch sends no request for it.
     */
    private int mode = 0;
    /**
     * When true, tapping a result in the people, videos, goods, documents or audio lists returns
     * it to the calling activity. Each result callback reads it only when its results arrive, so
     * it must be set before the search runs.
     */
    private boolean pickMode = false;
    /**
     * Non-null only for modes 0 to 3, where onCreateView creates it. performSearch lets it add its
     * own filter parameters and falls back to addDefaultParams when it is null.
     */
    public SearchParametersView parametersView;
    /**
     * Called once at the end of onCreateView, after every view and the sheet behaviour exist;
     * onDetach clears it.
     */
    private ReadyListener readyListener;
    /**
     * Created in onCreateView from the bottom sheet view. performSearch uses it without a null
     * check, so a search must start only after the view is built.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Rotated by the sheet's onSlide callback to follow the drag.
     */
    private ImageView arrowIndicator;
    private View bottomSheetHeader;
    private View bottomSheet;
    /**
     * Null unless it is given as the "owner_id" argument or through setOwnerId. When set, it hides
     * the bottom sheet and is sent as owner_id. It also makes the wall mode search one owner's
     * wall with 100 results, instead of the news feed with 200.
     */
    private Long ownerId;
    /** The request of the query shown; a new query cancels it, so its answer doesn't land. */
    private ApiRequest lastRequest;

    /**
     * Handles request code 333, which the groups result handler uses when it opens a group for
     * choosing. A successful result with data is forwarded to this activity's own caller, and the
     * activity finishes, so the choice passes straight through. Results with other codes, a failed
     * result code or no data are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 333 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the mode; a missing "mode" key reads as 0, the people search. Without any
        // arguments the field defaults stay: mode 0 and no owner.
        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
            getArguments().getString("q");

            // The containsKey check is needed because getLong returns 0 for a missing key. Without
            // it, every fragment would get a non-null owner id of 0, hiding the sheet and scoping
            // searches to that owner.
            if (getArguments().containsKey("owner_id")) {
                ownerId = getArguments().getLong("owner_id");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_page, container, false);

        resultsView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyStateLayout = (ViewGroup)rootView.findViewById(R.id.empty_state_layout);

        CommonUtils.tintProgressBar(progressBar);

        bottomSheet = rootView.findViewById(R.id.bottom_sheet);
        bottomSheetHeader = rootView.findViewById(R.id.bottom_sheet_header);

        MyTextView headerText = (MyTextView) rootView.findViewById(R.id.bottom_sheet_header_text);
        headerText.setTextColor(ThemeColors.getColorPrimary());

        // Each mode picks its layout manager here, and modes 0 to 3 also create a parameters view
        // inside search_view_holder and show the sheet. The default label sits before case 5, but
        // Java still jumps straight to case 5 for mode 5. Default therefore covers 4, 6, 7 and any
        // other value, giving them a white linear list.
        switch (mode) {
            case 0: // people
                resultsView.setLayoutManager(new LinearLayoutManager(getActivity()));
                parametersView = new PeopleSearchParametersView(getActivity());
                ((ViewGroup)rootView.findViewById(R.id.search_view_holder)).addView(parametersView);
                bottomSheet.setVisibility(View.VISIBLE);
                resultsView.setBackgroundColor(Color.WHITE);
                break;
            case 1: // groups
                // Groups and goods use a grid whose column count comes from the columns_count
                // integer resource, so it follows the resource configuration in use.
                resultsView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.columns_count)));
                parametersView = new GroupsSearchParametersView(getActivity());
                // With the only_stores extra on the activity's intent, the groups parameters view
                // opens its city dialog right away, before it is added to the layout.
                if (getActivity().getIntent().getBooleanExtra("only_stores", false)) {
                    ((GroupsSearchParametersView)parametersView).showCityDialog();
                }
                ((ViewGroup)rootView.findViewById(R.id.search_view_holder)).addView(parametersView);
                bottomSheet.setVisibility(View.VISIBLE);
                break;
            case 2: // goods
                resultsView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.columns_count)));
                parametersView = new GoodsSearchParametersView(getActivity());
                ((ViewGroup)rootView.findViewById(R.id.search_view_holder)).addView(parametersView);
                bottomSheet.setVisibility(View.VISIBLE);
                break;
            case 3: // videos
                // Videos use their own video_columns_count resource for the grid, separate from
                // groups and goods.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count));
                resultsView.setLayoutManager(gridLayoutManager);

                resultsView.setBackgroundColor(Color.WHITE);

                int id = R.id.search_view_holder;
                View frameLayout = rootView.findViewById(id);

                parametersView = new VideosSearchParametersView(getActivity());
                ((ViewGroup)frameLayout).addView(parametersView);

                bottomSheet.setVisibility(View.VISIBLE);
                break;
            default:
                resultsView.setLayoutManager(new LinearLayoutManager(getActivity()));
                resultsView.setBackgroundColor(Color.WHITE);
                break;

            case 5: // wall
                resultsView.setLayoutManager(new LinearLayoutManager(getActivity()));
                break;
        }

        // This runs after the switch, so an owner-scoped search hides the sheet even in modes 0 to
        // 3 where it was just made visible.
        if (ownerId != null) {
            bottomSheet.setVisibility(View.GONE);
        }

        // Tapping the header toggles the sheet: a collapsed sheet expands, and any other state,
        // such as expanded or settling, collapses. The null check covers clicks before the
        // behaviour is assigned below.
        bottomSheetHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior != null) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });

        arrowIndicator = (ImageView) rootView.findViewById(R.id.arrow_indicator);


        // From here on the behaviour is non-null, since BottomSheetBehavior.from returns the
        // behaviour or throws. Every later use in this class relies on that.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Expanding the sheet collapses the activity's search view if it is open, the
                // reverse of onQuerySubmit and onOpen below. When the fragment has no activity,
                // the cast or lookup throws, and the exception is only printed.
                try {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED && ((SearchActivity) getActivity()).searchView.isOpen()) {
                        ((SearchActivity)getActivity()).searchView.collapse();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Turns the arrow with the drag. An offset of 0 (collapsed) gives 0 degrees, 1
                // (expanded) gives -180 degrees, and halfway, 0.5, gives -90 degrees.
                arrowIndicator.setRotation(slideOffset * -180);
            }
        });

        // Submitting a query or opening the search view collapses an expanded sheet, so the two
        // are never open together. A new listener is added to the activity's search view each time
        // this view is created.
        if (getActivity() != null) {
            ((SearchActivity) getActivity()).searchView.addListener(new SearchView.SearchViewListener() {
                @Override
                public void onTextChanged2(CharSequence newText) {
                }

                @Override
                public void onQuerySubmit(String query) {
                    if (bottomSheetBehavior != null) {
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                }

                @Override
                public void onOpen() {
                    if (bottomSheetBehavior != null) {
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                }

                @Override
                public void onClose() {
                }
            });
        }

        // Signals the host only after every view and the sheet behaviour are set. A host that
        // waits for onReady can therefore call performSearch, which depends on them.
        if (readyListener != null) {
            readyListener.onReady();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, the fragment no longer calls the host's callback. A host that attaches it
        // again has to set a listener again to receive onReady.
        readyListener = null;
    }

    /**
     * Fades the empty-state layout out over 220 ms, changing alpha only. The end callback sets
     * alpha to exactly 0 once the animation finishes.
     */
    private void hideEmptyState() {
        emptyStateLayout.animate().alpha(0).setDuration(220).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                emptyStateLayout.setAlpha(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Used only when there is no parameters view, so only modes 4 and above reach it. Documents
     * ask for 200 results. Wall asks for 100 from one owner's wall or 200 from the feed, plus
     * photo fields and extended output. Modes 6 and 7 get nothing here.
     */
    private void addDefaultParams(RequestParams params) {
        if (mode == 4) { // documents
            params.put("count", 200);
        } else if (mode == 5) { // wall
            params.put("count", ownerId != null ? 100 : 200);
            params.put("fields", "photo_100,photo_200");
            params.put("extended", 1);
        }
    }

    /**
     * Sets only the mode argument. An owner id must be given as an "owner_id" argument or through
     * setOwnerId, and pick mode through setPickMode.
     */
    public static SearchFragment newInstance(int mode) {
        SearchFragment searchFragment = new SearchFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("mode", mode);

        searchFragment.setArguments(arguments);

        return searchFragment;
    }

    /**
     * Takes effect on results that arrive after the call; lists already shown keep the listeners
     * they were built with.
     */
    public void setPickMode(boolean pickMode) {
        this.pickMode = pickMode;
    }

    /**
     * Does nothing until onCreateView has created the behaviour.
     */
    public void collapseBottomSheet() {
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Must be set before onCreateView runs, since onReady is called only from there.
     */
    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    /**
     * Runs one search for the query in the current mode; a null query does nothing. A query that
     * CommonUtils.isUrl accepts is opened with an ACTION_VIEW intent, and no search runs. If
     * starting that activity throws, the query falls through to a normal search. The view must
     * already exist, since the sheet is collapsed through bottomSheetBehavior.
     */
    public void performSearch(final String query) {
        if (query != null) {
            if (CommonUtils.isUrl(query)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(query)));

                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The text is sent under both query and q, so each search method finds it under the
            // name it reads. owner_id is added only for an owner-scoped search.
            RequestParams requestParams = new RequestParams();
            requestParams.put("query", query);
            requestParams.put("q", query);

            if (ownerId != null) {
                requestParams.put("owner_id", ownerId);
            }

            // Collapses the parameters sheet so the results area is visible while loading.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            // The old request is cancelled before any new request is assigned below. In messages
            // mode the field is later reassigned to the follow-up profile request, so a newer
            // query cancels that lookup instead.
            if (lastRequest != null) {
                lastRequest.cancel();
            }

            // Parameter views (modes 0 to 3) add their filters on top of the query; other modes
            // take fixed defaults.
            if (parametersView != null) {
                parametersView.addParams(requestParams);
            } else {
                addDefaultParams(requestParams);
            }

            if (mode == 0) { // people
                ApiRequest apiRequest;
                // A profile link is resolved directly with users.get: the text after the first
                // "id" becomes user_ids. For "vk.com/id123", indexOf("id") is 7, so the substring
                // starts at 9 and gives "123". This branch runs only when the URL branch above did
                // not return.
                if (query.contains("vk.com/id")) {
                    int lastIndex = query.indexOf("id") + 2;
                    requestParams.put("user_ids", query.substring(lastIndex));
                    requestParams.put("fields", "photo_200");
                    apiRequest = VkApi.usersApi().get(requestParams);
                } else {
                    apiRequest = VkApi.usersApi().search(requestParams);
                }

                (lastRequest = apiRequest).execute(new ApiCallback2() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                        resultsView.setAdapter(null);
                        hideEmptyState();
                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        // Logs a search event to Answers with the category name, not the query
                        // text.
                        Answers.getInstance().logSearch(new SearchEvent().putQuery("People"));
                        ItemList itemList = ItemList.from(response);
                        final UserGroupListAdapter userAdapter = new UserGroupListAdapter(getActivity(), itemList.getItems());
                        resultsView.setAdapter(userAdapter);

                        progressBar.setVisibility(View.GONE);

                        // In pick mode the activity's intent decides between single and multiple
                        // choice. If the activity is gone or its intent has no extras, the handler
                        // returns here. That return also skips the SynonymStore and empty-state
                        // step at the end.
                        if (pickMode) {
                            final Activity activity = getActivity();
                            if (activity == null)
                                return;

                            Bundle extras = activity.getIntent().getExtras();
                            if (extras == null)
                                return;

                            // single_choice defaults to false, so a caller that omits it gets
                            // multiple selection.
                            final boolean single = extras.getBoolean("single_choice", false);

                            // Multiple choice turns on selection in the adapter. Single choice
                            // hides the overflow buttons, so a tap only picks.
                            if (!single) {
                                userAdapter.enableSelection();
                            } else {
                                userAdapter.setOverflowVisible(false);
                            }

                            userAdapter.setListener(new UserGroupListAdapter.OnSelectionChangedListener() {
                                @Override
                                public void onItemClick(Attachment attachment, int position) {
                                    // Only single choice finishes on a tap, returning a
                                    // one-element users list.
                                    if (single) {
                                        Activity activity = getActivity();
                                        if (activity == null)
                                            return;

                                        ArrayList<UserProfile> users = new ArrayList<UserProfile>();
                                        users.add((UserProfile)attachment);
                                        Intent intent = new Intent();

                                        intent.putParcelableArrayListExtra("users", users);
                                        activity.setResult(Activity.RESULT_OK, intent);
                                        activity.finish();
                                    }
                                }

                                @Override
                                public void onSelectionChanged() {
                                    ArrayList<Parcelable> profiles = new ArrayList<Parcelable>();
                                    for (Attachment item : userAdapter.getItems()) {
                                        if (item instanceof UserProfile) {
                                            UserProfile profile = (UserProfile)item;
                                            if (profile.isSelected()) {
                                                profiles.add(profile);
                                            }
                                        }
                                    }
                                    Intent intent = new Intent();
                                    intent.putParcelableArrayListExtra("users", profiles);
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                }
                            });
                        } else {
                            // Outside pick mode, the helper attaches the search_people_popup menu
                            // to the rows. A completed friend action removes that row from the
                            // list by its position.
                            new FriendActionHelper(getActivity(), new FriendActionHelper.FriendActionListener() {
                                @Override
                                public void onFriendAction(UserProfile item, int position) {
                                    try {
                                        if (userAdapter != null) {
                                            userAdapter.removeItemAt(position);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).showPopupMenu(userAdapter, true, R.menu.search_people_popup);
                        }

                        // Only a non-empty result passes the query to SynonymStore; an empty one
                        // fades the empty state in.
                        if (itemList.getItems().size() > 0) {
                            SynonymStore.getInstance().onSynonymsUpdated(query);
                        } else {
                            showEmptyState();
                        }
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else if (mode == 1) { // groups
                (lastRequest = VkApi.groupsApi().search(requestParams)).execute(new ApiCallback2() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                        resultsView.setAdapter(null);
                        hideEmptyState();
                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        Answers.getInstance().logSearch(new SearchEvent().putQuery("Groups"));
                        ItemList itemList = ItemList.from(response);
                        ItemListAdapter2 adapter = new ItemListAdapter2(getActivity(), itemList.getItems());
                        // Groups and goods share the unfixed grid item layout.
                        adapter.setLayoutId(R.layout.good_item_grid_view_unfixed);
                        resultsView.setAdapter(adapter);
                        progressBar.setVisibility(View.GONE);

                        // For groups, choosing depends on the pick_item extra rather than
                        // pickMode. A tap opens WrapperActivity with fragment_id 48, the negated
                        // group id (group 42 is sent as -42) and choose set. The answer comes back
                        // through onActivityResult with code 333.
                        if (getActivity().getIntent().getBooleanExtra("pick_item", false)) {
                            adapter.setListener(new DrawerItemListener() {
                                @Override
                                public void onItemClick(Attachment item, int position) {
                                    Group group = (Group)item;

                                    Intent intent = new Intent(getActivity(), WrapperActivity.class);
                                    intent.putExtra("fragment_id", 48);
                                    intent.putExtra("id", -group.getId());
                                    intent.putExtra("choose", true);

                                    startActivityForResult(intent, 333);
                                }

                                @Override
                                public void onItemLongClick(Attachment item, int position) {

                                }
                            });
                        }

                        if (itemList.getItems().size() > 0) {
                            SynonymStore.getInstance().onSynonymsUpdated(query);
                        } else {
                            showEmptyState();
                        }
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else if (mode == 3) { // videos
                (lastRequest = VkApi.videoApi().search(requestParams)).execute(new ApiCallback2() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                        resultsView.setAdapter(null);
                        hideEmptyState();
                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        Answers.getInstance().logSearch(new SearchEvent().putQuery("Videos"));
                        ItemList itemList = ItemList.from(response);
                        final VideoListAdapter videoAdapter = new VideoListAdapter(getActivity(), itemList.getItems(), 0L, 0);

                        // In pick mode a tap returns the video and finishes, while the item menu
                        // still opens the adapter's video menu. Outside pick mode no listener is
                        // set here.
                        if (pickMode) {
                            videoAdapter.setListener(new VideoListAdapter.ItemActionListener() {
                                @Override
                                public void onRefresh() {
                                }

                                @Override
                                public void onItemMenuClick(Attachment item, int position, View view) {
                                    videoAdapter.showVideoMenu((Video)item, view, position);
                                }

                                @Override
                                public void onItemClick(Attachment item, int position) {
                                    Intent intent = new Intent();
                                    intent.putExtra("video", (Video)item);
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                }
                            });
                        }

                        resultsView.setAdapter(videoAdapter);

                        progressBar.setVisibility(View.GONE);

                        if (itemList.getItems().size() > 0) {
                            SynonymStore.getInstance().onSynonymsUpdated(query);
                        } else {
                            showEmptyState();
                        }
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else if (mode == 2) { // goods
                (lastRequest = VkApi.marketApi().search(requestParams)).execute(new ApiCallback2() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                        resultsView.setAdapter(null);
                        hideEmptyState();
                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        Answers.getInstance().logSearch(new SearchEvent().putQuery("Goods"));
                        ItemList itemList = ItemList.from(response);
                        ItemListAdapter2 adapter = new ItemListAdapter2(getActivity(), itemList.getItems());

                        // Pick mode returns the tapped good as a one-element ArrayList under items
                        // and finishes.
                        if (pickMode) {
                            adapter.setListener(new DrawerItemListener() {
                                @Override
                                public void onItemClick(Attachment item, int position) {
                                    Intent data = new Intent();

                                    ArrayList<MarketItem> items = new ArrayList<MarketItem>();
                                    items.add((MarketItem)item);

                                    data.putExtra("items", items);

                                    getActivity().setResult(Activity.RESULT_OK, data);
                                    getActivity().finish();
                                }

                                @Override
                                public void onItemLongClick(Attachment item, int position) {

                                }
                            });
                        }

                        // Goods and audio show the empty state on no results but never pass the
                        // query to SynonymStore. The empty adapter is still set below.
                        if (itemList.getItems().size() == 0) {
                            showEmptyState();
                        }

                        adapter.setLayoutId(R.layout.good_item_grid_view_unfixed);
                        resultsView.setAdapter(adapter);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else if (mode == 5) { // wall
                (lastRequest = ownerId == null ? VkApi.newsfeedApi().search(requestParams) : VkApi.wallApi().search(requestParams)).execute(new ApiCallback2() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                        resultsView.setAdapter(null);
                        hideEmptyState();
                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        Answers.getInstance().logSearch(new SearchEvent().putQuery("Wall"));
                        ItemList itemList = null;

                        // Posts are parsed from the "response" object with WallPost.parseFeed,
                        // rather than with ItemList.from as the other modes do.
                        try { itemList = WallPost.parseFeed(response.json.getJSONObject("response")); } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final WallAdapter wallAdapter = new WallAdapter(getActivity(), itemList.getItems(), ((CommonUtils.getContentWidth(getActivity()))));

                        resultsView.setAdapter(wallAdapter);

                        wallAdapter.setItemListener(new WallAdapter.WallItemListener() {
                            @Override
                            public void onItemClick(WallPost item, int position) {
                                // A tap opens fragment_id 21 for the post's owner and post id. A
                                // reply also passes its own id as the comment to select. Any other
                                // post is first stored in ItemCache under wall_item_owner_post;
                                // for owner -5 and post 10 the key is wall_item_-5_10.
                                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                                intent.putExtra("fragment_id", 21);

                                if (item.getPostType().equals("reply")) {
                                    intent.putExtra("comment_id_to_select", item.getId()); // comment id
                                } else {
                                    String key = "wall_item_" + String.valueOf(item.getOwnerId()) + "_" + String.valueOf(item.getPostId());
                                    ItemCache.getInstance().getItemCache().put(key, item);
                                }

                                intent.putExtra("owner_id", item.getOwnerId());
                                intent.putExtra("item_id", item.getPostId());

                                startActivity(intent);
                            }

                            @Override
                            public void onOverflowClick(final WallPost item, final int position, View sourceView) {
                                // Both hide entries are always removed. Delete is shown only when
                                // AccountManager.findGroup finds a group for the negated owner id,
                                // so owner -5 looks up group 5.
                                PopupMenu popupMenu = new PopupMenu(getActivity(), sourceView);
                                popupMenu.inflate(R.menu.newsfeed_popup);

                                popupMenu.getMenu().findItem(R.id.hide_all_news).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.hide_this_item).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.delete).setVisible(AccountManager.findGroup(-item.getOwnerId()) != null);

                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item1) {
                                        // Each entry builds its helper fresh with the current
                                        // activity. Every click, whether matched or not, returns
                                        // true, so the menu treats it as handled.
                                        switch (item1.getItemId()) {
                                            case R.id.subscribe:
                                                new GroupJoiner(getActivity()).joinGroup(item.getOwnerId());
                                                break;
                                            case R.id.claim:
                                                new ReportDialog(getActivity(), 5, item.getOwnerId(), item.getPostId()).show();
                                                break;
                                            case R.id.link:
                                                new WallPostSharer(getActivity()).shareWallPost(item);
                                                break;
                                            case R.id.delete:
                                                // The post is removed from the adapter as soon as
                                                // deletion starts, without waiting for onDeleted,
                                                // which does nothing here.
                                                new WallItemActions(getActivity()).confirmDelete(item, position, new WallItemActions.DeleteListener() {
                                                    @Override
                                                    public void onDeleteStarted(WallPost item, int position) {
                                                        wallAdapter.removeItem((Attachment) item);
                                                    }

                                                    @Override
                                                    public void onDeleted(WallPost item, int position) {

                                                    }
                                                });
                                                break;
                                        }
                                        return true;
                                    }
                                });

                                popupMenu.show();
                            }
                        });

                        progressBar.setVisibility(View.GONE);

                        if (itemList.getItems().size() > 0) {
                            SynonymStore.getInstance().onSynonymsUpdated(query);
                        } else {
                            showEmptyState();
                        }
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else if (mode == 6) { // messages
                // peer_id from the activity's extras narrows the search to one conversation;
                // without it peerId is 0 and no peer_id is sent. owner comes from the same extras
                // (0 when missing) and is sent negated as group_id, so owner -30 becomes group_id
                // 30.
                final long peerId;

                if (getActivity().getIntent().getExtras().containsKey("peer_id")) {
                    peerId = getActivity().getIntent().getExtras().getLong("peer_id");

                    requestParams.put("peer_id", peerId);
                } else {
                    peerId = 0;
                }

                final long owner = getActivity().getIntent().getExtras().getLong("owner");

                requestParams.put("group_id", -owner);

                (lastRequest = VkApi.messagesApi().search(requestParams)).execute(new ApiCallback2() {
                    // These id lists belong to this callback object, which is created anew for
                    // every search, so ids never carry over from one query to the next.
                    ArrayList<Long> users = new ArrayList<>();
                    ArrayList<Long> groups = new ArrayList<>();

                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                        resultsView.setAdapter(null);
                        hideEmptyState();
                    }

                    @Override
                    public void onResult(final ApiResponse response) {
                        Answers.getInstance().logSearch(new SearchEvent().putQuery("Messages"));

                        // negative ids belong to groups
                        if (peerId < 0) {
                            groups.add(-peerId);
                        } else {
                            users.add(peerId);
                        }

                        // The page owner's id is sorted into the two lists the same way as the
                        // peer's. The current user is then added to users unconditionally.
                        if (owner < 0) {
                            groups.add(-owner);
                        } else {
                            users.add(owner);
                        }

                        users.add(AccountManager.getCurrentUser().getId());

                        ItemList itemList = ItemList.from(response);

                        final ArrayList<Dialog> list = new ArrayList<>();

                        // Each found message is wrapped in a Dialog. Every id it mentions (sender,
                        // chat, and member when non-zero) is added once to users or groups by its
                        // sign. For fromId -7, group 7 is added; for fromId 15, user 15 is added.
                        for (Object ob : itemList.getItems()) {
                            Dialog conversation = new Dialog();
                            Message2 message = (Message2)ob;

                            conversation.setMessage(message);

                            list.add(conversation);

                            long fromId = message.getFromId();
                            long chatId = message.getChatId();

                            if (fromId < 0) {
                                MessagesLoaderHelper.addUniqueId(groups, -fromId);
                            } else {
                                MessagesLoaderHelper.addUniqueId(users, fromId);
                            }

                            if (chatId < 0) {
                                MessagesLoaderHelper.addUniqueId(groups, -chatId);
                            } else {
                                MessagesLoaderHelper.addUniqueId(users, chatId);
                            }

                            if (message.getMemberId() != 0) {
                                if (message.getMemberId() < 0) {
                                    MessagesLoaderHelper.addUniqueId(groups, -message.getMemberId());
                                } else {
                                    MessagesLoaderHelper.addUniqueId(users, message.getMemberId());
                                }
                            }
                        }

                        // Both lists go out in one execute call. Profiles are joined to the
                        // messages and the list is shown only when its answer arrives, so the
                        // progress bar stays visible until then.
                        RequestParams usersParams = new RequestParams();
                        usersParams.put("users", CommonUtils.joinIds(users));
                        usersParams.put("groups", CommonUtils.joinIds(groups));

                        (lastRequest = VkApi.executeApi().getUsersAndGroups(usersParams)).execute(new ApiCallback() {
                            @Override
                            public void onResult(ApiResponse response2) {
                                ProfileList profileList = ProfileList.fromHolder(response2);

                                for (Dialog conversation : list) {
                                    // Profiles are looked up by id. The sender is found by chat
                                    // id. The owner is found by chat id for chat messages, by the
                                    // page owner's id when that is negative, and otherwise by the
                                    // message's fromId. A missing sender is only logged, and the
                                    // full profile list is attached only when an owner was found.
                                    Attachment sender = (Attachment) profileList.getItemsById().get(conversation.getMessage().getChatId());

                                    if (sender == null) {
                                        AdminLog.logInfo("Trying to get users and groups again");
                                    }

                                    conversation.getMessage().setSender(sender);

                                    if (conversation.getMessage().isChat()) {
                                        conversation.getMessage().setOwner((Attachment) profileList.getItemsById().get(conversation.getMessage().getChatId()));
                                    } else {
                                        if (owner < 0) {
                                            conversation.getMessage().setOwner((Attachment) profileList.getItemsById().get(owner));
                                        } else {
                                            conversation.getMessage().setOwner((Attachment) profileList.getItemsById().get(conversation.getMessage().getFromId()));
                                        }
                                    }

                                    if (conversation.getMessage().getOwner() != null)
                                        conversation.getMessage().setProfiles(profileList);
                                }

                                // DialogsAdapter gets the page owner. A tap opens the conversation
                                // through ConversationFragment.openFromItem at the tapped
                                // message's id; the other dialog actions do nothing here.
                                final ItemListAdapter adapter = new DialogsAdapter(getActivity(), new ArrayList<Attachment>(list), owner);
                                adapter.setListener(new DialogsAdapter.DialogActionListener() {
                                    @Override
                                    public void onChannelClick() {

                                    }

                                    @Override
                                    public void onOpenSpyMode(Dialog dialog) {

                                    }

                                    @Override
                                    public void onSearch(Dialog dialog) {

                                    }

                                    @Override
                                    public void onShowAttachments(Dialog dialog) {

                                    }

                                    @Override
                                    public void onItemLongPress(Dialog dialog) {

                                    }

                                    @Override
                                    public void onItemClick(Attachment item, int position) {
                                        ConversationFragment.openFromItem(getActivity(), item, owner, false, ((Dialog)item).getMessage().getId());

                                    }

                                    @Override
                                    public void onAddToHomescreen(Dialog dialog) {

                                    }

                                });

                                resultsView.setAdapter(adapter);
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        // This check runs right after the profile lookup is started, not when it
                        // returns, so an empty search still sends the lookup request.
                        if (itemList.getItems().size() <= 0) {
                            showEmptyState();
                        }
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else if (mode == 4) { // documents
                (lastRequest = VkApi.docsApi().search(requestParams)).execute(new ApiCallback2() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                        resultsView.setAdapter(null);
                        hideEmptyState();
                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        Answers.getInstance().logSearch(new SearchEvent().putQuery("Documents"));
                        ItemList itemList = ItemList.from(response);
                        final DocumentListAdapter docAdapter = new DocumentListAdapter(getActivity(), itemList.getItems());
                        resultsView.setAdapter(docAdapter);
                        progressBar.setVisibility(View.GONE);

                        // Pick mode returns the tapped document under doc and finishes; the item
                        // menu still opens the adapter's own menu.
                        if (pickMode) {
                            docAdapter.setListener(new DocumentListAdapter.MenuActionListener() {
                                @Override
                                public void onItemMenu(Attachment attachment, int position, View source) {
                                    docAdapter.showItemMenu(attachment, source, position);
                                }

                                @Override
                                public void onItemClick(Attachment attachment, int position) {
                                    Intent intent = new Intent();
                                    intent.putExtra("doc", (DocumentAttachment)attachment);
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                }
                            });
                        }

                        if (itemList.getItems().size() > 0) {
                            SynonymStore.getInstance().onSynonymsUpdated(query);
                        } else {
                            showEmptyState();
                        }
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }
                });

            } else if (mode == 7) { // audio
                (lastRequest = VkApi.executeApi().searchAudio(requestParams)).execute(new ApiCallback2() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                        resultsView.setAdapter(null);
                        hideEmptyState();
                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        Answers.getInstance().logSearch(new SearchEvent().putQuery("Audio"));
                        ItemList itemList = ItemList.from(response);
                        final ItemListAdapter audioAdapter = new AudioListAdapter(getActivity(), itemList.getItems());
                        resultsView.setAdapter(audioAdapter);
                        progressBar.setVisibility(View.GONE);

                        // Pick mode returns the tapped track under audio and finishes; outside
                        // pick mode no click listener is set here.
                        if (pickMode) {
                            audioAdapter.setListener(new ItemListAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(Attachment attachment, int position) {
                                    Intent data = new Intent();
                                    data.putExtra("audio", (Audio)attachment);
                                    getActivity().setResult(Activity.RESULT_OK, data);
                                    getActivity().finish();
                                }
                            });
                        }

                        if (itemList.getItems().size() == 0) {
                            showEmptyState();
                        }
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        showEmptyState();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Fades the layout to full opacity over 220 ms and sets alpha to 1 when the animation ends. It
     * is called from every failure callback and on empty results, so a failed request and an empty
     * answer look the same.
     */
    private void showEmptyState() {
        emptyStateLayout.animate().alpha(1).setDuration(220).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                emptyStateLayout.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    /**
     * Lets the host learn when onCreateView has finished building the views.
     */
    public interface ReadyListener {
        void onReady();
    }

    /**
     * Works before or after the view exists. Before, onCreateView hides the sheet because ownerId
     * is set; after, the sheet is hidden here. It affects only later searches, which read ownerId
     * for owner_id, the wall method and the result count.
     */
    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
        if (bottomSheet != null) {
            bottomSheet.setVisibility(View.GONE);
        }
    }
}
