/*
 * Runs a swipeable full-screen viewer over attachments handed in through intent extras. The static
 * starters pack the list, an optional preselection, the start position and caller arguments into
 * one intent. onCreate unpacks them into the items and selected lists, which the toolbar menu, the
 * page listener and PhotoPagerAdapter all share: the pager draws items, and the toolbar shows the
 * position and whether the current item is selected. Finishing in selector mode returns the
 * selected list, while deleting calls the photos API and rebuilds the pager around the shortened
 * list.
 */
package com.vk.admin.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.attachments.Album;
import com.vk.admin.attachments.Photo;
import com.vk.admin.cache.Document;
import com.vk.admin.model.Attachment;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen photo pager. Shows network photos (attachments.Photo) and device images
 * (cache.Document). With "flag_selector" the user picks up to "max_selections" items; the picks
 * come back as "selected", with "close" true when the user pressed done. With "is_admin" a photo
 * can be deleted, which finishes with result code 123.
 */
public class PhotoViewerActivity extends AppCompatActivity {

    /**
     * Set once a photo has been deleted so the caller knows its list is out of date; outside
     * selector mode it stays the result when the user leaves by back, while finishWithSelection
     * replaces it with RESULT_OK.
     */
    public static final int RESULT_CHANGED = 123;

    /**
     * Pages in display order; deletePhoto shrinks it, so any held position must be rechecked
     * against its size.
     */
    private ArrayList<Attachment> items;
    /**
     * Matched against items by isSameAs rather than by reference, since both lists are unparceled
     * separately.
     */
    private ArrayList<Attachment> selected;
    private boolean selector;
    /**
     * Cap on selected.size(); Integer.MAX_VALUE when the caller gives none.
     */
    private int maxSelections;
    private ViewPager pager;
    private Toolbar toolbar;

    /**
     * Plain viewing with no result; no preselection is passed, so selected starts empty.
     */
    public static void start(Context context, ArrayList<? extends Attachment> items, int position,
                             boolean hideControls, Bundle args) {
        context.startActivity(buildIntent(context, items, null, position, hideControls, args));
    }

    public static void startForResult(Context context, int requestCode, ArrayList<? extends Attachment> items,
                                      int position, boolean hideControls, Bundle args) {
        ((Activity) context).startActivityForResult(
                buildIntent(context, items, null, position, hideControls, args), requestCode);
    }

    /**
     * Device images carry their selection in Document.downloaded; those already picked start
     * selected.
     */
    public static void startFromFragment(Fragment fragment, int requestCode, ArrayList<? extends Attachment> items,
                                         int position, boolean hideControls, Bundle args) {
        ArrayList<Attachment> selected = new ArrayList<>();
        for (Attachment a : items) {
            if (a instanceof Document && ((Document) a).downloaded) selected.add(a);
        }
        startFromFragmentWithSelection(fragment, requestCode, items, selected, position, hideControls, args);
    }

    public static void startFromFragmentWithSelection(Fragment fragment, int requestCode,
                                                      ArrayList<? extends Attachment> items,
                                                      ArrayList<? extends Attachment> selected,
                                                      int position, boolean hideControls, Bundle args) {
        fragment.startActivityForResult(
                buildIntent(fragment.getActivity(), items, selected, position, hideControls, args), requestCode);
    }

    /**
     * Viewer arguments for the photos of an album: the album, and whether the current account
     * runs the community that owns it.
     */
    public static Bundle getArgs(Album album) {
        Bundle b = new Bundle();
        b.putParcelable("album", album);
        // Community album owner ids are negative, so negating gives the community id to look up
        // among the account's groups.
        b.putBoolean("is_admin", AccountManager.findGroup(-album.getOwnerId()) != null);
        return b;
    }

    private static Intent buildIntent(Context context, ArrayList<? extends Attachment> items,
                                      ArrayList<? extends Attachment> selected, int position,
                                      boolean hideControls, Bundle args) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        // Caller arguments go in first, so the fixed keys written after them win if a name
        // collides.
        if (args != null) intent.putExtras(args);
        intent.putParcelableArrayListExtra("items", toParcelables(items));
        if (selected != null) intent.putParcelableArrayListExtra("selected", toParcelables(selected));
        intent.putExtra("position", position);
        intent.putExtra("hide_controls", hideControls);
        return intent;
    }

    /**
     * Every element must also implement Parcelable, or the cast throws ClassCastException.
     */
    private static ArrayList<Parcelable> toParcelables(ArrayList<? extends Attachment> list) {
        ArrayList<Parcelable> out = new ArrayList<>();
        for (Attachment a : list) out.add((Parcelable) a);
        return out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        Intent intent = getIntent();
        items = (ArrayList) intent.<Parcelable>getParcelableArrayListExtra("items");
        selected = (ArrayList) intent.<Parcelable>getParcelableArrayListExtra("selected");
        // A missing preselection becomes an empty list, so indexOfSelected and finishWithSelection
        // never see null.
        if (selected == null) selected = new ArrayList<>();
        selector = intent.getBooleanExtra("flag_selector", false);
        maxSelections = intent.getIntExtra("max_selections", Integer.MAX_VALUE);
        // Deletion needs admin rights and a non-local mode; with "mode_local" set, the delete item
        // stays hidden.
        boolean canDelete = intent.getBooleanExtra("is_admin", false) && !intent.getBooleanExtra("mode_local", false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_bar_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.photo_viewer);
        toolbar.getMenu().findItem(R.id.select).setVisible(selector);
        toolbar.getMenu().findItem(R.id.done).setVisible(selector);
        toolbar.getMenu().findItem(R.id.delete).setVisible(canDelete);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.select) {
                    toggleSelection(pager.getCurrentItem());
                } else if (item.getItemId() == R.id.done) {
                    finishWithSelection(true);
                } else if (item.getItemId() == R.id.delete) {
                    deletePhoto(pager.getCurrentItem());
                }
                return true;
            }
        });
        // Controls hidden at launch stay hidden, because the page tap in the adapter checks the
        // same extra before toggling.
        if (intent.getBooleanExtra("hide_controls", false)) toolbar.setVisibility(View.GONE);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PhotoPagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateToolbar(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The jump is not animated, and the title is set here directly because the listener may
        // not report the starting page, for example position 0.
        int position = intent.getIntExtra("position", 0);
        pager.setCurrentItem(position, false);
        updateToolbar(position);
    }

    @Override
    public void onBackPressed() {
        // In selector mode back also returns the picks, with close false so the caller can tell it
        // apart from done.
        if (selector) finishWithSelection(false);
        else super.onBackPressed();
    }

    private int indexOfSelected(Attachment item) {
        for (int i = 0; i < selected.size(); i++) {
            if (item.isSameAs(selected.get(i))) return i;
        }
        return -1;
    }

    /**
     * An item that is already picked is removed even at the cap; otherwise it is added only while
     * fewer than maxSelections are picked. With a cap of 3 and three picks, a fourth item shows
     * the toast and selected stays at 3.
     */
    private void toggleSelection(int position) {
        if (position < 0 || position >= items.size()) return;
        Attachment item = items.get(position);
        int index = indexOfSelected(item);
        if (index >= 0) {
            selected.remove(index);
        } else if (selected.size() >= maxSelections) {
            Toast.makeText(this, R.string.max_attach_reaeched, Toast.LENGTH_SHORT).show();
        } else {
            selected.add(item);
        }
        updateToolbar(position);
    }

    private void updateToolbar(int position) {
        // The title is one-based: position 0 of 5 items is formatted with 1 and 5.
        toolbar.setTitle(getString(R.string.photo_viewer_position, position + 1, items.size()));
        if (selector && position >= 0 && position < items.size()) {
            toolbar.getMenu().findItem(R.id.select).setChecked(indexOfSelected(items.get(position)) >= 0);
        }
    }

    private void finishWithSelection(boolean close) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra("selected", toParcelables(selected));
        data.putExtra("close", close);
        // RESULT_OK is sent even when nothing is selected.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * photos.delete for the shown photo; on success it leaves the pager and the caller is told
     * with RESULT_CHANGED.
     */
    private void deletePhoto(final int position) {
        // Only Photo pages can be deleted; Document pages and out-of-range positions are ignored.
        if (position < 0 || position >= items.size() || !(items.get(position) instanceof Photo)) return;
        final Photo photo = (Photo) items.get(position);
        RequestParams params = new RequestParams();
        params.put("owner_id", photo.getOwnerId());
        params.put("photo_id", photo.getId());
        VkApi.photosApi().delete(params).execute(new ApiCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // The result is recorded before any finish, so the caller learns of the deletion
                // even when the list becomes empty.
                setResult(RESULT_CHANGED);
                // Removal is by object rather than by the captured position.
                items.remove(photo);
                if (items.isEmpty()) {
                    finish();
                    return;
                }
                // A fresh adapter makes the pager rebuild its pages from the shortened list.
                pager.setAdapter(new PhotoPagerAdapter());
                // Keeps the same slot, or the new last one: deleting position 3 of 4 leaves 3
                // items, so min(3, 2) shows position 2.
                int next = Math.min(position, items.size() - 1);
                pager.setCurrentItem(next, false);
                updateToolbar(next);
            }
        });
    }

    /**
     * Each page is a bare ImageView that also serves as the page key, which is why
     * isViewFromObject compares by identity.
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the image toggles the toolbar, unless controls were hidden at
                    // launch.
                    if (!getIntent().getBooleanExtra("hide_controls", false))
                        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            Attachment item = items.get(position);
            // Device images load from the file path held in url. Photos prefer a local file, then
            // a non-empty large URL; otherwise the page stays blank.
            if (item instanceof Document) {
                Picasso.get().load(new File(((Document) item).url)).fit().centerInside().into(imageView);
            } else if (item instanceof Photo) {
                Photo photo = (Photo) item;
                if (photo.getLocalPath() != null) {
                    Picasso.get().load(new File(photo.getLocalPath())).fit().centerInside().into(imageView);
                } else if (photo.getLargeUrl() != null && photo.getLargeUrl().length() > 0) {
                    Picasso.get().load(photo.getLargeUrl()).fit().centerInside().into(imageView);
                }
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
