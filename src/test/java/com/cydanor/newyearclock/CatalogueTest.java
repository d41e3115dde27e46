/*
 * Tests MainActivity's app catalogue against PromoServer, which serves the catalogue file locally.
 * AsyncTask work is collected in background instead of being run, so launch() can run it on the
 * test thread in order and then idle the main looper to deliver what the tasks posted back.
 * MainActivity.appList is a static field, so each test starts with it set to null. The tests cover
 * the list that is parsed, the offline case, a failed fetch, and the exit dialog that shows two
 * catalogue apps on back press.
 */
package com.cydanor.newyearclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import promo.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private static final List<String> NAMES = Arrays.asList("Snow Globe", "Star Catcher", "Paper Boats");

    private HttpServer server;
    /** LoadAppsTask's background work, held until the test runs it. */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void startCatalogue() throws Exception {
        server = PromoServer.start();
        MainActivity.appList = null;
        // Every AsyncTask execution is added to the list instead of running, so nothing runs until
        // launch() or a test runs it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void stopCatalogue() {
        server.stop(0);
    }

    /**
     * Offline means no active network info, which makes the activity start no catalogue task, as
     * the first test checks by finding the list empty.
     */
    private MainActivity launch(boolean online) {
        if (!online) {
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() has already run create, start and resume, so the queued tasks run only after the
        // activity is up. The looper idle then handles their results on the main thread, where
        // appList gets filled.
        background.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @Test
    public void onlineTheCatalogueFillsAppListOfflineNothingIsFetched() {
        launch(true);
        assertEquals(3, MainActivity.appList.size());
        for (int i = 0; i < 3; i++) {
            AppInfo app = MainActivity.appList.get(i);
            assertEquals(NAMES.get(i), app.getAppName());
            assertEquals("market://details?id=com.example." + NAMES.get(i).replace(" ", "").toLowerCase(),
                    app.getAppUrl());
        }
        assertEquals(96, MainActivity.appList.get(0).getImage().getWidth());
        assertEquals(96, MainActivity.appList.get(1).getImage().getHeight());
        // The third catalogue entry gives no image, so the parsed list must hold null there rather
        // than failing.
        assertNull(MainActivity.appList.get(2).getImage());

        MainActivity.appList = null;
        // Both must be reset, so the offline launch's assertions see only what that launch did.
        background.clear();
        launch(false);
        assertTrue(background.isEmpty());
        assertNull(MainActivity.appList);
    }

    @Test
    public void anUnreachableCatalogueFailsAndLeavesAppListAsItWas() {
        List<AppInfo> before = new ArrayList<>();
        MainActivity.appList = before;
        // With the server gone, the fetch through the local proxy fails. parseXmlData must throw
        // an IOException, and assertSame checks that appList is still the same object, neither
        // replaced nor cleared.
        server.stop(0);
        assertThrows(IOException.class,
                () -> new AppListParser().parseXmlData("http://promo.example/catalog.xml"));
        assertSame(before, MainActivity.appList);
    }

    @Test
    public void backShowsTwoCatalogueAppsThatOpenTheirUrls() {
        MainActivity activity = launch(true);
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams size = dialog.findViewById(R.id.rootLayout).getLayoutParams();
        // The dialog is sized in proportion to a 480 by 800 layout, using integer division: for
        // example a screen 960 pixels wide gives 960 * 450 / 480 = 900.
        assertEquals(screen.widthPixels * 450 / 480, size.width);
        assertEquals(screen.heightPixels * 750 / 800, size.height);
        int[][] slots = {{R.id.app1, R.id.app1name}, {R.id.app2, R.id.app2name}};
        for (int i = 0; i < 2; i++) {
            AppInfo app = MainActivity.appList.get(i);
            assertEquals(app.getAppName(), ((TextView) dialog.findViewById(slots[i][1])).getText().toString());
            assertTrue(NAMES.contains(app.getAppName()));
            // The icon and the name of the same app must both open that app's URL.
            for (int slot : slots[i]) {
                dialog.findViewById(slot).performClick();
                assertEquals(app.getAppUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
            }
        }
        assertNotEquals(MainActivity.appList.get(0).getAppName(), MainActivity.appList.get(1).getAppName());

        // With no app for store links, a tap does nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        for (int slot : new int[] {R.id.app1, R.id.app2, R.id.app1name, R.id.app2name}) {
            dialog.findViewById(slot).performClick();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withOneAppOrOfflineNoAppIsClickableCancelKeepsTheActivityExitFinishesIt() {
        for (boolean online : new boolean[] {true, false}) {
            MainActivity activity = launch(online);
            if (online) {
                // A copy is made because subList is only a view of the list it came from. With a
                // single app, no slot may open anything.
                MainActivity.appList = new ArrayList<>(MainActivity.appList.subList(0, 1));
            }
            activity.onBackPressed();
            Dialog dialog = ShadowDialog.getLatestDialog();
            for (int slot : new int[] {R.id.app1, R.id.app2, R.id.app1name, R.id.app2name}) {
                dialog.findViewById(slot).performClick();
            }
            assertNull(shadowOf(activity).getNextStartedActivity());
            // Cancel must close the dialog without finishing the activity, while exit must do
            // both.
            dialog.findViewById(R.id.cancel).performClick();
            assertFalse(dialog.isShowing());
            assertFalse(activity.isFinishing());

            activity.onBackPressed();
            dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.exit).performClick();
            assertFalse(dialog.isShowing());
            assertTrue(activity.isFinishing());
        }
    }
}
