/*
 * Realm-stored record that pairs an identifier with a calibration string and a flag for inverted
 * input. Each new instance starts with a fresh random UUID string, no inversion and an empty
 * calibration string until the setters overwrite them.
 */
package com.braneto.android.calibration.model;

import io.realm.RealmObject;

import java.util.UUID;

public class BublExifMetadata extends RealmObject {

    private String uuid = UUID.randomUUID().toString();
    private boolean invertedInput = false;
    private String calibrationString = "";

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isInvertedInput() {
        return invertedInput;
    }

    public void setInvertedInput(boolean invertedInput) {
        this.invertedInput = invertedInput;
    }

    public String getCalibrationString() {
        return calibrationString;
    }

    public void setCalibrationString(String calibrationString) {
        this.calibrationString = calibrationString;
    }
}
