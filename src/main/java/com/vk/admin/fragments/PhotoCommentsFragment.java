/*
 * Shows one photo with its owner, album, description, date, optional place name and its comment
 * thread. setupViews reads the owner and photo ids, builds the header and load-more views, then
 * calls loadComments. loadComments reuses a cached PostDetailResponse, or fetches one and caches
 * it under getUniqueId(). fillPhotoInfo binds that response to the views and creates the
 * CommentAdapter, and reloadComments pages comments out of the response's CommentList into the
 * list. The cached entry is dropped in onCloseRequested.
 */
package com.vk.admin.fragments;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.PhotoViewerActivity;
import com.vk.admin.adapters.CommentAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.methods.CommentApi;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.ads.details.PostDetailResponse;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.CommentList;
import com.vk.admin.attachments.Photo;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.fragments.base.CommentListFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.ViewAnimations;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoCommentsFragment extends CommentListFragment {
    /**
     * The photo, its owner, album, group and comments in one response; null until the cache or the
     * network supplies it, so callers other than fillPhotoInfo check for null first.
     */
    private PostDetailResponse commentsData;

    /**
     * Both ids come from the fragment arguments and form the cache and request key as well as the
     * owner_id and photo_id request parameters.
     */
    private long photoId;
    private long ownerId;

    // views
    private MyTextView subtitleView;
    private MyTextView dateView;
    private ImageView avatarView;
    private MyTextView ownerNameView;
    private MyTextView descriptionView;
    private ViewGroup locationLayout;
    private MyTextView locationText;

    /**
     * Inflated without a parent so that fillPhotoInfo can attach it either beside the list or as
     * the adapter's header.
     */
    private View headerView;
    private View loadMoreView;
    private ViewGroup addMoreContainer;

    private ImageView photoImageView;
    private ViewGroup ownerLayout;

    @Override
    public String getApiMethod() {
        return CommentApi.photosPrefix;
    }

    @Override
    public String getUniqueId() {
        // For owner 5 and photo 42 this gives "photo_comments_5_42", used both as the ItemCache
        // key and as the VkApi request key.
        return "photo_comments_" + String.valueOf(ownerId) + "_" + String.valueOf(photoId);
    }

    @Override
    public boolean canBanUsers() {
        // The owner of the photo may always ban; otherwise any admin level of 1 or more in the
        // loaded group allows it, and without group data the answer is false.
        if (ownerId == AccountManager.getCurrentUser().getId()) return true;

        if (commentsData != null && commentsData.getGroup() != null) {
            return commentsData.getGroup().getAdminLevel() >= 1;
        } else return false;
    }

    /**
     * Must run after commentsData is set; it binds the header, builds the adapter and then starts
     * the geocoding in loadLocation.
     */
    private void fillPhotoInfo() {
        // A response without a photo shows the empty state and disables commenting, so no adapter
        // is created in this case.
        if (commentsData.getItem() == null) {
            setCommentsEnabled(false);
            ViewAnimations.fadeTo(emptyStateLayout, 1f);
            progressBar.setVisibility(View.GONE);
            return;
        }

        // set up views
        Picasso.get().load(commentsData.getItem().getPhotoUrl()).into(photoImageView);

        // The owner object is either a UserProfile or a Group, and each type gives its name and
        // avatar URL differently; any other type leaves the name and avatar unset.
        if (commentsData.getUser() instanceof UserProfile) {
            ownerNameView.setText(((UserProfile) commentsData.getUser()).getFullName());
            RequestCreator request = Picasso.get().load(((UserProfile) commentsData.getUser())
                    .getAvatarUrl());
            request.transform(new CircleTransform());
            request.into(avatarView);
        } else if (commentsData.getUser() instanceof Group) {
            ownerNameView.setText(((Group) commentsData.getUser())
                    .getName());
            RequestCreator request = Picasso.get().load(((Group) commentsData.getUser())
                    .getPhoto100());
            request.transform(new CircleTransform());
            request.into(avatarView);
        }

        if (commentsData.getAlbum() != null) {
            subtitleView.setText(commentsData.getAlbum().getAlbumTitle());
        }

        // An empty description hides its view instead of leaving a blank line in the header.
        if (commentsData.getItem().getDescription().length() > 0) {
            descriptionView.setText(commentsData.getItem().getDescription());
        } else descriptionView.setVisibility(View.GONE);

        dateView.setText(CommonUtils.formatTimestamp(commentsData.getItem().getDate(), true));

        // The adapter wraps the response's own comment list, so what reloadComments loads into
        // that list is what the adapter shows.
        adapter = new CommentAdapter(getActivity(),
                commentsData.getComments().getList(),
                computeCommentWidth(getActivity()),
                getItemType(),
                ownerId);
        recyclerView.setAdapter(adapter);

        attachAdapter(adapter);

        // large landscape screens: header beside the list, otherwise inside it
        if (CommonUtils.isLargeScreen() && CommonUtils.isLandscape()) {
            // On large landscape screens the header is added to mainContainer and only the
            // load-more button sits at the top of the list. Otherwise the button goes inside the
            // header and the whole header scrolls with the comments.
            if (mainContainer != null)
                mainContainer.addView(headerView);
            adapter.setHeaderView(loadMoreView);
        } else {
            addMoreContainer.addView(loadMoreView);
            adapter.setHeaderView(headerView);
        }

        setCommentsEnabled(commentsData.getItem().isCommentsEnabled());

        // getCommentsTotal() is passed to CommentList.getCount, and the value it returns decides
        // the mode of the more button.
        setMoreButtonMode(commentsData.getComments().getCount(getCommentsTotal()));
        if (commentsData.getGroup() != null) {
            commentBar.setGroup(commentsData.getGroup());
        }

        ownerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.openPeer(getActivity(), commentsData.getUser());
            }
        });

        loadLocation();
    }

    /**
     * Resolves the photo's coordinates to a readable address off the main thread and shows it in
     * the location row only when an address is found.
     */
    private void loadLocation() {
        final Photo photo = commentsData.getItem();
        if (photo != null) {
            // A coordinate of exactly 0 on either axis counts as no location, so nothing is shown
            // or looked up.
            if (photo.getLatitude() != 0 && photo.getLongitude() != 0) {
                // The Handler is built here, on the thread running fillPhotoInfo, so the geocoder
                // thread can hand its result back and the views are changed on that thread, not on
                // the worker.
                final Handler locationHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            locationText.setText((String) msg.obj);
                            locationLayout.setVisibility(View.VISIBLE);

                            locationLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String lat = String.valueOf(photo.getLatitude());
                                    String lng = String.valueOf(photo.getLongitude());
                                    // For latitude 55.75 and longitude 37.61 the URI is
                                    // "geo:55.75,37.61?q=55.75,37.61(Photo)", which opens a map
                                    // app with a pin labelled Photo.
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("geo:" + lat + "," + lng + "?q=" + lat +
                                                    "," + lng + "(Photo)"));
                                    startActivity(intent);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        } return true;
                    } });

                // Geocoder.getFromLocation can block on network I/O, which is why it runs in its
                // own thread; any exception is only printed and the location row stays hidden.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                            List<Address> addresses = geocoder.getFromLocation(photo.getLatitude(),
                                    photo.getLongitude(), 1);
                            if (addresses.size() > 0) {
                                // Pieces are joined with ", " as they are present: street "1 Main
                                // St", city "Springfield" and country "USA" give "1 Main St,
                                // Springfield, USA".
                                String address = "";
                                String street = addresses.get(0).getAddressLine(0);
                                if (street != null) address += street;
                                String city = addresses.get(0).getLocality();
                                if (city != null) address += ", " + city;
                                String country = addresses.get(0).getCountryName();
                                if (country != null) address += ", " + country;
                                // update location handler
                                Message message = new Message();
                                message.obj = address;
                                locationHandler.sendMessage(message);
                                // The name is also stored on the Photo, so the cached response
                                // keeps it.
                                photo.setLocationName(address);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    protected void setupViews(View rootView, LayoutInflater inflater, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The ids must be read before getUniqueId() is called, because the cache key is built
            // from them.
            photoId = getArguments().getLong("photo_id");
            ownerId = getArguments().getLong("owner_id");

            String uniqueId = getUniqueId();
            // A cached response lets a recreated fragment show the photo at once without calling
            // the network again.
            if (ItemCache .getInstance().getItemCache().containsKey(uniqueId)) {
                commentsData = (PostDetailResponse) ItemCache.getInstance().getItemCache().get(uniqueId);
            }
        }

        toolbar.setTitle(getString(R.string.photo));

        // инфлейт хедера фрагмента
        headerView = inflater.inflate(R.layout.fragment_photo_header, null, false);
        addMoreContainer = headerView.findViewById(R.id.add_more_container);

        ownerLayout = headerView.findViewById(R.id.owner_layout);
        avatarView = headerView.findViewById(R.id.avatar);
        dateView = headerView.findViewById(R.id.date);

        descriptionView = headerView.findViewById(R.id.description);
        ownerNameView = headerView.findViewById(R.id.owner_name);
        ownerNameView.setTextColor(ThemeColors.getColorPrimary());

        subtitleView = headerView.findViewById(R.id.subtitle);

        locationLayout = headerView.findViewById(R.id.location_layout);
        locationText = headerView.findViewById(R.id.location_text);

        // photo layout
        photoImageView = headerView.findViewById(R.id.image_view);
        photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Attachment> list = new ArrayList<>();
                list.add(commentsData.getItem());
                // The viewer gets a one-item list holding this photo, opened at index 0.
                PhotoViewerActivity.start(getActivity(), list, 0, false, null);
            }
        });

        // более комментарии
        loadMoreView = inflater.inflate(R.layout.load_more_view, null, false);
        moreButton = loadMoreView.findViewById(R.id.add_more_comments_button);
        loadingBar = loadMoreView.findViewById(R.id.progressBar);
        CommonUtils.styleButton(moreButton, 0);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press asks reloadComments to add the number of comments set in AppSettings
                // and to append them to the ones already shown.
                reloadComments(AppSettings.getCommentsCountToLoad(), true);
            }
        });

        // false means the cached response is used when there is one; a network request is made
        // only when there is none.
        loadComments(false);

        commentBar.setCanChooseSender(false);
        commentBar.setStickersEnabled(true);
    }

    @Override
    public int getHeaderOffset() {
        return 0;
    }

    @Override
    protected String getItemType() {
        return "photo_comment";
    }

    @Override
    public boolean onCloseRequested() {
        // Drops the cached response so that opening the photo again fetches fresh data.
        ItemCache.getInstance().getItemCache().remove(getUniqueId());
        return super.onCloseRequested();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public int getSortMode() {
        // Gives 3 when the current user owns the photo, the group's admin level when group data is
        // loaded, and 0 otherwise.
        if (ownerId == AccountManager.getCurrentUser().getId()) {
            return 3;
        } else if (commentsData != null && commentsData.getGroup() != null) {
            return commentsData.getGroup().getAdminLevel();
        } else return 0;
    }

    @Override
    public void reloadComments(int count, boolean append) {
        // While a particular comment is waiting to be selected, up to 1000 comments are requested
        // in one step so that the target is likely to be loaded.
        if (getCommentIdToSelect() != 0) {
            count = 1000;
        }

        // CommentList.loadInto fills the recycler view and returns a status code that sets the
        // more button's mode.
        int result = commentsData.getComments().loadInto(recyclerView, count, 1, append);
        AdminLog.logInfo("Comments addition result: " + String.valueOf(result));

        setMoreButtonMode(result);
        // A status of 4 makes the fragment request more comments from the server, with the same
        // owner and photo parameters.
        if (result == 4) {
            RequestParams params = new RequestParams();
            params.put("owner_id", ownerId);
            params.put("photo_id", photoId);
            loadComments(params);
        }

        // The parent is told about every reload with the count, the append flag and the status
        // code.
        super.onCommentsUpdated(count, append, result);
    }

    @Override
    public CommentList getCommentList() {
        if (commentsData != null) {
            return commentsData.getComments();
        } else return null;
    }

    @Override
    protected long getOwnerId() {
        return ownerId;
    }

    @Override
    public boolean canDeleteAt(int position) {
        return true;
    }

    @Override
    public RequestParams createRequestParams() {
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        params.put("photo_id", photoId);
        return params;
    }

    @Override
    public String getCreateMethod() {
        return getApiMethod() + "createComment";
    }

    private void loadComments(boolean forced) {
        // Either path ends in fillPhotoInfo: straight away for cached data, or after the photo
        // request answers.
        if (commentsData == null || forced) {
            ApiCallback2 callback2 = new ApiCallback2() {
                @Override
                public void onResult(ApiResponse response) {
                    progressBar.setVisibility(View.GONE);

                    // When photos.getComments returns error code 7, the comments-disabled text is
                    // shown and no data is stored.
                    if (response.hasErrorCode("photos.getComments", 7)) {
                        emptyStateText.setText(R.string.comments_are_disabled);
                        ViewAnimations.fadeTo(emptyStateLayout, 1f);
                        return;
                    }

                    // After parsing, the response is put into the cache under the fragment's key,
                    // filled into the views, and the first five comments are loaded.
                    commentsData = PostDetailResponse.from(response);

                    String uniqueKey = getUniqueId();
                    if (ItemCache.getInstance().getItemCache().containsKey(uniqueKey)) {
                        ItemCache.getInstance().getItemCache().remove(uniqueKey);
                    } else ItemCache.getInstance().getItemCache().put(uniqueKey, commentsData);

                    // заполняем разметов
                    fillPhotoInfo();

                    // load first 5 comments
                    reloadComments(5, false);

                    ViewAnimations.fadeTo(recyclerView, 1f);
                }

                @Override
                public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                    ViewAnimations.fadeTo(recyclerView, 0f);
                    ViewAnimations.fadeTo(emptyStateLayout, 0f);
                }

                @Override
                public void onNetworkFailure(CaptchaDialog dialog) {
                    progressBar.setVisibility(View.GONE);
                    ViewAnimations.fadeTo(emptyStateLayout, 1f);
                }

                @Override
                public void onApiFailure(ApiError error) {
                    progressBar.setVisibility(View.GONE);
                    ViewAnimations.fadeTo(emptyStateLayout, 1f);
                }
            };

            String uniqueId = getUniqueId();
            // A request still pending under the same key, for example one started before the
            // fragment was recreated, gets the new callback instead of a second request.
            if (VkApi.getRequest(uniqueId) == null) {
                // параметры запроса
                RequestParams requestParameters = new RequestParams();
                requestParameters.put("owner_id", ownerId);
                requestParameters.put("photo_id", photoId);

                // запрос
                VkApi.executeApi().getPhoto(requestParameters)
                        .enqueue(uniqueId, callback2);
            } else {
                VkApi.getRequest(uniqueId).setCallback(callback2);
                progressBar.setVisibility(View.VISIBLE);
            }

        } else fillPhotoInfo();
    }

    @Override
    public int getCommentsTotal() {
        // This constant 1 is what fillPhotoInfo passes to CommentList.getCount.
        return 1;
    }

    @Override
    protected int getMaxAttachments() {
        return 2;
    }
}
