package com.braneto.android.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.Launch;
import com.braneto.android.TestCloud;
import com.braneto.android.main.MainActivity;
import com.braneto.android.renderer.BublRendererSharedState;
import com.braneto.android.networkservice.ProcessingService;
import com.braneto.android.networkservice.TransferService;
import com.braneto.android.util.NetworkConnectionMonitor;
import com.braneto.android.util.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import camera.StandInCamera;
import cloud.CloudServer;

/**
 * What the camera job tests share: the stand-ins started and the app pointed at them, the phone's
 * Wi-Fi joining and leaving the camera's network as the system reports it, and the host's part
 * (an H.264 decoder, a gyroscope).
 */
final class TestCamera {
    static final String SERIAL = "0a1b2c3d4e5f";
    static final String SSID = "Braneto_360";
    private static final Map<String, Service> running = new HashMap<>();

    private TestCamera() {
    }

    /** The cloud stand-in, for the firmware check, with the camera's firmware as the newest. */
    static CloudServer cloud(Context context) throws Exception {
        CloudServer cloud = TestCloud.start(context);
        resetStatics();
        cloud.publishFirmware("1.0.0", new byte[] {1, 0, 0}, false);
        return cloud;
    }

    /** The camera stand-in, at the address the app's "camera-address" preference gives it. */
    static StandInCamera camera(Context context) throws Exception {
        StandInCamera camera = new StandInCamera(SERIAL);
        camera.start();
        Preferences.saveString(context, "camera-address", camera.getAddress());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        return camera;
    }

    /**
     * The system runs the app's services: bindService hands over the binder of the running
     * TransferService and ProcessingService, and startService reaches them.
     */
    static void services(Context context) {
        running.clear();
        for (Class<? extends Service> type : List.of(TransferService.class, ProcessingService.class)) {
            Service service = Robolectric.buildService(type).create().get();
            running.put(type.getName(), service);
            shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(new ComponentName(context, type), service.onBind(null));
        }
    }

    /** The system hands each startService intent to the running service. */
    private static void deliverStartedServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = running.get(started.getComponent().getClassName());
            // Robolectric lists the intents of bindService here too; they carry no extras.
            if (service != null && started.getExtras() != null) {
                service.onStartCommand(started, 0, 1);
            }
        }
    }

    /**
     * The phone joins (bssid given) or leaves (null) the camera's Wi-Fi, and the system announces
     * the change to the manifest's receivers.
     */
    static void wifi(Context context, StandInCamera camera) {
        boolean joined = camera != null;
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = ShadowNetworkInfo.newInstance(joined ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, joined ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (joined) {
            shadowOf(info).setSSID(SSID);
            shadowOf(info).setBSSID(camera.getBssid());
        }
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The window system gives the view its surface (Robolectric never does): the SurfaceView's
     * holder callbacks hear that it was created with the view's size.
     */
    private static void surface(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        }
    }

    /** Runs the main looper until done holds (30 s at most); says whether it does. */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            deliverStartedServices();
            // The main looper's clock keeps up with the real one (delayed posts, animations).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** MainActivity, from the launcher intent; the tutorial that a first run opens is skipped. */
    static MainActivity launch() throws Exception {
        MainActivity main = Launch.main();
        Intent tutorial = shadowOf(main).peekNextStartedActivity();
        if (tutorial != null && tutorial.getComponent().getClassName().endsWith("TutorialActivity")) {
            shadowOf(main).getNextStartedActivity();
        }
        return main;
    }

    /**
     * Builds the next activity that from starts, as the system would (null if none in 30 s); its
     * SurfaceViews get their surfaces when its window shows.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) throws Exception {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        enableClicks();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        surfaces(activity.getWindow().getDecorView());
        Launch.settle();
        return activity;
    }

    private static void surfaces(View view) {
        if (view instanceof SurfaceView) {
            surface((SurfaceView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The system hands the result of the finished activity to the one that started it. */
    static void result(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on view, as a user makes it (ButterKnife takes one click a looper turn). */
    static void tap(View view) throws Exception {
        enableClicks();
        Launch.tap(view);
    }

    /** The texts that view and its children show, in layout order. */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Stops the stand-ins. */
    static void close(StandInCamera camera, CloudServer cloud) {
        camera.stop();
        cloud.stop();
    }

    /**
     * The local broadcasts and the GL shared state of the last test's application go, as they
     * would with the process (TestCloud and Launch drop the other singletons).
     */
    static void resetStatics() throws Exception {
        set(NetworkConnectionMonitor.class, "notifications", null);
        set(LocalBroadcastManager.class, "mInstance", null);
        for (String name : List.of("sharedInstance", "egl", "eglConfig", "eglDisplay", "eglSurface", "eglContext")) {
            set(BublRendererSharedState.class, name, null);
        }
        enableClicks();
    }

    /** ButterKnife ignores a click until the main looper ran after the previous one. */
    static void enableClicks() throws Exception {
        set(DebouncingOnClickListener.class, "enabled", true);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
