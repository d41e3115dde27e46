/*
 * Launcher screen for the clock live wallpaper. onCreate wires buttons that open this app's store
 * page, a publisher search, the system live-wallpaper chooser and the settings screen, and shows
 * an interstitial ad after three of them. Three promo icons, and later two icons in the exit
 * dialog, share one pulsing scale animation. If a network check at start-up succeeds, a background
 * task parses a promoted-apps catalogue. The back key builds an exit dialog that reads the static
 * appList and sizes its views from the screen metrics captured in onCreate. Every store link goes
 * through openStoreLink, so a device without a store app does not crash.
 */
package com.cydanor.newyearclock;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * These are static, so the references outlive any single activity instance; onCreate reassigns
     * all four each time it runs.
     */
    private static ImageView rateButton, wallpaperButton, moreAppsButton, settingsButton;
    private StartAppAd startAppAd = new StartAppAd(this);
    private Dialog exitDialog;
    private int screenWidth, screenHeight;
    private Animation pulseAnimation;
    /**
     * Set once in onCreate. It decides whether the catalogue task runs, and whether the exit
     * dialog resizes its app icons and attaches their click handlers.
     */
    private Boolean networkConnected = false;
    private NetworkChecker networkChecker;
    /**
     * Static catalogue read by the exit dialog. It may be null or hold fewer than two entries, and
     * every use below checks both before indexing.
     */
    public static List<AppInfo> appList;
    private ImageView promoIcon1, promoIcon2, promoIcon3;

	@Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        // The SDK is initialised before the slider and any showAd/loadAd call on the startAppAd
        // field, so those run against an initialised SDK.
        StartAppSDK.init(this, "107285615", "210638281", true);
        setContentView(R.layout.mainactivity);
        StartAppAd.showSlider(this);

        rateButton = (ImageView) findViewById(R.id.mainrate);
        settingsButton = (ImageView) findViewById(R.id.settingsbutton);
        wallpaperButton = (ImageView) findViewById(R.id.setwallpaper);
        moreAppsButton = (ImageView) findViewById(R.id.moreapps);

        // Opens this app's store page, then shows an interstitial and immediately loads the next
        // one, so a later tap on any ad-showing button has an ad ready.
        rateButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("market://details?id=com.cydanor.newyearclock"));
                openStoreLink(MainActivity.this, intent);
                startAppAd.showAd();
                startAppAd.loadAd();
            }
        });

        wallpaperButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The system chooser lists every installed live wallpaper, so the toast tells the
                // user which entry to pick.
                Toast.makeText(getBaseContext(), "Please select New year clock livewallpaper", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                startActivity(intent);
            }
        });

        moreAppsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:App+Game+Free"));
                openStoreLink(MainActivity.this, intent);
                startAppAd.showAd();
                startAppAd.loadAd();
            }
        });

        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NewYearClockSettings.class);
                startActivity(intent);
                startAppAd.showAd();
                startAppAd.loadAd();
            }
        });

        // Pixel size captured once here; onBackPressed scales every exit-dialog view from these
        // two values.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        // Shrinks from full size to 90% around the view's centre over 300 ms, then reverses.
        // Because the repeat is infinite, one full pulse (shrink plus grow) takes 600 ms and never
        // stops.
        pulseAnimation = new ScaleAnimation(1f, 0.9f, 1f,
                0.9f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        pulseAnimation.setDuration(300);
        pulseAnimation.setInterpolator(new LinearInterpolator());
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setRepeatMode(Animation.REVERSE);

        promoIcon1 = (ImageView) findViewById(R.id.i1);
        promoIcon2 = (ImageView) findViewById(R.id.i2);
        promoIcon3 = (ImageView) findViewById(R.id.i3);

        // One Animation instance is shared by all three icons, and later by the dialog icons, so
        // they all pulse in step.
        promoIcon1.setAnimation(pulseAnimation);
        promoIcon2.setAnimation(pulseAnimation);
        promoIcon3.setAnimation(pulseAnimation);

        promoIcon1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("market://details?id=com.cydanor.diwaliphotoframes"));
                openStoreLink(MainActivity.this, intent);
            }
        });

        promoIcon2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("market://details?id=com.cydanor.mustachemadness"));
                openStoreLink(MainActivity.this, intent);
            }
        });

        promoIcon3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("market://details?id=com.cydanor.makemepirate"));
                openStoreLink(MainActivity.this, intent);
            }
        });

        // Checked once at start-up; the catalogue task is launched only when a connection exists
        // at that moment.
        networkChecker = new NetworkChecker(getApplicationContext());
        networkConnected = networkChecker.isConnectingToInternet();

        if (networkConnected) {
            new LoadAppsTask().execute("");
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        startAppAd.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
        startAppAd.onPause();
    }

    @Override
    public void onBackPressed() {

        // Instead of finishing straight away, a back press shows a dialog that cannot be
        // cancelled. Only its exit button finishes the activity; cancel just dismisses it.
        try {
            exitDialog = new Dialog(this);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setContentView(R.layout.exit_layout);
            exitDialog.setCancelable(false);

            exitDialog.show();

            RelativeLayout rootLayout = (RelativeLayout) exitDialog
                    .findViewById(R.id.rootLayout);
            LinearLayout appsbg = (LinearLayout) exitDialog
                    .findViewById(R.id.appsbg);
            ImageView cancelButton = (ImageView) exitDialog
                    .findViewById(R.id.cancel);
            ImageView exitButton = (ImageView) exitDialog
                    .findViewById(R.id.exit);
            ImageView app1Icon = (ImageView) exitDialog.findViewById(R.id.app1);
            ImageView app2Icon = (ImageView) exitDialog.findViewById(R.id.app2);
            TextView app1Name = (TextView) exitDialog
                    .findViewById(R.id.app1name);
            TextView app2Name = (TextView) exitDialog
                    .findViewById(R.id.app2name);

            // Shuffled in place only when there is something to reorder, so each back press can
            // show a different pair in the two slots. Because the list is static, the new order
            // persists for later dialogs.
            if (appList != null) {
                if (appList.size() > 1)
                    Collections.shuffle(appList);
            }

            // Both slots are filled together, and only when at least two entries exist; with
            // fewer, the layout's default text stays.
            if (appList != null && appList.size() >= 2) {
                app1Name.setText(appList.get(0).getAppName());
                app2Name.setText(appList.get(1).getAppName());
            }

            // Sizes are written against a 480×800 reference and scaled to the real screen.
            // Multiplying before dividing keeps integer precision. On 720×1280 the root becomes
            // 675×1200, each button 450×184, exit placed 90 px from the left and 840 px down,
            // cancel 1000 px down.
            rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    screenWidth * 450 / 480, screenHeight * 750 / 800));

            RelativeLayout.LayoutParams exitlayoutparams = new RelativeLayout.LayoutParams(
                    screenWidth * 300 / 480, screenHeight * 115 / 800);
            exitlayoutparams.setMargins(screenWidth * 60 / 480,
                    screenHeight * 525 / 800, 0, 0);
            exitButton.setLayoutParams(exitlayoutparams);

            RelativeLayout.LayoutParams cancellayoutparams = new RelativeLayout.LayoutParams(
                    screenWidth * 300 / 480, screenHeight * 115 / 800);
            cancellayoutparams.setMargins(screenWidth * 60 / 480,
                    screenHeight * 625 / 800, 0, 0);
            cancelButton.setLayoutParams(cancellayoutparams);

            // The apps panel spans the full width, with a height of width/1.1 and width/50 margins
            // on both sides; on a 720-wide screen that is 654 px high with 14 px margins.
            RelativeLayout.LayoutParams appsbglayoutparams = new RelativeLayout.LayoutParams(
                    screenWidth, (int) (screenWidth / 1.1));
            appsbglayoutparams.setMargins(screenWidth / 50, 0, screenWidth / 50,
                    0);

            appsbg.setLayoutParams(appsbglayoutparams);

            // Icons are squares of height/4.5, stacked height/3.5 apart. On 720×1280: 284 px
            // squares, the first 80 px from the top, the second at (int)(80 + 365.7) = 445.
            if (networkConnected) {
                RelativeLayout.LayoutParams app1iconlayoutparams = new RelativeLayout.LayoutParams(
                        (int) (screenHeight / 4.5), (int) (screenHeight / 4.5));
                app1iconlayoutparams.setMargins(screenWidth / 20,
                        screenWidth / 9, 0, 0);
                app1Icon.setLayoutParams(app1iconlayoutparams);

                RelativeLayout.LayoutParams app2iconlayoutparams = new RelativeLayout.LayoutParams(
                        (int) (screenHeight / 4.5), (int) (screenHeight / 4.5));
                app2iconlayoutparams.setMargins(screenWidth / 20,
                        (int) (screenWidth / 9 + screenHeight / 3.5), 0, 0);
                app2Icon.setLayoutParams(app2iconlayoutparams);
            }

            // Each name box starts just right of its icon (width/20 + height/4.5) and height/20
            // below that icon's top, so the text lines up beside the picture.
            RelativeLayout.LayoutParams app1textlayoutparams = new RelativeLayout.LayoutParams(
                    screenWidth / 3, screenHeight / 5);
            app1textlayoutparams.setMargins(
                    (int) (screenWidth / 20 + screenHeight / 4.5),
                    screenWidth / 9 + screenHeight / 20, 0, 0);
            app1Name.setLayoutParams(app1textlayoutparams);

            RelativeLayout.LayoutParams app2textlayoutparams = new RelativeLayout.LayoutParams(
                    screenWidth / 3, screenHeight / 5);
            app2textlayoutparams.setMargins(
                    (int) (screenWidth / 20 + screenHeight / 4.5),
                    (int) (screenWidth / 9 + screenHeight / 3.5 + screenHeight / 20),
                    0, 0);
            app2Name.setLayoutParams(app2textlayoutparams);

            // Images are set only when both entries exist. The pulse starts on the icons either
            // way.
            if (appList != null && appList.size() >= 2) {
                app1Icon.setImageBitmap(appList.get(0).getImage());
                app2Icon.setImageBitmap(appList.get(1).getImage());
            }

            app1Icon.startAnimation(pulseAnimation);
            app2Icon.startAnimation(pulseAnimation);

            // Handlers are attached only when the dialog shows two catalogue entries. Each handler
            // checks again at tap time, because the static list can change while the dialog is
            // open.
            if (networkConnected && appList != null && appList.size() >= 2) {
                app1Icon.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (networkConnected && appList != null && appList.size() > 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri
                                    .parse(appList.get(0).getAppUrl()));
                            openStoreLink(MainActivity.this, intent);
                        }
                    }
                });
                app2Icon.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (networkConnected && appList != null && appList.size() >= 2) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri
                                    .parse(appList.get(1).getAppUrl()));
                            openStoreLink(MainActivity.this, intent);
                        }
                    }
                });
                app1Name.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (networkConnected && appList != null && appList.size() > 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri
                                    .parse(appList.get(0).getAppUrl()));
                            openStoreLink(MainActivity.this, intent);
                        }
                    }
                });
                app2Name.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (networkConnected && appList != null && appList.size() >= 2) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri
                                    .parse(appList.get(1).getAppUrl()));
                            openStoreLink(MainActivity.this, intent);
                        }
                    }
                });
            }

            // Dismisses the dialog only and leaves the activity running.
            cancelButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    exitDialog.dismiss();
                }
            });

            // Dismisses first, so the dialog window is gone before the activity finishes.
            exitButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    exitDialog.dismiss();
                    MainActivity.this.finish();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Opens a store link. With no app on the device that handles it, the tap does nothing.
     */
    static void openStoreLink(Activity from, Intent intent) {
        try {
            from.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    @Override
    protected void onDestroy() {
        // An exit dialog left open would leak its window with the destroyed activity.
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        super.onDestroy();
    }

    // Fetches the promoted-apps catalogue in the background.
    final class LoadAppsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Runs off the UI thread and reports success as true only when parseXmlData returns
         * without throwing. Any exception, including a network failure, yields false.
         */
        protected final Boolean doInBackground(String... args) {

            try {
                new AppListParser().parseXmlData("http://promo.example/catalog.xml");

                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }
}
