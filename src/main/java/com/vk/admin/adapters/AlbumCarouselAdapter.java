/*
 * Binds a list of photo albums, each row showing a title, a photo count and a horizontal grid of
 * thumbnails that loads more photos as the user scrolls toward its end. Albums and their first
 * photo pages come from a PhotoListResponse indexed by position. Each row owns a PhotoGridAdapter
 * over that album's photo list, and paging requests append to the same list before refreshing the
 * grid. Negative album ids go through a different photos method and hide the overflow button.
 * Clicks open the photo viewer, the album screen or the registered overflow listener.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.PhotoViewerActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.ads.details.PhotoListResponse;
import com.vk.admin.attachments.Album;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DrawerItemListener;
import com.vk.admin.utils.PluralFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlbumCarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Entries are keyed by album id; removeItem drops one and clearCache empties the map.
     */
    Map<Long, PhotoGridAdapter> itemCache = new HashMap<>();
    PhotoListResponse dataSource;
    Context context;
    /**
     * Formats the subtitle's photo count using the "photos_" plural prefix.
     */
    PluralFormatter imageLoader;
    private PhotoAlbumAdapter.OnPhotoOverflowListener listener;
    private int expandedHeight;
    private int collapsedHeight;

    public AlbumCarouselAdapter(Context context, PhotoListResponse dataList) {
        dataSource = dataList;
        this.context = context;
        imageLoader = new PluralFormatter("photos_");

        // Grid heights per row: 162dp fits two rows of thumbnails, 82dp fits one.
        expandedHeight = CommonUtils.dpToPx(162.0F);
        collapsedHeight = CommonUtils.dpToPx(82.0F);
    }

    private Album getAlbum(int position) {
        return dataSource.getAlbum(position);
    }

    private ItemList getPhotosPage(int position) {
        return dataSource.getPage(position);
    }

    public void removeItem(int position) {
        // Read before removePage, because afterwards this position points at the next album.
        Album album = getAlbum(position);
        dataSource.removePage(position);
        itemCache.remove(album.getId());
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return dataSource.getTotal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        final Album album = getAlbum(position);
        final ArrayList<Attachment> list = getPhotosPage(position).getItems();

        // Rows are recycled, so an existing grid adapter receives the new album's list instead of
        // being replaced by a fresh adapter.
        if (viewHolder.recyclerView.getAdapter() == null) {
            PhotoGridAdapter adapter = new PhotoGridAdapter(context, list);
            adapter.setItemLayoutRes(R.layout.photo_grid_item_fixed);
            viewHolder.recyclerView.setAdapter(adapter);
        } else {
            ((PhotoGridAdapter) viewHolder.recyclerView.getAdapter()).setItems(list);
        }


        ((PhotoGridAdapter) viewHolder.recyclerView.getAdapter()).setItemClickListener(new DrawerItemListener() {
            @Override
            public void onItemClick(Attachment item, int position) {
                // Opens the viewer with request code 129 at the tapped thumbnail; here position is
                // the grid position, not the album row.
                PhotoViewerActivity.startForResult(context, 129,
                        ((PhotoGridAdapter) viewHolder.recyclerView.getAdapter()).getItems(), position, false,
                        PhotoViewerActivity.getArgs(album));
            }

            @Override
            public void onItemLongClick(Attachment item, int position) {

            }
        });

        viewHolder.subtitleView.setText(imageLoader.format(album.getSize()));

        viewHolder.titleView.setText(album.getAlbumTitle());

        // Albums with fewer than 7 photos get one row at the collapsed height and the rest get two
        // rows, so 6 photos gives span 1 and 82dp. The compact flag skips the change when a
        // recycled row already has the right shape.
        if (album.getSize() < 7) {
            if (!viewHolder.compact) {
                viewHolder.layoutManager.setSpanCount(1);
                viewHolder.recyclerView.getLayoutParams().height = collapsedHeight;
                viewHolder.compact = true;
            }
        } else {
            if (viewHolder.compact) {
                viewHolder.layoutManager.setSpanCount(2);
                viewHolder.recyclerView.getLayoutParams().height = expandedHeight;
                viewHolder.compact = false;
            }
        }
        // Negative ids are the special albums routed in createAlbumRequest; these rows get no
        // overflow button.
        if (album.getId() < 0) {
            viewHolder.overflowButton.setVisibility(View.GONE);
        } else {
            viewHolder.overflowButton.setVisibility(View.VISIBLE);
        }
        // Set on every bind, replacing the listener left from the row's previous album.
        viewHolder.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if(dx > 0) //check for horizontal scroll towards the end
                {
                    viewHolder.visibleCount = viewHolder.layoutManager.getChildCount();
                    viewHolder.totalCount = viewHolder.layoutManager.getItemCount();
                    viewHolder.firstVisiblePosition = viewHolder.layoutManager.findFirstVisibleItemPosition();

                    // Loads when the last visible item is within 5 of the end. With 40 loaded,
                    // first visible 30 and 6 visible, 36 >= 35 triggers a load.
                    if ((viewHolder.visibleCount + viewHolder.firstVisiblePosition) >= viewHolder.totalCount - 5) {
                        //load more from API
                        if (list.size() < album.getSize()) {
                            final int requestPosition = position;
                            ApiCallback2 callback = new ApiCallback2() {
                                @Override
                                public void onResult(ApiResponse response) {
                                    ItemList itemList = ItemList.parse(response);

                                    // Appends to the list the grid adapter was given, so the grid
                                    // grows in place.
                                    list.addAll(itemList.getItems());
                                    if (requestPosition == position) {
                                        AdminLog.logInfo("data set");
                                        viewHolder.recyclerView.getAdapter().notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onNetworkFailure(CaptchaDialog dialog) {

                                }

                                @Override
                                public void onApiFailure(ApiError errorResponse) {

                                }
                            };
                            // Allows one in-flight request per album; a repeat trigger attaches
                            // its callback to the running request instead of sending another.
                            String key = "get_carousel_photos_" + String.valueOf(album.getId());
                            if (VkApi.getRequest(key) == null) {
                                RequestParams params = new RequestParams();

                                params.put("owner_id", album.getOwnerId());
                                // Offset equals the number already loaded, so each page continues
                                // after the last one. Each request asks for up to 200 photos, in
                                // the order set by the reverse_photos preference.
                                params.put("offset", list.size());
                                params.put("album_id", album.getId());
                                params.put("count", 200);
                                params.put("extended", 1);
                                params.put("photo_sizes", 1);
                                params.put("rev", PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("reverse_photos", false) ? 1 : 0);
                                createAlbumRequest(album.getId(), params).enqueue(key, callback);
                            } else {
                                VkApi.getRequest(key).setListener(callback);
                            }
                        }
                    }
                }
            }
        });
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is an album row and type 0 a collections row; any other type throws.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_album_carousel_item, parent, false);
            return new AlbumViewHolder(v);
        } else if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.start_page_quick_categories, parent, false);
            return new CollectionsViewHolder(v);
        }
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    public void setListener(PhotoAlbumAdapter.OnPhotoOverflowListener listener) {
        this.listener = listener;
    }

    public void clearCache() {
        itemCache.clear();
        notifyDataSetChanged();
    }

    private ApiRequest createAlbumRequest(long albumId, RequestParams params) {
        // -124 goes to getAll, -123 goes to getUserPhotos and any other id goes to get; all three
        // share the same paging params.
        if (albumId == -124L) {
            return VkApi.photosApi().getAll(params);
        } else if (albumId == -123L) {
            return VkApi.photosApi().getUserPhotos(params);
        } else {
            return VkApi.photosApi().get(params);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift after removeItem.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is an album row, so onCreateViewHolder only receives type 1 from this
        // adapter.
        return 1;
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Scratch values refilled on each rightward scroll for the load-more check.
         */
        int firstVisiblePosition;
        int visibleCount;
        int totalCount;

        RecyclerView recyclerView;
        TextView titleView;
        TextView subtitleView;
        ImageButton actionButton;
        ImageButton overflowButton;
        GridLayoutManager layoutManager;

        /**
         * Starts false to match the two-span layout manager created in the constructor.
         */
        boolean compact = false;

        public AlbumViewHolder(View itemView) {
            super(itemView);

            recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            actionButton = (ImageButton) itemView.findViewById(R.id.button);
            overflowButton = (ImageButton) itemView.findViewById(R.id.overflow);

            actionButton.setOnClickListener(this);
            itemView.findViewById(R.id.header).setOnClickListener(this);
            overflowButton.setOnClickListener(this);


            // Horizontal grid with 2 rows at first; onBindViewHolder switches between 1 and 2
            // spans.
            layoutManager = new GridLayoutManager(context, 2, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            // Keeps the inner grid out of nested scrolling with the outer list.
            recyclerView.setNestedScrollingEnabled(false);
        }

        @Override
        public void onClick(View v) {
            // The button and the header both open the album screen (fragment 34) with the album at
            // this row's layout position. The overflow button is ignored when no listener is set.
            switch (v.getId()) {
                case R.id.button:
                case R.id.header:
                    Intent intent = new Intent(context, WrapperActivity.class);
                    intent.putExtra("fragment_id", 34);
                    intent.putExtra("album", getAlbum(getLayoutPosition()));
                    context.startActivity(intent);
                    break;
                case R.id.overflow:
                    if (listener != null) {
                        int position = getLayoutPosition();
                        listener.onOverflow(getAlbum(position), position, v);
                    }
                    break;
            }
        }
    }

    class CollectionsViewHolder extends RecyclerView.ViewHolder {
        public CollectionsViewHolder(View itemView) {
            super(itemView);
            LinearLayout container = (LinearLayout) itemView.findViewById(R.id.collections_container);
        }
    }
}
