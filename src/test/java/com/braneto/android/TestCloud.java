package com.braneto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.main.MainActivity;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.util.NetworkConnectionMonitor;
import com.braneto.android.util.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import cloud.CloudServer;

/**
 * Starts the cloud stand-in for a test and points the app's settings at it, as the start command
 * does: the region preference keys hold its address before the app reads them. Also launches the
 * app and follows the screens it starts.
 */
public final class TestCloud {
    private TestCloud() {
    }

    public static CloudServer start(Context context) throws IOException {
        CloudServer server = CloudServer.start();
        Preferences.saveString(context, RegionManager.INSTANCE.getBUBL_CLOUD_URL(), server.baseUrl());
        Preferences.saveString(context, "region-webclient.bubl.io", server.baseUrl());
        freshProcess();
        return server;
    }

    /**
     * Tests share one class loader, so the app's process-wide state of the last test is cleared as a
     * new process would have it: the cloud address kept in memory, the internet monitor, storage.
     */
    public static void freshProcess() {
        RegionManager.INSTANCE.setBublCloudUrl(null);
        RegionManager.INSTANCE.setBublWebUrl(null);
        try {
            Field initialized = NetworkConnectionMonitor.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.set(null, false);
            Field storage = BublStorage.class.getDeclaredField("sharedInstance");
            storage.setAccessible(true);
            storage.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MainActivity from the launcher intent, past the tutorial that a first run opens. */
    public static MainActivity launch() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
        return main;
    }

    /** The next activity that from started, built as the system would, or null. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper while background work (requests to the stand-in) finishes. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's connectivity broadcast: the app probes the cloud address again. */
    public static void networkChanged() throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** A short MP4: its file-type box, enough for the cloud to take it as a video. */
    public static byte[] mp4() {
        return new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
    }

    /** A small equirect-shaped JPEG photo of one colour. */
    public static byte[] jpeg(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
