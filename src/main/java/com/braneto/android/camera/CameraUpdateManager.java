package com.braneto.android.camera;

import android.content.Context;

import bolts.Task;

import com.braneto.android.bublcloud.BublCloudAPI;
import com.braneto.android.bublcloud.model.BWSFirmware;
import com.braneto.android.scarlet.Osc;

import java.util.Arrays;

/**
 * Compares the camera's firmware (/osc/info firmwareVersion) with the newest one the cloud
 * offers, and marks the camera's update type from the answer.
 */
public class CameraUpdateManager {

    /**
     * The fault of checkForUpdateAvailable when the camera already runs the newest firmware.
     */
    public static class CameraUpToDateException extends Exception {
        public CameraUpToDateException(String version) {
            super("Camera firmware " + version + " is up to date");
        }
    }

    private final Context context;
    private final CameraDiscoveryService.Camera camera;
    private BWSFirmware latestFirmware;

    public CameraUpdateManager(Context context, CameraDiscoveryService.Camera camera) {
        this.context = context;
        this.camera = camera;
    }

    /**
     * Succeeds when an update is available (the camera becomes OPTIONAL or MANDATORY), faults
     * with CameraUpToDateException when not (the camera becomes NONE), and with the error when
     * the camera or the cloud can't be asked (the update type stays as it was).
     */
    public Task<Void> checkForUpdateAvailable() {
        final Task<Osc.Info> infoTask = camera.getClient().getInfo();
        final Task<BWSFirmware> firmwareTask = new BublCloudAPI(context).getLatestFirmware();
        return Task.whenAll(Arrays.asList(infoTask, firmwareTask)).onSuccess(t -> {
            String cameraVersion = infoTask.getResult().getFirmwareVersion();
            BWSFirmware firmware = firmwareTask.getResult();
            if (compareVersions(firmware.getVersion(), cameraVersion) > 0) {
                latestFirmware = firmware;
                camera.setUpdateType(firmware.isMandatory()
                        ? CameraDiscoveryService.Camera.UpdateType.MANDATORY
                        : CameraDiscoveryService.Camera.UpdateType.OPTIONAL);
                return null;
            }
            camera.setUpdateType(CameraDiscoveryService.Camera.UpdateType.NONE);
            throw new CameraUpToDateException(cameraVersion);
        });
    }

    /**
     * The firmware found by the last check that found an update, else null.
     */
    public BWSFirmware getLatestFirmware() {
        return latestFirmware;
    }

    /**
     * Compares dotted versions part by part, numerically ("1.10" is newer than "1.9"); a version
     * with more parts is newer when the others are equal.
     */
    static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.min(partsA.length, partsB.length); i++) {
            int diff = Long.compare(Long.parseLong(partsA[i].trim()), Long.parseLong(partsB[i].trim()));
            if (diff != 0) {
                return diff;
            }
        }
        return Integer.compare(partsA.length, partsB.length);
    }
}
