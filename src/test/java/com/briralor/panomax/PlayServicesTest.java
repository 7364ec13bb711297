/*
 * Checks what the list, the map tab and the camera screen do with location and maps, with
 * AppTestCase's shadows giving out whatever client and map a test puts in their static fields.
 * grantLocation grants the permission and makes the client's last location a finished task whose
 * result may be null. deviceMap builds a Mockito map that records each added marker in a list the
 * test can read, and that throws on setMyLocationEnabled(true) without the permission. Each test
 * fills these fields before launch or before opening the map, because the activity asks the
 * shadows for them then.
 */
package com.briralor.panomax;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.briralor.panomax.Model.CameraInstance;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Location, map and camera screen: the device's Play services played by AppTestCase's shadows. */
public class PlayServicesTest extends AppTestCase {

    /** Grants the location permission; the device's last known location is the given one. */
    void grantLocation(Location lastLocation) {
        // Granted on the application, so the activity's own permission check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FusedLocationProviderClient client = mock(FusedLocationProviderClient.class);
        // Tasks.forResult gives a task that is already complete; a null location means the
        // permission is granted but no location is known.
        when(client.getLastLocation()).thenReturn(Tasks.forResult(lastLocation));
        ShadowLocationServices.client = client;
    }

    static Location milan() {
        Location location = new Location("fused");
        location.setLatitude(45.4642);
        location.setLongitude(9.19);
        return location;
    }

    @Test
    public void lastLocationSortsByDistanceNearestFirst() {
        grantLocation(milan());
        launch();
        waitUntil(() -> cards().size() == 4);
        // With a known location, the cards are ordered nearest first.
        assertEquals(asList("Lake Maggiore", "Alpspitze View", "hintertux-glacier", "Atlantic Ferry"), names());
        // Once the distance is known, the details append " / 71 km" after the elevation.
        assertEquals("0 m / 71 km  ", text(row(cards().get(0)).getChildAt(2)));
        assertEquals("3250 m / 261 km  ", text(row(cards().get(2)).getChildAt(2)));
    }

    @Test
    public void grantedWithoutLastLocationStillLoadsAndSaysSo() {
        grantLocation(null);
        launch();
        waitUntil(() -> cards().size() == 4);
        assertEquals(activity.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
        // Card 2 is Lake Maggiore, as in A–Z order, and its details carry no distance, so without
        // a last location the cards are not sorted by distance.
        assertEquals("0 m  ", text(row(cards().get(2)).getChildAt(2)));
    }

    /** The device's map: its location layer throws without the location permission. */
    GoogleMap deviceMap(List<Marker> markers) {
        GoogleMap map = mock(GoogleMap.class);
        when(map.getUiSettings()).thenReturn(mock(UiSettings.class));
        // Each addMarker appends a new marker and returns it, so markers.size() counts the calls
        // and each index follows the order of the calls.
        when(map.addMarker(any())).thenAnswer(invocation -> {
            markers.add(mock(Marker.class));
            return markers.get(markers.size() - 1);
        });
        // Behaves like the device: enabling the location layer without the permission throws
        // SecurityException.
        doAnswer(invocation -> {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires the location permission");
            }
            return null;
        }).when(map).setMyLocationEnabled(true);
        ShadowSupportMapFragment.map = map;
        return map;
    }

    @Test
    public void mapTabWithTheLocationRefusedStillMarksTheCameras() {
        List<Marker> markers = new ArrayList<>();
        GoogleMap map = deviceMap(markers);
        startWithoutLocation(4);
        ((TabLayout) activity.findViewById(R.id.tab_menu)).getTabAt(2).select();
        // All four cameras get a marker even with the location refused.
        waitUntil(() -> markers.size() == 4);
        idle();
        // The shadowed CameraUpdateFactory returns null, and any() matches that null argument.
        verify(map).moveCamera(any());
    }

    @Test
    public void mapTabMarksEachCameraAndItsInfoWindowOpensTheCamera() {
        List<Marker> markers = new ArrayList<>();
        GoogleMap map = deviceMap(markers);
        grantLocation(milan());
        launch();
        waitUntil(() -> cards().size() == 4);

        TabLayout tabs = activity.findViewById(R.id.tab_menu);
        tabs.getTabAt(2).select();
        waitUntil(() -> markers.size() == 4);
        FrameLayout mapContainer = activity.findViewById(R.id.mapContainer);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mapContainer) instanceof SupportMapFragment);
        // The map fragment sits in mapContainer as its only child view.
        assertEquals(1, mapContainer.getChildCount());
        // The search box is hidden while the map tab is shown.
        assertEquals(View.INVISIBLE, searchView().getVisibility());
        ArgumentCaptor<MarkerOptions> options = ArgumentCaptor.forClass(MarkerOptions.class);
        verify(map, times(4)).addMarker(options.capture());
        // Marker 2 is Lake Maggiore, its position in A–Z order, although its card comes first when
        // sorted by distance.
        assertEquals("Lake Maggiore", options.getAllValues().get(2).getTitle());
        assertEquals("Elevation: 0 m, Distance: 71 km  ", options.getAllValues().get(2).getSnippet());
        verify(map).setMyLocationEnabled(true);

        ArgumentCaptor<Object> tag = ArgumentCaptor.forClass(Object.class);
        // The marker from Mockito keeps no tag, so the captured tag is fed back through getTag.
        verify(markers.get(2)).setTag(tag.capture());
        when(markers.get(2).getTag()).thenReturn(tag.getValue());
        ArgumentCaptor<GoogleMap.OnInfoWindowClickListener> infoWindowClick = ArgumentCaptor.forClass(GoogleMap.OnInfoWindowClickListener.class);
        verify(map).setOnInfoWindowClickListener(infoWindowClick.capture());
        // Calls the listener the way a tap on the info window would.
        infoWindowClick.getValue().onInfoWindowClick(markers.get(2));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Lake Maggiore", ((CameraInstance) intent.getSerializableExtra("EXTRA_CAMERA")).getName());

        tabs.getTabAt(0).select();
        // Going back to the first tab removes the map view and shows the search box and the four
        // cards again.
        assertEquals(0, mapContainer.getChildCount());
        assertEquals(View.VISIBLE, searchView().getVisibility());
        assertEquals(4, cards().size());
    }

    @Test
    public void tappingACardOpensTheCameraScreenWithItsNameAndViewer() {
        startWithoutLocation(4);
        // With the location refused, card 2 is Lake Maggiore in A–Z order.
        cards().get(2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Started with the same intent, so the camera screen reads the camera from its extra.
        CameraDetailActivity detail = Robolectric.buildActivity(CameraDetailActivity.class, intent).setup().get();
        assertEquals("Lake Maggiore", detail.getSupportActionBar().getTitle().toString());
        WebView viewer = (WebView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        // The viewer loads the camera's frontentryUrl from the JSON list.
        assertEquals("http://localhost:8089/view/103", shadowOf(viewer).getLastLoadedUrl());
    }
}
