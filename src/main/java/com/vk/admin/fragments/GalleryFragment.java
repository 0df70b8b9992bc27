/*
 * Lets the user pick photos from the device, grouped into buckets chosen from a toolbar spinner,
 * and returns them to the calling activity as a list of files plus the album passed in.
 * PhotoPicker does the loading and the selection and calls back through SelectionListener.
 * Selection changes refresh the done button, the counter and the per-bucket counts; data readiness
 * builds the spinner; and closing or the done button finishes with the result. Buckets load only
 * once storage read permission is granted, and the permission result goes to the picker.
 */
package com.vk.admin.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.dialogs.CompressorActivity;
import com.vk.admin.adapters.GalleryAdapter;
import com.vk.admin.attachments.Album;
import com.vk.admin.cache.Document;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.IntentBuilder;
import com.vk.admin.utils.PermissionDialogs;
import com.vk.admin.utils.PhotoPicker;
import com.vk.admin.utils.SpinnerHelper;
import com.vk.admin.utils.ViewAnimations;

import java.io.File;
import java.util.ArrayList;

public class GalleryFragment extends TabbedListFragment
{
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SpinnerHelper spinnerHelper;

    private TextView counterView;
    private FloatingActionButton fab;
    private PhotoPicker selectionManager;
    private AppCompatSpinner spinner;
    /**
     * Upper bound on picked photos: 10 unless the max_selections argument overrides it.
     */
    private int maxSelections = 10;

    /**
     * Index of the chosen bucket. It is saved and restored with the instance state, so the same
     * bucket is selected again once the spinner is rebuilt.
     */
    private int spinnerPosition = 0;
    private Album album;

    @Override
    public boolean onCloseRequested()
    {
        return true;
    }

    /**
     * Syncs the selection UI: scaleToggle gets true while nothing is selected and false otherwise,
     * and the counter text shows the selection size.
     */
    private void captureScrollStates()
    {
        if (selectionManager.getSelectedItems().size() == 0)
        {
            ViewAnimations.scaleToggle(fab, true);

            if (counterView != null)
                ViewAnimations.scaleToggle(counterView, true);
        }
        else
        {
            // The done button is animated only while it is not already visible.
            if (selectionManager.getSelectedItems().size() >= 1 && fab.getVisibility() != View.VISIBLE)
                ViewAnimations.scaleToggle(fab, false);

            if (counterView != null)
            {
                ViewAnimations.scaleToggle(counterView, false);
                counterView.setText(String.valueOf(selectionManager.getSelectedItems().size()));
            }
        }

        if (spinner != null)
        {
            GalleryAdapter adapter = (GalleryAdapter) spinner.getAdapter();

            // Each bucket's type field is reused as the number of selected items whose extension
            // matches the bucket's, e.g. two picks from one bucket leave that bucket at 2 and all
            // others at 0.
            for (Document album : adapter.getItems())
            {
                // Reset first so that the counts don't grow across calls.
                album.type = 0;

                for (Document doc : selectionManager.getSelectedItems())
                {
                    if (album.extension.equals(doc.extension))
                        ++album.type;
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the selection as RESULT_OK, with a list of files under "files" and the album
     * argument under "album", which are the keys AlbumsCarouselFragment reads for request 742. It
     * then finishes the activity.
     */
    private void showEmptyMessage()
    {
        Intent i = new Intent();

        ArrayList<File> files = new ArrayList<>();

        for (Document doc : selectionManager.getSelectedItems())
        {
            File f = new File(doc.url);
            // The file's last-modified time on disk is set to the document's docId before the file
            // is added.
            f.setLastModified(doc.docId);

            files.add(f);
        }

        i.putExtra("files", files);
        i.putExtra("album", album);

        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    /**
     * Does nothing; the content comes from PhotoPicker.
     */
    @Override
    protected void loadPage(int position)
    {
        //empty
    }

    private void setupSpinner()
    {
        // The custom toolbar, bucket adapter and listener are built once; later calls only
        // reselect spinnerPosition.
        if (spinner == null)
        {
            @SuppressLint("InflateParams")
            View customToolbar = getActivity().getLayoutInflater().inflate(R.layout.gallery_fragment_action_bar, null);

            spinner = (AppCompatSpinner) customToolbar.findViewById(R.id.spinner);

            counterView = (TextView) customToolbar.findViewById(R.id.counter);
            counterView.getBackground().setColorFilter(App.sessionState.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);

            toolbar.addView(customToolbar);
            toolbar.setTitleMarginStart(0);

            spinnerHelper = new SpinnerHelper(getActivity());

            GalleryAdapter adapter = new GalleryAdapter(getActivity(), selectionManager.getBuckets());

            spinnerHelper.setup(spinner, adapter, 0, new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Buckets are identified by their document's extension, which
                    // PhotoPicker.showBucket takes to switch the grid.
                    selectionManager.showBucket(selectionManager.getBuckets().get(position).extension);
                    AdminLog.logInfo("Spinner item selected");

                    spinnerPosition = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }

        if (spinnerHelper != null)
            spinnerHelper.select(spinnerPosition);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        selectionManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.reverse:
                // The item's checked state is the current order, so the picker gets its inverse
                // before the check mark flips to match.
                selectionManager.setReverseOrder(!item.isChecked());
                item.setChecked(!item.isChecked());
            break;

            case R.id.compression:
                new IntentBuilder(getActivity(), CompressorActivity.class).start();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        selectionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        selectionManager.saveState(outState);
        outState.putInt("spinner_position", spinnerPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState)
    {
        // The single tab's list is created before PhotoPicker, which needs it.
        mRecyclerView = addPage(String.valueOf(getString(R.string.albums)));

        if (getArguments() != null)
        {
            maxSelections = getArguments().getInt("max_selections", 10);
            album = getArguments().getParcelable("album");
        }

        selectionManager = new PhotoPicker(getActivity(), this, mRecyclerView, maxSelections, new PhotoPicker.SelectionListener()
        {
            @Override
            public void onSelectionChanged()
            {
                captureScrollStates();
            }

            @Override
            public void onClose()
            {
                showEmptyMessage();
            }

            @Override
            public void onDataReady()
            {
                setupSpinner();
                updateEmptyViews();
            }

            @Override
            public void setLoading(boolean loading)
            {
                GalleryFragment.this.setLoading(loading);
            }
        });

        // State is restored before the buckets load; spinnerPosition takes effect later, when
        // onDataReady builds the spinner.
        if (savedInstanceState != null)
        {
            selectionManager.restoreState(savedInstanceState);
            spinnerPosition = savedInstanceState.getInt("spinner_position");
        }

        toolbar.setTitle(null);

        applyLightToolbarStyle();

        toolbar.setTitleMarginStart(0);

        mRecyclerView.setBackgroundColor(Color.WHITE);
        view.setBackgroundColor(Color.WHITE);
        // The column count comes from a resource, so it can differ per screen configuration.
        mLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.photos_columns_count));
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Leaves 48dp of scroll space under the last row.
        mRecyclerView.setPadding(0, 0, 0, CommonUtils.dpToPx(48));
        mRecyclerView.setClipToPadding(false);

        refreshPages();

        ViewGroup layoutView = (ViewGroup) view.findViewById(R.id.main_layout);

        @SuppressLint("InflateParams")
        View fabBase = LayoutInflater.from(getActivity()).inflate(R.layout.fab_without_subfabs, layoutView, false);
        layoutView.addView(fabBase);

        fab = (FloatingActionButton) fabBase.findViewById(R.id.fab);

        fab.setImageResource(R.drawable.ic_action_bar_done_white_24dp);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showEmptyMessage();
            }
        });

        fab.setBackgroundTintList(ColorStateList.valueOf(App.sessionState.getPrimaryColor()));

        // Hidden until the first selection; captureScrollStates toggles it from then on.
        fab.setVisibility(View.GONE);

        MenuItem reverseItem = inflateToolbarMenu(R.menu.fragment_gallery).findItem(R.id.reverse);
        // The check mark starts from the picker's current order, which may have come from restored
        // state.
        reverseItem.setChecked(selectionManager.isReverseOrder());

        // On Android 6.0 and later without read access, the picker waits for the permission result
        // with request code 123; otherwise the buckets load now and the selection UI is synced.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PermissionDialogs.requestFragmentPermissions(this, 123, Manifest.permission.READ_EXTERNAL_STORAGE);
        else
        {
            selectionManager.loadBuckets();
            captureScrollStates();
        }
    }

    @Override
    public void onLoadingChanged(boolean loading)
    {
    }
}
