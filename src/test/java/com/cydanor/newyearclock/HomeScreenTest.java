/*
 * Tests the home screen of MainActivity under Robolectric. Each test clicks a view and reads the
 * intent the activity started from its shadow. The tests cover the buttons, the pulsing promo
 * icons, the market links, the live wallpaper chooser, the wallpaper service declared in the
 * manifest, and the settings screen's own promo icons.
 */
package com.cydanor.newyearclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own freshly set-up
     * activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * getNextStartedActivity takes the oldest started intent not yet taken, or gives null when the
     * click started nothing.
     */
    private Intent click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void opensWithButtonsAndPulsingPromoIcons() {
        for (int id : new int[] {R.id.mainrate, R.id.setwallpaper, R.id.settingsbutton, R.id.moreapps}) {
            ImageView button = activity.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertNotNull(button.getDrawable());
        }
        for (int id : new int[] {R.id.i1, R.id.i2, R.id.i3}) {
            Animation pulse = activity.findViewById(id).getAnimation();
            // The pulse has to run forever and play back and forth, rather than restart from the
            // first frame.
            assertEquals(Animation.INFINITE, pulse.getRepeatCount());
            assertEquals(Animation.REVERSE, pulse.getRepeatMode());
        }
    }

    @Test
    public void rateAndMoreAppsOpenTheirMarketPages() {
        Intent intent = click(activity, R.id.mainrate);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.cydanor.newyearclock", intent.getDataString());
        intent = click(activity, R.id.moreapps);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=pub:App+Game+Free", intent.getDataString());
    }

    @Test
    public void setWallpaperOpensTheChooserThatListsThisWallpaper() throws Exception {
        Intent intent = click(activity, R.id.setwallpaper);
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, intent.getAction());
        // The same click also shows a toast that tells the user which wallpaper to pick in the
        // chooser.
        assertEquals("Please select New year clock livewallpaper", ShadowToast.getTextOfLatestToast());

        // GET_META_DATA is needed because WallpaperInfo below reads the service's wallpaper
        // meta-data. Exactly one service must declare the wallpaper interface, and Android binds
        // it only when it is protected by BIND_WALLPAPER.
        List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(NewYearClock.class.getName(), services.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, services.get(0).serviceInfo.permission);
        // WallpaperInfo parses that meta-data and throws if it is missing or malformed. Its
        // settings activity is what the system's wallpaper settings button opens.
        WallpaperInfo info = new WallpaperInfo(activity, services.get(0));
        assertEquals(NewYearClockSettings.class.getName(), info.getSettingsActivity());
    }

    @Test
    public void settingsButtonOpensTheSettingsScreen() {
        Intent intent = click(activity, R.id.settingsbutton);
        assertEquals(NewYearClockSettings.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void promoIconsOnBothScreensOpenTheirMarketLinks() {
        Activity settings = Robolectric.buildActivity(NewYearClockSettings.class).setup().get();
        // Row s lists the packages for the icons on screens[s]: the home screen links to
        // com.cydanor apps and the settings screen to com.example apps, using the same view ids.
        String[][] links = {
            {"com.cydanor.diwaliphotoframes", "com.cydanor.mustachemadness", "com.cydanor.makemepirate"},
            {"com.example.wintersnowclock", "com.example.photodraw", "com.example.hairstyle"}};
        Activity[] screens = {activity, settings};
        int[] icons = {R.id.i1, R.id.i2, R.id.i3};
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 3; i++) {
                Intent intent = click(screens[s], icons[i]);
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals("market://details?id=" + links[s][i], intent.getDataString());
            }
        }
    }

    @Test
    public void withNoStoreAppTheStoreLinksDoNothing() {
        // The setting is made on the application, so it also covers the settings activity built
        // after it. Every handler then has to catch the failed start.
        shadowOf(activity.getApplication()).checkActivities(true);
        Activity settings = Robolectric.buildActivity(NewYearClockSettings.class).setup().get();
        for (int id : new int[] {R.id.mainrate, R.id.moreapps, R.id.i1, R.id.i2, R.id.i3}) {
            assertNull(click(activity, id));
        }
        for (int id : new int[] {R.id.i1, R.id.i2, R.id.i3}) {
            assertNull(click(settings, id));
        }
    }
}
