/*
 * Gson-mapped model of a four-camera calibration, where each camera has a centre point, a field of
 * view in degrees and a 3x3 orientation matrix. Static helpers convert between this object, JSON
 * strings and plain maps. compareTo orders calibrations factory-first, then by timestamp.
 */
package com.braneto.android.calibration.model;

import android.opengl.Matrix;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CameraCalibration implements Comparable<CameraCalibration> {

    public boolean factory;
    public UUID uuid;
    public long timestamp;
    public String version;
    public Cameras cameras;

    public static class Cameras {

        public Camera topLeft;
        public Camera topRight;
        public Camera bottomLeft;
        public Camera bottomRight;

    }

    public static class Camera {

        public CameraPoint centre;
        public double fov;
        public CameraOrientation orientation;

        public double getFovRad() {
            // Degrees to radians: a fov of 180 gives π.
            return fov  * Math.PI / 180;
        }

        /**
         * The first call builds the matrix; every later call returns the same cached array.
         */
        public float[] getRotationMatrix() {
            if (_matrixCache == null) {
                // Set the vector values to be the rows of the matrix
                float[] rx = orientation.R[0];
                float[] ry = orientation.R[1];
                float[] rz = orientation.R[2];
                // r lists R's rows in reading order, but android.opengl.Matrix reads arrays
                // column-major. After the transpose, the array read column-major is R, padded to
                // 4x4 with 1 in the last diagonal slot.
                float[] r =
                    {
                        rx[0], rx[1], rx[2], 0,
                        ry[0], ry[1], ry[2], 0,
                        rz[0], rz[1], rz[2], 0,
                        0, 0, 0, 1
                    };
                _matrixCache = new float[16];
                // Then just transpose the matrix before return
                Matrix.transposeM(_matrixCache, 0, r, 0);
            }
            return _matrixCache;
        }

        /**
         * transient keeps Gson from reading or writing the cache.
         */
        protected transient float[] _matrixCache;
    }

    public static class CameraPoint {

        public float x;
        public float y;

    }

    public static class CameraOrientation {

        public float[][] R;

    }

    public static CameraCalibration deserializeFromJsonString(String cal) {
        CameraCalibration camCal = null;
        if (cal != null) {
            camCal = new Gson().fromJson(cal, CameraCalibration.class);
        }
        return camCal;
    }

    public static CameraCalibration deserializeFromMap(Map<String, Object> map) {
        CameraCalibration camCal = null;
        if (map != null) {
            // The map is copied, written to JSON and parsed back, so its keys must match the field
            // names.
            camCal = new Gson().fromJson(new Gson().toJson(new HashMap<>(map)), CameraCalibration.class);
        }
        return camCal;
    }

    public static Map<String, Object> serializeToMap(CameraCalibration cal) {
        // Gson reads numbers into a raw map as Double and nested objects as maps.
        return new Gson().fromJson(new Gson().toJson(cal), HashMap.class);
    }

    public static String serializeToJsonString(CameraCalibration cal) {
        return new Gson().toJson(cal);
    }

    @Override
    public int compareTo(CameraCalibration cameraCalibration) {
        // Starts at 1, so a null argument, or a non-factory this against a factory argument, sorts
        // this after the other.
        int compareResult = 1;
        if (cameraCalibration != null) {
            // For the same kind, the older timestamp comes first: 100 against 200 gives -1.
            if (factory == cameraCalibration.factory) {
                //Both calibrations are either factory or dynamic
                compareResult = Long.compare(timestamp, cameraCalibration.timestamp);
            } else {
                if (factory) {
                    //current is factory, other is not
                    compareResult = -1; // current is before
                }
            }
        }
        return compareResult;
    }
}
