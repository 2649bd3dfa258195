/*
 * Shows a connected camera's name, firmware version and battery level, and offers password change,
 * recording and log export. Views are bound in onCreateView, but nothing is filled in until
 * connected hands over a provider. Every button action does nothing while cameraProvider is null.
 * connected registers a state handler whose id onPause later unregisters. It also posts the
 * current battery level and a fetched firmware version to the UI thread. The battery bar is scaled
 * from the first layout width it reports.
 */
package com.braneto.android.cameraConnection;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.camera.CameraProvider;
import com.braneto.android.record.RecordActivity;
import com.braneto.android.scarlet.Osc;
import com.braneto.android.scarlet.OscClientManager;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.util.SVProgressHUD;

import java.util.UUID;

public class CameraConnectedFragment extends Fragment {

    CameraProvider cameraProvider;

    @InjectView(R.id.branetoVersionValueLabel) TextView cameraVersionLabel;
    @InjectView(R.id.branetoNameLabel) TextView cameraNameLabel;
    @InjectView(R.id.battery_text) TextView batteryLabel;
    @InjectView(R.id.battery_bar) View batteryBarView;

    /**
     * -1 means the full width has not been read yet. The first call to _updateBatteryView replaces
     * it with the bar's width at that moment, which then stands for 100%.
     */
    private int batteryBarWidth = -1;

    /**
     * Stays null until connected registers a handler with a non-null manager, so onPause has
     * nothing to unregister before then.
     */
    private UUID stateHandlerId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.camera_connected_fragment, container, false);

        ButterKnife.inject(this, rootView);

        return rootView;
    }

    @OnClick(R.id.edit_password_button)
    public void changePassword()
    {
        if (this.cameraProvider != null) {
            // push the next activity
            Intent i = new Intent(this.getActivity(), ChangePasswordActivity.class);
            BublProviderUtils.createBundleWithProvider(this.cameraProvider, i);
            getActivity().startActivity(i);
        }
    }

    @OnClick(R.id.capture_button)
    public void capture()
    {
        if (this.cameraProvider != null) {
            // push the next activity
            Intent i = new Intent(this.getActivity(), RecordActivity.class);
            BublProviderUtils.createBundleWithProvider(this.cameraProvider, i);
            // The current activity is finished as the recording screen is started, so going back
            // from recording does not return to it.
            getActivity().finish();
            getActivity().startActivity(i);
        }
    }

    @OnClick(R.id.export_logs_button)
    public void exportLogs()
    {
        if (this.cameraProvider != null) {
            // The progress HUD stays up until the continuation below dismisses it, which happens
            // first in both the failed and the successful case.
            SVProgressHUD.showWithStatus(
                    getActivity(),
                    getString(R.string.camera_exporting_logs),
                    true,
                    true
            );

            this.cameraProvider.getCameraManager()
                    .bublLogs(null)
                    .continueWithTask(task -> {
                        SVProgressHUD.dismiss(getActivity());

                        // When the failure carries an Osc error, its message is shown; otherwise
                        // the exception's own message is shown.
                        if (task.isFaulted()) {
                            Osc.Error error = ((Osc.Exception) task.getError()).getError();
                            SVProgressHUD.showInfoWithStatus(
                                    getActivity(),
                                    String.format(
                                            getString(R.string.camera_settings_sd_card_log_failed),
                                            error != null ? error.getMessage() : task.getError().getMessage()
                                    ),
                                    2.5f
                            );

                        } else {
                            // The success text is formatted with the fixed path "/logs/".
                            SVProgressHUD.showInfoWithStatus(
                                    getActivity(),
                                    String.format(
                                            getString(R.string.camera_settings_sd_card_log_complete),
                                            "/logs/"
                                    ),
                                    2.5f
                            );
                        }

                        return null;
                    });
        }
    }

    @Override
    public void onPause()
    {
        OscClientManager mgr = null;
        if (this.cameraProvider != null) {
            mgr = this.cameraProvider.getCameraManager();
        }

        // Unregistering needs both a manager and a stored id. If connected was never called, or
        // found no manager, this step is skipped.
        if (mgr != null && this.stateHandlerId != null) {
            mgr.unregisterStateHandler(this.stateHandlerId);
        }

        super.onPause();
    }

    /**
     * The provider is stored even when it has no manager or is not authorized, which enables the
     * buttons. The labels are filled only when both a manager exists and the provider is
     * authorized.
     */
    public void connected(CameraProvider cameraProvider)
    {
        this.cameraProvider = cameraProvider;

        final OscClientManager mgr = cameraProvider.getCameraManager();

        // add state handler
        if (mgr != null) {
            // The id is kept so onPause can unregister this handler. It may be called off the UI
            // thread (at once, from this method's caller), so the view is changed on it.
            this.stateHandlerId = mgr.registerStateHandler(info -> {
                // State updates with no battery level leave the bar and label unchanged.
                final Long batteryLevel = info.getBatteryLevel();
                if (batteryLevel != null) {
                    getActivity().runOnUiThread(() -> _updateBatteryView(batteryLevel));
                }
            });
        }

        if (mgr != null && cameraProvider.isAuthorized()) {
            // Set text, on the UI thread, since this may be called off it
            getActivity().runOnUiThread(() -> cameraNameLabel.setText(cameraProvider.getName()));

            // update the initial state
            Osc.State.StateInfo state = mgr.getState();
            // The manager may not hold a state yet. In that case the bar waits for the handler
            // registered above.
            if (state != null) {
                Long batteryLevel = state.getBatteryLevel();
                getActivity().runOnUiThread(() -> {
                    if (batteryLevel != null) {
                        _updateBatteryView(batteryLevel);
                    }
                });
            }

            // fetch the latest
            mgr.getInfo().continueWithTask(task -> {
                // set the text in the box view
                final String fwVersion = task.getResult().getFirmwareVersion();
                // The version label is only set when the camera reports a firmware version;
                // otherwise it keeps its current text.
                getActivity().runOnUiThread(() -> {
                    if (fwVersion != null) {
                        cameraVersionLabel.setText(fwVersion);
                    }
                });

                return null;
            });
        }
    }

    private void _updateBatteryView(long batteryLevel)
    {
        // calculate the width
        batteryLabel.setText(Long.toString(batteryLevel)+"%");
        ViewGroup.LayoutParams params = batteryBarView.getLayoutParams();
        // Reading the width only once keeps later updates scaled from the full bar and not from a
        // width already shrunk by an earlier call.
        if (this.batteryBarWidth == -1) {
            this.batteryBarWidth = params.width;
        }
        // Example: if the first width read was 200 and the level is 45, the bar becomes round(0.45
        // × 200) = 90 pixels wide.
        params.width = (int)Math.round(
                ((float)batteryLevel/100.0)
                        *this.batteryBarWidth
        );
        batteryBarView.setLayoutParams(params);
    }
}
