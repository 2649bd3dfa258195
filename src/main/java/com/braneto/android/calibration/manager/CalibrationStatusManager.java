/*
 * Keeps the state of one manual calibration request in app preferences: the serialized response,
 * the media UUID it belongs to, a failed flag and an error message. setResponse records a finished
 * Bolts task into these entries, and the getters read them back. clear cancels the pending request
 * on the bound CalibrationService and then wipes the entries. Storing a null calibration also
 * drops the media UUID, so the two are always cleared together.
 */
package com.braneto.android.calibration.manager;

import android.content.Context;

import bolts.Task;

import com.braneto.android.bublcloud.BWS;
import com.braneto.android.networkservice.CalibrationService;
import com.braneto.android.networkservice.ServiceBinder;
import com.braneto.android.util.Preferences;

import java.util.UUID;

public class CalibrationStatusManager {

    Context context;
    public Task<BWS.Calibration.Response> task;

    String CALIBRATION_DATA = "com.bubl.io.ManualCalibrationData";
    String MEDIA_UUID = "com.bubl.io.ManualCalibrationMediaUUID";
    String DID_FAIL = "com.bubl.io.ManualCalibrationDidFail";
    String ERROR_DESCRIPTION = "com.bubl.io.ManualCalibrationErrorDescription";

    public CalibrationStatusManager(Context context) {
        this.context = context;
    }

    public void setCalibration(BWS.Calibration.Response calibrationData) {
        if (calibrationData == null) {
            Preferences.removeKey(context, CALIBRATION_DATA);
            // Clearing the calibration also clears the media UUID it was stored for.
            setMediaUUID(null);
        } else {
            Preferences.saveString(context, CALIBRATION_DATA, Preferences.serializeToString(calibrationData));
        }
    }

    public BWS.Calibration.Response getCalibration() {
        BWS.Calibration.Response calibration = null;
        String data = Preferences.getString(context, CALIBRATION_DATA);
        if (data != null) {
            // Preferences turns the stored string back into an object, which is cast; returns null
            // when nothing was saved.
            calibration = (BWS.Calibration.Response) Preferences.deserializeFromString(data);
        }
        return calibration;
    }

    public void setDidFail(boolean didFail) {
        Preferences.saveBoolean(context, DID_FAIL, didFail);
    }

    public boolean getDidFail() {
        return Preferences.getBoolean(context, DID_FAIL);
    }

    public void setErrorDescription(String errorDescription) {
        if (errorDescription == null) {
            Preferences.removeKey(context, ERROR_DESCRIPTION);
        } else {
            Preferences.saveString(context, ERROR_DESCRIPTION, errorDescription);
        }
    }

    public String getErrorDescription() {
        return Preferences.getString(context, ERROR_DESCRIPTION);
    }

    public void setMediaUUID(UUID mediaUUID) {
        if (mediaUUID == null) {
            Preferences.removeKey(context, MEDIA_UUID);
        } else {
            Preferences.saveString(context, MEDIA_UUID, mediaUUID.toString());
        }
    }

    public UUID getMediaUUID() {
        UUID mediaUUID = null;
        String uuid = Preferences.getString(context, MEDIA_UUID);
        if (uuid != null) {
            // UUID.fromString throws IllegalArgumentException if the stored text is not a UUID.
            mediaUUID = UUID.fromString(uuid);
        }
        return mediaUUID;
    }

    public void setResponse(Task<BWS.Calibration.Response> task) {
        // A faulted task has no result, so getResult() is null and the saved calibration and media
        // UUID are removed.
        setCalibration(task.getResult());
        setDidFail(task.isFaulted());
        // If the error has no localized message, setErrorDescription gets null and removes the key
        // instead of saving it.
        if (task.getError() != null) {
            setErrorDescription(task.getError().getLocalizedMessage());
        } else {
            setErrorDescription(null);
        }
    }

    /**
     * Binds the service with the context passed in here, not the field.
     */
    public void clear(Context context) {
        ServiceBinder<CalibrationService> binder = new ServiceBinder<>(context);
        binder.getService(CalibrationService.class).onSuccess(task -> {
            CalibrationService service = task.getResult();
            // The media UUID must be read here, before the reset below clears it along with the
            // calibration.
            service.cancel(getMediaUUID());
            return null;
        }).continueWithTask(task -> {
            // continueWithTask runs whether binding and cancelling succeeded or failed, so the
            // binder is closed and the state reset either way.
            binder.close();
            setDidFail(false);
            setCalibration(null);
            setErrorDescription(null);
            return null;
        });

    }
}
