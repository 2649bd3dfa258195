package com.braneto.android;

import android.content.Context;

import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.util.Preferences;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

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
        // The address is kept in memory too; the last test's stand-in is gone.
        RegionManager.INSTANCE.setBublCloudUrl(null);
        RegionManager.INSTANCE.setBublWebUrl(null);
        return server;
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
