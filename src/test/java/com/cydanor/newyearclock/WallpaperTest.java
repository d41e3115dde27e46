/*
 * Checks that the NewYearClock engine draws the saved background, clock face and second hand. The
 * engine draws through Start.handSurface onto a 480 by 800 bitmap, and the test compares surface
 * pixels with pixels decoded from the drawables. It also checks that a hide and show reloads the
 * settings, and that hiding or destroying the engine stops the redraws.
 */
package com.cydanor.newyearclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.service.wallpaper.WallpaperService;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.cydanor.newyearclock", Context.MODE_PRIVATE);
    private WallpaperService.Engine engine;
    private final Bitmap surface = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

    @Before
    public void showWallpaper() throws Exception {
        // These are saved before the engine exists. Index 2 gives k3 and clock type 3 gives clock4
        // and s4, that is index + 1.
        prefs.edit().putInt("bgtype", 2).putInt("clocktype", 3).commit();
        engine = Robolectric.setupService(NewYearClock.class).onCreateEngine();
        engine.onSurfaceCreated(Start.handSurface(engine, surface));
    }

    private static int colour(int drawable, int x, int y) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        return BitmapFactory.decodeResource(resources, drawable).getPixel(x, y);
    }

    /** The surface pixel at the given angle (clockwise from 12) and radius from the clock centre. */
    private int at(double degrees, int radius) {
        double angle = Math.toRadians(degrees);
        return surface.getPixel((int) Math.round(240 + radius * Math.sin(angle)),
                (int) Math.round(400 - radius * Math.cos(angle)));
    }

    @Test
    public void drawsTheSavedBackgroundClockFaceAndTheSecondHandAtTheCurrentTime() {
        int second;
        // The loop draws again until the second no longer changes during a draw, so the expected
        // angle matches the frame drawn: second 15 gives 90 degrees.
        do {
            second = Calendar.getInstance().get(Calendar.SECOND);
            engine.onVisibilityChanged(true);
        } while (second != Calendar.getInstance().get(Calendar.SECOND));

        int background = colour(R.drawable.k3, 0, 0);
        assertEquals(background, surface.getPixel(5, 5));
        assertEquals(background, surface.getPixel(474, 794));
        // (82, 242) lies outside the clock face, so only the background shows there.
        assertEquals(background, surface.getPixel(82, 242));
        int face = colour(R.drawable.clock4, 100, 100);
        for (int degrees = 0; degrees < 360; degrees += 90) {
            assertEquals(face, at(degrees, 150));
        }
        int secondHand = colour(R.drawable.s4, 100, 50);
        assertEquals(secondHand, at(second * 6, 110));
        // Checking the opposite side and a right angle proves the colour comes from a single hand
        // and not from a full ring.
        assertNotEquals(secondHand, at(second * 6 + 180, 110));
        assertNotEquals(secondHand, at(second * 6 + 90, 110));
    }

    @Test
    public void takesNewSettingsWhenHiddenAndShownAndStopsDrawingWhenHidden() {
        engine.onVisibilityChanged(true);
        // The new value shows up only after the engine is hidden and shown again. 42 is out of
        // range and falls back to k9.
        prefs.edit().putInt("bgtype", 42).commit();
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        assertEquals(colour(R.drawable.k9, 0, 0), surface.getPixel(5, 5));

        engine.onVisibilityChanged(false);
        surface.eraseColor(0);
        // After the erase, 2 seconds of looper time pass without a new frame, so a hidden engine
        // leaves nothing scheduled.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, surface.getPixel(5, 5));

        engine.onVisibilityChanged(true);
        // onDestroy must stop the redraws even while the engine is visible.
        engine.onDestroy();
        surface.eraseColor(0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, surface.getPixel(5, 5));
    }
}
