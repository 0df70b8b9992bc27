/*
 * Lets the user pick a place near their current position and hands it back to the calling activity
 * as the result. setupContent shows any cached list and asks for a location; each fix feeds
 * createRecyclerView, which runs a places search around it and builds a list whose first two
 * entries are a header and a "current position" entry that refreshPlaces keeps in selectedPlace.
 * updateLocation keeps that entry's coordinates and reverse-geocoded address current. Typed
 * queries go through WebSearchHelper, which swaps in a results adapter. Tapping any place opens
 * showPlaceInfo, whose attach button sets RESULT_OK with the place and finishes the activity.
 */
package com.vk.admin.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.ItemListAdapter;
import com.vk.admin.adapters.PlaceListAdapter;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Place;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.PermissionDialogs;
import com.vk.admin.utils.WebSearchHelper;
import com.vk.admin.views.SearchView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacePickerFragment extends TabbedListFragment {
    /**
     * Request code shared by hasLocationPermission and onRequestPermissionsResult; the result is
     * only acted on when the codes match.
     */
    private static final int REQUEST_LOCATION = 124;

    /**
     * Search result list with two entries placed in front: index 0 is a header (id -2) and index 1
     * is the current position (id -1). The same object is stored in ItemCache under
     * getStorageKey().
     */
    private ItemList placesResponse;
    private RecyclerView placesList;

    private Location lastLocation;
    private PlaceListAdapter placesAdapter;
    /**
     * Always the entry at index 1 of placesResponse, set in refreshPlaces. Its coordinates are the
     * centre used by searchPlaces.
     */
    private Place selectedPlace;
    /**
     * Both this and lastLocationListener stay non-null once created, so a second requestLocation
     * call, for example after a permission grant, registers nothing new.
     */
    private LocationCallback locationCallback;

    private WebSearchHelper searchHelper;

    private FusedLocationProviderClient locationClient;
    private OnSuccessListener<Location> lastLocationListener;

    /**
     * True if either fine or coarse location is granted. When both are missing it starts the
     * system permission request and returns false; the answer arrives later in
     * onRequestPermissionsResult, which calls requestLocation again.
     */
    private boolean hasLocationPermission(){
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            PermissionDialogs.requestFragmentPermissions(this, REQUEST_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            return false;
        }
        return true;
    }

    /**
     * Location is obtained in two ways. There is a one-shot getLastLocation read, which may
     * deliver a null Location, and a continuous update stream. Both write lastLocation. A null
     * location leaves updateLocation doing nothing, and createRecyclerView then sends no search
     * unless a request is already pending.
     */
    @SuppressLint("MissingPermission")
    private void requestLocation(){
        if(hasLocationPermission()){
            if(lastLocationListener == null) {
                lastLocationListener = new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        lastLocation = location;
                        updateLocation();
                        createRecyclerView(false);
                    }
                };
                Task<Location> task = locationClient.getLastLocation();
                task.addOnSuccessListener(getActivity(), lastLocationListener);
            }
            if(locationCallback == null){
                locationCallback = new LocationCallback(){
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        // Every location in the batch is applied in turn, so the newest one ends
                        // up in lastLocation.
                        for (Location location : locationResult.getLocations()) {
                            lastLocation = location;
                            updateLocation();
                        }
                        // The stream triggers a places search only while no list exists. Later
                        // fixes only move the current-position entry and the adapter's distance
                        // origin.
                        if(placesResponse == null){
                            createRecyclerView(false);
                        }
                    }
                };
                LocationRequest locationRequest = new LocationRequest();
                // Updates are delivered on the looper of the calling thread. They run until
                // onDestroy removes locationCallback.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper()).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AdminLog.logError(e.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Shown when the location permission is refused or the places near it cannot be loaded.
     */
    private void showLocationError(){
        showErrorMessage(R.string.location_error);
    }

    /**
     * Returns false when neither the GPS nor the network provider is enabled. In that case it also
     * shows a toast and finishes the host activity, so callers must not touch the activity
     * afterwards. A provider check that throws counts as disabled for that provider.
     */
    private boolean checkLocationEnabled(){
        boolean gps_enabled = false;
        boolean network_enabled = false;


        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        if(!gps_enabled && !network_enabled) {
            AdminLog.logInfo("Location disabled");
            Toast.makeText(App.getInstance(), R.string.gps_disabled, Toast.LENGTH_SHORT).show();
            getActivity().finish();

            return false;
        }
        AdminLog.logInfo("Location enabled");
        return true;
    }

    /**
     * Pushes lastLocation into the adapter and into the current-position entry. It then resolves
     * that entry's address off the main thread. The Handler is bound to the calling thread's
     * looper, so the address is written back there.
     */
    private void updateLocation(){
        if(lastLocation!=null){
            if(placesList!=null && placesAdapter!=null){
                placesAdapter.setLocation(lastLocation);
            }
            if(selectedPlace != null){
                selectedPlace.setLatitude((float) lastLocation.getLatitude());
                selectedPlace.setLongitude((float) lastLocation.getLongitude());
                LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                reverseGeocode(latLng, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        // By the time the geocoder answers, the fragment may have lost its
                        // activity or never built its list, so the result is dropped in that case.
                        if(selectedPlace != null && getActivity()!=null && placesList!=null && placesAdapter!=null){
                            selectedPlace.setAddress ((String)message.obj);
                            // Position 1 is the current-position entry, matching the order built
                            // in createRecyclerView.
                            placesAdapter.notifyItemChanged(1);
                        }
                        return true;
                    }
                }));
            }
        }
    }

    /**
     * Paging and pull-to-refresh always pass true, which forces a new search even when a list
     * exists.
     */
    @Override
    protected void loadPage(int fromPage){
        createRecyclerView(true);
    }

    /**
     * With loadFromCache false and a list already present, it only redraws. Otherwise it sends a
     * places search or joins one already in flight under the same tag. That tag is
     * getStorageKey(), so at most one search runs at a time, and a recreated fragment picks up its
     * predecessor's request instead of starting another.
     */
    private void createRecyclerView(boolean loadFromCache){
        if(placesResponse!=null && !loadFromCache){
            refreshPlaces();
            return;
        }
        ApiCallback2 callback = new ApiCallback2() {
            @Override
            public void onResult(ApiResponse response) {
                setLoading(false);
                ItemList itemList = ItemList.fromResponse(response);

                // Both synthetic entries are inserted at 0, so the header added second pushes the
                // current position to index 1. For example, results [A, B] become [header,
                // current, A, B].
                Place currentPosition = new Place();
                currentPosition.setId(-1);
                currentPosition.setTitle(getString(R.string.current_position));
                currentPosition.setAddress(getString(R.string.unknown_place));
                itemList.getItems().add(0, currentPosition);

                Place header = new Place();
                header.setId(-2);
                itemList.getItems().add(0, header);

                // The first result becomes the shared list and is cached. Later results refill
                // that same ItemList, which is the object refreshPlaces gave the adapter and the
                // cache, so notifyDataSetChanged shows the new content.
                if(placesResponse == null){
                    placesResponse = itemList;
                    ItemCache.getInstance().getItemCache().put(getStorageKey(), placesResponse);
                }
                else {
                    placesResponse.getItems().clear();
                    placesResponse.getItems().addAll(itemList.getItems());
                }
                refreshPlaces();
            }

            @Override
            public void onStart() {
                setLoading(true);
                hideEmptyViews();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                setLoading(false);
                showLocationError();
            }

            @Override
            public void onApiFailure(ApiError error) {
                setLoading(false);
                showLocationError();
            }
        };
        String requestTag = getStorageKey();
        // A search needs a location. Without one, nothing is sent, and a later location callback
        // calls this method again.
        if(VkApi.getRequest(requestTag)== null) {
            if (lastLocation == null) {
                return;
            }
            RequestParams params = new RequestParams();
            params.put("latitude", lastLocation.getLatitude());
            params.put("longitude", lastLocation.getLongitude());
            // The search radius here is 1, while searchPlaces uses 2.
            params.put("radius", 1);
            VkApi.placesApi().search(params).enqueue(requestTag, callback);
        }
        else {
            // An earlier search with this tag is still running, so only the listener is replaced
            // and the spinner shown.
            VkApi.getRequest(requestTag).setListener(callback);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires placesResponse to hold at least two entries, because index 1 is read
     * unconditionally. Lists built by createRecyclerView always do. The page, adapter and click
     * listener are created once; later calls only notify the adapter, then re-apply the location
     * and refresh the tabs.
     */
    private void  refreshPlaces(){
        selectedPlace = (Place) placesResponse.getItems().get(1);
        if(placesList==null){
            placesList = addPage(getString(R.string.places));
            ((DefaultItemAnimator) placesList.getItemAnimator()).setSupportsChangeAnimations(false);
            placesList.setLayoutManager(new LinearLayoutManager(getActivity()));
            placesAdapter = new PlaceListAdapter(getActivity(), placesResponse.getItems());
            placesList.setAdapter(placesAdapter);
            // The adapter is given the location as soon as it exists. lastLocation may still be
            // null here when the list came from the cache.
            placesAdapter.setLocation(lastLocation);
            placesAdapter.setListener(new ItemListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Attachment item, int position) {
                    Place place = (Place) item;
                    showPlaceInfo(place);
                }
            });
        }
        else{
            placesList.getAdapter().notifyDataSetChanged();
        }
        updateLocation();
        refreshPages();
        setRefreshEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops the update stream started in requestLocation, which would otherwise keep calling back
     * into this fragment.
     */
    @Override
    public void onDestroy() {
        if(locationCallback!=null){
            locationClient.removeLocationUpdates(locationCallback);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.search){
            searchView.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When permission is refused, only the error message is shown. No new request is made, so
        // the user has to reopen the picker.
        if(requestCode == REQUEST_LOCATION){
            // Either fine (first) or coarse (second) location in the request order is enough.
            if(permissions.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))){
                requestLocation();
            }else{
                showLocationError();
            }
        }
    }

    @Override
    protected void setupContent(View root, LayoutInflater inflater, Bundle savedInstanceState) {
        // Must come first, because both branches below call requestLocation, which uses
        // locationClient.
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        toolbar.setTitle(getString(R.string.pick_location));
        searchView.resetMargins();
        // Both submitting and typing run a search, so each text change with a non-empty query
        // starts one.
        searchView.setMode(2);
        searchView.setDuplicateText(true);
        searchView.setGlobalSearchButtonVisible(false);
        searchView.setDontDisplayShadow(true);
        searchView.setHint(getString(R.string.search));
        searchView.setCanCollapseOnBackPress(true);
        searchView.getMenuButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.hide();
            }
        });
        searchView.addListener(new SearchView.SearchViewListener(){
            @Override
            public void onQuerySubmit(String s) {
                searchPlaces(s);
            }

            @Override
            public void onOpen() {
                if(searchHelper!=null){
                    searchHelper.setKeepResults(true);
                }
            }

            @Override
            public void onClose() {
                // Hands placesList and the places adapter back to the helper when search closes,
                // after onResult had swapped in a results adapter.
                if(searchHelper!=null){
                    searchHelper.setKeepResults(false);
                    searchHelper.bindAdapter(placesList, placesAdapter);
                }
            }

            @Override
            public void onTextChanged2(CharSequence s) {
                searchPlaces(s.toString());
            }
        });
        ((BaseActivity)getActivity()).setSearchView(searchView);

        String key = getStorageKey();
        // A cached list is shown at once and then refreshed through requestLocation. Without a
        // cache, the list appears only after the first location and search.
        if(ItemCache.getInstance().getItemCache().containsKey(key)){
            placesResponse = (ItemList)ItemCache.getInstance().getItemCache().get(key);
            refreshPlaces();
            requestLocation();
        }
        else{
            requestLocation();
        }
        // Created after requestLocation, so searches typed before this point are ignored by the
        // null check in searchPlaces.
        searchHelper = new WebSearchHelper(getStorageKey(), new WebSearchHelper.SearchListener(){
            @Override
            public void onResult(Attachment results, int addedAmount) {
                if(results!=null){
                    // Search results get their own adapter without a location, while the nearby
                    // list keeps placesAdapter and its data.
                    ItemListAdapter recommendationsAdapter = new PlaceListAdapter(getActivity(), ((ItemList)results).getItems());
                    recommendationsAdapter.setListener(new ItemListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Attachment item, int position) {
                            showPlaceInfo((Place) item);
                        }
                    });
                    placesList.setAdapter(recommendationsAdapter);
                }
            }

            @Override
            public void onReset() {
            }

            @Override
            public void onLoading(boolean isLoading, int addedAmount) {
                if(getActivity() == null){
                    return;
                }
                searchView.setIsRefreshing(isLoading);
            }
        });
        searchHelper.restoreState(savedInstanceState);
        inflateToolbarMenu(R.menu.search);
        // Runs last. When location is off it finishes the activity, after the setup above has
        // already run.
        checkLocationEnabled();
    }

    /**
     * Drops the cached list so the next picker starts from a fresh search. It always allows
     * closing.
     */
    @Override
    public boolean onCloseRequested() {
        ItemCache.getInstance().getItemCache().remove(getStorageKey());
        if(searchHelper!=null){
            if(searchView.isShowing()){
                AdminLog.logInfo("SearchView is shown");
            }
            searchHelper.setKeepResults(searchView.isShowing());
            searchHelper.reset();
        }
        return true;
    }

    /**
     * Searches around the current-position entry, not the device location directly. It does
     * nothing until refreshPlaces has set selectedPlace, or when the query is empty.
     */
    private void searchPlaces(String query){
        if(searchHelper == null || selectedPlace == null || query.length()<=0){
            return;
        }
        RequestParams params = new RequestParams();
        params.put("q", query);
        params.put("latitude", selectedPlace.getLatitude());
        params.put("longitude", selectedPlace.getLongitude());
        params.put("radius",2);
        params.put("count", 50);
        searchHelper.search(VkApi.placesApi().search(params), query, 0);
    }

    /**
     * Builds the place dialog. The subtitle joins distance and address; for example, distance 120
     * with address "X" gives "120m, X", and distance 0 gives just "X". The check-in row is hidden
     * when the count is 0. The title opens the place's group only when the group id is positive.
     */
    private void showPlaceInfo(final Place place){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.place_info_dialog, null);
        ((TextView)layout.findViewById(R.id.title)).setText(place.getTitle2());
        StringBuilder builder1 = new StringBuilder();
        if(place.getDistance()>0){
            builder1.append(String.valueOf(place.getDistance())+"m");
        }
        if(place.getAddress().length() > 0){
            if(place.getDistance()>0){
                builder1.append(", ");
            }
            builder1.append(place.getAddress());
        }
        if(place.getCheckins() ==0){
            layout.findViewById(R.id.users_group).setVisibility(View.GONE);
        }
        ((TextView)layout.findViewById(R.id.place_address)).setText(builder1.toString());
        ((TextView)layout.findViewById(R.id.users_counter)).setText(String.valueOf(place.getCheckins()));
        if(place.getGroupId() > 0){
            layout.findViewById(R.id.title_backgroud).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Group group = new Group();
                    group.setId(place.getGroupId());
                    CommonUtils.openPeer(getActivity(), group);
                }
            });
        }
        layout.findViewById(R.id.users_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens WrapperActivity for this place's check-ins. The fragment_id and mode
                // extras are the values that activity reads.
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 14);
                intent.putExtra("id", place.getId());
                intent.putExtra("title", getString(R.string.checkins));
                intent.putExtra("mode", 6);
                startActivity(intent);
            }
        });
        if(place.getGroupPhoto()!=null && place.getGroupPhoto().length()>0){
            ImageView avatar = (ImageView) layout.findViewById(R.id.avatar);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RequestCreator creator = Picasso.get().load(place.getGroupPhoto());
            creator.transform(new CircleTransform());
            creator.into(avatar);
        }
        final MapView mapView = ((MapView) layout.findViewById(R.id.mapView));
        // MapView needs onCreate before getMapAsync. The saved state is null because the view
        // lives only inside this dialog.
        mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onMapReady(GoogleMap map){
                // The map is set up only with location permission. Otherwise it stays
                // unconfigured, and hasLocationPermission starts a permission request as a side
                // effect.
                if(hasLocationPermission()){
                    map.setMyLocationEnabled(true);
                    map.getUiSettings().setZoomControlsEnabled(false);
                    map.getUiSettings().setCompassEnabled(false);
                    map.getUiSettings().setMapToolbarEnabled(false);
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                    MarkerOptions markerOptions = new MarkerOptions();
                    LatLng latLng = new LatLng(place.getLatitude(), place.getLongitude());
                    // Centres the camera on the place at zoom 17, with a single marker.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                    markerOptions.position(latLng);
                    map.addMarker(markerOptions);

                }
            }
        });
        final LinearLayout layout_holder = (LinearLayout) layout.findViewById(R.id.people_layout);
        RequestParams params = new RequestParams();
        params.put("place", place.getId());
        params.put("count", 5);
        // Loads up to 5 check-in profiles and adds a 30 dp round avatar for each, with 2 dp
        // margins on both sides. The response is dropped if the fragment has lost its activity.
        VkApi.executeApi().getCheckins(params).enqueue(new ApiCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if(layout_holder == null || getActivity() == null){
                    return;
                }
                ItemList itemList = ItemList.fromResponse(response);
                for(UserProfile profile: (ArrayList<UserProfile>) (ArrayList) itemList.getItems()){
                    ImageView avatar = new ImageView(getActivity());
                    int size = CommonUtils.dpToPx(30.0f);
                    int margin = CommonUtils.dpToPx(2.0f);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                    layoutParams.setMargins(margin,0,margin,0);
                    avatar.setLayoutParams(layoutParams);
                    layout_holder.addView(avatar);
                    RequestCreator creator = Picasso.get().load(profile.getPhoto50());
                    creator.transform(new CircleTransform());
                    creator.into(avatar);
                }
            }
        });
        builder.setView(layout);
        // Returns the chosen place in the "place" extra with RESULT_OK and closes the picker.
        builder.setPositiveButton(R.string.attach_place, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent();
                intent.putExtra("place", place);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Takes the first geocoder match and sends its first address line, or an empty string when
     * that line is null. Nothing is sent when there is no match or the lookup throws IOException,
     * so the entry keeps its previous address.
     */
    private void reverseGeocode(final LatLng latLng, final Handler handler) {
        final Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        Thread reverseGeocode = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> listAddresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    if(null!=listAddresses&&listAddresses.size()>0){
                        StringBuilder nativeAddress = new StringBuilder();
                        String city = listAddresses.get(0).getLocality();

                        String country = listAddresses.get(0).getCountryName();
                        String addressLine = listAddresses.get(0).getAddressLine(0);

                        if(addressLine!=null){
                            nativeAddress.append(addressLine);
                        }
                        Message message = new Message();
                        message.obj = nativeAddress.toString();
                        handler.sendMessage(message);
                        String addressState = listAddresses.get(0).getAdminArea();
                        String addressName = listAddresses.get(0).getFeatureName();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // The geocoder lookup runs on a background thread. The handler message is delivered
        // through the looper.
        reverseGeocode.start();
    }

    /**
     * Only the search helper's state is saved. The place list survives in ItemCache instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(searchHelper!=null){
            searchHelper.saveState(outState);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Used as the ItemCache key, the request tag for in-flight searches and the search helper's
     * key.
     */
    public String getStorageKey(){
        return "pick_location";
    }
}
