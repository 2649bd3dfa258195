package com.braneto.android.bublcloud.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Stored calibration data format for BWS.
 */
public class BWSStoredCalibration extends BWSModel {
    /**
     * The MAC address that the model is associated with.
     */
    @SerializedName("mac_address")
    String macAddress;

    /**
     * The calibration model.
     */
    Map<String, Object> calibration;

    /**
     * Both values are stored as given. The map is not copied, so later changes by the caller show
     * through getCalibration().
     */
    public BWSStoredCalibration(String macAddress, Map<String, Object> calibration) {
        this.macAddress = macAddress;
        this.calibration = calibration;
    }

    public Map<String, Object> getCalibration() {
        return calibration;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
