package com.briralor.panomax;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts MainActivity as its host does, against okhttp's MockWebServer serving stubs/api/ on
 * localhost:8089 (the port that the stand-in list's image URLs name). The shadows play the device's
 * Play services: the last location and the map that a test hands in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestCase.ShadowLocationServices.class, AppTestCase.ShadowSupportMapFragment.class,
        AppTestCase.ShadowBitmapDescriptorFactory.class, AppTestCase.ShadowCameraUpdateFactory.class})
public abstract class AppTestCase {

    static final String CAMERAS = read("stubs/api/cameras.json");

    // Counts every request but /pano.png, so a reload shows as a second request.
    final AtomicInteger listRequests = new AtomicInteger();
    /** Opened once the menu exists: MainActivity draws the list into it. */
    final CountDownLatch listReleased = new CountDownLatch(1);
    // Volatile: the dispatcher reads it on MockWebServer's thread while a test writes it on its
    // own.
    volatile String listBody = CAMERAS;
    MockWebServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startStandIn() throws IOException {
        // Paused, the choreographer draws a frame only when the main looper's clock moves, so
        // animations advance only under idle() and idleFor.
        ShadowChoreographer.setPaused(true);
        final byte[] pano = Files.readAllBytes(Paths.get("stubs/api/pano.png"));
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Panorama downloads are neither counted nor held back.
                if (request.getPath().equals("/pano.png")) {
                    return new MockResponse().setBody(new Buffer().write(pano));
                }
                listRequests.incrementAndGet();
                // Holds each list answer until launch() opens the latch; after 10 s the body goes
                // out anyway, since await's result is ignored. Once opened, later requests pass at
                // once.
                listReleased.await(10, TimeUnit.SECONDS);
                return new MockResponse().setBody(listBody);
            }
        });
        server.start(8089);
        // The dispatcher answers any path but /pano.png with listBody, so only the host and port
        // of this URL matter.
        System.setProperty("camera.list.url", server.url("/list").toString());
    }

    @After
    public void stopStandIn() throws IOException {
        // A test that points the property elsewhere must not leak it into the next one.
        System.clearProperty("camera.list.url");
        server.shutdown();
    }

    /** Starts MainActivity and lets a frame pass, so that its options menu exists. */
    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // Opened only after the frame; a list answered earlier would come before the menu exists.
        listReleased.countDown();
    }

    /** Answers MainActivity's location request with a refusal. */
    void refuseLocation() {
        // Expects MainActivity to have asked for a permission by now; with none asked, request is
        // null.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Later getNextStartedActivity calls then see only the activities started after this
        // point.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** The app's start with the location refused, once the list shows its cards, laid out. */
    void startWithoutLocation(int cards) {
        launch();
        refuseLocation();
        waitUntil(() -> cards().size() == cards);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets frames and the work of background threads pass until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // At most 250 rounds of 100 ms on the looper clock plus 20 ms of real sleep: about 5 s of
        // wall time and 25 s of simulated time.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                // The real sleep lets background threads, such as the HTTP load, run while the
                // main thread waits.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    LinearLayout list() {
        return activity.findViewById(R.id.main_list_layout);
    }

    /** The list's own children of the given type, in order. */
    <T extends View> List<T> listChildren(Class<T> type) {
        List<T> children = new ArrayList<>();
        // Direct children only; views nested inside them are not searched.
        for (int i = 0; i < list().getChildCount(); i++) {
            if (type.isInstance(list().getChildAt(i))) {
                children.add(type.cast(list().getChildAt(i)));
            }
        }
        return children;
    }

    List<CardView> cards() {
        return listChildren(CardView.class);
    }

    /** A card's row below the panorama: colour bar, name, details, flag. */
    static ViewGroup row(CardView card) {
        // Tied to the card's layout: child 1 holds the panorama at 0 and this row at 1, and a
        // reordered card breaks every helper here.
        return (ViewGroup) ((ViewGroup) card.getChildAt(1)).getChildAt(1);
    }

    static ImageView panorama(CardView card) {
        return (ImageView) ((ViewGroup) card.getChildAt(1)).getChildAt(0);
    }

    static Button heart(CardView card) {
        return (Button) card.getChildAt(0);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (CardView card : cards()) {
            names.add(text(row(card).getChildAt(1)));
        }
        return names;
    }

    SearchView searchView() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The menu item exists only after the options menu is built, which is why launch() lets a
        // frame pass.
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    static String read(String path) {
        try {
            // Relative to the working directory of the test run; a missing file fails as an
            // AssertionError, for CAMERAS when the class loads.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's fused location provider: hands out the client that a test sets. */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        static FusedLocationProviderClient client;

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            // Null until a test sets it; being static, a client set by one test stays for the next
            // until replaced.
            return client;
        }
    }

    /** The device's map renderer: hands the map that a test sets to the callback, as a frame later. */
    @Implements(SupportMapFragment.class)
    public static class ShadowSupportMapFragment {
        static GoogleMap map;

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            // Posted, so the callback runs on a later turn of the main looper; the map is null if
            // no test set one.
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    /** Icons and camera moves need the renderer; the test map takes none. */
    @Implements(BitmapDescriptorFactory.class)
    public static class ShadowBitmapDescriptorFactory {
        @Implementation
        protected static BitmapDescriptor fromBitmap(android.graphics.Bitmap image) {
            // The map a test hands in is a mock, which takes the null icon without drawing it.
            return null;
        }
    }

    @Implements(CameraUpdateFactory.class)
    public static class ShadowCameraUpdateFactory {
        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
            // A null update suffices, since the mock map only records the moveCamera call.
            return null;
        }
    }
}
