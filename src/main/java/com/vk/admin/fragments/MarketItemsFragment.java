/*
 * Shows one owner's market goods in a grid, with that owner's albums as a header row, and keeps
 * the screen in step with local broadcasts about items and albums. setupViews reads the owner id
 * and choose flag from the arguments and reuses a MarketInfo from ItemCache under cacheKey() when
 * one is stored; loadData fetches it when absent or on refresh. showItems builds the adapter once,
 * wiring the album header and the community-admin FAB menu, and later calls only notify it.
 * loadMore moves queued goods into the list and, on code 4, has loadItemsPage request a page of
 * 200. In choose mode a tapped good or long-pressed album ends the host activity with it as the
 * result.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.SearchActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.ItemListAdapter2;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.ads.details.MarketInfo;
import com.vk.admin.cache.AppStorage;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DrawerItemListener;
import com.vk.admin.utils.ViewAnimations;
import com.vk.admin.views.AlbumView;
import com.vk.admin.views.FABSubmenu;
import com.vk.admin.views.MyTextView;
import com.vk.admin.views.SearchView;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * Shared state is marketData, which every listener, receiver and loader reads; most paths return
 * early or do nothing while it is null.
 */
public class MarketItemsFragment extends BaseFragment
{
	protected ProgressBar progressBar;
	protected ViewGroup emptyStateLayout;
	protected RecyclerView recyclerView;
	protected SwipeRefreshLayout refreshLayout;
	protected SearchView searchView;
	protected FloatingActionButton fab;
	protected FABSubmenu fabSubmenu;
	
	/**
	 * Null until the cache or the first API response supplies it. Later refreshes copy into this
	 * same object with copyFrom, so the instance stored in ItemCache is the one that gets updated.
	 */
	private MarketInfo marketData;
	/**
	 * Inflated with no parent because the adapter shows it as a header row, so the albums scroll
	 * together with the goods.
	 */
	private View albumsView;
	private ViewGroup albumsLayout, albumsContainer;
	/**
	 * Replaces the LinearLayoutManager set in onCreateView; its column count comes from a resource
	 * and the span lookup in showItems depends on it.
	 */
	private GridLayoutManager gridLayoutManager;
	private MyTextView allGoodsTitle;
	
	private BroadcastReceiver marketReceiver;
	/**
	 * Edits marketData's album list when an album broadcast names this owner, then redraws the
	 * strip. It is a field initializer so the object exists before setupViews registers it and
	 * onDestroy unregisters it.
	 */
	private BroadcastReceiver albumReceiver = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (marketData == null)
				return;
			
			String action = intent.getStringExtra("action");
			MarketAlbum album = intent.getParcelableExtra("item");
			// Owner ids follow a sign rule: a community's id is negated and a user's is kept, so
			// group 42 becomes -42 and is compared with album.getOwnerId(). Any other owner type
			// leaves 0.
			long ownerId = 0;
			
			if (marketData.getOwner() instanceof Group)
			{
				ownerId = -((Group) marketData.getOwner()).getId();
			}else if (marketData.getOwner() instanceof UserProfile)
			{
				ownerId = ((UserProfile) marketData.getOwner()).getId();
			}
			
			if (album.getOwnerId() == ownerId)
			{
				if (action.equalsIgnoreCase("com.vk.admin.broadcast.marketalbum.albumcreated"))
				{
					if (marketData != null)
					{
						// Called before the album list is read here; the other two branches
						// instead check getAlbums() and its list for null.
						marketData.ensureAlbums();
						try {
							// A created album whose id is already listed is ignored, so a repeated
							// broadcast does not add it twice; otherwise it goes to index 0, the
							// front of the strip.
							for (Attachment a : marketData.getAlbums().getList())
							{
								MarketAlbum albumItem = (MarketAlbum) a;
								if (albumItem.getAlbumId() == album.getAlbumId())
									return;
							}
							marketData.getAlbums().getList().add(0, album);
							albumsContainer.removeAllViews();
							showAlbums();
						} catch (ConcurrentModificationException e) {
							e.printStackTrace();
						}
					}
				} else if (action.equalsIgnoreCase("com.vk.admin.broadcast.marketalbum.albumedited"))
				{
					if (marketData != null && marketData.getAlbums() != null && marketData.getAlbums().getList() != null)
					{
						// An edited album replaces the entry with the same id at the same index,
						// so its place in the strip is kept; only the first match is handled.
						for (int i = 0; i < marketData.getAlbums().getList().size(); ++i)
						{
							MarketAlbum albumItem = (MarketAlbum) marketData.getAlbums().getList().get(i);
							if (album.getAlbumId() == albumItem.getAlbumId())
							{
								marketData.getAlbums().getList().remove(i);
								marketData.getAlbums().getList().add(i, album);
								albumsContainer.removeAllViews();
								showAlbums();
								return;
							}
						}
					}
				}else if (action.equalsIgnoreCase("com.vk.admin.broadcast.market.itemdeleted"))
				{
					// The album whose id matches is removed from the list and the strip is
					// rebuilt.
					if (marketData != null && marketData.getAlbums() != null && marketData.getAlbums().getList() != null)
					{
						for (int i = 0; i < marketData.getAlbums().getList().size(); ++i)
						{
							MarketAlbum albumItem = (MarketAlbum) marketData.getAlbums().getList().get(i);
							if (album.getAlbumId() == albumItem.getAlbumId())
							{
								marketData.getAlbums().getList().remove(i);
								albumsContainer.removeAllViews();
								showAlbums();
								return;
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Read from the "id" argument and used as given in cacheKey() and in request parameters.
	 */
	private long ownerId;
	/**
	 * Set from the "choose" argument; when true, taps return a selection to the caller instead of
	 * only browsing.
	 */
	private boolean chooseMode = false;
	
	/**
	 * Request 333 covers album screens and search: an OK result with data is passed up to this
	 * activity's caller and the activity finishes, so a pick made in a child screen completes the
	 * choose flow. Request 12312 is the editor opened with closeAfter, and cancelling it finishes
	 * this screen too.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		AdminLog.logInfo("GroupFragment: onActivityResult " + String.valueOf(requestCode));
		if (requestCode == 333)
		{
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		} else if (requestCode == 12312)
		{
			if (resultCode == Activity.RESULT_CANCELED)
				getActivity().finish();
		} 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_wall, container, false);
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		CommonUtils.tintProgressBar(progressBar);
		emptyStateLayout = (ViewGroup) rootView.findViewById(R.id.empty_state_layout);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		
		ViewGroup main = (ViewGroup) rootView.findViewById(R.id.main_container);
		fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
		ViewGroup mainContainer = (ViewGroup) rootView.findViewById(R.id.main_layout);
		((ViewGroup) fab.getParent()).removeView(fab);
		// The layout's own FAB is detached, and a container holding a FAB and its submenu is added
		// to main_layout; fab is re-bound to the new button below.
		View fabCont = LayoutInflater.from(getActivity()).inflate(R.layout.fab_with_subfabs, mainContainer, false);
		mainContainer.addView(fabCont);
		
		View sidebar = rootView.findViewById(R.id.sidebar);
		if (sidebar != null)
		    sidebar.setVisibility(View.GONE);
		
		// While the bottom panel is showing, the container's bottom padding grows by 48dp so the
		// FAB sits above the panel.
		if (((BaseActivity) getActivity()).getBottomPanel().updateVisibility()) {
			fabCont.setPadding(fabCont.getPaddingLeft(), fabCont.getPaddingTop(), fabCont.getPaddingRight(), fabCont.getPaddingBottom() + CommonUtils.dpToPx(48.0F));
		}
		
		fab = (FloatingActionButton) fabCont.findViewById(R.id.fab);
		// Stays hidden until showItems finds a community owner with admin level above 1.
		fab.setVisibility(View.GONE);
		CommonUtils.tintFab(fab);
		fabSubmenu = (FABSubmenu) fabCont.findViewById(R.id.fab_submenu);
		
		searchView = (SearchView) rootView.findViewById(R.id.search_view);
		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
		// Only temporary: setupViews swaps in the grid manager.
		LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(llm);
		refreshLayout.setColorSchemeResources(AppStorage.primaryColors);
		// Pull-to-refresh calls loadData(true), which always sends a request, even when marketData
		// exists.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadData(true);
			}
		});
		
		toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		CommonUtils.applyToolbarStyleToView(rootView, this);
		((BaseActivity) getActivity()).setSearchView(searchView);
		
		inflateToolbarMenu(R.menu.search);
		
		toolbar.setTitle(getString(R.string.goods));
		((BaseActivity) getActivity()).setToolbar((Toolbar) rootView.findViewById(R.id.toolbar));
		
		// Runs last because it needs searchView, recyclerView, refreshLayout and progressBar
		// assigned above, and it starts the first load.
		setupViews(rootView, inflater, savedInstanceState);
		
		return rootView;
	}
	
	@Override
	public void onDestroy()
	{
		// Both receivers are unregistered here; any exception while doing so is logged instead of
		// thrown.
		super.onDestroy();
		try
		{
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(albumReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(marketReceiver);
	    } catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.copy_link:
			// Copies the owner's profile address, built with a club prefix for a community and an
			// id prefix for a user. Nothing is copied while marketData is null.
			if (marketData != null)
			{
				if (marketData.getOwner() instanceof Group)
					CommonUtils.copyToClipboard("https://vk.com/club" + ((Group) marketData.getOwner()).getId());
				if (marketData.getOwner() instanceof UserProfile)
					CommonUtils.copyToClipboard("https://vk.com/id" + String.valueOf(((UserProfile) marketData.getOwner()).getId()));
			}
			break;
		case R.id.search:
			searchView.show();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Rebuilds the whole strip on each call. A null or empty album list hides the block; otherwise
	 * one AlbumView is added per album, in list order. marketData and the header views must
	 * already be set.
	 */
	private void showAlbums()
	{
		if (marketData.getAlbums() != null && marketData.getAlbums().getList().size() > 0)
		{
			albumsLayout.setVisibility(View.VISIBLE);
			albumsContainer.removeAllViews();
			
			for (int i = 0; i < marketData.getAlbums().getList().size(); ++i)
			{
				MarketAlbum album = (MarketAlbum) marketData.getAlbums().getList().get(i);
				AlbumView av = new AlbumView(getActivity(), album);
				// A click opens the album screen (fragment_id 5) for request 333 and passes the
				// choose flag, so a pick made inside the album reaches onActivityResult.
				av.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(getActivity(), WrapperActivity.class);
						intent.putExtra("fragment_id", 5);
						intent.putExtra("owner_id", album.getOwnerId());
						intent.putExtra("album_id", album.getAlbumId());
						intent.putExtra("title", album.getAlbumTitle());
						intent.putExtra("album", album);
						
						intent.putExtra("choose", chooseMode);
						intent.putExtra("request_code", requestCode);
						// For a community, is_admin means admin level above 1; for a user, it is
						// true only when this fragment's ownerId equals the user's id. For
						// example, user 7 viewed with ownerId 7 gives true.
						intent.putExtra("is_admin", marketData.getOwner() instanceof Group ? ((Group) marketData.getOwner()).getAdminLevel() > 1 : marketData.getOwner() instanceof UserProfile && ownerId == ((UserProfile) marketData.getOwner()).getId());
						
						startActivityForResult(intent, 333);
					}
				});
				
				// In choose mode a long press returns the album itself as the result and finishes
				// the activity.
				if (chooseMode) {
					av.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("album", album);
							getActivity().setResult(Activity.RESULT_OK, intent);
							getActivity().finish();
							return true;
						}
					});
				}
				
				albumsContainer.addView(av);
			}
			
			// The hint toast appears on every rebuild in choose mode, 72dp below the top.
			if (chooseMode)
			{
				Toast toast = Toast.makeText(getActivity(), R.string.long_click_to_attach_album, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, CommonUtils.dpToPx(72.0F));
				toast.show();
			}
		} else {
			albumsLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The first call builds the adapter over marketData's goods list; later calls only notify it
	 * and redraw the albums. The empty state is updated either way.
	 */
	private void showItems()
	{
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is built on the goods list itself; loadMore and loadItemsPage grow that
			// list through getGoods().addItems with recyclerView, so new goods show up in this
			// adapter.
			final ItemListAdapter2 adapter = new ItemListAdapter2(getActivity(), marketData.getGoods().getItems());
			adapter.setHasStableIds(false);
			adapter.setLayoutId(R.layout.good_item_grid_view_unfixed);
			
			if (chooseMode)
			{
				// A tap returns a one-element ArrayList under "items" and finishes the activity.
				adapter.setListener(new DrawerItemListener() {

					@Override
					public void onItemClick(Attachment attachment, int position) {
						Intent intent = new Intent();
						ArrayList<MarketItem> selectedItems = new ArrayList<MarketItem>();
						selectedItems.add((MarketItem) attachment);
						intent.putExtra("items", selectedItems);
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					}

					@Override
					public void onItemLongClick(Attachment attachment, int position) {
						
					}
				});
			}
			
			// The header, and any position the adapter calls special, takes the full row. With 2
			// columns the header spans 2 and each good spans 1.
			adapter.setHeaderView(albumsView);
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return adapter.isSpecialItem(position) ?
							gridLayoutManager.getSpanCount() : 1;
			    }
			});
			
			// Only a community owner can turn the panel on. This local ownerId shadows the field
			// and holds the negated group id; for a user owner the FAB stays hidden.
			boolean showCreateItemPanel = false;
			long ownerId = 0;
			adapter.setHost(this);
			recyclerView.setAdapter(adapter);
			
			if (marketData.getOwner() instanceof Group) {
				ownerId = -((Group) marketData.getOwner()).getId();
				showCreateItemPanel = ((Group) marketData.getOwner()).getAdminLevel() > 1;
			}
			
			showAlbums();
			
			if (showCreateItemPanel)
			{
				// Opens the submenu on ACTION_DOWN and consumes every touch event by returning
				// true.
				fab.setOnTouchListener(new View.OnTouchListener()
				{
					
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							fabSubmenu.open(fab);
						}
						return true;
					}
				});
				
				final boolean isAdmin = showCreateItemPanel;
				final long groupId = ownerId;
				// A new album opens fragment 19 without a request code, with a random item_id and
				// the community's signed id as owner_id.
				fabSubmenu.addItem(getString(R.string.new_album), R.drawable.ic_add_to_photos_white_24dp, -7829368, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), WrapperActivity.class);
						intent.putExtra("owner_id", groupId);
						intent.putExtra("item_id", (long) CommonUtils.randomInRange(0, 2147483646));
						intent.putExtra("is_admin", isAdmin);
						intent.putExtra("fragment_id", 19);
						startActivity(intent);
						fabSubmenu.close(fab);
					}
				});
				
				// A new item opens the editor with closeAfter false, so it uses request code 0 and
				// leaving it never finishes this screen.
				fabSubmenu.addItem(getString(R.string.new_item), R.drawable.ic_add_shopping_cart_white_24dp, -6710887, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openEditor(groupId, false);
						fabSubmenu.close(fab);
					}
				});
				
				fabSubmenu.setVisibility(View.VISIBLE);
				fab.setVisibility(View.VISIBLE);
			}else {
				fab.setVisibility(View.GONE);
			}
		} else {
			recyclerView.getAdapter().notifyDataSetChanged();
			showAlbums();
		}
		
		updateEmptyState();
		afterItemsShown();
	}
	
	@Override
	public boolean onCloseRequested()
	{
		// Dropping this owner's cached MarketInfo means the next opening of the screen fetches it
		// again.
		ItemCache.getInstance().getItemCache().remove(cacheKey());
		return true;
	}
	
	/**
	 * Endless-scroll state, updated only by the scroll listener in setupViews.
	 */
	int firstVisibleItem, visibleItemCount, totalItemCount;
	private int previousTotal = 0; // The total number of items in the dataset after the last load
	/**
	 * Starting at true makes the first scroll wait until the item count exceeds previousTotal,
	 * which begins at 0.
	 */
	private boolean loading = true; // True if we are still waiting for the last set of data to load.

    private int visibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.

	/**
	 * Always 0, so the page offset in loadMore equals the number of goods already held.
	 */
	public int getOffset() {
		return 0;
	}
	
	/**
	 * Asks the goods model to add up to count items to the list. For example, with 150 goods held,
	 * a code-4 result requests 200 more starting at offset 150. When the list is empty the "all
	 * goods" title is hidden, and the empty state is refreshed on every call.
	 */
	public void loadMore(int count) {
		int addResult = marketData.getGoods().addItems(recyclerView, count, 1);
		AdminLog.logInfo("Items addition result: " + String.valueOf(addResult));
		// result 4 means the next page has to be requested
		if (addResult == 4)
		{
			RequestParams params = new RequestParams();
			// ownerId is already an owner id: negative for a community, as callers pass it.
			params.put("owner_id", ownerId);
			params.put("count", 200);
			params.put("offset", marketData.getGoods().getItems().size() - getOffset());
			
			loadItemsPage(params);
		}
		
		if (marketData.getGoods().getItems().size() == getOffset())
			allGoodsTitle.setVisibility(View.GONE);
		updateEmptyState();
	}
	
	@Override
	public void onLoadingChanged(boolean loading) {}
	
	/**
	 * One key per owner, for example "market_items_page_-42" for community 42. It serves as the
	 * ItemCache key, as the loadData request key, and as this screen's identity in close intents.
	 */
	public String cacheKey()
	{
		return "market_items_page_" + String.valueOf(ownerId);
	}
	
	/**
	 * Fetches when there is no data or on refresh; otherwise it only shows the cached data. The
	 * first response is stored in ItemCache together with its album list under a separate key, and
	 * later responses are copied into the existing object.
	 */
	private void loadData(boolean refresh)
	{
		if (marketData == null || refresh)
		{
			ApiCallback2 callback = new ApiCallback2()
			{
				
				@Override
				public void onResult(ApiResponse response)
				{
					try
				    {
						MarketInfo marketInfo = MarketInfo.fromWrapper(response);
						if (marketData == null)
						{
							marketData = marketInfo;
							String key = cacheKey();
							ItemCache.getInstance().getItemCache().put(key, marketData);
							ItemCache.getInstance().getItemCache().put("market_albums_list_" + String.valueOf(ownerId), marketData.getAlbums());
						}else {
							marketData.copyFrom(marketInfo);
						}
						
						showItems();
						// Fills the first 50 goods right after the adapter exists, which may in
						// turn request the next page.
						loadMore(50);

						progressBar.setVisibility(View.GONE);
						refreshLayout.setRefreshing(false);
				    } catch (Exception e)
					{
						// A failure while parsing or showing is only logged, and the spinners keep
						// their current state.
						e.printStackTrace();
					}
				}
				
				@Override
				public void onStart()
				{
					refreshLayout.setRefreshing(true);
				}
				
				@Override
				public void onNetworkFailure(CaptchaDialog errorDialog)
				{
					progressBar.setVisibility(View.GONE);
					refreshLayout.setRefreshing(false);
				}
				
				@Override
				public void onApiFailure(ApiError errorResponse)
				{
					progressBar.setVisibility(View.GONE);
					refreshLayout.setRefreshing(false);
				}
			};
			
			String methodKey = cacheKey();
			// If a request is already registered under this key, the callback is attached to it
			// instead of sending a second request, and the progress bar is shown while it runs.
			if (VkApi.getRequest(methodKey) == null)
			{
				RequestParams params = new RequestParams();
				params.put("id", ownerId);
				VkApi.executeApi().getMarketItems(params).execute(methodKey, callback);
			}else {
				VkApi.getRequest(methodKey).addCallback(callback);
				progressBar.setVisibility(View.VISIBLE);
			}
		}else {
			showItems();
		}
	}
	
	/**
	 * Order matters: arguments and the cache are read first, then search, header and grid are set
	 * up, then loadData starts, and only then are the receivers registered. The "new_item" flag is
	 * handled last.
	 */
	protected void setupViews(View rootView, LayoutInflater inflater, Bundle savedInstanceState)
	{
		if (getArguments() != null)
		{
			// getLong returns 0 when "id" is absent.
			ownerId = getArguments().getLong("id");
			chooseMode = getArguments().getBoolean("choose", false);
			
			String key = cacheKey();
			if (ItemCache.getInstance().getItemCache().containsKey(key))
				marketData = (MarketInfo) ItemCache.getInstance().getItemCache().get(key);
		}
		
		searchView.setMode(2);
		searchView.resetMargins();
		searchView.setHideOnShadowTouch(true);
		searchView.setHint(getString(R.string.search_goods));
		searchView.setGlobalSearchButtonVisible(false);
		searchView.addListener(new SearchView.SearchViewListener() {
			
			@Override
			public void onTextChanged2(CharSequence newText) {
				
			}
			
			@Override
			public void onQuerySubmit(String query) {
				if (marketData != null) {
					Intent intent = new Intent(getActivity(), SearchActivity.class);
					intent.putExtra("q", query);
					if (marketData.getOwner() instanceof Group) {
						intent.putExtra("owner_id", -((Group) marketData.getOwner()).getId());
					}
					
					if (marketData.getOwner() instanceof UserProfile) {
						intent.putExtra("owner_id", ((UserProfile) marketData.getOwner()).getId());
					}
					intent.putExtra("local_mode_num", 2);
					intent.putExtra("choose", chooseMode);
					startActivityForResult(intent, 333);
					searchView.hide();
				}
			}
			
			@Override
			public void onOpen() {
				
			}
			
			@Override
			public void onClose() {
				
			}
		});
		searchView.applyActionBarStyle();
		searchView.getMenuButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchView.hide();
			}
		});
		
		albumsView = inflater.inflate(R.layout.market_item_fragment_albums_view, null);
		
		albumsContainer = (ViewGroup) albumsView.findViewById(R.id.albums_container);
		albumsLayout = (ViewGroup) albumsView.findViewById(R.id.albums_layout);
		allGoodsTitle = (MyTextView) albumsView.findViewById(R.id.all_goods_title);
		
		gridLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.market_item_fragment_columns_count));
		recyclerView.setLayoutManager(gridLayoutManager);
		// Fires when fewer than visibleThreshold items remain below the first visible one. For
		// example, total 52, visible 8 and first 40 gives 44 <= 45, which triggers loadMore(50).
		// loading then waits until the item count grows again.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
	        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
	        {
	            super.onScrolled(recyclerView, dx, dy);

	            visibleItemCount = MarketItemsFragment.this.recyclerView.getChildCount();
	            totalItemCount = gridLayoutManager.getItemCount();
	            firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

	            if (loading) {
	                if (totalItemCount > previousTotal) {
	                    loading = false;
	                    previousTotal = totalItemCount;
	                }
	            }
	            if (!loading && (totalItemCount - visibleItemCount)
	                    <= (firstVisibleItem + visibleThreshold)) {
	                // Skips adding items while the loadData request for this owner is still
	                // registered, because that response calls loadMore itself. The page-request
	                // key is not checked here.
	                if (VkApi.getRequest(cacheKey()) == null)
	                {
	                	loadMore(50);
	                }
	                loading = true;
	            }
	        }
		});

        loadData(false);
		
		// Unregisters any previous receiver in case setupViews runs again on this instance, so
		// only one stays registered.
		if (marketReceiver != null)
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(marketReceiver);
		// Handles item broadcasts for this owner only. Any match sets RESULT_OK on the activity so
		// its caller can see that something changed.
		marketReceiver = new BroadcastReceiver()
		{
			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (marketData == null)
					return;
				
				String action = intent.getStringExtra("action");
				MarketItem item = intent.getParcelableExtra("item");
				
				if (action == null || item == null)
					return;
				
				long ownerId = 0;
				
				if (marketData.getOwner() instanceof Group)
				{
					ownerId = -((Group) marketData.getOwner()).getId();
				}else if (marketData.getOwner() instanceof UserProfile)
				{
					ownerId = ((UserProfile) marketData.getOwner()).getId();
				}
				
				if (item.getOwnerId() == ownerId)
				{
					getActivity().setResult(Activity.RESULT_OK);
					if (action.equalsIgnoreCase("com.vk.admin.broadcast.market.itemedited"))
					{
						if (item != null && marketData != null && marketData.getGoods() != null && marketData.getGoods().getItems() != null)
					    {
							// The index found in the goods list is passed straight to the adapter
							// as its position: the edited item is removed there and reinserted at
							// the same spot.
							for (int i = 0; i < marketData.getGoods().getItems().size(); ++i)
							{
									Attachment attachment = (Attachment) marketData.getGoods().getItems().get(i);
									if (!(attachment instanceof MarketItem))
										continue;
									
									MarketItem itemItem = (MarketItem) attachment;
									if (item.getId() == itemItem.getId())
									{
										if (recyclerView.getAdapter() != null) {
											((ItemListAdapter2) recyclerView.getAdapter()).removeItemAt(i);
											((ItemListAdapter2) recyclerView.getAdapter()).insertItem(item, i);
										}
										return;
									}
							}
					    }
					} else if (action.equalsIgnoreCase("com.vk.admin.broadcast.market.itemcreated"))
					{
						// A new item goes to position 1 when position 0 is the album header,
						// otherwise to 0, so it shows first among the goods.
						if (recyclerView.getAdapter() != null) {
							((ItemListAdapter2) recyclerView.getAdapter()).insertItem(item, ((ItemListAdapter2) recyclerView.getAdapter()).isSpecialItem(0) ? 1 : 0);
							recyclerView.getAdapter().notifyDataSetChanged();
						}
						updateEmptyState();
					} else if (action.equalsIgnoreCase("com.vk.admin.broadcast.market.itemdeleted"))
					{
						// Only the first good with a matching id is removed, then the empty state
						// is rechecked.
						for (int i = 0; i < marketData.getGoods().getItems().size(); ++i)
						{
							Attachment attachment = (Attachment) marketData.getGoods().getItems().get(i);
							if (!(attachment instanceof MarketItem))
								continue;
							MarketItem itemItem = (MarketItem) attachment;
							if (item.getId() == itemItem.getId())
							{
								if (recyclerView.getAdapter() != null) {
									((ItemListAdapter2) recyclerView.getAdapter()).removeItemAt(i);
								}
								break;
						    }
						}
						updateEmptyState();
					}
				}
			}
		};
		// Each filter matches a single intent action; the kind of change travels in the "action"
		// extra, which the receivers compare.
		IntentFilter marketFiter = new IntentFilter("com.vk.admin.broadcast.market");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(marketReceiver, marketFiter);
		
		IntentFilter albumFilter = new IntentFilter("com.vk.admin.broadcast.marketalbum");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(albumReceiver, albumFilter);
		
		// Opens the editor at once with closeAfter true. The flag is removed from the arguments so
		// a recreated view does not open it again.
		if (getArguments().getBoolean("new_item", false)) {
			getArguments().remove("new_item");
			openEditor(ownerId, true);
		}
	}
	
	/**
	 * Does nothing until an adapter exists. With zero adapter items it fades the empty layout in
	 * and sets its text; otherwise it fades the layout out.
	 */
	public void updateEmptyState() {
		if (recyclerView != null && recyclerView.getAdapter() != null)
		{
			if (recyclerView.getAdapter().getItemCount() == 0)
			{
				ViewAnimations.fadeTo(emptyStateLayout, 1.0F);
				((TextView) emptyStateLayout.findViewById(R.id.empty_state_text)).setText(R.string.no_data);
			}else {
				ViewAnimations.fadeTo(emptyStateLayout, 0.0F);
			}
		}
	}
	
	@Override
	public boolean isCloseRequestFor(Intent closeIntent)
	{
		// Pairs with putIdentityExtras: a close intent matches only when its "id" extra equals
		// this owner's cacheKey().
		String _id = closeIntent.getStringExtra("id");
		return (_id != null && _id.equals(cacheKey()));
	}
	
	@Override
	public void putIdentityExtras(Intent intent)
	{
		super.putIdentityExtras(intent);
		intent.putExtra("id", cacheKey());
	}
	
	/**
	 * Appends one fetched page to the goods queue, then moves up to 50 of the queued goods into
	 * the list.
	 */
	public void loadItemsPage(RequestParams params)
	{	
		ApiCallback2 callback = new ApiCallback2()
		{
			
			@Override
			public void onResult(ApiResponse response)
			{
				try
			    {		
					ItemList itemsList = ItemList.fromResponse(response);
					marketData.getGoods().getQueue().addAll(itemsList.getItems());
					marketData.getGoods().addItems(recyclerView, 50, 1);

					progressBar.setVisibility(View.GONE);
			    } catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onStart()
			{
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onNetworkFailure(CaptchaDialog errorDialog)
			{
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onApiFailure(ApiError errorResponse)
			{
				progressBar.setVisibility(View.GONE);
			}
		};
		
		String methodKey = cacheKey() + "_goods";
		// Uses its own key apart from loadData, so a page request only attaches its callback to
		// another running page request.
		if (VkApi.getRequest(methodKey) == null)
		{
			// Parameters come from loadMore: the signed owner id, count 200, and the current goods
			// count as offset.
			VkApi.marketApi().get(params).execute(methodKey, callback);
		}else {
			VkApi.getRequest(methodKey).addCallback(callback);
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Editor screen is fragment 7 with a random item_id. closeAfter selects request code 12312, so
	 * cancelling finishes this screen through onActivityResult; otherwise the code is 0.
	 */
	private void openEditor(long ownerId, boolean closeAfter) {
		Intent intent = new Intent(getActivity(), WrapperActivity.class);
		intent.putExtra("owner_id", ownerId);
		intent.putExtra("immediate", closeAfter);
		intent.putExtra("item_id", (long) CommonUtils.randomInRange(0, 2147483646));
		intent.putExtra("fragment_id", 7);
		startActivityForResult(intent, closeAfter ? 12312 : 0);
	}
	
	/**
	 * Empty; showItems calls it as its last step.
	 */
	private void afterItemsShown() {}
}
