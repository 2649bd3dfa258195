package com.braneto.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.util.NetworkConnectionMonitor;
import com.braneto.android.util.Preferences;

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
 * does: the region preference keys hold its address before the app reads them.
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
     * new process would have it: the cloud address kept in memory and the internet monitor (Launch
     * drops the storage singletons).
     */
    public static void freshProcess() {
        RegionManager.INSTANCE.setBublCloudUrl(null);
        RegionManager.INSTANCE.setBublWebUrl(null);
        try {
            Field initialized = NetworkConnectionMonitor.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system's connectivity broadcast: the app probes the cloud address again. */
    public static void networkChanged() throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Launch.settle();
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
