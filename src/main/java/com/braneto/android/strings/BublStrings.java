/*
 * Looks up the localized status text for a camera capture, picked by the capture mode and the
 * stage the capture is in. Each static method covers one stage of a capture, or the error title,
 * and switches over the four CaptureType constants to choose a string resource id.
 * Context.getString then resolves that id for the context's current configuration. The methods
 * share no state and can be called in any order; a caller needs only a Context and a CaptureType.
 */
package com.braneto.android.strings;

import android.content.Context;

import com.braneto.android.R;

public class BublStrings {
    /**
     * The capture modes that every method below switches over; each method has one case per
     * constant.
     */
    public enum CaptureType {
        Video,
        Image,
        HDR,
        Lapse
    }

    /**
     * Returns the text for a capture that is being prepared. For example, CaptureType.HDR resolves
     * camera_capture_status_preparing_hdr through the given context.
     */
    public static String CameraStatusPreparing(Context context, CaptureType captureType) {
        String returnValue = null;
        // Switching on a null captureType throws NullPointerException before any case runs, so
        // callers must pass a constant.
        switch (captureType) {
            case Video:
                returnValue = context.getString(R.string.camera_capture_status_preparing_video);
                break;
            case Image:
                returnValue = context.getString(R.string.camera_capture_status_preparing_image);
                break;
            case HDR:
                returnValue = context.getString(R.string.camera_capture_status_preparing_hdr);
                break;
            case Lapse:
                returnValue = context.getString(R.string.camera_capture_status_preparing_lapse);
                break;
        }
        // With all four constants handled, returnValue stays null only if a CaptureType constant
        // is added without a matching case here.
        return returnValue;
    }

    /**
     * Returns the countdown text for the mode, using the same one-resource-per-constant mapping as
     * the preparing text.
     */
    public static String CameraStatusCountdown(Context context, CaptureType captureType) {
        String returnValue = null;
        switch (captureType) {
            case Video:
                returnValue = context.getString(R.string.camera_capture_status_countdown_video);
                break;
            case Image:
                returnValue = context.getString(R.string.camera_capture_status_countdown_image);
                break;
            case HDR:
                returnValue = context.getString(R.string.camera_capture_status_countdown_hdr);
                break;
            case Lapse:
                returnValue = context.getString(R.string.camera_capture_status_countdown_lapse);
                break;
        }
        return returnValue;
    }

    /**
     * Returns the text shown while the capture runs, for example
     * camera_capture_status_capturing_lapse for Lapse.
     */
    public static String CameraStatusCapturing(Context context, CaptureType captureType) {
        String returnValue = null;
        switch (captureType) {
            case Video:
                returnValue = context.getString(R.string.camera_capture_status_capturing_video);
                break;
            case Image:
                returnValue = context.getString(R.string.camera_capture_status_capturing_image);
                break;
            case HDR:
                returnValue = context.getString(R.string.camera_capture_status_capturing_hdr);
                break;
            case Lapse:
                returnValue = context.getString(R.string.camera_capture_status_capturing_lapse);
                break;
        }
        return returnValue;
    }

    /**
     * Returns the text shown while the result is being saved for the given mode.
     */
    public static String CameraStatusSaving(Context context, CaptureType captureType) {
        String returnValue = null;
        switch (captureType) {
            case Video:
                returnValue = context.getString(R.string.camera_capture_status_saving_video);
                break;
            case Image:
                returnValue = context.getString(R.string.camera_capture_status_saving_image);
                break;
            case HDR:
                returnValue = context.getString(R.string.camera_capture_status_saving_hdr);
                break;
            case Lapse:
                returnValue = context.getString(R.string.camera_capture_status_saving_lapse);
                break;
        }
        return returnValue;
    }

    /**
     * Returns the completion text; the resource ids use "completed" rather than
     * "capture_completed".
     */
    public static String CameraStatusCaptureCompleted(Context context, CaptureType captureType) {
        String returnValue = null;
        switch (captureType) {
            case Video:
                returnValue = context.getString(R.string.camera_capture_status_completed_video);
                break;
            case Image:
                returnValue = context.getString(R.string.camera_capture_status_completed_image);
                break;
            case HDR:
                returnValue = context.getString(R.string.camera_capture_status_completed_hdr);
                break;
            case Lapse:
                returnValue = context.getString(R.string.camera_capture_status_completed_lapse);
                break;
        }
        return returnValue;
    }

    /**
     * Returns the error title for the mode; its ids come from the camera_error_status group, not
     * camera_capture_status.
     */
    public static String CaptureErrorTitle(Context context, CaptureType captureType) {
        String returnValue = null;
        switch (captureType) {
            case Video:
                returnValue = context.getString(R.string.camera_error_status_video);
                break;
            case Image:
                returnValue = context.getString(R.string.camera_error_status_image);
                break;
            case HDR:
                returnValue = context.getString(R.string.camera_error_status_hdr);
                break;
            case Lapse:
                returnValue = context.getString(R.string.camera_error_status_lapse);
                break;
        }
        return returnValue;
    }
}
