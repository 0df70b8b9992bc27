/*
 * Shows one market item, with its photos, price, owner and likes, in a header above the comment
 * list that CommentListFragment supplies. setupViews reads the owner, item and album ids from the
 * arguments and takes any PostInfo cached under getUniqueId. It then builds the header and
 * load-more views, wires the listeners and calls loadItem. loadItem either binds that cached data
 * at once or fetches it through a request keyed by getUniqueId, then binds it through
 * populateViews and reloadComments. Liking, album changes and deletion go through the API and
 * report success with local broadcasts on the market action; the fragment's own receiver reloads
 * the item when an edit of this same item is broadcast. marketData is the state shared by nearly
 * every method, and it stays null until it is loaded or found in the cache.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.WebViewActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.CommentAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.methods.CommentApi;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Likes;
import com.vk.admin.model.OperationResult;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.CommentList;
import com.vk.admin.ads.details.PostInfo;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.api.market.album.MarketSettings;
import com.vk.admin.attachments.Photo;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.fragments.base.CommentListFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.QrCodeDialog;
import com.vk.admin.utils.ViewAnimations;
import com.vk.admin.views.CounterImageButton;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

/**
 * Comment screen for a single market item; permissions such as getSortMode and canBanUsers are
 * derived from whoever owns the loaded item.
 */
public class MarketItemFragment extends CommentListFragment {

    /**
     * Set from the fragment arguments in setupViews, before getUniqueId is first used, because
     * that key is built from ownerId and itemId.
     */
    private long itemId;
    private long ownerId;
    private long albumId;
    /**
     * Album context the screen was opened from; the remove-from-album menu entry is offered only
     * when albumTitle is non-null and albumId is non-zero.
     */
    private String albumTitle;

    /**
     * Loaded item, owner, liked users and comments; the same object is stored in ItemCache under
     * getUniqueId, so changes made here are visible through the cache entry.
     */
    private PostInfo marketData;

    /**
     * Inflated without a parent; populateViews attaches it to mainContainer on large landscape
     * screens, or else hands it to the adapter as its header.
     */
    private View headerView;
    private View loadMoreView;
    private ViewPager pager;
    private ViewGroup indicatorLayout;
    /**
     * The first of these fields is bound to R.id.title and shows the item title.
     */
    private MyTextView refreshLikeAvatars, priceText, ownerNameText, subtitleText, descriptionText;
    private ImageView avatarView;
    private CounterImageButton likesButton, repostButton;
    private AppCompatButton contactButton, conditionsButton;
    private ViewGroup likeAvatarsLayout;
    private ViewGroup addMoreContainer;
    private ViewGroup ownerLayout;

    /**
     * Registered at the end of setupViews and unregistered in onDestroy.
     */
    private BroadcastReceiver itemReceiver;

    /**
     * Null until setupViews inflates the toolbar menu, which happens after the first loadItem
     * call; populateViews and updateMenuVisibility must therefore tolerate null.
     */
    private MenuItem editMenuItem, deleteMenuItem, addToAlbumMenuItem, removeFromAlbumMenuItem;

    /**
     * Binds marketData to the header and builds a fresh CommentAdapter on every call; it reads
     * marketData, its item info and the item category without null checks, so it is only called
     * once data is present.
     */
    private void populateViews() {
        adapter = new CommentAdapter(getActivity(), marketData.getComments().getItems(),
                computeCommentWidth(getActivity()), getItemType(), ownerId);
        refreshLikeAvatars.setText(marketData.getItemInfo().getItemTitle());
        priceText.setText(marketData.getItemInfo().getPriceText());
        descriptionText.setText(marketData.getItemInfo().getDescription());
        subtitleText.setText(marketData.getItemInfo().getCategory().getName());

        likesButton.setText(String.valueOf(marketData.getItemInfo().getLikes()));
        likesButton.setHighlighted(marketData.getItemInfo().isLiked());
        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLike();
            }
        });

        likeAvatarsLayout.removeAllViews();
        rebuildLikeAvatars();

        // A new adapter on each population lets the page count follow the current photo list after
        // a reload.
        pager.setAdapter(new ImagePagerAdapter());
        rebuildIndicators();

        // On large landscape screens the header sits outside the comment list
        if (CommonUtils.isLargeScreen() && CommonUtils.isLandscape()) {
            // Without mainContainer in the layout, the header is not attached anywhere in this
            // branch.
            if (mainContainer != null) {
                mainContainer.addView(headerView);
            }
            adapter.setHeaderView(loadMoreView);
        } else {
            // A view can have only one parent, which is why the edit receiver in setupViews clears
            // addMoreContainer and mainContainer before calling loadItem(true), since that call
            // reaches this method again.
            addMoreContainer.addView(loadMoreView);
            adapter.setHeaderView(headerView);
        }

        recyclerView.setAdapter(adapter);
        attachAdapter(adapter);
        setCommentsEnabled(marketData.getItemInfo().isCommentable());
        setMoreButtonMode(marketData.getComments().getMoreButtonMode(1));

        // The owner is either a Group or a UserProfile; only a group sets the comment bar's group
        // and can reveal the terms button.
        if (marketData.getOwner() != null) {
            if (marketData.getOwner() instanceof Group) {
                Group group = (Group) marketData.getOwner();
                commentBar.setGroup(group);
                ownerNameText.setText(group.getName());
                RequestCreator creator = Picasso.get().load(group.getPhoto100());
                creator.transform(new CircleTransform());
                creator.into(avatarView);
                MarketSettings settings = group.getMarket();
                // The terms button's click handler in setupViews follows this same market, wiki
                // and URL chain, so the button becomes visible only when the whole chain is
                // non-null.
                if (settings != null && settings.getWiki() != null && settings.getWiki().getUrl() != null) {
                    conditionsButton.setVisibility(View.VISIBLE);
                }
            } else if (marketData.getOwner() instanceof UserProfile) {
                UserProfile userProfile = (UserProfile) marketData.getOwner();
                ownerNameText.setText(userProfile.getFullName());
                RequestCreator creator = Picasso.get().load(userProfile.getPhoto100());
                creator.transform(new CircleTransform());
                creator.into(avatarView);
            }
        }

        // Availability 1 shows the removed text and then falls through into case 2. Availability 2
        // shows the unavailable text. Both then disable contact, hide repost and hide the edit,
        // delete and add-to-album entries. Any other value leaves the price text from getPriceText
        // unchanged.
        int availability = marketData.getItemInfo().getAvailability();
        switch (availability) {
            case 1:
                priceText.setText(getString(R.string.market_item_removed));
                // removed items share the disabling below
            case 2:
                // Needed because case 1 falls through; without it, an item with availability 1
                // would have its removed text replaced by the unavailable text.
                if (availability == 2) {
                    priceText.setText(getString(R.string.market_item_unavailable));
                }
                contactButton.setEnabled(false);
                repostButton.setVisibility(View.GONE);
                if (editMenuItem != null) {
                    editMenuItem.setVisible(false);
                }
                if (deleteMenuItem != null) {
                    deleteMenuItem.setVisible(false);
                }
                if (addToAlbumMenuItem != null) {
                    addToAlbumMenuItem.setVisible(false);
                }
                break;
        }

        ownerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.openPeer(getActivity(), marketData.getOwner());
            }
        });

        // Runs after the availability switch. It shows edit entries only when availability is
        // neither 1 nor 2, so it does not undo the hiding above.
        updateMenuVisibility();
    }

    /**
     * Rebuilds the avatar row from scratch, one avatar per liked user. Each entry is cast to
     * UserProfile, so the liked-users list must hold only profiles; an empty list leaves the row
     * empty.
     */
    private void rebuildLikeAvatars() {
        likeAvatarsLayout.removeAllViews();
        if (marketData.getLikedUsers().getList().size() > 0) {
            for (int i = 0; i < marketData.getLikedUsers().getList().size(); i++) {
                addLikeAvatar((UserProfile) marketData.getLikedUsers().getList().get(i));
            }
        }
    }

    /**
     * One dot per photo, but only when there are two or more photos. With a null photo list, an
     * empty one or a single photo, the indicator row is hidden.
     */
    private void rebuildIndicators() {
        if (marketData != null && marketData.getItemInfo().getPhotos() != null &&
                marketData.getItemInfo().getPhotos().getList().size() > 1) {
            indicatorLayout.removeAllViews();
            for (int i = 0; i < marketData.getItemInfo().getPhotos().getList().size(); i++) {
                View indicator = new View(getActivity());
                indicator.setBackgroundResource(R.drawable.circle);
                // Each dot is sized and tinted according to whether its index equals the pager's
                // current page.
                styleIndicator(indicator, i);
                indicatorLayout.addView(indicator);
            }
        } else {
            indicatorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the item from albumId and finishes the host activity as soon as the request starts,
     * without waiting for the response.
     */
    private void removeFromAlbum() {
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        params.put("item_id", itemId);
        params.put("album_ids", albumId);
        VkApi.marketApi().removeFromAlbum(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                getActivity().finish();
            }

            @Override
            public void onResult(ApiResponse apiResponse) {
                OperationResult result = OperationResult.fromHolder(apiResponse);
                if (result.isSuccess()) {
                    // On success, notifies any receiver of the market action with the item and the
                    // album it left. The application instance is used because the activity was
                    // already finished in onStart.
                    Intent broadcast = new Intent("com.vk.admin.broadcast.market");
                    broadcast.putExtra("action", "com.vk.admin.broadcast.market.removedfromalbum");
                    broadcast.putExtra("item", marketData.getItemInfo());
                    broadcast.putExtra("album_id", albumId);
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(broadcast);
                }
            }

            @Override
            public void onApiFailure(ApiError error) {
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {

            }
        });
    }

    /**
     * Removes the first liked-user entry whose id equals the current user's and redraws the
     * avatars; if no entry matches, nothing changes.
     */
    private void removeSelfFromLikes() {
        if (marketData != null) {
            Attachment item = null;
            for (Attachment a : marketData.getLikedUsers().getList()) {
                if (((UserProfile) a).getId() == AccountManager.getCurrentUser().getId()) {
                    item = a;
                    break;
                }
            }
            if (item != null) {
                marketData.getLikedUsers().getList().remove(item);
                rebuildLikeAvatars();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 190 is the album chooser started from the add_to_album entry; the chosen
        // MarketAlbum comes back under "album" and is passed to addToAlbum.
        if (requestCode == 190 && resultCode == Activity.RESULT_OK && data != null) {
            MarketAlbum album = data.getParcelableExtra("album");
            addToAlbum(album);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped so that any exception it throws is only printed and does not
        // stop destruction.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(itemReceiver);
        } catch (Exception x) {
            x.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (marketData != null) {
            long id1 = marketData.getItemInfo().getOwnerId();
            // Negative owner ids belong to groups and use the "market" prefix; positive ids use
            // "id". For example, owner -42 gives "market-42" and owner 42 gives "id42".
            String idString = id1 < 0 ? "market" + String.valueOf(id1) : "id" + String.valueOf(id1);
            if (id == R.id.share) {
                String link = marketData.getItemInfo().getItemTitle() + "\n" +
                        "https://vk.com/" + idString + "?w=product" +
                        String.valueOf(ownerId) + "_" +
                        String.valueOf(itemId);

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                share.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
                return true;
            } else if (id == R.id.copy_link) {
                String link = "https://vk.com/" + idString + "?w=product" + String.valueOf(marketData.getItemInfo().getOwnerId()) +
                        "_" + String.valueOf(marketData.getItemInfo().getId());
                // copy_link shows the link in a QR code dialog rather than putting it on the
                // clipboard.
                QrCodeDialog.show(getActivity(), link);
            } else if (id == R.id.edit) {
                // Opens the WrapperActivity screen selected by fragment_id 7 with the current item
                // info. An edit made there reaches this screen back through the itemedited
                // broadcast handled in setupViews.
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 7);
                intent.putExtra("owner_id", ownerId);
                intent.putExtra("item_id", itemId);
                intent.putExtra("item", marketData.getItemInfo());
                intent.putExtra("mode", 1);
                startActivity(intent);
            } else if (id == R.id.delete) {
                confirmDelete();
            } else if (id == R.id.add_to_album) {
                if (marketData != null) {
                    // The chooser screen is asked for albums of this owner through long_id1.
                    Intent intent = new Intent(getActivity(), WrapperActivity.class);
                    intent.putExtra("fragment_id", 14);
                    intent.putExtra("mode", 2);
                    intent.putExtra("title", getString(R.string.choose));
                    intent.putExtra("unique_id", "market_album_chooser");
                    intent.putExtra("long_id1", ownerId);
                    // Request code 190 routes the chosen album to onActivityResult.
                    startActivityForResult(intent, 190);
                }
            } else if (id == R.id.remove_from_album) {
                // Asks for confirmation before removeFromAlbum, which finishes the screen as soon
                // as the request starts.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.remove);
                builder.setMessage(R.string.are_you_sure);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        removeFromAlbum();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends the current user to the liked list without checking for an existing entry, then
     * redraws the avatars.
     */
    private void addSelfToLikes() {
        if (marketData != null) {
            marketData.getLikedUsers().getList().add(AccountManager.getCurrentUser());
            rebuildLikeAvatars();
        }
    }

    /**
     * Reveals owner actions only when getSortMode is 2 or more. For example, a group admin level
     * of 1 shows nothing, while level 2 with availability 0 shows edit, delete and add-to-album.
     * Exceptions are printed and swallowed.
     */
    private void updateMenuVisibility() {

        try {
            // Checking only editMenuItem covers the other entries too, because all of them are
            // assigned together in setupViews.
            if (marketData != null && editMenuItem != null) {
                if (getSortMode() >= 2) {
                    int availability = marketData.getItemInfo().getAvailability();
                    if (availability != 1 && availability != 2) {
                        editMenuItem.setVisible(true);
                        deleteMenuItem.setVisible(true);
                        addToAlbumMenuItem.setVisible(true);
                    }
                    // Offered only when the screen was opened from a known album; the entry's
                    // title is formatted with that album's name.
                    if (albumTitle != null && albumId != 0) {
                        removeFromAlbumMenuItem.setTitle(String.format(getString(R.string.remove_from_x), albumTitle));
                        removeFromAlbumMenuItem.setVisible(true);
                    }
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Deletes the item and finishes the activity with RESULT_OK as the request starts. On success
     * it shows a toast and broadcasts itemdeleted with the item.
     */
    private void deleteItem() {
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        params.put("item_id", itemId);
        VkApi.marketApi().delete(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }

            @Override
            public void onResult(ApiResponse apiResponse) {
                OperationResult result = OperationResult.fromHolder(apiResponse);
                if (result.isSuccess()) {
                    Toast.makeText(App.getInstance(),
                            App.getInstance().getString(R.string.market_item_removed), Toast.LENGTH_SHORT).show();
                    Intent broadcast = new Intent("com.vk.admin.broadcast.market");
                    broadcast.putExtra("action", "com.vk.admin.broadcast.market.itemdeleted");
                    broadcast.putExtra("item", marketData.getItemInfo());
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(broadcast);
                }
            }

            @Override
            public void onApiFailure(ApiError error) {
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {

            }
        });
    }

    /**
     * Requires an explicit yes before deleteItem, since deletion closes the screen immediately.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.remove);
        builder.setMessage(R.string.are_you_sure);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteItem();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Flips the like state optimistically in onStart and then reconciles it with the response.
     * liked and likes capture the state from before the toggle, and every callback branch relies
     * on them. For example, 5 likes and not liked becomes 6 and highlighted at start; on failure
     * it returns to 5 and the added avatar is removed.
     */
    private void toggleLike() {
        if (marketData != null) {
            final boolean liked = marketData.getItemInfo().isLiked();
            final int likes = marketData.getItemInfo().getLikes();

            RequestParams params = new RequestParams();
            params.put("type", "market");

            // Group owners are sent as negative ids. If the owner is neither a Group nor a
            // UserProfile, no owner_id is added.
            if (marketData.getOwner() instanceof Group) {
                params.put("owner_id", -((Group) marketData.getOwner()).getId());
            }
            if (marketData.getOwner() instanceof UserProfile) {
                params.put("owner_id", ((UserProfile) marketData.getOwner()).getId());
            }

            params.put("item_id", itemId);
            final ApiCallback2 callback = new ApiCallback2() {
                @Override
                public void onStart() {
                    // Clamped so that unliking at 0 likes shows 0 rather than -1.
                    int likes2 = liked ? likes - 1 : likes + 1;
                    if (likes2 < 0) {
                        likes2 = 0;
                    }

                    marketData.getItemInfo().setLikes(likes2);
                    marketData.getItemInfo().setLiked(!liked);
                    // Keeps the avatar row in step with the flipped state: unliking removes the
                    // current user and liking adds them.
                    if (liked) {
                        removeSelfFromLikes();
                    } else {
                        addSelfToLikes();
                    }

                    // The button may already be gone if the view was torn down before the callback
                    // ran, so failures are only printed.
                    try {
                        likesButton.setHighlighted(!liked);
                        likesButton.setText(String.valueOf(marketData.getItemInfo().getLikes()));
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }

                @Override
                public void onResult(ApiResponse apiResponse) {
                    Likes likes1 = Likes.fromHolder(apiResponse);
                    // Only a non-negative count from the response replaces the local count;
                    // otherwise the optimistic values from onStart stay.
                    if (likes1.getLikes() >= 0) {
                        marketData.getItemInfo().setLikes(likes1.getLikes());
                        marketData.getItemInfo().setLiked(!liked);
                        try {
                            likesButton.setHighlighted(!liked);
                            likesButton.setText(String.valueOf(marketData.getItemInfo().getLikes()));
                        } catch (Exception x) {
                            x.printStackTrace();
                        }
                    }
                }

                @Override
                public void onApiFailure(ApiError error) {
                    // Restores the captured pre-toggle count and flag and reverses the avatar
                    // change that onStart made.
                    marketData.getItemInfo().setLikes(likes < 0 ? 0 : likes);
                    marketData.getItemInfo().setLiked(liked);
                    if (liked) {
                        addSelfToLikes();
                    } else {
                        removeSelfFromLikes();
                    }
                    try {
                        likesButton.setHighlighted(liked);
                        likesButton.setText(String.valueOf(likes >= 0 ? likes : 0));
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }

                @Override
                public void onNetworkFailure(CaptchaDialog captchaDialog) {
                    // A network failure rolls back exactly as an API failure does.
                    marketData.getItemInfo().setLikes(likes < 0 ? 0 : likes);
                    marketData.getItemInfo().setLiked(liked);
                    if (liked) {
                        addSelfToLikes();
                    } else {
                        removeSelfFromLikes();
                    }

                    try {
                        likesButton.setHighlighted(liked);
                        likesButton.setText(String.valueOf(likes >= 0 ? likes : 0));
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }
            };

            // If a likes request for this item is already registered under this key, the new
            // callback joins it instead of sending a second add or delete.
            String key = getUniqueId() + "_likes";
            if (VkApi.getRequest(key) != null) {
                VkApi.getRequest(key).addCallback(callback);
            } else {
                (liked ? VkApi.likesApi().delete(params) : VkApi.likesApi().add(params)).execute(key, callback);
            }
        }
    }

    /**
     * Drops the cached item when the screen closes, so the next opening of the same item finds
     * nothing in setupViews and fetches it fresh.
     */
    @Override
    public boolean onCloseRequested() {
        String key = getUniqueId();
        ItemCache.getInstance().getItemCache().remove(key);
        return super.onCloseRequested();
    }

    /**
     * Returns 3 when the current user is the owner, the group's admin level for group owners, and
     * 0 otherwise or before the owner is loaded. Group owner ids are negative, so the first check
     * matches only user-owned items.
     */
    @Override
    public int getSortMode() {
        if (ownerId == AccountManager.getCurrentUser().getId()) {
            return 3;
        }

        if (marketData != null && marketData.getOwner() != null && marketData.getOwner() instanceof Group) {
            return ((Group) marketData.getOwner()).getAdminLevel();
        }

        return 0;
    }

    /**
     * Null until the item has been loaded or found in the cache.
     */
    @Override
    public CommentList getCommentList() {
        if (marketData != null) {
            return marketData.getComments();
        }
        return null;
    }

    @Override
    protected long getOwnerId() {
        return ownerId;
    }

    /**
     * Joins the market comment prefix with createComment to form the API method name.
     */
    @Override
    public String getCreateMethod() {
        return getApiMethod() + "createComment";
    }

    /**
     * Identifies this item in the comment requests the base class sends.
     */
    @Override
    public RequestParams createRequestParams() {
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        params.put("item_id", itemId);
        return params;
    }

    @Override
    public String getApiMethod() {
        return CommentApi.marketPrefix;
    }

    /**
     * Owner -42 and item 7 give market_item_-42_7. The string serves as the ItemCache key and the
     * loader's request key, and with a _likes suffix it is the like request key.
     */
    @Override
    public String getUniqueId() {
        return "market_item_" + String.valueOf(ownerId) + "_" + String.valueOf(itemId);
    }

    /**
     * Groups allow banning at admin level 3 or above, and user-owned items only for their owner.
     * Before the owner is known the answer is false.
     */
    @Override
    public boolean canBanUsers() {
        if (marketData != null && marketData.getOwner() != null) {
            if (marketData.getOwner() instanceof Group) {
                return ((Group) marketData.getOwner()).getAdminLevel() >= 3;
            } else if (marketData.getOwner() instanceof UserProfile) {
                return (((UserProfile) marketData.getOwner()).getId() == AccountManager.getCurrentUser().getId());
            }
        }
        return false;
    }

    /**
     * With cached data and no refresh request, the data is bound straight away. Otherwise the item
     * is fetched, and a request already registered under the same key is joined instead of
     * starting another.
     */
    private void loadItem(boolean refresh) {
        if (marketData != null && !refresh) {
            populateViews();
        } else {
            final ApiCallback2 callback = new ApiCallback2() {
                @Override
                public void onStart() {
                    // Hides both the list and the empty state while loading, so only the progress
                    // bar is visible.
                    progressBar.setVisibility(View.VISIBLE);
                    ViewAnimations.fadeTo(recyclerView, 0f);
                    ViewAnimations.fadeTo(emptyStateLayout, 0f);
                }

                @Override
                public void onResult(ApiResponse apiResponse) {
                    try {
                        marketData = PostInfo.fromWrapper(apiResponse);

                        String key = getUniqueId();
                        // A key that is already present is removed rather than overwritten. On a
                        // first load with nothing cached the data is stored; on a refresh after an
                        // edit, where the entry from the first load exists, the entry is dropped.
                        if (ItemCache.getInstance().getItemCache().containsKey(key)) {
                            ItemCache.getInstance().getItemCache().remove(key);
                        } else {
                            ItemCache.getInstance().getItemCache().put(key, marketData);
                        }

                        populateViews();
                        // Binds first, because reloadComments reads marketData's comment list,
                        // then shows the first 5 comments without appending.
                        reloadComments(5, false);
                        progressBar.setVisibility(View.GONE);
                        ViewAnimations.fadeTo(recyclerView, 1f);
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }

                @Override
                public void onApiFailure(ApiError error) {
                    // On either failure the progress bar is hidden and the empty state is shown;
                    // the list stays faded out.
                    progressBar.setVisibility(View.GONE);
                    ViewAnimations.fadeTo(emptyStateLayout, 1f);
                }

                @Override
                public void onNetworkFailure(CaptchaDialog captchaDialog) {
                    progressBar.setVisibility(View.GONE);
                    ViewAnimations.fadeTo(emptyStateLayout, 1f);
                }
            };

            String key = getUniqueId();
            if (VkApi.getRequest(key) == null) {
                RequestParams params = new RequestParams();
                params.put("owner_id", ownerId);
                params.put("item_id", itemId);
                VkApi.executeApi().getMarketItem(params).execute(key, callback);
            } else {
                // Joining an existing request does not trigger onStart for this callback, so the
                // progress bar is shown here instead.
                VkApi.getRequest(key).addCallback(callback);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds the item to the chosen album. On success it shows a toast and broadcasts addedtoalbum
     * with the item and the album id.
     */
    private void addToAlbum(final MarketAlbum album) {
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        params.put("album_ids", album.getAlbumId());
        params.put("item_id", itemId);
        VkApi.marketApi().addToAlbum(params).execute(new ApiCallback2() {
            @Override
            public void onResult(ApiResponse apiResponse) {
                OperationResult result = OperationResult.fromHolder(apiResponse);
                if (result.isSuccess()) {
                    Intent broadcast = new Intent("com.vk.admin.broadcast.market");
                    broadcast.putExtra("action", "com.vk.admin.broadcast.market.addedtoalbum");
                    broadcast.putExtra("item", marketData.getItemInfo());
                    broadcast.putExtra("album_id", album.getAlbumId());
                    Toast.makeText(App.getInstance(),
                            R.string.item_added_to_album, Toast.LENGTH_LONG).show();
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(broadcast);
                }
            }

            @Override
            public void onApiFailure(ApiError error) {
                // API error 1404 shows the already-in-album message and 1406 the album-limit
                // message; other codes show nothing.
                switch (error.getCode()) {
                    case 1404:
                        Toast.makeText(App.getInstance(),
                                App.getInstance().getString(R.string.item_already_in_album), Toast.LENGTH_SHORT).show();
                        break;
                    case 1406:
                        Toast.makeText(App.getInstance(),
                                App.getInstance().getString(R.string.items_in_album_limit_exceeded), Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {

            }

            @Override
            public void onStart() {

            }
        });
    }

    @Override
    protected void setupViews(View view, LayoutInflater inflater, Bundle savedInstanceState) {

        if (getArguments() != null) {
            itemId = getArguments().getLong("item_id");
            ownerId = getArguments().getLong("owner_id");
            albumId = getArguments().getLong("album_id", 0);
            albumTitle = getArguments().getString("album_title", null);
            // Reusing the cached PostInfo lets loadItem skip the network request.
            String key = getUniqueId();
            if (ItemCache.getInstance().getItemCache().containsKey(key)) {
                marketData = (PostInfo) ItemCache.getInstance().getItemCache().get(key);
            }
        }

        toolbar.setTitle(getString(R.string.market_item));

        headerView = inflater.inflate(R.layout.fragment_market_item_header, null, false);
        contactButton = (AppCompatButton) headerView.findViewById(R.id.contact_button);
        conditionsButton = (AppCompatButton) headerView.findViewById(R.id.conditions_button);

        pager = (ViewPager) headerView.findViewById(R.id.view_pager);
        indicatorLayout = (ViewGroup) headerView.findViewById(R.id.indicator_layout);

        refreshLikeAvatars = (MyTextView) headerView.findViewById(R.id.title);
        priceText = (MyTextView) headerView.findViewById(R.id.price);
        ownerNameText = (MyTextView) headerView.findViewById(R.id.owner_name);
        subtitleText = (MyTextView) headerView.findViewById(R.id.subtitle);
        descriptionText = (MyTextView) headerView.findViewById(R.id.description);
        avatarView = (ImageView) headerView.findViewById(R.id.avatar);

        likesButton = (CounterImageButton) headerView.findViewById(R.id.likes_button);
        repostButton = (CounterImageButton) headerView.findViewById(R.id.repost_button);
        likeAvatarsLayout = (ViewGroup) headerView.findViewById(R.id.likes_avatars_layout);
        addMoreContainer = (ViewGroup) headerView.findViewById(R.id.add_more_container);
        ownerLayout = (ViewGroup) headerView.findViewById(R.id.owner_layout);

        loadMoreView = inflater.inflate(R.layout.load_more_view, null, false);
        // moreButton and loadingBar are base-class fields, bound here to the load-more view that
        // populateViews places in the header or the list.
        moreButton = (AppCompatButton) loadMoreView.findViewById(R.id.add_more_comments_button);
        loadingBar = (ProgressBar) loadMoreView.findViewById(R.id.progressBar);

        CommonUtils.styleButton(contactButton, 1);
        CommonUtils.styleButton(conditionsButton, 2);
        CommonUtils.styleButton(moreButton, 0);
        ownerNameText.setTextColor(ThemeColors.getColorPrimary());

        conditionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // Safe to follow the chain here only because populateViews shows this button just
                // when the group's market wiki URL is non-null.
                intent.putExtra("url", ((Group) marketData.getOwner()).getMarket().getWiki().getUrl());
                intent.putExtra("title", getString(R.string.terms_and_conditions));
                startActivity(intent);
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Groups are contacted through their market contact id and users through their own
                // id; any other owner leaves contactId at 0.
                long contactId = 0;
                if (marketData.getOwner() instanceof Group) {
                    contactId = ((Group) marketData.getOwner()).getMarket().getContactId();
                    AdminLog.logInfo("ID: " + String.valueOf(contactId));
                } else if (marketData.getOwner() instanceof UserProfile) {
                    contactId = ((UserProfile) marketData.getOwner()).getId();
                }

                // Replaces DialogsListFragment's static chosenDialogs with a list holding just
                // this item before the conversation opens.
                DialogsListFragment.chosenDialogs = new ArrayList<>();
                DialogsListFragment.chosenDialogs.add(marketData.getItemInfo());
                ConversationFragment.startConversation(getActivity(), contactId, AccountManager.getCurrentUser().getId(), false);
            }
        });

        // The contact button is hidden whenever App.pollingMode is non-zero.
        if (App.pollingMode != 0) {
            contactButton.setVisibility(View.GONE);
        }

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends the next page of comments, sized by the user's setting.
                reloadComments(AppSettings.getCommentsCountToLoad(), true);
            }
        });

        likeAvatarsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the WrapperActivity screen with fragment_id 2 for this item's likes, typed
                // as market.
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 2);
                intent.putExtra("owner_id", ownerId);
                intent.putExtra("item_id", itemId);
                intent.putExtra("type", "market");
                startActivity(intent);
            }
        });

        // Clears the counter text so the repost button shows no number.
        repostButton.setText(null);
        repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDialogFragment.showShareSheet(getActivity(), marketData.getItemInfo(), new ShareDialogFragment.ShareListener() {
                    @Override
                    public void onShare(ShareDialogFragment sharer) {
                        // The shared text is the site address followed by the item's getTitle
                        // value.
                        sharer.shareText("https://vk.com/" + marketData.getItemInfo().getTitle());
                    }
                });

            }
        });
        repostButton.setVisibility(View.VISIBLE);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Restyles every dot on each page change, so that only the dot for the selected
                // page gets the selected size and tint.
                for (int j = 0; j < indicatorLayout.getChildCount(); j++) {
                    View child = indicatorLayout.getChildAt(j);
                    styleIndicator(child, j);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Takes heightPixels in landscape and widthPixels in portrait, which is the shorter side
        // in both cases. A portrait width of 1080 px gives a pager 810 px tall.
        int screenHeight = CommonUtils.isLandscape() ? displayMetrics.heightPixels : displayMetrics.widthPixels;
        int desiredHeight = screenHeight * 3 / 4;
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, desiredHeight);
        pager.setLayoutParams(params);

        loadItem(false);

        // Reacts only to itemedited broadcasts whose item matches this item's id and owner; other
        // actions and other items are ignored.
        itemReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (marketData != null) {
                    MarketItem item = intent.getParcelableExtra("item");
                    String action = intent.getStringExtra("action");
                    if (action.equalsIgnoreCase("com.vk.admin.broadcast.market.itemedited")) {
                        MarketItem operatedItem = marketData.getItemInfo();
                        if (item != null && operatedItem != null && item.getId() == operatedItem.getId()
                                && item.getOwnerId() == operatedItem.getOwnerId()) {
                            if (mainContainer != null) {
                                // Both containers are cleared first because loadItem(true) reaches
                                // populateViews, which attaches headerView and loadMoreView again;
                                // a view that already has a parent cannot be added a second time.
                                mainContainer.removeAllViews();
                            }
                            addMoreContainer.removeAllViews();
                            loadItem(true);
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.vk.admin.broadcast.market");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(itemReceiver, filter);

        // Comments here are posted without a choice of sender, and stickers are allowed.
        commentBar.setCanChooseSender(false);
        commentBar.setStickersEnabled(true);

        // The menu items are kept in fields so that populateViews and updateMenuVisibility can
        // show or hide them later.
        Menu menu = inflateToolbarMenu(R.menu.fragment_market_item);
        editMenuItem = menu.findItem(R.id.edit);
        deleteMenuItem = menu.findItem(R.id.delete);
        addToAlbumMenuItem = menu.findItem(R.id.add_to_album);
        removeFromAlbumMenuItem = menu.findItem(R.id.remove_from_album);

        updateMenuVisibility();
    }

    @Override
    public void reloadComments(int count, boolean add) {
        if (getCommentIdToSelect() != 0) {
            count = 1000;
        }

        int result = marketData.getComments().addToList(recyclerView, count, 1, add);
        AdminLog.logInfo("Comments addition result: " + String.valueOf(result));
        setMoreButtonMode(result);
        if (result == 4) {
            RequestParams params = new RequestParams();
            params.put("owner_id", ownerId);
            params.put("item_id", itemId);
            loadComments(params);
        }
        super.onCommentsUpdated(count, add, result);
    }

    /**
     * Adds one 28 dp avatar with 2 dp side margins, loaded from photo50 and cropped to a circle by
     * CircleTransform.
     */
    private void addLikeAvatar(UserProfile profile) {
        ImageView avatar = new ImageView(getActivity());
        int dimension = CommonUtils.dpToPx(28f);
        int margin = CommonUtils.dpToPx(2f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dimension, dimension);
        layoutParams.setMargins(margin, 0, margin, 0);
        avatar.setLayoutParams(layoutParams);
        RequestCreator creator = Picasso.get().load(profile.getPhoto50());
        creator.transform(new CircleTransform());
        creator.into(avatar);
        likeAvatarsLayout.addView(avatar);
    }

    /**
     * The dot for the current pager page is 8 dp and the others are 5 dp, each with 3 dp side
     * margins. The colour filter uses MULTIPLY, which tints the circle drawable set as the
     * background.
     */
    private void styleIndicator(View indicator, int index) {
        int margin = CommonUtils.dpToPx(3f);
        int dimension;
        int color;
        if (index == pager.getCurrentItem()) {
            dimension = CommonUtils.dpToPx(8f);
            color = 0xFF767676;
            indicator.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        } else {
            dimension = CommonUtils.dpToPx(5f);
            color = 0xFFBABABA;
            indicator.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dimension, dimension);
        layoutParams.setMargins(margin, 0, margin, 0);
        indicator.setLayoutParams(layoutParams);
    }

    @Override
    public void onLoadingChanged(boolean enabled) {

    }

    @Override
    public boolean canDeleteAt(int index) {
        return true;
    }

    @Override
    protected String getItemType() {
        return "market_comment";
    }

    @Override
    public int getHeaderOffset() {
        return 0;
    }

    @Override
    public int getCommentsTotal() {
        return 1;
    }

    @Override
    protected int getMaxAttachments() {
        return 2;
    }

    /**
     * Pages photos from marketData. Each page is a bare ImageView, and the count is 0 while the
     * data or its photo list is missing.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            // The object is the ImageView returned by instantiateItem, so it is removed from the
            // pager directly.
            view.removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            if (marketData != null && marketData.getItemInfo().getPhotos() != null) {
                return marketData.getItemInfo().getPhotos().getList().size();
            } else {
                return 0;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup view, int item) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Entries are cast to Photo; a null entry yields an empty page instead of failing.
            Photo photo = (Photo) marketData.getItemInfo().getPhotos().getList().get(item);
            if (photo != null) {
                RequestCreator creator = Picasso.get().load(photo.getPhotoUrl());
                creator.into(imageView);
            }

            view.addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }
    }
}
