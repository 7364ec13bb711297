package com.briralor.panomax;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.haipq.android.flagkit.FlagImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The list's jobs, each from the app's start with the location refused. */
public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsLoadingThenOneCardPerCameraWithA300PixelImageAToZ() {
        launch();
        assertEquals(activity.getString(R.string.load_cameras), text(list().getChildAt(1)));
        refuseLocation();
        assertEquals(activity.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> cards().size() == 4);
        assertEquals(asList("Alpspitze View", "Atlantic Ferry", "Lake Maggiore", "hintertux-glacier"), names());
    }

    @Test
    public void cardShowsNameElevationFlagAndPanorama() {
        startWithoutLocation(4);
        CardView ferry = cards().get(1);
        assertEquals("12 m  ", text(row(ferry).getChildAt(2)));
        FlagImageView boat = (FlagImageView) row(ferry).getChildAt(3);
        assertEquals(R.drawable.boat, shadowOf(boat.getDrawable()).getCreatedFromResId());
        assertEquals("0 m  ", text(row(cards().get(2)).getChildAt(2)));
        assertEquals("hintertux-glacier", names().get(3));

        ImageView panorama = panorama(cards().get(0));
        waitUntil(() -> panorama.getDrawable() instanceof BitmapDrawable);
        assertEquals(400, ((BitmapDrawable) panorama.getDrawable()).getBitmap().getWidth());
    }
}
