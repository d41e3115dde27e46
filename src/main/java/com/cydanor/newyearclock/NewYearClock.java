/*
 * Live wallpaper that draws an analog clock centred over a full-screen background picture.
 * loadResources reads a background index and a clock-style index from shared preferences, then
 * decodes and scales the matching bitmaps into service fields. Each ClockEngine's drawFrame reads
 * those fields, rotates the three hand bitmaps to the current time, stacks them on the face in an
 * off-screen bitmap and posts the result. Frames repeat through a Handler every 900 ms. Surface
 * and visibility callbacks redraw and reload resources so preference changes take effect, and they
 * stop the loop when the surface is destroyed or hidden.
 */
package com.cydanor.newyearclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Calendar;
import java.util.Date;

public class NewYearClock extends WallpaperService {

    /**
     * Surface size in pixels, shared by loadResources (for scaling) and drawFrame (which
     * overwrites it from the canvas every frame).
     */
    private int width;
    private int height;
    private Calendar calendar;
    private Date now;
    private Bitmap clockFace;
    private Bitmap hourHand;
    private Bitmap minuteHand;
    private Bitmap secondHand;
    private Bitmap hourLayer;
    private Bitmap minuteLayer;
    private Bitmap secondLayer;
    /**
     * Working canvases and matrices live on the service, so every engine the service creates reads
     * and writes the same objects.
     */
    private Canvas compositeCanvas;
    private Canvas hourCanvas;
    private Canvas minuteCanvas;
    private Canvas secondCanvas;
    private Bitmap compositeBitmap;
    private Matrix hourMatrix;
    private Matrix minuteMatrix;
    private Matrix secondMatrix;
    private int clockType = 0;
    private static Bitmap backgroundBitmap;
    private int backgroundType = 0;
    private SharedPreferences prefs;

    @Override
    public void onCreate() {

        super.onCreate();

        // Same preferences file that loadResources reads both style indexes from on every reload.
        prefs = getSharedPreferences("com.cydanor.newyearclock",
                Context.MODE_PRIVATE);

        // Placeholder size used until onSurfaceChanged supplies the real surface dimensions.
        height = 800;
        width = 480;

        loadResources();
    }

    /**
     * Rebuilds every bitmap from the current preferences and the current width/height. It must run
     * after width and height are set, because each size below is derived from them.
     */
    private void loadResources() {

        calendar = Calendar.getInstance();

        // Indexes 0 to 7 select backgrounds k1 to k8; any other stored value, including a negative
        // one, falls back to k9.
        backgroundType = prefs.getInt("bgtype", 0);

        if (backgroundType == 0) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.k1);
        } else if (backgroundType == 1) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.k2);
        } else if (backgroundType == 2) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.k3);
        } else if (backgroundType == 3) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.k4);
        } else if (backgroundType == 4) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.k5);
        } else if (backgroundType == 5) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.k6);
        } else if (backgroundType == 6) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.k7);
        } else if (backgroundType == 7) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.k8);
        } else {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.k9);
        }

        // Scaled to exactly the surface size, so drawing it at (0,0) covers the whole canvas.
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, width,
                height, true);

        // Indexes 0 to 5 select face and hand set 1 to 6; any other value falls back to set 1, the
        // same as 0.
        clockType = prefs.getInt("clocktype", 0);

        if (clockType == 0) {
            clockFace = BitmapFactory.decodeResource(getResources(),
                    R.drawable.clock1);
            hourHand = BitmapFactory.decodeResource(getResources(), R.drawable.h1);
            minuteHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.m1);
            secondHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.s1);
        } else if (clockType == 1) {
            clockFace = BitmapFactory.decodeResource(getResources(),
                    R.drawable.clock2);
            hourHand = BitmapFactory.decodeResource(getResources(), R.drawable.h2);
            minuteHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.m2);
            secondHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.s2);

        } else if (clockType == 2) {
            clockFace = BitmapFactory.decodeResource(getResources(),
                    R.drawable.clock3);
            hourHand = BitmapFactory.decodeResource(getResources(), R.drawable.h3);
            minuteHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.m3);
            secondHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.s3);

        } else if (clockType == 3) {
            clockFace = BitmapFactory.decodeResource(getResources(),
                    R.drawable.clock4);
            hourHand = BitmapFactory.decodeResource(getResources(), R.drawable.h4);
            minuteHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.m4);
            secondHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.s4);
        } else if (clockType == 4) {
            clockFace = BitmapFactory.decodeResource(getResources(),
                    R.drawable.clock5);
            hourHand = BitmapFactory.decodeResource(getResources(), R.drawable.h5);
            minuteHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.m5);
            secondHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.s5);
        } else if (clockType == 5) {
            clockFace = BitmapFactory.decodeResource(getResources(),
                    R.drawable.clock6);
            hourHand = BitmapFactory.decodeResource(getResources(), R.drawable.h6);
            minuteHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.m6);
            secondHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.s6);
        } else {
            clockFace = BitmapFactory.decodeResource(getResources(),
                    R.drawable.clock1);
            hourHand = BitmapFactory.decodeResource(getResources(), R.drawable.h1);
            minuteHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.m1);
            secondHand = BitmapFactory
                    .decodeResource(getResources(), R.drawable.s1);
        }

        // Face and hands are all scaled to the same width/1.5 square, 320 px for a 480-wide
        // surface. Each hand image therefore shares the face's centre and can rotate about its own
        // midpoint.
        clockFace = Bitmap.createScaledBitmap(clockFace,
                (int) (width / 1.5), (int) (width / 1.5), true);
        hourHand = Bitmap.createScaledBitmap(hourHand, (int) (width / 1.5),
                (int) (width / 1.5), true);
        minuteHand = Bitmap.createScaledBitmap(minuteHand,
                (int) (width / 1.5), (int) (width / 1.5), true);
        secondHand = Bitmap.createScaledBitmap(secondHand,
                (int) (width / 1.5), (int) (width / 1.5), true);

        // Transparent layers the same size as the hands. Each one receives one rotated hand per
        // frame before being stacked on the face.
        hourLayer = Bitmap.createBitmap((int) (width / 1.5),
                (int) (width / 1.5), Bitmap.Config.ARGB_8888);
        minuteLayer = Bitmap.createBitmap((int) (width / 1.5),
                (int) (width / 1.5), Bitmap.Config.ARGB_8888);
        secondLayer = Bitmap.createBitmap((int) (width / 1.5),
                (int) (width / 1.5), Bitmap.Config.ARGB_8888);

        hourMatrix = new Matrix();
        minuteMatrix = new Matrix();
        secondMatrix = new Matrix();
    }

    @Override
    public Engine onCreateEngine() {

        try {
            return new ClockEngine();
        } catch (Exception e) {
            return new ClockEngine();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * One engine per wallpaper instance. It draws through the service's shared bitmaps and
     * reschedules itself through its own handler.
     */
    final class ClockEngine extends Engine {

        private Paint paint = new Paint();
        private final SurfaceHolder surfaceHolder = getSurfaceHolder();
        /**
         * Re-enters drawFrame, which posts this runnable again, forming the redraw loop.
         */
        private final Runnable redrawTask = new Runnable() {

            public final void run() {

                drawFrame();
            }
        };
        /**
         * A no-argument Handler binds to the looper of the thread that constructs the engine, so
         * every scheduled redraw runs on that thread.
         */
        private final Handler handler = new Handler();

        // Draws background and clock, then schedules the next frame.
        private void drawFrame() {
            final SurfaceHolder holder = this.surfaceHolder;
            Canvas canvas = null;

            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {

                    try {

                        // Calendar.HOUR is the 12-hour value (0 to 11), so hours 15 and 3 give the
                        // same hand angle.
                        now = new Date();
                        calendar.setTime(now);

                        hourMatrix.reset();
                        hourMatrix.setTranslate(0, 0);
                        // Hour hand moves 30° per hour plus 0.5° per minute, turning about the
                        // bitmap centre. At 3:30 that is 3·30 + 30·0.5 = 105°.
                        hourMatrix.postRotate(
                                calendar.get(Calendar.HOUR) * 30.0f
                                        + calendar.get(Calendar.MINUTE) * 0.5f,
                                hourHand.getWidth() / 2,
                                hourHand.getHeight() / 2);

                        minuteMatrix.reset();
                        minuteMatrix.setTranslate(0, 0);
                        // Minute hand moves 6° per whole minute, so it jumps once a minute rather
                        // than sweeping; at 30 minutes it sits at 180°.
                        minuteMatrix.postRotate(
                                (calendar.get(Calendar.MINUTE) * 6.0f),
                                minuteHand.getWidth() / 2,
                                minuteHand.getHeight() / 2);

                        secondMatrix.reset();
                        secondMatrix.setTranslate(0, 0);
                        // Second hand moves 6° per second; at 45 seconds it points at 270°.
                        secondMatrix.postRotate(
                                (calendar.get(Calendar.SECOND) * 6.0f),
                                secondHand.getWidth() / 2,
                                secondHand.getHeight() / 2);

                    } catch (Exception e) {

                    }

                    try {
                        // Canvas size replaces the stored size every frame, which loadResources
                        // uses on its next run.
                        height = canvas.getHeight();
                        width = canvas.getWidth();

                        canvas.save();
                        canvas.drawBitmap(backgroundBitmap, 0, 0, paint);

                        // A fresh composite the size of the face is allocated on every frame.
                        compositeBitmap = Bitmap.createBitmap(
                                (int) (width / 1.5), (int) (width / 1.5),
                                Bitmap.Config.ARGB_8888);
                        compositeCanvas = new Canvas(compositeBitmap);

                        try {
                            compositeCanvas.save();
                            // Clearing with CLEAR mode sets every pixel to fully transparent, so
                            // nothing from a previous draw shows around the face.
                            compositeCanvas.drawColor(Color.TRANSPARENT,
                                    PorterDuff.Mode.CLEAR);

                            compositeCanvas.drawBitmap(clockFace, 0, 0, paint);

                            // These canvases wrap persistent layers that still hold the previous
                            // frame's hand, so each layer is cleared before the new rotation is
                            // drawn.
                            hourCanvas = new Canvas(hourLayer);
                            minuteCanvas = new Canvas(minuteLayer);
                            secondCanvas = new Canvas(secondLayer);

                            try {
                                hourCanvas.save();
                                hourCanvas.drawColor(Color.TRANSPARENT,
                                        PorterDuff.Mode.CLEAR);

                                hourCanvas.drawBitmap(hourHand, hourMatrix,
                                        paint);

                                hourCanvas.restore();
                            } catch (Exception e) {

                            }

                            try {
                                minuteCanvas.save();
                                minuteCanvas.drawColor(Color.TRANSPARENT,
                                        PorterDuff.Mode.CLEAR);

                                minuteCanvas.drawBitmap(minuteHand,
                                        minuteMatrix, paint);

                                minuteCanvas.restore();

                            } catch (Exception e) {

                            }

                            try {
                                secondCanvas.save();
                                secondCanvas.drawColor(Color.TRANSPARENT,
                                        PorterDuff.Mode.CLEAR);

                                secondCanvas.drawBitmap(secondHand,
                                        secondMatrix, paint);

                                secondCanvas.restore();
                            } catch (Exception e) {

                            }

                            // Layers are stacked once they are repainted, so each frame shows the
                            // hands computed on this call.
                            compositeCanvas
                                    .drawBitmap(
                                            hourLayer,
                                            compositeCanvas.getWidth() / 2
                                                    - hourHand.getWidth() / 2,
                                            0, paint);

                            compositeCanvas
                                    .drawBitmap(
                                            minuteLayer,
                                            compositeCanvas.getWidth() / 2
                                                    - minuteHand.getWidth() / 2,
                                            0, paint);

                            compositeCanvas
                                    .drawBitmap(
                                            secondLayer,
                                            compositeCanvas.getWidth() / 2
                                                    - secondHand.getWidth() / 2,
                                            0, paint);

                            compositeCanvas.restore();

                        } catch (Exception e) {

                        }

                        // Centres the composite on the surface. On 480×800 the face is 320 px, so
                        // it lands at ((480−320)/2, (800−320)/2) = (80, 240).
                        canvas.drawBitmap(
                                compositeBitmap,
                                (int) (width - (width / 1.5)) / 2,
                                (int) (height - (width / 1.5)) / 2, paint);

                        canvas.restore();
                    } catch (Exception e) {
                        Log.e("Exception in drawFrame()", e.getMessage());
                    }
                }
            } finally {
                // Posting is paired only with a successful lock; when lockCanvas returned null
                // there is nothing to unlock.
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);

                // drawFrame is entered from several callbacks as well as from the loop, so any
                // pending redraw is removed before one new one is queued. This keeps a single
                // chain running at a 900 ms period.
                handler.removeCallbacks(redrawTask);
                handler.postDelayed(redrawTask, 900);
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {

            try {
                super.onCreate(surfaceHolder);
                // Touch events are enabled, but onTouchEvent only passes them to the base class.
                setTouchEventsEnabled(true);
            } catch (Exception oe) {

            }
        }

        @Override
        public void onDestroy() {

            try {
                super.onDestroy();

                // Stops the redraw loop so no frame is attempted after the engine is gone.
                handler.removeCallbacks(redrawTask);
            } catch (Exception oe) {

            }
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z,
                Bundle extras, boolean resultRequested) {

            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset,
                int yPixelOffset) {

            try {

                // Redraws immediately when the home screen scrolls, in addition to the timed loop.
                drawFrame();

            } catch (Exception oe) {

            }

        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {

            try {
                super.onSurfaceChanged(holder, format, width, height);

                // The new size is stored before drawing. drawFrame runs before loadResources, so
                // this frame still uses bitmaps sized for the previous dimensions, and the rebuilt
                // ones appear from the next scheduled frame.
                NewYearClock.this.height = height;
                NewYearClock.this.width = width;

                drawFrame();

                loadResources();
            } catch (Exception oe) {

            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {

            try {
                super.onSurfaceCreated(holder);

                // Starts the redraw loop as soon as a surface exists, then reloads bitmaps from
                // the current preferences.
                drawFrame();

                loadResources();
            } catch (Exception oe) {

            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {

            try {
                super.onSurfaceDestroyed(holder);

                // The surface is gone, so the pending redraw is dropped and the loop stops until a
                // new surface or visibility change restarts it.
                handler.removeCallbacks(redrawTask);
            } catch (Exception oe) {

            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {

            super.onTouchEvent(event);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {

            try {

                // Becoming visible restarts the loop; becoming hidden removes the pending redraw,
                // so no frames are drawn while off screen.
                if (visible) {
                    drawFrame();
                } else {
                    handler.removeCallbacks(redrawTask);
                }

                // Reloaded on every visibility change, so style choices saved while the wallpaper
                // was hidden are picked up when it returns.
                loadResources();
            } catch (Exception oe) {

            }
        }
    }
}
