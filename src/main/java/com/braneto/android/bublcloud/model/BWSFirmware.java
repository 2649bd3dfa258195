package com.braneto.android.bublcloud.model;

/**
 * The newest camera firmware, as GET api/v1/firmware/latest answers it.
 */
public class BWSFirmware {
    String version;
    /**
     * Absolute URL of the firmware file.
     */
    String url;
    /**
     * True when the camera must be updated before it can be used.
     */
    boolean mandatory;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
