package com.braneto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.camera.CameraDiscoveryService;
import com.braneto.android.main.MainActivity;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.util.NetworkConnectionMonitor;

import bolts.Task;

import butterknife.internal.DebouncingOnClickListener;

import cloud.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What the job tests and the start command share: the cloud stand-in, the launcher, and
 * following the screens that an activity starts.
 */
public final class Launch {

    private static Application process;

    private Launch() {
    }

    /**
     * Starts the cloud stand-in (it serves the web client pages too) and points the app's cloud and
     * web client addresses at it (the preference keys that RegionManager reads), then lets the app's
     * internet probe see it. Returns its address.
     */
    public static String cloud() throws Exception {
        clicksEnabled();
        return pointAt(CloudServer.start().baseUrl());
    }

    /** Points the cloud and web client addresses at base, and probes the internet again. */
    public static String pointAt(String base) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RegionManager.setBublCloudUrl(app, base);
        RegionManager.setBublWebUrl(app, base);
        NetworkConnectionMonitor.checkInternetAvailable(app, null);
        settle();
        return base;
    }

    /** MainActivity, started from the launcher intent. */
    public static MainActivity main() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return open(MainActivity.class, launcher);
    }

    /**
     * Starts an activity from the intent given, as the system would. A test's first activity
     * starts in a new process: the storage and camera discovery singletons that earlier tests
     * left in this JVM are dropped, and the app makes them again.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (process != app) {
            process = app;
            drop(BublStorage.class);
            drop(CameraDiscoveryService.class);
        }
        clicksEnabled();
        T activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        settle();
        return activity;
    }

    private static void drop(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * ButterKnife's click listeners ignore a click until the main looper has run after the last
     * one; a test that ends right after a click leaves them ignoring the next test's clicks.
     */
    private static void clicksEnabled() throws Exception {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    /** Builds the next activity that from has started, as the system would, or null if none. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** A tap on view; then the main looper runs what the tap posted. */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main looper holds until it and the background tasks are quiet (5 s at most). */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor background = (ThreadPoolExecutor) Task.BACKGROUND_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            quiet = background.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }
}
