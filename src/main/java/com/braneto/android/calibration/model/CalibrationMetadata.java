/*
 * Holds a decoded camera calibration together with whether the input is inverted; fromMakerNote
 * builds one from a maker note's key-value pairs.
 */
package com.braneto.android.calibration.model;

import java.util.HashMap;

public class CalibrationMetadata {

    private CameraCalibration calibration = null;
    private boolean invertedInput = false;

    public CalibrationMetadata(CameraCalibration calibration, boolean invertedInput) {
        setCalibration(calibration);
        setInvertedInput(invertedInput);
    }

    public CameraCalibration getCalibration() {
        return calibration;
    }

    public void setCalibration(CameraCalibration calibration) {
        this.calibration = calibration;
    }

    public boolean isInvertedInput() {
        return invertedInput;
    }

    public void setInvertedInput(boolean invertedInput) {
        this.invertedInput = invertedInput;
    }

    public static CalibrationMetadata fromMakerNote(HashMap<String, String> makerNote) {

        // A missing calibration entry gives a null calibration rather than an error.
        CameraCalibration camCal = CameraCalibration.deserializeFromJsonString(makerNote.get("calibration"));

        boolean invertedInput = false;
        String accel_tilt = makerNote.get("accel_tilt");
        if (accel_tilt != null) {
            // Odd tilt values mark inverted input: "3" gives 3 % 2 = 1 and "-1" gives -1, both
            // inverted, while "2" is not; a non-integer value throws NumberFormatException.
            if (Integer.parseInt(accel_tilt) % 2 != 0) {
                invertedInput = true;
            }
        }

        return new CalibrationMetadata(camCal, invertedInput);
    }
}
