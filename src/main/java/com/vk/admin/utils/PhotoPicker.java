/*
 * Lets the user pick up to maxSelections local images from the MediaStore, grouped into folders
 * ("buckets") and shown in a RecyclerView grid. loadBuckets checks storage permission and starts
 * BucketLoadTask, which fills buckets and allImages off the UI thread, then shows the current
 * bucket and reapplies any pending selection. Selections from a saved Bundle or from the photo
 * viewer wait in selectedItems until images are loaded, and restoreSelection matches them by docId
 * into selected. Document fields carry picker data: extension holds the bucket id, title the
 * bucket name, url and description the file path, and downloaded marks a selected image.
 */
package com.vk.admin.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.vk.admin.R;
import com.vk.admin.activities.PhotoViewerActivity;
import com.vk.admin.adapters.PhotoGridAdapter2;
import com.vk.admin.cache.Document;
import com.vk.admin.model.Attachment;

import java.util.ArrayList;
import java.util.Collections;

public class PhotoPicker {
	/**
	 * An empty string shows all images instead of one bucket.
	 */
	private String currentBucket="";
	private int maxSelections=10;
	private boolean reverseOrder = false;
	private Context context;
	
	private ArrayList<Document> buckets = new ArrayList<Document>();
	/**
	 * Bucket ids already added to buckets, so each folder appears once.
	 */
	private ArrayList<String> bucketIds = new ArrayList<String>();

	private ArrayList<Document> allImages = new ArrayList<Document>();
	/**
	 * Live selection in the order items were picked, capped at maxSelections.
	 */
	private ArrayList<Document> selected = new ArrayList<Document>();
	/**
	 * Pending selection awaiting matching against loaded images; null once applied.
	 */
	private ArrayList<Document> selectedItems;
	
	private SelectionListener listener; 
	private Fragment fragment;
	private int gridItemLayout = R.layout.photo_grid_item;

	public static interface SelectionListener{
		void onSelectionChanged();
		void setLoading(boolean loading);
		void onClose();
		void onDataReady();
		
	}
	private RecyclerView recyclerView;
	
	public void setGridItemLayout(int layoutId){
		this.gridItemLayout = layoutId;
	}

	public PhotoPicker(Context context, Fragment fragment, RecyclerView recyclerView, int maxSelections, SelectionListener listener) {
		this.context = context;
		this.recyclerView = recyclerView;
		this.maxSelections = maxSelections;
		this.listener = listener;
		this.fragment = fragment;
	}
	public void restoreState(Bundle savedInstanceState) {
		if(savedInstanceState!=null){
			selectedItems = savedInstanceState.getParcelableArrayList("selected");
			currentBucket = savedInstanceState.getString("current_bucket");
			reverseOrder = savedInstanceState.getBoolean("reverse");
		}
	}
	public boolean isReverseOrder() {
		return reverseOrder;
	}
	public void loadBuckets() {
		// Permission is only requested on API 23+; request code 123 is answered in
		// onRequestPermissionsResult.
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			PermissionDialogs.requestPermissions((AppCompatActivity) context, 123, Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		else {
			// Loading only while buckets is empty keeps a second call from appending duplicates to
			// buckets and allImages.
			if (buckets.size() == 0) {
				BucketLoadTask task = new BucketLoadTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
			}
		}
	}

	public void saveState(Bundle outState) {
		outState.putParcelableArrayList("selected", selected);
		outState.putString("current_bucket", currentBucket);
		outState.putBoolean("reverse", reverseOrder);
	}

	public ArrayList<Document> getSelectedItems() {
		return selected;
	}



	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 800 && resultCode == Activity.RESULT_OK) {
			// The viewer returns a full new selection, so the current one is dropped and the
			// returned items are matched by docId onto the loaded Documents.
			ArrayList<Document> res =data.getExtras().getParcelableArrayList("selected");
			selected.clear();
			selectedItems = new ArrayList<Document>();
			for(Document doc:res){
				selectedItems.add(doc);
			}
			// If images are not loaded yet, the task's onPostExecute applies the pending selection
			// instead.
			if(allImages.size()>0){
				restoreSelection();
			}
			if(listener!=null){
				listener.onSelectionChanged();
			}
			if(data.getBooleanExtra("close", false) == true){
				if(listener!=null) listener.onClose();
			}
		}
	}

	public void setReverseOrder(boolean b) {
		this.reverseOrder = b;
		showBucket(currentBucket);
	}

	public void showBucket(final String bucket) {
		ArrayList<Document> filtered = new ArrayList<Document>();
		if (bucket.equals("")) {
			filtered.addAll(allImages);
		}
		else {
			for (Document doc : allImages) {
				if (doc.extension.equals(bucket)) {
					filtered.add(doc);
				}
			}
		}
		// Only the filtered copy is reversed; allImages keeps query order.
		if (reverseOrder) {
			Collections.reverse(filtered);
		}
		final PhotoGridAdapter2 adapter = new PhotoGridAdapter2(context, (ArrayList<Attachment>) (ArrayList) filtered);
		adapter.setLayoutId(gridItemLayout);
		// The click handler captures this list so the viewer opens on the same order and positions
		// as the grid.
		final ArrayList<Document> filtered2 = filtered;
		adapter.setListener(new PhotoGridAdapter2.SelectionListener() {
			@Override
			public void onItemSelected(Document doc, int position, boolean selected2) {
				// At the cap a new pick is undone: with 10 of 10 selected, tapping another image
				// resets its flag to false, redraws the row and shows a toast.
				if (selected.size() == maxSelections && selected2) {
					doc.downloaded = !selected2;
					adapter.notifyItemChanged(position);
					Toast.makeText(context, R.string.max_attach_reaeched, Toast.LENGTH_SHORT).show();
				}
				else {
					// Removing first keeps an item from being added twice; a deselect ends after
					// this removal.
					selected.remove(doc);
					if (selected2 && selected.size() < maxSelections) {
						selected.add(doc);
					}
					if (listener != null) {
						listener.onSelectionChanged();
					}
				}
			}

			@Override
			public void onItemClick(Document item, int position) {
				Bundle b = new Bundle();
				b.putBoolean("mode_local", true);
				b.putBoolean("flag_selector", true);
				b.putInt("max_selections", maxSelections);
				// Request code 800 is the one onActivityResult handles.
				PhotoViewerActivity.startFromFragment(fragment, 800, filtered2, position, false, b);
			}
		});
		// An empty bucket hides the grid instead of installing the adapter.
		if(filtered.size()==0){
			recyclerView.setVisibility(View.GONE);
		}
		else {
			recyclerView.setAdapter(adapter);
		}
		currentBucket = bucket;
	}

	public ArrayList<Document> getBuckets() {
		return buckets;
	}
	class BucketLoadTask extends AsyncTask<Object, Integer, String>{

		public String cameraBucketId = null;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				showBucket(currentBucket);
				restoreSelection();
				if(listener!=null){
					listener.setLoading(false);
					listener.onDataReady();
					listener.onSelectionChanged();
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(listener!=null)
				listener.setLoading(true);
			// bucket id of a folder is the hash of its lower-cased path
			cameraBucketId = String.valueOf((Environment.getExternalStorageDirectory().toString()+"/DCIM/Camera").toLowerCase().hashCode());
		}

		@Override
		protected String doInBackground(Object... arg0) {
			try {
				String[] projection2 = {
						Images.Media.BUCKET_ID,
						Images.Media.BUCKET_DISPLAY_NAME,
						Images.Media._ID,
						Images.Media.DATA, 
						Images.Media.DATA, 
				};
				Uri u2 = Images.Media.EXTERNAL_CONTENT_URI;
				// the selection slips a GROUP BY on columns 1 and 3 into the query
				Cursor cur = context.getContentResolver().query(u2, projection2, "1) GROUP BY 1,(3", null, "MAX(datetaken) DESC");

				if(cur.moveToFirst())
				{

					int idcol = cur.getColumnIndex(Images.Media._ID);
					int bucketidcol = cur.getColumnIndex(Images.Media.BUCKET_ID); 
					int bcdncol = cur.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME);
					int dataCol = cur.getColumnIndex(Images.Media.DATA);
					int descCol = cur.getColumnIndex(Images.Media.DATA); 
					int cnt =0;
					do{
						String id = cur.getString(bucketidcol);
						String display = cur.getString(bcdncol);
						Document d = new Document();
						d.extension = id;
						d.title = display;
						d.docId = cur.getInt(idcol);
						d.description = cur.getString(descCol);
						d.url = cur.getString(dataCol);
						// Example: first row from folder A gives [A], then the "all images" entry
						// at 0 gives [All, A]; a later camera row goes to index 1, giving [All,
						// Camera, A]. If the camera row comes first it lands at 0, then All goes
						// before it.
						if(!bucketIds.contains(id)){
							if(d.extension.equals(cameraBucketId)){
								buckets.add(buckets.size()>0 ? 1:0, d);
							}
							else{
								buckets.add(d);
							}
							bucketIds.add(id);
							if(cnt==0){
								// The "all images" entry has an empty bucket id and uses the first
								// row's image as its cover.
								Document d2 = new Document();
								d2.url = d.url;
								d2.extension="";
								d2.description = d.description;
								d2.docId = d.docId;
								d2.title = context.getString(R.string.all_images);
								buckets.add(0, d2);
							}
						}
						// Every row goes into allImages, whether or not its bucket was new.
						allImages.add(d);
						cnt++;
					}while(cur.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

	}

	private void restoreSelection() {
		if(selectedItems!=null){
			for(Document doc:allImages){
				// Each image's flag is reset, then set again only if a pending item has the same
				// docId.
				doc.downloaded=false;
				for(Document sel:selectedItems){
					if(doc.docId == sel.docId){
						doc.downloaded = true;
						selected.add(doc);
					}
				}
			}
			// Dropping the pending list makes the restore happen only once.
			selectedItems.clear();
			selectedItems=null;
		}
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode){
			case 123: {
				// Granted loads the images once and refreshes the selection state; denied finishes
				// the activity, so context must be an Activity.
				if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					if(buckets.size()==0){
						BucketLoadTask task = new BucketLoadTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[])null);
					}
					if(listener!=null){
						listener.onSelectionChanged();
					}
				}
				else{
					((Activity)context).finish();
				}
				break;
			}
		}
	}
}
