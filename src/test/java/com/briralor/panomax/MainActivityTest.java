/*
 * Drives the list screen through the base class's launch and refuseLocation helpers and checks
 * what the user sees: cards, sorting, country flags, search, favourites, paging, refresh, load
 * errors, the web-site dialog and rotation. Every test here starts with the location permission
 * refused, so no card shows a distance. A test that needs other data sets listBody or the
 * camera.list.url property before the step that loads. Views are found by their index in the list
 * layout, so the helpers at the end tie these tests to that layout's child order.
 */
package com.briralor.panomax;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.tabs.TabLayout;
import com.haipq.android.flagkit.FlagImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The list screen's features, each from the app's start with the location refused. */
public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsLoadingThenOneCardPerCameraWithA300PixelImageAToZ() {
        launch();
        // Checked straight after launch, before the location is answered and before any card
        // exists.
        assertEquals(activity.getString(R.string.load_cameras), text(list().getChildAt(1)));
        refuseLocation();
        // The refusal shows the no-location toast before the cards are awaited.
        assertEquals(activity.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> cards().size() == 4);
        // The lowercase "hintertux-glacier" sorts after "Lake Maggiore", so the default A–Z order
        // compares names with case: 'h' comes after 'L'.
        assertEquals(asList("Alpspitze View", "Atlantic Ferry", "Lake Maggiore", "hintertux-glacier"), names());
    }

    @Test
    public void cardShowsNameElevationFlagAndPanorama() {
        startWithoutLocation(4);
        CardView ferry = cards().get(1);
        // Row children by index are 1 name, 2 details and 3 flag; the details end in two spaces
        // and carry no distance because the location was refused.
        assertEquals("12 m  ", text(row(ferry).getChildAt(2)));
        FlagImageView boat = (FlagImageView) row(ferry).getChildAt(3);
        assertEquals(R.drawable.boat, shadowOf(boat.getDrawable()).getCreatedFromResId());
        // An elevation of 0 is still written out as "0 m".
        assertEquals("0 m  ", text(row(cards().get(2)).getChildAt(2)));
        assertEquals("hintertux-glacier", names().get(3));

        ImageView panorama = panorama(cards().get(0));
        // The panorama arrives later from the server's /pano.png, so the test waits until the view
        // holds a BitmapDrawable.
        waitUntil(() -> panorama.getDrawable() instanceof BitmapDrawable);
        assertEquals(400, ((BitmapDrawable) panorama.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void panoramaSlidesBackAndForthUntilItsCardLeavesTheList() {
        startWithoutLocation(4);
        // Kept from before the search; "LAKE" filters this first card out of the list.
        ImageView removed = panorama(cards().get(0));
        searchView().setQuery("LAKE", false);
        ImageView shown = panorama(cards().get(0));
        // One frame a second: the paused choreographer draws a frame for each step of the clock.
        for (int second = 0; second < 90; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The panorama whose card was filtered out sits exactly at 320 - 400 = -80 pixels, while
        // the shown one, after 90 one-second frames, lies strictly between -80 and 0, so it is
        // still sliding.
        assertEquals(320 - 400, removed.getTranslationX(), 0);
        assertTrue(shown.getTranslationX() > 320 - 400 && shown.getTranslationX() < 0);
    }

    @Test
    public void loadHandsTheCamerasToTheMainThread() {
        launch();
        // The activity's lists are swapped for MainThreadList before refuseLocation, so the lists
        // filled afterwards assert that each add runs on the main thread; the test passes only if
        // all four cards still appear.
        for (String field : asList("cameraInstances", "displayInstanceList", "displayInstanceListSaveState", "countryArray")) {
            ReflectionHelpers.setField(activity, field, new MainThreadList<>());
        }
        refuseLocation();
        waitUntil(() -> cards().size() == 4);
    }

    @Test
    public void loadErrorShowsRetryDialogAndTryAgainLoads() throws Exception {
        // Starting a second server and shutting it down leaves a URL on a port where nothing
        // listens, so the first load fails to connect.
        MockWebServer closed = new MockWebServer();
        closed.start();
        System.setProperty("camera.list.url", closed.url("/list").toString());
        closed.shutdown();
        launch();
        refuseLocation();
        // With null as the previous dialog, the first showing dialog is taken.
        AlertDialog refused = waitForDialog(null);
        assertEquals(activity.getString(R.string.load_error), text(refused.findViewById(android.R.id.message)));

        // Back on the real server, the body is not JSON, so this retry fails while parsing rather
        // than while connecting.
        System.setProperty("camera.list.url", server.url("/list").toString());
        listBody = "<html>not json</html>";
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passing the first dialog makes the wait accept only a different dialog object, so the
        // second failure must open a new dialog.
        AlertDialog unparsable = waitForDialog(refused);
        assertEquals(activity.getString(R.string.load_error), text(unparsable.findViewById(android.R.id.message)));

        // launch already opened the latch, so these later list requests are answered at once.
        listBody = CAMERAS;
        unparsable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> cards().size() == 4);
    }

    @Test
    public void pullToRefreshClearsAndReloadsTheList() {
        startWithoutLocation(4);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // The pull gesture ends in an animation that calls the listener; Robolectric draws no frames.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The refresh empties the list at once, before any new response arrives.
        assertEquals(0, list().getChildCount());
        // listRequests counts every request other than /pano.png, so 2 shows that the refresh sent
        // a second list request.
        waitUntil(() -> listRequests.get() == 2);
        waitUntil(() -> cards().size() == 4);
        assertEquals(asList("Alpspitze View", "Atlantic Ferry", "Lake Maggiore", "hintertux-glacier"), names());
    }

    @Test
    public void scrollingNearTheEndAddsTheNextTenCards() {
        // Builds 25 cameras named "Camera 10" to "Camera 34"; with two digits each, A–Z order is
        // also numeric order.
        StringBuilder json = new StringBuilder("{\"instances\":[");
        for (int i = 0; i < 25; i++) {
            json.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append(",\"name\":\"Camera ").append(i + 10)
                    .append("\",\"internalName\":\"c\",\"frontentryUrl\":\"u\",\"publicUrl\":\"u\",\"images\":[{\"width\":400,")
                    .append("\"height\":300,\"url\":\"http://localhost:8089/pano.png\"}],\"cam\":{\"latitude\":\"47\",")
                    .append("\"longitude\":\"11\",\"firstPano\":\"2015-01-01 00:00:00\",\"elevation\":900,\"country\":\"at\"}}");
        }
        listBody = json.append("]}").toString();
        // Only the first 10 cards are drawn at the start.
        startWithoutLocation(10);
        ScrollView scrollView = activity.findViewById(R.id.content_scroll_view);
        // Scrolls to the bottom: the list's height minus the scroll view's own height.
        scrollView.scrollTo(0, list().getHeight() - scrollView.getHeight());
        // The window's next draw reports the scroll; Robolectric draws no frames.
        ReflectionHelpers.callInstanceMethod(scrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
        // The next page adds 10 cards, so the 20th name is "Camera " + (19 + 10) = "Camera 29".
        waitUntil(() -> cards().size() == 20);
        assertEquals("Camera 29", names().get(19));
    }

    @Test
    public void sortPickerOrdersTheCardsByEachModeAndDirection() {
        startWithoutLocation(4);
        // The button's text shows the current direction and mode.
        assertEquals("↓ A–Z", text(sortButton()));
        sortButton().performClick();
        String[][] orders = {
                {"Alpspitze View", "hintertux-glacier", "Lake Maggiore", "Atlantic Ferry"},
                {"Alpspitze View", "Atlantic Ferry", "Lake Maggiore", "hintertux-glacier"},
                {"Atlantic Ferry", "Lake Maggiore", "hintertux-glacier", "Alpspitze View"},
                {"Lake Maggiore", "hintertux-glacier", "Alpspitze View", "Atlantic Ferry"},
                {"Atlantic Ferry", "Lake Maggiore", "Alpspitze View", "hintertux-glacier"},
                {"Lake Maggiore", "Atlantic Ferry", "Alpspitze View", "hintertux-glacier"}};
        for (int mode = 0; mode < orders.length; mode++) {
            pickerRow(mode / 3).getTabAt(mode % 3).select();
            assertEquals(asList(orders[mode]), names());
        }
        assertEquals("↓ Elevation", text(sortButton()));

        ((TabLayout) ((ViewGroup) list().getChildAt(1)).getChildAt(1)).getTabAt(1).select();
        // The second tab of the picker's second child flips the direction: the order is the exact
        // reverse of mode 5's, and the arrow turns to ↑.
        assertEquals(asList("hintertux-glacier", "Alpspitze View", "Atlantic Ferry", "Lake Maggiore"), names());
        assertEquals("↑ Elevation", text(sortButton()));

        sortButton().performClick();
        // A second click closes the picker, and the list's second child is then an ImageView.
        assertTrue(list().getChildAt(1) instanceof ImageView);
    }

    @Test
    public void flagsFilterByCountryAndResetShowsAll() {
        startWithoutLocation(4);
        // The list's four cameras give four flag views.
        assertEquals(4, flags().getChildCount());
        // Picking a flag keeps only that country's cameras; the picked flag loses its colour
        // filter while the others keep one.
        flags().getChildAt(1).performClick();
        assertEquals(asList("Alpspitze View"), names());
        assertNull(((ImageView) flags().getChildAt(1)).getColorFilter());
        assertNotNull(((ImageView) flags().getChildAt(0)).getColorFilter());
        assertNotNull(((ImageView) flags().getChildAt(2)).getColorFilter());

        // A second flag adds its cameras to the filter instead of replacing the first choice.
        flags().getChildAt(2).performClick();
        assertEquals(asList("Alpspitze View", "Lake Maggiore"), names());

        ((ViewGroup) list().getChildAt(list().indexOfChild(flags()) - 1)).getChildAt(1).performClick();
        // The reset control is the second child of the view just above the flag row; it shows
        // every card again and clears the tints.
        assertEquals(4, cards().size());
        assertNull(((ImageView) flags().getChildAt(0)).getColorFilter());
    }

    @Test
    public void searchFiltersByNameIgnoringCase() {
        startWithoutLocation(4);
        searchView().setQuery("LAKE", false);
        assertEquals(asList("Lake Maggiore"), names());
        // An empty query brings back all four cards.
        searchView().setQuery("", false);
        assertEquals(4, cards().size());
    }

    @Test
    public void heartTogglesFavouritesWhichSurviveARestart() {
        startWithoutLocation(4);
        assertEquals(R.drawable.heart, shadowOf(heart(cards().get(0)).getBackground()).getCreatedFromResId());
        heart(cards().get(0)).performClick();
        assertEquals(R.drawable.heart_selected, shadowOf(heart(cards().get(0)).getBackground()).getCreatedFromResId());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Favourites are saved under "fav_save" as a JSON array of id strings; here it holds the
        // first card's camera.
        assertEquals("[\"101\"]", prefs.getString("fav_save", null));

        // Destroys this activity and starts a new one, so the favourite must come back from the
        // preferences.
        controller.pause().stop().destroy();
        startWithoutLocation(4);
        TabLayout tabs = activity.findViewById(R.id.tab_menu);
        // The second tab shows only favourite cameras.
        tabs.getTabAt(1).select();
        assertEquals(asList("Alpspitze View"), names());

        heart(cards().get(0)).performClick();
        // Taking the heart off in the favourites tab removes the card at once, saves "[]" and
        // shows the no-favourites text.
        assertEquals(0, cards().size());
        assertEquals("[]", prefs.getString("fav_save", null));
        assertTrue(texts().contains(activity.getString(R.string.no_fav_found)));
    }

    @Test
    public void logoAsksThenOpensTheWebSiteInTheBrowser() {
        startWithoutLocation(4);
        ((ViewGroup) list().getChildAt(0)).getChildAt(0).performClick();
        // The logo is the first child of the list's first child; tapping it asks before leaving
        // the app.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.switch_to_web_text), text(dialog.findViewById(android.R.id.message)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The positive button starts a view intent for an https address.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());

        ((ViewGroup) list().getChildAt(0)).getChildAt(0).performClick();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button closes the dialog and starts nothing.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(second.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rotationRebuildsTheListForTheNewWidth() {
        startWithoutLocation(4);
        List<String> names = names();
        CardView first = cards().get(0);
        // In portrait the panorama's layout width is 400.
        assertEquals(400, panorama(first).getLayoutParams().width);

        // "+land" switches the qualifiers to landscape.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(activity.getResources().getConfiguration());
        // The controller hands the change to the same activity, and the activity is not recreated.
        assertSame(activity, controller.get());
        assertEquals(names, names());
        // The cards are new view objects but keep their order, and the panorama width becomes 470
        // + 150 = 620.
        assertNotSame(first, cards().get(0));
        assertEquals(470 + 150, panorama(cards().get(0)).getLayoutParams().width);
    }

    /** A list that the list screen reads on the main thread: a write from another thread fails. */
    static class MainThreadList<E> extends ArrayList<E> {
        @Override
        public boolean add(E element) {
            // Looper.myLooper() equals the main looper only on the main thread, so an add from any
            // other thread fails here.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            return super.add(element);
        }

        @Override
        public boolean addAll(Collection<? extends E> elements) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            return super.addAll(elements);
        }
    }

    AlertDialog waitForDialog(Dialog previous) {
        // Waits until the latest dialog differs from previous and is showing; with null, the first
        // showing dialog passes.
        waitUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    Button sortButton() {
        // The sort button is the third child of the list's first child, after the logo at index 0.
        return (Button) ((ViewGroup) list().getChildAt(0)).getChildAt(2);
    }

    TabLayout pickerRow(int row) {
        // The picker is the list's second child; its first child holds the two tab rows, index 0
        // or 1.
        ViewGroup picker = (ViewGroup) list().getChildAt(1);
        return (TabLayout) ((ViewGroup) picker.getChildAt(0)).getChildAt(row);
    }

    FlexboxLayout flags() {
        // The first FlexboxLayout among the list's own children is the flag row.
        return listChildren(FlexboxLayout.class).get(0);
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Only the list's direct children are read, and a Button counts too, because it is a
        // TextView subclass.
        for (TextView textView : listChildren(TextView.class)) {
            texts.add(text(textView));
        }
        return texts;
    }
}
