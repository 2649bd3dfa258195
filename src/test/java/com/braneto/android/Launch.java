package com.braneto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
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

import de.greenrobot.event.EventBus;

import cloud.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What the job tests and the start command share: the cloud stand-in, the launcher, and
 * following the screens that an activity starts.
 */
public final class Launch {

    private static Application process;
    private static Application servicesProcess;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    static {
        // On Android, URLConnection.getContent() gives the response's stream for any type, and the
        // app reads thumbnails that way; the host JDK would decode images into its own AWT sources.
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier sandbox in this JVM.
        }
    }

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
     * starts in a new process: the storage, camera discovery and event bus singletons that earlier
     * tests left in this JVM are dropped, and the app makes them again (an event bus whose main
     * thread message the last test's looper dropped would deliver no main thread event again).
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (process != app) {
            process = app;
            drop(BublStorage.class);
            drop(CameraDiscoveryService.class);
            ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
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

    /**
     * Creates the app's services, one instance each, as the system would when a screen binds them
     * (Robolectric binds a service only to a binder registered for its intent).
     */
    @SafeVarargs
    public static void services(Class<? extends Service>... types) {
        for (Class<? extends Service> type : types) {
            service(type.getName());
        }
    }

    /** The app's one instance of a service, created if it isn't yet. */
    public static <T extends Service> T service(Class<T> type) {
        return type.cast(service(type.getName()).get());
    }

    private static ServiceController<? extends Service> service(String name) {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesProcess != app) {
            servicesProcess = app;
            services.clear();
        }
        return services.computeIfAbsent(name, key -> {
            try {
                ComponentName component = new ComponentName(app, key);
                ServiceController<? extends Service> controller = Robolectric.buildService(Class.forName(key).asSubclass(Service.class)).create();
                Intent bind = new Intent().setComponent(component);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, controller.get().onBind(bind));
                return controller;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Delivers the start commands that the app has sent its services since the last call. */
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric lists a bind among the started services too; a bind only creates one.
            if (intent.getExtras() != null) {
                service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Runs the main looper and the started services until done holds (seconds at most); returns done. */
    public static boolean until(BooleanSupplier done, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // The main looper's clock goes with the time waited, so that frames are drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runServices();
            Thread.sleep(20);
        }
        settle();
        return done.getAsBoolean();
    }
}
