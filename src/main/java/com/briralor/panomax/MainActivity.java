/*
 * Shows a catalogue of panorama cameras fetched from a web list, as a paged card list, a
 * favourites list or map markers, and opens a detail screen for a chosen camera. At startup the
 * activity checks location permission and reads the last known position. It then runs
 * getCameraInstanceList, which parses the JSON off the main thread and hands the cameras to the UI
 * thread, where drawUi draws the view chosen by the selected tab. The list path runs displayList,
 * which calls generateListDatabase to filter by favourites, active countries and search text and
 * to sort, then draws header controls and the first ten cards through addListEntries. Scrolling
 * near the end adds ten more cards. State such as the camera lists, sort mode, country filter and
 * favourites lives in fields that the UI thread reads and changes, and favourites persist as
 * camera id strings in shared preferences.
 */
package com.briralor.panomax;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.haipq.android.flagkit.FlagImageView;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.briralor.panomax.Model.CameraInstance;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so displayMap can hand onMapReady to the map fragment, and serves
 * as the context for every view built here in code instead of from layout files.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "MainActivity";
    /**
     * View modes equal the positions of the tabs in tab_menu, so the tab listener stores
     * tab.getPosition() directly: 0 is the list, 1 the favourites and 2 the map.
     */
    private static int VIEW_MODE_LIST = 0;
    private static int VIEW_MODE_MAP = 2;
    private static int VIEW_MODE_FAV = 1;

    /**
     * Sort modes 0 to 2 are the tab positions in the picker's first row, and 3 to 5 are the second
     * row's positions plus SORT_MODE_N_S; for example elevation, mode 5, is second-row tab 2.
     */
    private static int SORT_MODE_DISTANCE = 0;
    private static int SORT_MODE_AZ = 1;
    private static int SORT_MODE_DATE = 2;
    private static int SORT_MODE_N_S = 3;
    private static int SORT_MODE_W_E = 4;
    private static int SORT_MODE_ELEVATION = 5;

    /**
     * Directions equal the positions of the down and up tabs in the picker's direction row, which
     * is why that row is preselected with getTabAt(sortModeDirection).
     */
    private static int SORT_MODE_DIRECTION_ASC = 0;
    private static int SORT_MODE_DIRECTION_DESC = 1;

    /**
     * Duration of each slide leg in milliseconds, so one pass across a panorama takes a minute and
     * a full back-and-forth takes two.
     */
    private static int ANIMATION_DURATION = 60000;

    /**
     * Camera list endpoint; the background fetch uses it unless the system property
     * camera.list.url is set, in which case that value is requested instead.
     */
    private static final String BASE_URL = "https://api.panomax.com/1.0/instances/lists/app/panomax-mobile";

    Context mContext;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Every camera from the fetches since the last clear. The map reads from here and the list
     * filters start from here. A pull-to-refresh clears it before refetching, because each fetch
     * appends to it.
     */
    private ArrayList<CameraInstance> cameraInstances = new ArrayList<CameraInstance>();
    /**
     * Cameras currently shown in the list, in display order; addListEntries pages through it by
     * index, so it must not change between pages without a full redraw.
     */
    private ArrayList<CameraInstance> displayInstanceList = new ArrayList<CameraInstance>();
    /**
     * Copy of the filtered list taken before the search text is applied, so searchQuery can narrow
     * it again for each new query without repeating the favourite and country filters.
     */
    private ArrayList<CameraInstance> displayInstanceListSaveState = new ArrayList<CameraInstance>();

    /**
     * Favourite camera ids as strings; for example id 42 is kept as "42", so contains and remove
     * match on string equality rather than on the int id.
     */
    private ArrayList<String> favoriteArrayList = new ArrayList<String>();
    private static final String FAV_SAVE = "fav_save";
    /**
     * Sorted, duplicate-free, uppercase country codes of all fetched cameras, one flag each in the
     * list header.
     */
    private ArrayList<String> countryArray = new ArrayList<String>();
    /**
     * Codes picked by tapping flags. Empty means no country filter; otherwise only cameras whose
     * uppercased code is in here are listed.
     */
    private ArrayList<String> activeCountryArray = new ArrayList<String>();

    /**
     * Number of cards already drawn, which is also the index where the next page of the scroll
     * paging starts.
     */
    private int currentMaxElement = 0;
    private int viewMode = VIEW_MODE_LIST;
    private int sortMode = SORT_MODE_DISTANCE;
    private int sortModeDirection = SORT_MODE_DIRECTION_ASC;
    /**
     * True from a pull-to-refresh until the new list is merged. It stops the scroll listener from
     * paging through a list that is being replaced.
     */
    private boolean isReloading = false;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Whether displayList also draws the sort picker rows below the sort button; openSortPicker
     * flips it and redraws.
     */
    private boolean sortPickerActive = false;

    SearchView mSearchView;
    MenuItem mSearchViewItem;

    // Location
    private int locationRequestCode = 1000;
    /**
     * Last known position. A latitude of 0.0 stands for no location: parsing then skips distances,
     * drawUi sorts A-Z and the map is centred on 0,0.
     */
    private double wayLatitude = 0.0, wayLongitude = 0.0;

    /**
     * Sets up image loading, the toolbar, the location lookup, the tabs, pull-to-refresh and
     * scroll paging, then shows a logo and loading text until the camera list arrives. The first
     * fetch starts only from a location callback here or from onRequestPermissionsResult, so any
     * known position is stored before parsing computes distances.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mContext = this;

        // Initialize Picasso Singleton
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    // Adds a fixed header to every request that Picasso sends through this client;
                    // the camera list fetch uses its own client without it.
                    @Override
                    public Response intercept(final Chain chain) throws IOException {
                        final Request originalRequest = chain.request();
                        final Request authRequest = originalRequest.newBuilder()
                                .addHeader("skiline", "valid")
                                .build();

                        return chain.proceed(authRequest);
                    }
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // Picasso downloads through the client above, so every image load gets the header and the
        // 10 s connect and write and 30 s read timeouts.
        Picasso singleton = new Picasso.Builder(mContext)
                .downloader(new OkHttp3Downloader(okHttpClient))
                .build();
        // setSingletonInstance throws when a singleton was already set, for example when the
        // activity is created again; the first instance then stays in use with the same client
        // settings.
        try {
            // Try to set the singleton
            Picasso.setSingletonInstance(singleton);
        } catch (Exception e) {
            // Instance is already set, ignore the error
        }

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title is blanked so the toolbar holds only the search action added in
        // onCreateOptionsMenu.
        getSupportActionBar().setTitle("");

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Permission is requested only when neither fine nor coarse location is granted; the
        // answer comes back in onRequestPermissionsResult under locationRequestCode, which then
        // starts the fetch.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing, request it
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    locationRequestCode);
        } else {
            // getLastLocation can yield null, for example when no fix is cached; the list is
            // fetched either way, and in that case without distances and with a toast.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null) {
                    wayLatitude = location.getLatitude();
                    wayLongitude = location.getLongitude();
                    new getCameraInstanceList().execute("");
                } else {
                    new getCameraInstanceList().execute("");
                    Toast.makeText(this, getResources().getText(R.string.no_location), Toast.LENGTH_SHORT).show();
                }
            });
        }

        TabLayout tabLayout = findViewById(R.id.tab_menu);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tap on the tab that is already the current mode is ignored, so drawUi only
                // rebuilds the screen on a real change.
                if (tab.getPosition() != viewMode) {
                    viewMode = tab.getPosition();
                    drawUi();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        // The spinner shows from the start and is turned off by addListEntries when the first page
        // of cards is drawn.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // clear database and reload
                    cameraInstances.clear();
                    // Clearing first matters because the fetch appends to cameraInstances; without
                    // it each refresh would list every camera twice. isReloading blocks scroll
                    // paging until the merge resets it.
                    isReloading = true;
                    LinearLayout mainListLayout = findViewById(R.id.main_list_layout);
                    mainListLayout.removeAllViews();
                    new getCameraInstanceList().execute("");
                }
            }
        );

        final ScrollView scrollview = findViewById(R.id.content_scroll_view);
        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // load more entries when the end of the list comes within 150dp
                int scrollY = scrollview.getScrollY() + getPixelsFromDp(150);
                // Triggers when the content's bottom comes within 150 dp below the visible bottom;
                // at density 2.0 that margin is 300 px. The bottom > 0 check skips content that
                // has not been laid out yet.
                if (scrollview.getChildAt(0).getBottom() <= (scrollview.getHeight() + scrollY) && (scrollview.getChildAt(0).getBottom() > 0)) {
                    if (!isReloading) {
                        // Asks for 10 more cards from the drawn count; once everything is drawn,
                        // currentMaxElement equals the list size and the call adds no cards.
                        addListEntries(currentMaxElement, 10);
                    }
                }
            }
        });

        // getArrayList returns null when nothing has been saved yet, so on first start the field
        // keeps its empty list.
        if (getArrayList(FAV_SAVE) != null) {
            favoriteArrayList = getArrayList(FAV_SAVE);
        }

        // load logo
        LinearLayout mainListLayout = findViewById(R.id.main_list_layout);

        // Placeholder logo and loading text; displayList and drawUi remove them with
        // removeAllViews once cameras arrive.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        lp.setMargins(0, getPixelsFromDp(100), 0, 0);

        ImageView ivLogo = new ImageView(mContext);
        ivLogo.setImageResource(R.drawable.panomax_icon);
        ivLogo.setLayoutParams(lp);
        ivLogo.getLayoutParams().width = getPixelsFromDp(100);
        mainListLayout.addView(ivLogo);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        TextView headline = new TextView(getApplicationContext());
        headline.setLayoutParams(lp);
        headline.setText(getResources().getText(R.string.load_cameras));
        headline.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        headline.setTextColor(Color.WHITE);
        headline.setGravity(Gravity.CENTER);

        mainListLayout.addView(headline);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the code sent from onCreate is handled. If granted, the last location is read and
        // the fetch starts from its callback. If denied, or if grantResults is empty because the
        // request was dismissed, the fetch runs without a location and a toast tells the user.
        if (requestCode == locationRequestCode) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                mFusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                    if (location != null) {
                        wayLatitude = location.getLatitude();
                        wayLongitude = location.getLongitude();
                        new getCameraInstanceList().execute("");
                    } else {
                        new getCameraInstanceList().execute("");
                    }
                });

            } else {
                new getCameraInstanceList().execute("");
                Toast.makeText(this, getResources().getText(R.string.no_location), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called from the background fetch, so the dialog is built on the UI thread. Try again starts
     * a new fetch. A failed fetch merges nothing into the lists, so a retry starts from the same
     * state. The exception itself is not shown.
     */
    private void displayLoadError(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(getResources().getString(R.string.app_name));
                builder.setMessage(getResources().getString(R.string.load_error));
                builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new getCameraInstanceList().execute("");
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Adds one marker per camera in cameraInstances, each tagged with its camera so an info-window
     * tap can open it, then centres on the user's position at zoom 5.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Scans all cameras for the one equal to the marker's tag and opens its detail
                // screen.
                for (int i = 0; i < cameraInstances.size(); i++) {
                    CameraInstance cameraInstance = cameraInstances.get(i);
                    if (marker.getTag().equals(cameraInstance)) {
                        selectCameraInstance(cameraInstance);
                    }
                }
            }
        });

        for (int i = 0; i < cameraInstances.size(); i++) {
            CameraInstance cameraInstance = cameraInstances.get(i);
            String snippet;
            // Distance is in metres and shown in whole kilometres by truncation, so 12345.6 m
            // gives 12 km. A distance of 0, as when no location was known, shows the elevation
            // only.
            if (cameraInstance.getDistance() > 0) {
                snippet = getResources().getString(R.string.elevation) + ": " + cameraInstance.getElevation() + " m, " + getResources().getString(R.string.distance) + ": " + ((int) (cameraInstance.getDistance() / 1000.0)) + " km  ";
            } else {
                snippet = getResources().getString(R.string.elevation) + ": " + cameraInstance.getElevation() + " m";
            }

            final Marker currentMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(cameraInstance.getLat(), cameraInstance.getLon()))
                    .title(cameraInstance.getName())
                    .snippet(snippet)
                    .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("panomax_marker",30,60)))
            );
            currentMarker.setTag(cameraInstance);
        }

        // The location layer needs the location permission, which the user may have refused.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        // With no known position this centres the map on latitude and longitude 0,0.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(wayLatitude, wayLongitude),5));
    }

    /**
     * Looks up the drawable by name in this package, decodes it and scales it to width by height
     * pixels without filtering; the map markers use 30 by 60.
     */
    public Bitmap resizeMapIcons(String iconName,int width, int height){
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    /**
     * Redraws the list on rotation so that new cards size their panoramas from the new screen
     * width.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            displayList();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            displayList();
        }
    }

    /**
     * Entry point after each fetch and each tab change. It shows the spinner, clears both the list
     * area and the map container, then draws the mode in viewMode. It reads mSearchView, so the
     * options menu must already be created. The list path goes through setSortMode, which calls
     * displayList.
     */
    private void drawUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);

                LinearLayout mainListLayout = findViewById(R.id.main_list_layout);
                mainListLayout.removeAllViews();
                FrameLayout mapContainer = findViewById(R.id.mapContainer);
                mapContainer.removeAllViews();

                if (viewMode == VIEW_MODE_LIST) {
                    mSearchView.setVisibility(View.VISIBLE);
                    // Without a position no distances are set, so the list falls back to A-Z;
                    // setSortMode stores that mode, so it stays selected afterwards.
                    if (wayLatitude != 0.0) {
                        setSortMode(sortMode, sortModeDirection);
                    } else {
                        setSortMode(SORT_MODE_AZ, sortModeDirection);
                    }
                }
                if (viewMode == VIEW_MODE_FAV) {
                    mSearchView.setVisibility(View.VISIBLE);
                    displayList();
                }
                if (viewMode == VIEW_MODE_MAP) {
                    mSearchView.setVisibility(View.INVISIBLE);
                    displayMap();
                }
            }
        });
    }

    /**
     * Each call puts a new map fragment in mapContainer in place of any earlier one; onMapReady
     * runs once the map is loaded and adds the markers from cameraInstances.
     */
    private void displayMap() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getSupportFragmentManager();
                SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
                supportMapFragment.getMapAsync(MainActivity.this::onMapReady);
                fm.beginTransaction().replace(R.id.mapContainer, supportMapFragment).commit();
            }
        });

    }

    /**
     * Rebuilds displayInstanceList in steps. It keeps only favourites in the favourites view,
     * keeps only active countries when any are picked, snapshots the result, applies the search
     * text, sorts by sortMode and reverses for the up direction. For example, with favourites 3
     * and 7 saved and AT active, only those of the two cameras located in AT remain.
     */
    private void generateListDatabase() {
        displayInstanceList.clear();

        ArrayList<CameraInstance> tempFavoriteList = new ArrayList<CameraInstance>();
        if (viewMode == VIEW_MODE_FAV) {
            for (int i = 0; i < cameraInstances.size(); i++) {
                CameraInstance cameraInstance = cameraInstances.get(i);
                // Ids are compared as strings because favourites are saved as strings.
                if (favoriteArrayList.contains(cameraInstance.getCameraId() + "")) {
                    tempFavoriteList.add(cameraInstance);
                }
            }
        } else {
            tempFavoriteList.addAll(cameraInstances);
        }

        if (activeCountryArray.size() == 0) {
            displayInstanceList.addAll(tempFavoriteList);
        } else {
            for (int i = 0; i < tempFavoriteList.size(); i++) {
                CameraInstance cameraInstance = tempFavoriteList.get(i);
                String countryCode = cameraInstance.getCountryCode();
                // Camera codes are uppercased to match countryArray, whose entries the flag taps
                // copy into activeCountryArray.
                if (activeCountryArray.contains(countryCode.toUpperCase())) {
                    displayInstanceList.add(cameraInstance);
                }
            }
        }

        // Snapshot taken before searching so searchQuery can filter from the full filtered set.
        displayInstanceListSaveState.clear();
        displayInstanceListSaveState.addAll(displayInstanceList);

        // Apply SearchView
        if (mSearchView.getQuery().length() != 0) {
            // The query is read from mSearchView here, so text typed before a redraw stays applied
            // after tab, sort or country changes.
            String currentFilter = mSearchView.getQuery().toString();
            searchQuery(currentFilter);
        }

        // Distance ascending puts the nearest camera first.
        if (sortMode == SORT_MODE_DISTANCE) {
            Collections.sort(displayInstanceList, new Comparator<CameraInstance>() {
                @Override
                public int compare(CameraInstance a, CameraInstance b) {
                    if (a.getDistance() > b.getDistance()) {
                        return 1;
                    } else if (a.getDistance() < b.getDistance()) {
                        return -1;
                    }
                    return 0;
                }
            });
        }
        if (sortMode == SORT_MODE_AZ) {
            Collections.sort(displayInstanceList, new Comparator<CameraInstance>() {
                @Override
                public int compare(CameraInstance a, CameraInstance b) {
                    // String.compareTo orders by UTF-16 code, so uppercase letters sort before
                    // lowercase ones; "Zell" comes before "alp".
                    return a.getName().compareTo(b.getName());
                }
            });
        }

        if (sortMode == SORT_MODE_DATE) {
            Collections.sort(displayInstanceList, new Comparator<CameraInstance>() {
                @Override
                public int compare(CameraInstance a, CameraInstance b) {
                    return a.getFirstPanoDate().compareTo(b.getFirstPanoDate());
                }
            });
            // Sorted oldest first and then reversed, so the down direction lists the newest
            // installation first, and the up direction reverses it back to oldest first.
            Collections.reverse(displayInstanceList);
        }

        if (sortMode == SORT_MODE_ELEVATION) {
            Collections.sort(displayInstanceList, new Comparator<CameraInstance>() {
                @Override
                public int compare(CameraInstance a, CameraInstance b) {
                    if (a.getElevation() > b.getElevation()) {
                        return 1;
                    } else if (a.getElevation() < b.getElevation()) {
                        return -1;
                    }
                    return 0;
                }
            });
        }

        // Ascending latitude puts the camera with the smallest latitude first in the down
        // direction.
        if (sortMode == SORT_MODE_N_S) {
            Collections.sort(displayInstanceList, new Comparator<CameraInstance>() {
                @Override
                public int compare(CameraInstance a, CameraInstance b) {
                    if (a.getLat() > b.getLat()) {
                        return 1;
                    } else if (a.getLat() < b.getLat()) {
                        return -1;
                    }
                    return 0;
                }
            });
        }

        // Ascending longitude puts the camera with the smallest longitude first in the down
        // direction.
        if (sortMode == SORT_MODE_W_E) {
            Collections.sort(displayInstanceList, new Comparator<CameraInstance>() {
                @Override
                public int compare(CameraInstance a, CameraInstance b) {
                    if (a.getLon() > b.getLon()) {
                        return 1;
                    } else if (a.getLon() < b.getLon()) {
                        return -1;
                    }
                    return 0;
                }
            });
        }

        // Each mode first produces its down order; the up direction only reverses that result.
        if (sortModeDirection == SORT_MODE_DIRECTION_DESC) {
            Collections.reverse(displayInstanceList);

        }
    }

    /**
     * Case-insensitive substring match on the name over the pre-search snapshot; "alp" matches
     * "Hochalpe" because both sides are uppercased. An empty query restores the whole snapshot.
     */
    private void searchQuery(String query) {
        if (query.length() > 0) {
            displayInstanceList.clear();
            for (int i = 0; i < displayInstanceListSaveState.size(); i++) {
                CameraInstance cameraInstance = displayInstanceListSaveState.get(i);
                if (cameraInstance.getName().toUpperCase().contains(query.toUpperCase())) {
                    displayInstanceList.add(cameraInstance);
                }
            }
        } else {
            displayInstanceList.clear();
            displayInstanceList.addAll(displayInstanceListSaveState);
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest: at density 2.625, 150 dp gives 393.75 + 0.5
     * = 394.25, which the int cast truncates to 394.
     */
    private int getPixelsFromDp(float dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        return (int) ((dp * displayMetrics.density) + 0.5f);
    }

    /**
     * Refilters and resorts, then clears and redraws the list area: the logo and sort button row,
     * the picker rows if open, the shadow, the country header and flags, a no-results note when
     * empty, and the first 10 cards. Each redraw restarts paging from index 0.
     */
    private void displayList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                generateListDatabase();

                LinearLayout mainListLayout = findViewById(R.id.main_list_layout);
                mainListLayout.removeAllViews();

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout generalListRS = new LinearLayout(mContext);
                generalListRS.setLayoutParams(lp);
                generalListRS.setOrientation(LinearLayout.HORIZONTAL);
                generalListRS.setPadding(getPixelsFromDp(5), getPixelsFromDp(10), getPixelsFromDp(5), getPixelsFromDp(10));

                ImageView ivLogo = new ImageView(mContext);
                ivLogo.setImageResource(R.drawable.panomax_icon);
                ivLogo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
                ivLogo.getLayoutParams().width = getPixelsFromDp(100);
                // A tap on the logo asks for confirmation before opening the public website in a
                // browser.
                ivLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(getResources().getString(R.string.switch_to_web_title));
                        builder.setMessage(getResources().getString(R.string.switch_to_web_text));
                        builder.setPositiveButton(getResources().getString(R.string.open_in_browser), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.panomax.com"));
                                startActivity(browserIntent);
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
                generalListRS.addView(ivLogo);

                TextView headline = new TextView(getApplicationContext());
                headline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                headline.setText(getResources().getText(R.string.sort));
                headline.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                headline.setPadding(0,0,15,0);
                headline.setTextColor(Color.WHITE);
                headline.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                generalListRS.addView(headline);

                final Button sortButton = new Button(mContext);
                sortButton.setText(getResources().getText(R.string.sort));
                sortButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                sortButton.setTextColor(getResources().getColor(R.color.kColorBlueBack));
                sortButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
                sortButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSortPicker();
                    }
                });
                sortButton.getLayoutParams().width = getPixelsFromDp(100);
                sortButton.getLayoutParams().height = getPixelsFromDp(40);
                sortButton.setBackgroundColor(getResources().getColor(R.color.kColorGreen));
                // get sort mode direction
                String sortModeDirectionString = getResources().getText(R.string.sort_down).toString();
                // The label starts with the down word, or the up word for descending, followed by
                // the current mode's name.
                if (sortModeDirection == SORT_MODE_DIRECTION_DESC) {
                    sortModeDirectionString = getResources().getText(R.string.sort_up).toString();
                }
                if (sortMode == SORT_MODE_DISTANCE) {
                    sortButton.setText(sortModeDirectionString + " " + getResources().getText(R.string.distance));
                }
                if (sortMode == SORT_MODE_AZ) {
                    sortButton.setText(sortModeDirectionString + " " + getResources().getText(R.string.atoz));
                }
                if (sortMode == SORT_MODE_DATE) {
                    sortButton.setText(sortModeDirectionString + " " + getResources().getText(R.string.installation));
                }
                if (sortMode == SORT_MODE_N_S) {
                    sortButton.setText(sortModeDirectionString + " " + getResources().getText(R.string.north_south_short));
                }
                if (sortMode == SORT_MODE_W_E) {
                    sortButton.setText(sortModeDirectionString + " " + getResources().getText(R.string.west_east_short));
                }
                if (sortMode == SORT_MODE_ELEVATION) {
                    sortButton.setText(sortModeDirectionString + " " + getResources().getText(R.string.elevation_meters));
                }
                generalListRS.addView(sortButton);

                mainListLayout.addView(generalListRS);

                // The open picker has two rows of three mode tabs and a separate row for
                // direction.
                if (sortPickerActive) {
                    LinearLayout generalLL = new LinearLayout(mContext);
                    generalLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    generalLL.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout tabs = new LinearLayout(mContext);
                    tabs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
                    tabs.setOrientation(LinearLayout.VERTICAL);

                    TabLayout tabLayout = new TabLayout(mContext);
                    tabLayout.setTabTextColors(Color.WHITE, Color.WHITE);
                    tabLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
                    tabLayout.addTab(tabLayout.newTab().setText(getResources().getText(R.string.distance)));
                    tabLayout.addTab(tabLayout.newTab().setText(getResources().getText(R.string.atoz)));
                    tabLayout.addTab(tabLayout.newTab().setText(getResources().getText(R.string.installation)));
                    // Each mode row has a hidden fourth tab that is selected when the active mode
                    // is in the other row, so that row shows no visible tab as selected.
                    tabLayout.addTab(tabLayout.newTab().setText(""));
                    tabLayout.getTabAt(3).view.setVisibility(View.GONE);
                    // styled
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        TabLayout.Tab tabItem = tabLayout.getTabAt(i);
                        if (tabItem != null) {
                            // Replaces each tab's view with a styled_tab view carrying the same
                            // text.
                            TextView tv = (TextView) LayoutInflater.from(mContext).inflate(R.layout.styled_tab, null);
                            tv.setText(tabItem.getText());
                            tabLayout.getTabAt(tabItem.getPosition()).setCustomView(tv);
                        }
                    }
                    tabs.addView(tabLayout);

                    TabLayout tabLayout2 = new TabLayout(mContext);
                    tabLayout2.setTabTextColors(Color.WHITE, Color.WHITE);
                    tabLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
                    tabLayout2.addTab(tabLayout2.newTab().setText(getResources().getText(R.string.north_south_short)));
                    tabLayout2.addTab(tabLayout2.newTab().setText(getResources().getText(R.string.west_east_short)));
                    tabLayout2.addTab(tabLayout2.newTab().setText(getResources().getText(R.string.elevation_meters)));
                    tabLayout2.addTab(tabLayout2.newTab().setText(""));
                    tabLayout2.getTabAt(3).view.setVisibility(View.GONE);
                    // Styled
                    for (int i = 0; i < tabLayout2.getTabCount(); i++) {
                        TabLayout.Tab tabItem = tabLayout2.getTabAt(i);
                        if (tabItem != null) {
                            TextView tv = (TextView) LayoutInflater.from(mContext).inflate(R.layout.styled_tab, null);
                            tv.setText(tabItem.getText());
                            tabLayout2.getTabAt(tabItem.getPosition()).setCustomView(tv);
                        }
                    }
                    tabs.addView(tabLayout2);

                    generalLL.addView(tabs);

                    // currently active
                    if (sortMode < SORT_MODE_N_S) {
                        // Tabs are preselected before the listeners are added, so this does not
                        // trigger setSortMode. Modes 0 to 2 are selected in the first row and the
                        // second row parks on its hidden tab.
                        tabLayout2.getTabAt(3).select();
                        tabLayout.getTabAt(sortMode).select();
                    } else {
                        // Otherwise the second-row tab is the mode minus SORT_MODE_N_S; west-east,
                        // mode 4, selects tab 4 - 3 = 1.
                        tabLayout.getTabAt(3).select();
                        tabLayout2.getTabAt(sortMode - SORT_MODE_N_S).select();
                    }

                    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            // In the first row the tab position equals the mode number, so it is
                            // passed on unchanged.
                            if (tab.getPosition() != sortMode) {
                                setSortMode(tab.getPosition(),sortModeDirection);
                            }
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });

                    tabLayout2.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            // Second-row positions are offset by SORT_MODE_N_S, so tab 2 becomes
                            // mode 5, elevation.
                            if (tab.getPosition()+SORT_MODE_N_S != sortMode) {
                                setSortMode(tab.getPosition()+SORT_MODE_N_S,sortModeDirection);
                            }
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });

                    TabLayout tabLayoutAscDesc = new TabLayout(mContext);
                    tabLayoutAscDesc.setTabTextColors(Color.WHITE, Color.WHITE);
                    tabLayoutAscDesc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,0));
                    tabLayoutAscDesc.addTab(tabLayoutAscDesc.newTab().setText(getResources().getText(R.string.sort_down)));
                    tabLayoutAscDesc.addTab(tabLayoutAscDesc.newTab().setText(getResources().getText(R.string.sort_up)));
                    // The direction constants equal the tab positions, so the current direction is
                    // preselected by index.
                    tabLayoutAscDesc.getTabAt(sortModeDirection).select();
                    tabLayoutAscDesc.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            // The new direction keeps the current mode; setSortMode then redraws,
                            // which rebuilds the picker with the new selection.
                            if (tab.getPosition() != sortModeDirection) {
                                setSortMode(sortMode,tab.getPosition());
                            }
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });

                    generalLL.addView(tabLayoutAscDesc);

                    mainListLayout.addView(generalLL);
                }

                ImageView iv = new ImageView(mContext);
                iv.setImageResource(R.drawable.shadow);
                // The shadow image sits between the controls and the country section.
                iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mainListLayout.addView(iv);

                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // The negative top margin pulls the country header 10 dp up, over the bottom of
                // the shadow image.
                lp.setMargins(0, -getPixelsFromDp(10), 0, 0);
                LinearLayout generalList = new LinearLayout(mContext);
                generalList.setLayoutParams(lp);
                generalList.setOrientation(LinearLayout.HORIZONTAL);

                TextView headline2 = new TextView(getApplicationContext());
                headline2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                headline2.setText(getResources().getText(R.string.active_countries));
                headline2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                headline2.setPadding(getPixelsFromDp(5),0,0,getPixelsFromDp(5));
                headline2.setTextColor(Color.WHITE);
                headline2.setGravity(Gravity.CENTER_VERTICAL);
                generalList.addView(headline2);

                ImageView resetImage = new ImageView(mContext);
                resetImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0));
                resetImage.getLayoutParams().height = getPixelsFromDp(25);
                resetImage.getLayoutParams().width = getPixelsFromDp(25);
                generalList.addView(resetImage);
                // The reset icon gets an image and a click handler only while a filter is active;
                // otherwise it is an empty 25 dp spacer. A click empties the filter and redraws.
                if (activeCountryArray.size() > 0) {
                    resetImage.setImageDrawable(getResources().getDrawable(R.drawable.reset_transparent));
                    resetImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activeCountryArray.clear();
                            displayList();
                        }
                    });
                }

                mainListLayout.addView(generalList);

                LinearLayout generalListChip = new LinearLayout(mContext);
                generalListChip.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                generalListChip.setOrientation(LinearLayout.HORIZONTAL);

                FlexboxLayout flagsFlowLayout = new FlexboxLayout(mContext);
                flagsFlowLayout.setLayoutParams(new FlexboxLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                flagsFlowLayout.setPadding(getPixelsFromDp(5),0,0,0);
                // The first 15 flags go in one flow layout and the rest in a second one, so 20
                // countries give rows of 15 and 5.
                int overflowLimit = countryArray.size();
                if (overflowLimit > 15) {
                    overflowLimit = 15;
                }
                for (int i = 0; i < overflowLimit; i++) {
                    String countryCode = countryArray.get(i);
                    final FlagImageView iv2 = new FlagImageView(mContext);
                    iv2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                    iv2.setCountryCode(countryCode);
                    // The code XBOAT has no flag, so a boat drawable is shown in its place.
                    if (countryCode.equals("XBOAT")) {
                        iv2.setImageDrawable(getResources().getDrawable(R.drawable.boat));
                    }
                    iv2.getLayoutParams().height = getPixelsFromDp(15);
                    iv2.getLayoutParams().width = getPixelsFromDp(25);
                    iv2.setPadding(0,0,getPixelsFromDp(5),0);
                    // While a filter is active, flags outside it are dimmed with a black tint of
                    // alpha 150; with no filter every flag shows at full colour.
                    if (activeCountryArray.size() > 0) {
                        if (!activeCountryArray.contains(countryCode)) {
                            iv2.setColorFilter(Color.argb(150, 0, 0, 0));
                        }
                    }
                    iv2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap toggles the country in the filter, and the redraw applies it;
                            // several countries can be active at once.
                            if (activeCountryArray.contains(countryCode)) {
                                activeCountryArray.remove(countryCode);
                            } else {
                                activeCountryArray.add(countryCode);
                            }
                            displayList();
                        }
                    });
                    flagsFlowLayout.addView(iv2);
                }
                mainListLayout.addView(flagsFlowLayout);

                if (countryArray.size() > overflowLimit) {
                    FlexboxLayout flagsFlowLayout2 = new FlexboxLayout(mContext);
                    flagsFlowLayout2.setLayoutParams(new FlexboxLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    flagsFlowLayout2.setPadding(getPixelsFromDp(5),getPixelsFromDp(5),0,0);
                    for (int i = overflowLimit; i < countryArray.size(); i++) {
                        String countryCode = countryArray.get(i);
                        final FlagImageView iv2 = new FlagImageView(mContext);
                        iv2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                        iv2.setCountryCode(countryCode);
                        if (countryCode.equals("XBOAT")) {
                            iv2.setImageDrawable(getResources().getDrawable(R.drawable.boat));
                        }
                        iv2.getLayoutParams().height = getPixelsFromDp(15);
                        iv2.getLayoutParams().width = getPixelsFromDp(25);

                        iv2.setPadding(0,0,getPixelsFromDp(5),0);
                        if (activeCountryArray.size() > 0) {
                            if (!activeCountryArray.contains(countryCode)) {
                                iv2.setColorFilter(Color.argb(150, 0, 0, 0));
                            }
                        }
                        iv2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activeCountryArray.contains(countryCode)) {
                                    activeCountryArray.remove(countryCode);
                                } else {
                                    activeCountryArray.add(countryCode);
                                }
                                displayList();
                            }
                        });
                        flagsFlowLayout2.addView(iv2);
                    }
                    mainListLayout.addView(flagsFlowLayout2);
                }

                // The note reads differently in the favourites view, where an empty list usually
                // means nothing has been marked yet.
                if (displayInstanceList.size()==0) {
                    TextView noResultsTV = new TextView(getApplicationContext());
                    noResultsTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                    noResultsTV.setText(getResources().getText(R.string.no_entry_found));
                    if (viewMode == VIEW_MODE_FAV) {
                        noResultsTV.setText(getResources().getText(R.string.no_fav_found));
                    }
                    noResultsTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                    noResultsTV.setPadding(getPixelsFromDp(5),getPixelsFromDp(10),getPixelsFromDp(5),0);
                    noResultsTV.setTextColor(Color.WHITE);
                    noResultsTV.setGravity(Gravity.CENTER_VERTICAL);
                    mainListLayout.addView(noResultsTV);
                }


                // Draws the first page of 10; later pages come from the scroll listener.
                addListEntries(0,10);
            }
        });
    }

    /**
     * Stores the mode and direction only when they equal known constants, so an unknown value
     * leaves the previous setting, then redraws through displayList, where generateListDatabase
     * does the actual sorting.
     */
    private void setSortMode(int mode, int direction) {

        if (mode == SORT_MODE_DISTANCE) {
            sortMode = mode;
        }
        if (mode == SORT_MODE_AZ) {
            sortMode = mode;
        }
        if (mode == SORT_MODE_DATE) {
            sortMode = mode;
        }
        if (mode == SORT_MODE_N_S) {
            sortMode = mode;
        }
        if (mode == SORT_MODE_W_E) {
            sortMode = mode;
        }
        if (mode == SORT_MODE_ELEVATION) {
            sortMode = mode;
        }

        if (direction == SORT_MODE_DIRECTION_ASC) {
            sortModeDirection = direction;
        }
        if (direction == SORT_MODE_DIRECTION_DESC) {
            sortModeDirection = direction;
            Collections.reverse(displayInstanceList);
        }

        displayList();
    }

    /**
     * Appends up to length cards from displayInstanceList, starting at startPos, and records the
     * new end in currentMaxElement. The scroll listener uses that value to page in the next 10.
     */
    private void addListEntries(final int startPos, final int length) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ends the spinner started by drawUi or by pull-to-refresh.
                mSwipeRefreshLayout.setRefreshing(false);
                LinearLayout mainListLayout = findViewById(R.id.main_list_layout);

                // The end is clamped to the list size: with 14 cameras and startPos 10, 20 becomes
                // 14, and cards 10 to 13 are drawn.
                currentMaxElement = startPos+length;
                if (currentMaxElement > displayInstanceList.size()) {
                    currentMaxElement = displayInstanceList.size();
                }
                for (int i = startPos; i < currentMaxElement; i++) {
                    final CameraInstance cameraInstance = displayInstanceList.get(i);

                    CardView cardView = new CardView(mContext);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    lp.setMargins(0, getPixelsFromDp(10), 0, 0);
                    cardView.setLayoutParams(lp);
                    cardView.setMaxCardElevation(0);
                    cardView.setCardElevation(0);
                    cardView.setRadius(0);
                    cardView.setCardBackgroundColor(getResources().getColor(R.color.kColorBackgroundGrey));
                    cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectCameraInstance(cameraInstance);
                        }
                    });

                    LinearLayout ll1 = new LinearLayout(mContext);
                    ll1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                    ll1.setOrientation(LinearLayout.VERTICAL);

                    final ImageView iv = new ImageView(mContext);
                    iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    // The image height is the panorama height in raw pixels, which is 300 for
                    // every parsed camera, because parsing keeps only that image size.
                    iv.getLayoutParams().height = cameraInstance.getPanoHeight();
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // define width depending on screen width
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int screenWidth = size.x;

                    // The image box must be wider than the screen for the slide to move. Panoramas
                    // narrower than the screen get the screen width plus 150 dp, and wider ones
                    // keep their own pixel width; CENTER_CROP fills the box.
                    if (cameraInstance.getPanoWidth() < screenWidth) {
                        iv.getLayoutParams().width = screenWidth + getPixelsFromDp(150);
                    } else {
                        iv.getLayoutParams().width = cameraInstance.getPanoWidth();
                    }
                    ll1.addView(iv);

                    // The slide starts before the bitmap arrives; its distance comes from the
                    // layout width set above, not from the loaded image.
                    animateView(iv, screenWidth);

                    // Picasso loads the bitmap asynchronously through the singleton set up in
                    // onCreate, so the request carries the same header and timeouts.
                    Picasso.get().load(cameraInstance.getPanoUrl()).into(iv);

                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp2.setMargins(10, 10, 0, 0);
                    lp2.weight = 1.0f;

                    final Button fav = new Button(mContext);
                    // The heart reflects whether the camera's id string is among the favourites
                    // when the card is built.
                    if (favoriteArrayList.contains(cameraInstance.getCameraId() + "")) {
                        fav.setBackground(getResources().getDrawable(R.drawable.heart_selected));
                    } else {
                        fav.setBackground(getResources().getDrawable(R.drawable.heart));
                    }
                    fav.setLayoutParams(lp2);
                    fav.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles the favourite, swaps the heart and saves the whole
                            // favourites list. In the favourites view the list is redrawn so that
                            // an unfavourited camera disappears at once.
                            if (favoriteArrayList.contains(cameraInstance.getCameraId() + "")) {
                                favoriteArrayList.remove(cameraInstance.getCameraId() + "");
                                fav.setBackground(getResources().getDrawable(R.drawable.heart));
                            } else {
                                favoriteArrayList.add(cameraInstance.getCameraId() + "");
                                fav.setBackground(getResources().getDrawable(R.drawable.heart_selected));
                            }

                            // Save ArrayList to SharedPref
                            saveArrayList(favoriteArrayList, FAV_SAVE);
                            if (viewMode == VIEW_MODE_FAV) {
                                displayList();
                            }
                        }
                    });

                    fav.getLayoutParams().width = getPixelsFromDp(22);
                    fav.getLayoutParams().height = getPixelsFromDp(20);

                    cardView.addView(fav);

                    LinearLayout ll2 = new LinearLayout(mContext);
                    ll2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    ll2.setOrientation(LinearLayout.HORIZONTAL);

                    View lineLeft = new View(mContext);
                    lineLeft.setLayoutParams(new LinearLayout.LayoutParams(5, LinearLayout.LayoutParams.MATCH_PARENT));
                    lineLeft.setBackgroundColor(getResources().getColor(R.color.kColorGreen));
                    ll2.addView(lineLeft);

                    TextView titleName = new TextView(mContext);
                    titleName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
                    titleName.setText(cameraInstance.getName());
                    titleName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                    titleName.setSingleLine(true);
                    titleName.setPadding(10,5,5,5);
                    titleName.setTextColor(Color.WHITE);
                    titleName.setGravity(Gravity.CENTER_VERTICAL);

                    ll2.addView(titleName);

                    TextView details = new TextView(mContext);
                    details.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,0));
                    // A camera 1200 m high and 12345 m away shows "1200 m / 12 km"; a distance of
                    // exactly 0 replaces this with the elevation alone.
                    details.setText(cameraInstance.getElevation() + " m" + " / " + ((int)(cameraInstance.getDistance()/1000.0)) + " km  ");
                    if (cameraInstance.getDistance() == 0) {
                        details.setText(cameraInstance.getElevation() + " m  ");
                    }
                    details.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
                    details.setPadding(10,0,0,0);
                    details.setTextColor(Color.WHITE);
                    details.setGravity(Gravity.CENTER_VERTICAL);
                    ll2.addView(details);

                    FlagImageView flag = new FlagImageView(mContext);
                    flag.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,0));
                    // FlagImageView receives the uppercased code, matching the form used in
                    // countryArray.
                    flag.setCountryCode(cameraInstance.getCountryCode().toUpperCase());
                    if (cameraInstance.getCountryCode().equals("XBOAT")) {
                        flag.setImageDrawable(getResources().getDrawable(R.drawable.boat));
                    }
                    flag.setPaddingRelative(0,getPixelsFromDp(5),0,getPixelsFromDp(5));
                    ll2.addView(flag);

                    ll1.addView(ll2);

                    View line = new View(mContext);
                    line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5));
                    line.setBackgroundColor(getResources().getColor(R.color.kColorGreen));

                    // The green line is added to ll1 last so it sits below the title row, under
                    // the panorama and text.
                    cardView.addView(ll1);
                    ll1.addView(line);

                    mainListLayout.addView(cardView);
                }
            }
        });
    }

    /**
     * Passes the camera to CameraDetailActivity as the extra EXTRA_CAMERA; putExtra with this
     * object compiles only because CameraInstance is Serializable or Parcelable.
     */
    private void selectCameraInstance(CameraInstance cameraInstance) {

        Intent intent = new Intent(MainActivity.this, CameraDetailActivity.class);
        intent.putExtra("EXTRA_CAMERA", cameraInstance);
        startActivity(intent);

    }

    /**
     * Slides the panorama back and forth while it is in the list: from rest it moves left until its
     * right edge meets the screen edge, then back to 0, each leg taking ANIMATION_DURATION. Each
     * finished leg starts the next by calling this method again, unless its card has left the list.
     */
    private void animateView(final ImageView iv, final float width) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A getX() of 0 means the image is at rest on the left, so it slides towards its
                // end; otherwise it slides back to 0. With a 1080 px screen and a 2000 px image
                // the target translationX is 1080 - 2000 = -920.
                if (iv.getX() == 0) {

                    // left -> right
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(iv, "translationX", width - iv.getLayoutParams().width);
                    objectAnimator.setDuration(ANIMATION_DURATION);
                    objectAnimator.start();

                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The next leg is scheduled only while the image is still in the
                            // window; after a redraw removes the card, its loop ends.
                            if (iv.isAttachedToWindow()) {
                                animateView(iv, width);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });


                } else {
                    // right -> left
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(iv, "translationX", 0);
                    objectAnimator.setDuration(ANIMATION_DURATION);
                    objectAnimator.start();

                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (iv.isAttachedToWindow()) {
                                animateView(iv, width);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });

                }
            }
        });
    }

    /**
     * Flips whether the picker is shown and redraws; the picker exists only inside what
     * displayList builds.
     */
    private void openSortPicker() {
        if (sortPickerActive) {
            sortPickerActive = false;
        } else {
            sortPickerActive = true;
        }

        displayList();
    }

    /**
     * Sets mSearchView, which drawUi and generateListDatabase read. Each text change redraws the
     * whole list so the filter applies while typing; submitting adds nothing beyond that.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);

        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Lets the expanded search field take the full toolbar width instead of its default
        // maximum.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);

        mSearchViewItem = menu.findItem(R.id.action_search);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                displayList();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list as one JSON array string under key in the default shared preferences, for
     * example ["3","7"]; apply writes it to disk asynchronously.
     */
    public void saveArrayList(ArrayList<String> list, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();
    }

    /**
     * Reads the JSON string back as a list of strings. With nothing stored, the string is null and
     * Gson returns null, which onCreate checks for.
     */
    public ArrayList<String> getArrayList(String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Gson gson = new Gson();
        String json = prefs.getString(key,null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    private void setFavorite(CameraInstance cameraInstance) {
    }


    /**
     * Fetches and parses the camera list in the background; the argument given to execute is not
     * used. Any exception during fetch or parse ends the task with the retry dialog, and nothing
     * is merged.
     */
    private class getCameraInstanceList extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] parameters) {

            try {
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // The system property camera.list.url, when set, replaces BASE_URL as the request
                // address.
                Request request = new Request.Builder().url(System.getProperty("camera.list.url", BASE_URL)).build();
                Response response = null;

                try {
                    response = okHttpClient.newCall(request).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String jsonResponse = response.body().string();

                JSONObject mainObject = new JSONObject(jsonResponse);

                // The JSON root must hold an instances array; if it is missing, getJSONArray
                // throws and the error dialog appears.
                JSONArray jsonArray = mainObject.getJSONArray("instances");

                final ArrayList<CameraInstance> loadedInstances = new ArrayList<CameraInstance>();

                // The user's position, 0,0 when unknown; it is used only when wayLatitude is
                // non-zero.
                Location locationA = new Location("userLocation");
                locationA.setLatitude(wayLatitude);
                locationA.setLongitude(wayLongitude);

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject camera = jsonArray.getJSONObject(i);

                    // Each entry becomes a camera keyed by its numeric id, but it is kept only if
                    // it has a suitable image.
                    CameraInstance cameraInstance = new CameraInstance(camera.getInt("id"));

                    JSONArray images = camera.getJSONArray("images");

                    for (int i2 = 0; i2 < images.length(); i2++) {
                        JSONObject imageSize = images.getJSONObject(i2);

                        // Only the image of height 300 is used. A camera without one is left out,
                        // and a camera with two such images would be added twice.
                        if (imageSize.getInt("height") == 300) {

                            if (camera.getString("name") != "null") {
                                cameraInstance.setName(camera.getString("name"));
                            } else {
                                cameraInstance.setName(camera.getString("internalName"));
                            }
                            cameraInstance.setFrontentryUrl(camera.getString("frontentryUrl"));
                            cameraInstance.setPublicUrl(camera.getString("publicUrl"));

                            cameraInstance.setPanoUrl(imageSize.getString("url"));
                            cameraInstance.setPanoWidth(imageSize.getInt("width"));
                            cameraInstance.setPanoHeight(imageSize.getInt("height"));

                            JSONObject camObject = camera.getJSONObject("cam");

                            // Coordinates arrive as strings and are parsed as floats, so a
                            // non-numeric value throws and aborts the whole load.
                            cameraInstance.setLat(Float.valueOf(camObject.getString("latitude")));
                            cameraInstance.setLon(Float.valueOf(camObject.getString("longitude")));

                            if (wayLatitude != 0.0) {
                                Location locationB = new Location("camera");
                                locationB.setLatitude(cameraInstance.getLat());
                                locationB.setLongitude(cameraInstance.getLon());
                                // distanceTo gives the approximate distance in metres between the
                                // user and the camera.
                                float distance = locationA.distanceTo(locationB);
                                cameraInstance.setDistance(distance);
                            }

                            // A firstPano date that fails to parse is only logged, and the
                            // camera's date stays unset.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String firstPano = camObject.getString("firstPano");
                            try {
                                cameraInstance.setFirstPanoDate(sdf.parse(firstPano));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if (camObject.getString("elevation") != "null") {
                                cameraInstance.setElevation(camObject.getInt("elevation"));
                            } else {
                                cameraInstance.setElevation(0);
                            }

                            if (camObject.getString("country") != "null") {
                                cameraInstance.setCountryCode(camObject.getString("country"));
                            } else {
                                cameraInstance.setCountryCode("XBOAT");
                            }

                            loadedInstances.add(cameraInstance);
                        }
                    }
                }

                // The UI thread reads these lists, so they change only there, once the whole list
                // has parsed; drawUi rebuilds the display lists right after.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraInstances.addAll(loadedInstances);
                        displayInstanceList.addAll(cameraInstances);
                        displayInstanceListSaveState.addAll(cameraInstances);

                        // Collect country codes
                        for (int i = 0; i < cameraInstances.size(); i++) {
                            CameraInstance cameraInstance = cameraInstances.get(i);
                            // Codes are uppercased and kept once each, then sorted alphabetically.
                            // countryArray is not cleared on refresh, so codes it already holds
                            // are skipped by the contains check.
                            if (!countryArray.contains(cameraInstance.getCountryCode().toUpperCase())) {
                                countryArray.add(cameraInstance.getCountryCode().toUpperCase());
                            }
                        }
                        Collections.sort(countryArray);

                        isReloading = false;
                        // drawUi rebuilds the display lists and the current view from the merged
                        // cameras.
                        drawUi();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                displayLoadError(e);
            }

            // Returns nothing; all results reach the UI through runOnUiThread.
            return null;
        }
    }
}
