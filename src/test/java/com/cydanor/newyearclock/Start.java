/*
 * Starts PromoServer, brings MainActivity up, waits until its catalogue task has finished and
 * draws the whole window into a bitmap. It then creates the wallpaper engine, gives it a surface
 * backed by a second bitmap, makes it visible and lets 900 ms of looper time pass so that it
 * draws. WallpaperTest reuses handSurface.
 */
package com.cydanor.newyearclock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import promo.PromoServer;

/**
 * Not a test: starts the app and its wallpaper the way Android would, with Robolectric as the
 * host, and writes what they show to target/screens/home.png and target/screens/wallpaper.png.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Does what the wallpaper host does: hands the engine a surface, here one that draws into
     * the given bitmap.
     */
    static SurfaceHolder handSurface(WallpaperService.Engine engine, Bitmap surface) throws Exception {
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(surface) : null);
        // getDeclaredField finds only fields declared on the engine's own class, not inherited
        // ones. Replacing that field makes the engine draw through the proxy.
        Field field = engine.getClass().getDeclaredField("surfaceHolder");
        field.setAccessible(true);
        field.set(engine, holder);
        return holder;
    }

    private static void write(Bitmap picture, String name) throws Exception {
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100 here.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }

    @Test
    public void start() throws Exception {
        HttpServer server = PromoServer.start();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // AsyncTask runs its tasks one after another, so this one ends after the catalogue task.
        CountDownLatch catalogueDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(catalogueDone::countDown);
        // Between 10 ms waits the main looper is idled, so messages posted to the main thread
        // meanwhile are handled. The last idle handles what the catalogue task posted when it
        // finished.
        while (!catalogueDone.await(10, TimeUnit.MILLISECONDS)) {
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        // The size comes from the layout done during setup(); a width or height of 0 would make
        // createBitmap throw.
        Bitmap home = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(home));
        write(home, "home.png");
        server.stop(0);

        NewYearClock wallpaper = Robolectric.setupService(NewYearClock.class);
        WallpaperService.Engine engine = wallpaper.onCreateEngine();
        Bitmap surface = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        engine.onSurfaceCreated(handSurface(engine, surface));
        engine.onVisibilityChanged(true);
        // This advances the looper's clock by 900 ms, so the engine's scheduled redraws run.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        write(surface, "wallpaper.png");
    }
}
