/*
 * Stand-in for the StartApp ad SDK, which can't be had here: only the members the app calls. It
 * shows no ads.
 */
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public static void showSlider(Activity activity) {
    }

    public boolean showAd() {
        return false;
    }

    public void loadAd() {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
