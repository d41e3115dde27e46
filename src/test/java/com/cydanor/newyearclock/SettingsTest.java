/*
 * Tests NewYearClockSettings, which reads the int choices bgtype and clocktype from the shared
 * preferences file com.cydanor.newyearclock. Each row shows a preview of its choice, and tapping
 * it opens a grid picker dialog. The index tapped there is saved and the preview is updated. In
 * both tests a saved index i shows item i + 1, and an out-of-range index falls back to a fixed
 * image.
 */
package com.cydanor.newyearclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.cydanor.newyearclock", Context.MODE_PRIVATE);

    private static int shown(Activity screen, int id) {
        // The Robolectric shadow gives the resource id the drawable was made from, so the test can
        // compare it to an R.drawable id instead of comparing pixels.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void previewsShowTheSavedChoicesAndFallBackOutOfRange() {
        // The first case saves 3 and 4, which show k_4 and c5. The second saves 42, which is out
        // of range for both and shows k_9 and c1.
        int[][] cases = {{3, 4, R.drawable.k_4, R.drawable.c5}, {42, 42, R.drawable.k_9, R.drawable.c1}};
        for (int[] c : cases) {
            prefs.edit().putInt("bgtype", c[0]).putInt("clocktype", c[1]).commit();
            Activity screen = Robolectric.buildActivity(NewYearClockSettings.class).setup().get();
            assertEquals(c[2], shown(screen, R.id.selectedbg));
            assertEquals(c[3], shown(screen, R.id.selectedclock));
        }
    }

    @Test
    public void eachRowsPickerSavesTheTappedItemAndCloses() {
        Activity screen = Robolectric.buildActivity(NewYearClockSettings.class).setup().get();
        // row, preview, items in the picker, item tapped, image it shows; the key saved is in keys
        int[][] cases = {{R.id.selectbg, R.id.selectedbg, 9, 6, R.drawable.k_7},
                {R.id.selectclock, R.id.selectedclock, 6, 2, R.drawable.c3}};
        String[] keys = {"bgtype", "clocktype"};
        for (int i = 0; i < 2; i++) {
            int[] c = cases[i];
            screen.findViewById(c[0]).performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            GridView grid = picker.findViewById(R.id.gridView1);
            // The GridView creates its item views only when it is laid out, which happens as the
            // looper runs, so getChildAt would give null without this idle.
            ShadowLooper.idleMainLooper();
            assertEquals(c[2], grid.getAdapter().getCount());
            // Child index c[3] is the item at that position only because all the items are laid
            // out starting from the first.
            grid.getChildAt(c[3]).performClick();
            assertEquals(c[3], prefs.getInt(keys[i], -1));
            assertEquals(c[4], shown(screen, c[1]));
            assertFalse(picker.isShowing());
        }
    }
}
