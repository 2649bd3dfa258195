/*
 * Drives a live camera capture screen. It reads the camera provider from the launching intent,
 * streams a preview into a GLSurfaceView through BublStreamController, and keeps the UI in step
 * with the camera through a state handler registered in onResume and removed in onPause. Each
 * state update resizes the battery bar, starts or stops the preview depending on whether this
 * client owns the session, refreshes the last-capture thumbnail and then recolors the record
 * button via updateView. Camera options are fetched into the settings field and cached, then shown
 * in a side drawer whose list offers either video resolutions or photo capture types. List clicks
 * and the mode button write options back to the camera and patch the cache only after the camera
 * accepts them, while the progress overlay is shown and hidden through one shared Handler.
 */
package com.braneto.android.record;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.braneto.android.R;
import com.braneto.android.base.BublTaskActivity;
import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.camera.CameraDiscoveryService;
import com.braneto.android.camera.CameraProvider;
import com.braneto.android.controls.BublVibrantButton;
import com.braneto.android.controls.BublVibrantButton.BublVibrantButtonState;
import com.braneto.android.notificationsystem.BublNotificationManager;
import com.braneto.android.renderer.BublViewRenderer;
import com.braneto.android.scarlet.Osc;
import com.braneto.android.scarlet.OscClientManager;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.Media;
import com.braneto.android.streaming.BublStreamController;
import com.braneto.android.strings.BublStrings;
import com.braneto.android.thumbnails.MediaThumbnailKt;
import com.braneto.android.util.BublError;
import com.pnikosis.materialishprogress.ProgressWheel;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.UUID;

import static com.braneto.android.record.RecordActivity.BublCaptureButtonAnimationType.*;

/**
 * Lifecycle pairing matters here: onResume registers the state handler and discovery listener and
 * acquires the wake lock, and onPause removes and releases each of them, so anything added to one
 * side needs its counterpart on the other.
 */
public class RecordActivity extends BublTaskActivity {

    /**
     * Length of the shrink-and-restore scale pulse played when the record button changes color;
     * the looping alpha pulse durations are chosen separately in setRecordButtonImageViewColor.
     */
    private static final int AnimDurationChangeCaptureButtonColor = 300; // millis
    private CameraProvider cameraProvider;

    /**
     * Taken from the provider in onCreate; throughout the class a null from isCapturing() is
     * treated as the camera being idle.
     */
    OscClientManager cameraManager;
    /**
     * Token returned by registerStateHandler in setupHandlers and handed back to
     * unregisterStateHandler in cancelHandlers; it is reassigned on every resume.
     */
    private UUID stateHandlerID;
    /**
     * Built in setupHandlers and removed by reference in cancelHandlers, so the same instance must
     * be kept between the two calls.
     */
    private CameraDiscoveryService.CameraDiscoveryServiceListener cameraDiscoveryServiceListener;
    /**
     * Created in onCreate on the UI thread and shared by the delayed drawer opening and the
     * delayed progress hide; removeCallbacksAndMessages(null) in the progress methods clears
     * pending work of both kinds.
     */
    private Handler handler;

    DrawerLayout drawerLayout;
    ImageButton closeButton;
    BublVibrantButton changeModeButton;
    BublVibrantButton gyroTouchButton;
    ImageButton infoButton;
    TextView batteryText;
    View batteryBar;
    /**
     * -1 means the bar's full layout width has not been captured yet; the first state update
     * stores it as the 100% width.
     */
    private int batteryBarWidth = -1;
    View progressView;
    TextView progressTextView;
    ProgressWheel progressWheel;
    TextView topTextView;
    ListView settingsListView;
    GLSurfaceView surfaceView;
    View drawerView;
    ImageView recordButtonImageView;
    ImageButton lastThumbnailImageView;
    /**
     * Starts at 0, so the first call in onCreate with Color.WHITE counts as a change and plays the
     * scale pulse.
     */
    private int currentCaptureButtonColor;
    /**
     * Starts null, so the first call always creates an alpha animator, even for NoAnimation.
     */
    private BublCaptureButtonAnimationType currentCapturePulseType;
    /**
     * Null until the first getOptions succeeds; the info, mode and record handlers treat null as
     * the camera not being ready yet.
     */
    private Osc.Options settings;
    /**
     * Index order must match the list rows and updateTopTextView: 0 is HD, 1 is SD.
     */
    private String[] videoResolutions;
    /**
     * Index order must match the list rows and updateTopTextView: 0 non-HDR, 1 HDR, 2 timelapse.
     */
    private String[] photoCaptureTypes;
    private Media lastCapturedMedia;
    private BublStreamController streamController;
    private PowerManager.WakeLock wakeLock;
    private boolean isChangingMode = false;
    
    /**
     * Looping alpha styles for the record button; SlowPulse, FastFlash and SlowFlash map to 1400,
     * 200 and 400 ms per half cycle, and NoAnimation holds alpha at 1.
     */
    enum BublCaptureButtonAnimationType {
        NoAnimation,
        SlowPulse,
        FastFlash,
        SlowFlash
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base activity's
        // onCreate runs.
        isVerticalTransition = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_record_main);
        ButterKnife.inject(this);

        // The extras must identify a camera provider, as getCameraManager is called on the result
        // on the next line without a check.
        this.cameraProvider = (CameraProvider) BublProviderUtils.getProviderFromBundle(this, getIntent().getExtras());
        this.cameraManager = cameraProvider.getCameraManager();

        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on while this screen is visible; acquired in onResume and released in
        // onPause.
        wakeLock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BublCameraRecordMainActivity");

        // Must exist before onResume, which forwards lifecycle calls to it and lets state updates
        // start the stream.
        streamController = new BublStreamController(this, surfaceView);

        // Besides tinting, this seeds currentCaptureButtonColor and currentCapturePulseType so
        // later state updates animate only on an actual change.
        setRecordButtonImageViewColor(Color.WHITE, NoAnimation);

        // With settings still null this hides the list and starts the asynchronous option fetch.
        refreshSettings();

        // The drawer only opens while idle; the list is rebuilt first and the drawer opens 200 ms
        // later through handler, which is assigned further down but before any click can arrive.
        infoButton.setOnClickListener(view -> {
            if (cameraManager.isCapturing() == null) {
                refreshSettings();
                handler.postDelayed(() -> drawerLayout.openDrawer(drawerView), 200);
            } else {
                BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(getString(R.string.capture_screen_cannot_open_settings));
            }
        });

        videoResolutions = new String[]{
                getString(R.string.hd_resolution),
                getString(R.string.sd_resolution)
        };

        photoCaptureTypes = new String[]{
                getString(R.string.non_hdr),
                getString(R.string.hdr),
                getString(R.string.timelapse)
        };

        handler = new Handler();

        // Hidden until showProgressNotification makes it visible.
        progressView.setVisibility(View.GONE);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Uses the shorter screen side so the drawer fits in either orientation; for 1080x1920 the
        // base is 1080, and with a 144 px close button and a 48 px margin the drawer is 888 px
        // wide.
        int smallestDimension = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
        int drawerWidth = smallestDimension - (closeButton.getLayoutParams().width + (int)getResources().getDimension(R.dimen.activity_vertical_margin));

        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(drawerWidth, DrawerLayout.LayoutParams.MATCH_PARENT);
        // END gravity attaches the drawer to the trailing edge, matching the layout params given
        // to drawerView.
        params.gravity = Gravity.END;

        drawerView.setLayoutParams(params);

        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // Without a gyroscope the gyro and cardboard toggle has nothing to drive, so it is hidden.
        if (gyroSensor == null) {
            gyroTouchButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        streamController.onResume();
        // Registering here means every state update while visible can start the preview through
        // stream().
        setupHandlers();
        wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelHandlers();
        // Schedules the overlay to fade out 2.5 s later on handler.
        delayedHideProgressNotification();
        streamController.onPause();

        // Stopping the stream runs on a bolts background thread, so onPause returns without
        // waiting for it to finish.
        Task.callInBackground(() -> {
            streamController.stopStream();
            return null;
        });

        // Balances the acquire in onResume.
        wakeLock.release();
    }

    /**
     * Rebuilds the list from the cached options when present; otherwise fetches every option from
     * the camera, and the onSuccess continuation has no executor, so the UI work is posted with
     * runOnUiThread.
     */
    void refreshSettings() {
        if (this.settings != null) {
            this.setupSettingsList(this.settings);
        } else {
            settingsListView.setVisibility(View.INVISIBLE);

            cameraManager.getOptions(Osc.OptionName.getAllOptions())
                    .onSuccess(task -> {
                        runOnUiThread(() -> {
                            settingsListView.setVisibility(View.VISIBLE);

                            // Caches the options; later calls reuse this object, and the click
                            // handlers patch it in place after the camera accepts a change.
                            RecordActivity.this.settings = task.getResult().getResults().getOptions();
                            RecordActivity.this.setupSettingsList(this.settings);
                        });

                        return null;
                    });
        }
    }

    /**
     * Picks the list content from the capture mode: video shows two resolution rows, the three
     * photo modes show three capture type rows, and any other mode clears the list. An adapter
     * with the matching row count is kept and only refreshed; otherwise a new adapter and click
     * listener are installed.
     */
    private void setupSettingsList(Osc.Options settings) {
        Osc.Options.CaptureMode captureMode = settings.getCaptureMode();
        Osc.Options.FileFormat fileFormat = settings.getBublVideoFileFormat();

        if (captureMode == Osc.Options.CaptureMode.BublVideo) {

            // If we already have items, refresh the data.
            // Otherwise, create an adapter for the items.
            if (settingsListView.getAdapter() != null &&
                    settingsListView.getAdapter().getCount() == 2) {
                ((ArrayAdapter)settingsListView.getAdapter()).notifyDataSetChanged();
            } else {
                // The check marks are read from the cached settings each time a row is drawn, so
                // notifyDataSetChanged after a settings patch is enough to move them.
                settingsListView.setAdapter(new ArrayAdapter<String>(this, R.layout.camera_settings_list_item, android.R.id.text1, videoResolutions) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        LinearLayout itemRoot = (LinearLayout)super.getView(position, convertView, parent);

                        Osc.Options.FileFormat fileFormat = settings.getBublVideoFileFormat();
                        // A new ViewHolder is bound on every getView call; only its checked text
                        // view is used for these rows.
                        ViewHolder holder = new ViewHolder(itemRoot);

                        if (position == 0) {
                            // A 1920 pixel height marks the HD row; 1440 marks the SD row.
                            holder.textView.setChecked(fileFormat.getHeight() == 1920);
                        } else if (position == 1) {
                            holder.textView.setChecked(fileFormat.getHeight() == 1440);
                        }

                        return itemRoot;
                    }
                });

                // Clicking a resolution switches the video file format on the camera.
                settingsListView.setOnItemClickListener((parent, view, position, id) -> {
                    Osc.Options options = new Osc.Options();
                    Osc.Options.FileFormat initialResolution = settings.getBublVideoFileFormat();
                    Osc.Options.FileFormatType videoResolution = null;

                    // Tapping the row that is already active sends nothing; with a cached height
                    // of 1920, row 0 returns early while row 1 requests VideoSD.
                    if (position == 0 && initialResolution.getHeight() != 1920) {
                        videoResolution = Osc.Options.FileFormatType.VideoHD;
                    } else if (position == 1 && initialResolution.getHeight() != 1440) {
                        videoResolution = Osc.Options.FileFormatType.VideoSD;
                    } else {
                        return;
                    }

                    options.setBublVideoFileFormat(videoResolution);
                    // Effectively final copy so the continuation lambda can use the chosen value.
                    Osc.Options.FileFormatType finalVideoResolution = videoResolution;

                    // Runs on the UI thread; the cache, label and checks change only when the
                    // request did not fault, and a fault yields an Osc.Error as the continuation
                    // result with no UI change.
                    cameraManager.setOptions(options).continueWith(t -> {
                        boolean error = t.isFaulted();

                        if (!error) {
                            settings.setBublVideoFileFormat(finalVideoResolution);
                            updateTopTextView(settings.getCaptureMode(), settings);
                            ((ArrayAdapter) settingsListView.getAdapter()).notifyDataSetChanged();

                            return null;
                        }

                        return new Osc.Error("error", "error");
                    }, Task.UI_THREAD_EXECUTOR);
                });
            }

        } else if (captureMode == Osc.Options.CaptureMode.Image ||
                captureMode == Osc.Options.CaptureMode.BublHdr ||
                captureMode == Osc.Options.CaptureMode.BublTimelapse) {

            if (settingsListView.getAdapter() != null && settingsListView.getAdapter().getCount() == 3) {
                ((ArrayAdapter) settingsListView.getAdapter()).notifyDataSetChanged();
            } else {
                // The adapter receives this same settings instance, so the in-place setCaptureMode
                // below changes the object it was given.
                settingsListView.setAdapter(new RecordSettingsAdapter(this, this, R.layout.camera_settings_list_item, android.R.id.text1, photoCaptureTypes, settings));

                settingsListView.setOnItemClickListener((parent, view, position, id) -> {
                    Osc.Options options = new Osc.Options();
                    Osc.Options.CaptureMode initialCaptureMode = settings.getCaptureMode();
                    Osc.Options.CaptureMode updatedCaptureMode = null;

                    // Same skip rule as the video rows: with BublHdr cached, row 1 does nothing
                    // and row 2 requests BublTimelapse.
                    if (position == 0 && initialCaptureMode != Osc.Options.CaptureMode.Image) {
                        updatedCaptureMode = Osc.Options.CaptureMode.Image;
                    } else if (position == 1 && initialCaptureMode != Osc.Options.CaptureMode.BublHdr) {
                        updatedCaptureMode = Osc.Options.CaptureMode.BublHdr;
                    } else if (position == 2 && initialCaptureMode != Osc.Options.CaptureMode.BublTimelapse) {
                        updatedCaptureMode = Osc.Options.CaptureMode.BublTimelapse;
                    } else {
                        return;
                    }

                    options.setCaptureMode(updatedCaptureMode);
                    Osc.Options.CaptureMode finalCaptureMode = updatedCaptureMode;

                    cameraManager.setOptions(options).continueWith(t -> {
                        boolean error = t.isFaulted();

                        if (!error) {
                            settings.setCaptureMode(finalCaptureMode);
                            updateTopTextView(finalCaptureMode, settings);
                            ((ArrayAdapter) settingsListView.getAdapter()).notifyDataSetChanged();

                            return null;
                        }

                        return new Osc.Error("error", "error");
                    }, Task.UI_THREAD_EXECUTOR);
                });
            }
        } else {
            // Modes without a settings list leave the drawer empty.
            settingsListView.setAdapter(null);
        }

        // Runs for every mode, including after a cached refresh, so the label always reflects the
        // settings passed in.
        updateTopTextView(captureMode, settings);
    }

    /**
     * Builds the label from the mode: image and HDR use their names, timelapse adds the shot
     * count, for example "<timelapse> - 50 <photos>", and video picks HD for a 1920 height and SD
     * otherwise. Any other mode leaves the label empty.
     */
    final void updateTopTextView(Osc.Options.CaptureMode captureMode, Osc.Options settings) {
        String topText = "";

        if (captureMode == Osc.Options.CaptureMode.Image) {
            topText = photoCaptureTypes[0];
        } else if (captureMode == Osc.Options.CaptureMode.BublHdr) {
            topText = photoCaptureTypes[1];
        } else if (captureMode == Osc.Options.CaptureMode.BublTimelapse) {
            // A null count is shown as the unlimited string instead of a number.
            Long captureCount = settings.getBublTimelapse().getCount();

            topText = photoCaptureTypes[2] + " - " + (captureCount == null ? getString(R.string.unlimited) : captureCount) + " " + getString(R.string.photos);
        } else if (captureMode == Osc.Options.CaptureMode.BublVideo) {
            if (settings.getBublVideoFileFormat().getHeight() == 1920) {
                topText = videoResolutions[0];
            } else {
                topText = videoResolutions[1];
            }
        }

        topTextView.setText(topText);
    }

    /**
     * Reverses setupHandlers using the stored handler ID and listener instance.
     */
    private void cancelHandlers() {
        cameraManager.unregisterStateHandler(stateHandlerID);
        CameraDiscoveryService.sharedInstance(this).removeListener(cameraDiscoveryServiceListener);
    }

    /**
     * Starts the preview only when it is not already streaming, this client owns the session and
     * nothing is capturing; otherwise it returns an already-finished task. A faulted start that
     * was not cancelled calls stream() again, which rechecks those conditions, so retries continue
     * until success, cancellation or a failed condition.
     */
    private Task stream() {
        Task stream = Task.forResult(null);

        if (!streamController.isStreaming() && cameraManager.ownsSession() && cameraManager.isCapturing() == null) {
            showProgressNotification(getString(R.string.camera_status_starting_stream));
            // The wheel spins for the whole start and is stopped by hideProgressNotification once
            // the stream succeeds.
            progressWheel.setSpinSpeed(1);
            progressWheel.spin();
            // Calibration is rebuilt from the provider's map on every start attempt.
            CameraCalibration cameraCalibration = CameraCalibration.deserializeFromMap(cameraProvider.getCalibration());
            stream = streamController.startStream(cameraProvider, cameraCalibration)
                    .continueWithTask(t -> t.isFaulted() && !t.isCancelled() ? stream() : t)
                    .onSuccess(t -> {
                        hideProgressNotification();
                        return null;
                    }, Task.UI_THREAD_EXECUTOR);
        }

        return stream;
    }

    private void setupHandlers() {
        if (this.cameraProvider != null) {

            // Set up a state handler to display camera state
            this.stateHandlerID = cameraManager.registerStateHandler(state -> {
                // State callbacks are posted to the UI thread before any view is touched.
                this.runOnUiThread(() -> {
                    // Display the amount of battery left
                    long batteryPercentage = state.getBatteryLevel();
                    // A level of 57 shows as "57%".
                    batteryText.setText(String.format("%d%%", batteryPercentage));

                    ViewGroup.LayoutParams params = batteryBar.getLayoutParams();
                    // The whole layout is based off whatever it was before changing the size
                    // so that whatever adjustments are made don't translate to a changing size
                    // for such a small detail.
                    if (batteryBarWidth == -1) {
                        batteryBarWidth = params.width;
                    }

                    // With a captured full width of 200 px and a level of 57, the bar becomes
                    // round(0.57 × 200) = 114 px.
                    params.width = (int)Math.round((float)batteryPercentage / 100.0 * batteryBarWidth);
                    batteryBar.setLayoutParams(params);

                    // Calling stream() on every update is harmless because it returns at once when
                    // already streaming or not allowed to start; without session ownership the
                    // preview is stopped and, while idle, the spinner is shown.
                    if (cameraManager.ownsSession()) {
                        this.stream();
                    } else {
                        if (cameraManager.isCapturing() == null) {
                            showProgressNotification(getString(R.string.camera_status_starting_stream));
                            progressWheel.setSpinSpeed(1);
                            progressWheel.spin();
                        }
                        try {
                            streamController.stopStream();
                        } catch (InterruptedException e) { }
                    }

                    // Holds the camera URI of the thumbnail currently shown so it can be compared
                    // with the latest capture the camera reports.
                    String previousLatestCaptureFileKey = "";
                    if (lastCapturedMedia != null && lastCapturedMedia.getCameraFileUri() != null) {
                        previousLatestCaptureFileKey = lastCapturedMedia.getCameraFileUri();
                    }

                    // The thumbnail needs it's own refresh
                    Osc.ImageEntry updatedLastCapturedMediaEntry = state.getBublLatestCapture();

                    // The picture will have an updated URI compared to bublImages section of last capture media.
                    if (updatedLastCapturedMediaEntry != null && !previousLatestCaptureFileKey.equals(updatedLastCapturedMediaEntry.getUri())) {
                        // Only a changed URI builds a new Media and reloads the thumbnail, so
                        // repeated state updates do not re-render it.
                        Media previewMediaItem = cameraProvider.createMedia(updatedLastCapturedMediaEntry);
                        RecordActivity.this.setLastCapturedMedia(previewMediaItem);
                    }

                    // UI state refresh is last to ensure all pertinent values have been updated.
                    updateView(state);
                });

            });

            // Closes this screen when its camera disappears, matched by provider MAC address
            // against the lost camera's serial, or when this exact provider instance disconnects.
            this.cameraDiscoveryServiceListener = new CameraDiscoveryService.CameraDiscoveryServiceListener() {
                public void onCameraConnected(CameraProvider cameraProvider) {
                }

                public void onCameraLost(CameraDiscoveryService.Camera camera) {
                    if (cameraProvider.getMacAddress().equals(camera.getSerial())) {
                        finish();
                    }
                }

                public void onCameraDiscovered(CameraDiscoveryService.Camera camera) {
                }

                public void onCameraDisconnected(CameraProvider cameraProvider) {
                    if (RecordActivity.this.cameraProvider == cameraProvider) {
                        finish();
                    }
                }
            };

            // Registered on the shared discovery service instance and removed again in
            // cancelHandlers.
            CameraDiscoveryService.sharedInstance(this).addListener(this.cameraDiscoveryServiceListener);
        }
    }

    /**
     * Used while idle so the settings drawer can be swiped open.
     */
    private void enableSidePanelInteraction() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Used during capture so the drawer cannot open while settings must not change.
     */
    private void disableSidePanelInteraction() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Maps camera state to the UI. The mode button shows State1 for video and State0 for
     * everything else; while idle the record button is white for video and green otherwise and the
     * drawer unlocks; while capturing, progress messages and colors follow the capture status.
     */
    private void updateView(Osc.State.StateInfo state) {
        switch (state.getBublCaptureMode()) {
            default:
                this.changeModeButton.switchToState(BublVibrantButtonState.State0, true);
                break;
            case BublVideo:
                this.changeModeButton.switchToState(BublVibrantButtonState.State1, true);
                break;
        }

        Osc.Response command = cameraManager.isCapturing();
        if (command == null) {
            switch (state.getBublCaptureMode()) {
                case BublVideo:
                    setRecordButtonImageViewColor(Color.WHITE, NoAnimation);
                    break;
                default:
                    setRecordButtonImageViewColor(Color.GREEN, NoAnimation);
                    break;
            }

            this.enableSidePanelInteraction();
        } else {
            String message;

            switch (state.getBublCaptureMode()) {
                case BublHdr:
                case BublTimelapse:
                    // HDR and timelapse report a multi-shot progress object whose count and total
                    // fill the message placeholders.
                    Osc.MultipleCaptureProgress multipleCaptureProgress = (Osc.MultipleCaptureProgress) command.getProgress();

                    if (multipleCaptureProgress != null) {
                        message = "";

                        Osc.ProgressState status = multipleCaptureProgress.getBublCaptureStatus();
                        if (status != null) {
                            // Exposing gives a green slow pulse, Capturing solid red and Saving a
                            // yellow slow pulse; any other status leaves the message empty.
                            switch (status) {
                                case Exposing:
                                    message = BublStrings.CameraStatusPreparing(this, RecordActivity.getCaptureType(state.getBublCaptureMode()));
                                    setRecordButtonImageViewColor(Color.GREEN, SlowPulse);
                                    break;
                                case Capturing:
                                    message = BublStrings.CameraStatusCapturing(this, RecordActivity.getCaptureType(state.getBublCaptureMode()));
                                    setRecordButtonImageViewColor(Color.RED, NoAnimation);
                                    break;
                                case Saving:
                                    message = BublStrings.CameraStatusSaving(this, RecordActivity.getCaptureType(state.getBublCaptureMode()));
                                    setRecordButtonImageViewColor(Color.YELLOW, SlowPulse);
                                    break;
                            }

                            Long captureCount = multipleCaptureProgress.getBublCaptureCount();
                            Long captureTotal = multipleCaptureProgress.getBublCaptureTotal();

                            if (captureCount != null) {
                                // The count is shown one-based: count 4 with total 10 passes "5"
                                // and "10", and a null total passes the lowercase unlimited
                                // string. The overlay and drawer lock apply only when a count is
                                // present.
                                this.showProgressNotification(String.format(message, (captureCount + 1), captureTotal == null ? getString(R.string.unlimited).toLowerCase() : captureTotal.toString()));
                                this.disableSidePanelInteraction();
                            }
                        }
                    }
                    break;
                case BublVideo:
                case Image:
                    // Video and single images report single-capture progress, so messages are
                    // formatted without arguments, and the drawer locks whenever a status is
                    // present.
                    Osc.CaptureProgress captureProgress = (Osc.CaptureProgress) command.getProgress();
                    if (captureProgress != null) {

                        Osc.ProgressState status = captureProgress.getBublCaptureStatus();
                        if (status != null) {
                            switch (captureProgress.getBublCaptureStatus()) {
                                case Exposing: {
                                    message = BublStrings.CameraStatusPreparing(this, RecordActivity.getCaptureType(state.getBublCaptureMode()));
                                    this.showProgressNotification(String.format(message));
                                    // Single captures flash red while exposing, unlike the green
                                    // pulse used for multi-shot modes.
                                    setRecordButtonImageViewColor(Color.RED, SlowFlash);
                                    break;
                                }
                                case Capturing: {
                                    message = BublStrings.CameraStatusCapturing(this, RecordActivity.getCaptureType(state.getBublCaptureMode()));
                                    this.showProgressNotification(String.format(message));
                                    setRecordButtonImageViewColor(Color.RED, NoAnimation);
                                    break;
                                }
                                case Saving: {
                                    message = BublStrings.CameraStatusSaving(this, RecordActivity.getCaptureType(state.getBublCaptureMode()));
                                    this.showProgressNotification(String.format(message));
                                    setRecordButtonImageViewColor(Color.YELLOW, SlowPulse);
                                }
                            }

                            this.disableSidePanelInteraction();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Work runs on the UI thread, so the checks against the current color and pulse type see the
     * values left by earlier calls in order. A color change tints the button and plays a 300 ms
     * scale dip from 1 to 0.75 and back; a pulse type change starts an endlessly reversing alpha
     * animator from 1 to 0 with the type's duration, or from 1 to 1 with zero duration for
     * NoAnimation.
     */
    private void setRecordButtonImageViewColor(int color, BublCaptureButtonAnimationType pulseType) {
        runOnUiThread(() -> {
            if (color != currentCaptureButtonColor) {

                currentCaptureButtonColor = color;
                recordButtonImageView.setColorFilter(color);

                ObjectAnimator pulseXAnimation = ObjectAnimator.ofFloat(recordButtonImageView, "scaleX", 1f, 0.75f, 1f);
                ObjectAnimator pulseYAnimation = ObjectAnimator.ofFloat(recordButtonImageView, "scaleY", 1f, 0.75f, 1f);

                AnimatorSet pulseAnimation = new AnimatorSet();
                pulseAnimation.playTogether(pulseXAnimation, pulseYAnimation);
                pulseAnimation.setDuration(AnimDurationChangeCaptureButtonColor);
                pulseAnimation.start();
            }

            if (currentCapturePulseType != pulseType) {
                currentCapturePulseType = pulseType;

                float startValue = 1f;
                float endValue = 0f;
                long animationDuration = 0;

                if (pulseType == SlowPulse) {
                    animationDuration = 1400;
                } else if (pulseType == FastFlash) {
                    animationDuration = 200;
                } else if (pulseType == SlowFlash) {
                    animationDuration = 400;
                }

                if (pulseType == NoAnimation) {
                    startValue = 1f;
                    endValue = 1f;
                }

                ObjectAnimator pulseAnimation = ObjectAnimator.ofFloat(recordButtonImageView, "alpha", startValue, endValue);

                pulseAnimation.setRepeatCount(ValueAnimator.INFINITE);
                pulseAnimation.setRepeatMode(ValueAnimator.REVERSE);
                pulseAnimation.setDuration(animationDuration);
                pulseAnimation.start();
            }
        });
    }

    /**
     * Closes this screen.
     */
    void OnCloseButtonPressed() {
        this.finish();
    }

    /**
     * Acts only when the button reports a successful switch. State0 unlocks orientation and turns
     * off cardboard and gyroscope control, State1 turns on gyroscope control, and any other state
     * forces sensor landscape and turns on cardboard control.
     */
    void OnGyroButtonPressed() {
        gyroTouchButton.attemptSwitchState((result, newState) -> {
            if (result) {

                BublViewRenderer renderView = streamController.getViewRenderer();
                if (newState == BublVibrantButtonState.State0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    streamController.getViewRenderer().disableCardboardControls(false);
                    renderView.disableGyroscopeControls(true);

                } else if (newState == BublVibrantButtonState.State1) {
                    renderView.enableGyroscopeControls();

                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    streamController.getViewRenderer().enableCardboardControls(RecordActivity.this);
                }
            }
        });
    }

    /**
     * Without cached settings this only fetches them. While idle, any non-video mode switches to
     * video and video switches to image, so HDR goes to video; on success the button, the cached
     * mode and the list are updated on the UI thread, and a capture in progress makes the press do
     * nothing.
     */
    void OnChangeModeButtonPressed() {
        if (settings == null) {
            this.refreshSettings();
        } else if (cameraManager.isCapturing() == null) {
            Osc.Options.CaptureMode setCaptureMode;

            if (settings.getCaptureMode() != Osc.Options.CaptureMode.BublVideo) {
                setCaptureMode = Osc.Options.CaptureMode.BublVideo;
            } else {
                setCaptureMode = Osc.Options.CaptureMode.Image;

            }

            cameraManager.setCaptureMode(setCaptureMode).continueWithTask(t -> {
                boolean error = t.isFaulted();

                if (!error) {
                    BublVibrantButtonState newState = setCaptureMode == Osc.Options.CaptureMode.BublVideo ? BublVibrantButtonState.State1 : BublVibrantButtonState.State0;
                    this.changeModeButton.switchToState(newState, true);

                    settings.setCaptureMode(setCaptureMode);
                    this.refreshSettings();
                }

                return null;
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Records only once settings are cached. If a command is running, a picture blocks, a video or
     * timelapse is stopped by its command ID, a shutdown refuses, and other commands fall through
     * to a new capture. Video and timelapse use their own calls; image and HDR both use
     * takePicture.
     */
    void OnRecordButtonPressed() {
        cameraManager.getState();
        BublStrings.CaptureType captureType;

        // The settings are the first to become available. Deny any attempt to record before they are obtained.
        if (settings == null) {
            toast("Error: Camera is not ready for capture yet");

            this.refreshSettings();
            return;
        }

        Osc.Options.CaptureMode captureMode = settings.getCaptureMode();
        final Osc.Response command = cameraManager.isCapturing();

        if (command != null) {
            switch (command.getName()) {
                case TakePicture:
                    showProgressNotification(BublStrings.CaptureErrorTitle(this, BublStrings.CaptureType.Image) + ": " + "Camera is doing something important and cannot trigger another capture");
                    return;
                case BublCaptureVideo:
                    // Pressing record during a video acts as the stop button.
                    cameraManager.client.bublStop(command.getId());
                    return;
                case BublTimelapse:
                    toast(getString(R.string.stop_lapse));
                    cameraManager.client.bublStop(command.getId());
                    return;
                case BublShutdown:
                    toast("Error: Camera shutdown is in progress. No capture allowed.");
                    return;
                default:
                    break;
            }
        }

        Task captureTask;

        captureType = getCaptureType(captureMode);

        switch (captureMode) {
            case BublVideo:
                captureTask = cameraManager.captureVideo(null, null);
                break;
            case BublTimelapse:
                captureTask = cameraManager.captureTimelapse(null, null);
                break;
            default:
                captureTask = cameraManager.takePicture(null, null);
        }

        final BublStrings.CaptureType finishedCaptureType = captureType;
        // The result is reported in the overlay; showProgressNotification posts to the UI thread
        // itself, so this continuation needs no executor.
        captureTask.continueWithTask(finishedCapture -> {
            if (finishedCapture.isFaulted()) {
                this.showProgressNotification(BublStrings.CaptureErrorTitle(this, finishedCaptureType) + ": " + finishedCapture.getError().getMessage());
            } else {
                this.showProgressNotification(BublStrings.CameraStatusCaptureCompleted(this, finishedCaptureType));
            }

            return null;
        });

        // The stream is stopped 250 ms after the capture request on a background continuation.
        Task.delay(250).continueWith(t -> {
            try {
                streamController.stopStream(); // Keeping the stream going here will screw with the render
            } catch (InterruptedException e) { }
            return null;
        });
    }


    /**
     * Stores the media and renders its thumbnail asynchronously onto the UI thread; null restores
     * the logo image.
     */
    void setLastCapturedMedia(Media lastCapturedMedia) {
        this.lastCapturedMedia = lastCapturedMedia;
        if (lastCapturedMedia != null) {
            MediaThumbnailKt.getRenderedThumbnail(lastCapturedMedia, RecordActivity.this).onSuccess(task -> {
                Drawable drawable = new BitmapDrawable(getResources(), task.getResult());
                lastThumbnailImageView.setBackground(drawable);
                return null;
            }, Task.UI_THREAD_EXECUTOR);
        } else {
            lastThumbnailImageView.setBackground(getResources().getDrawable(R.drawable.bubl_logo_circle));
        }
    }

    /**
     * Opens the last capture in its own screen and handles the returned key: a deletion clears the
     * thumbnail, and a request for all files posts LastCaptureShowAllFilesEvent and closes this
     * screen.
     */
    void openLastCaptureMedia() {
        if (this.lastCapturedMedia != null) {
            Intent intent = new Intent(this, LastCaptureActivity.class);
            BublProviderUtils.createBundleWithMedia(this.lastCapturedMedia, intent);
            startTaskActivity(intent).onSuccess(task -> {
                Intent result = (Intent) task.getResult();
                Bundle extras = result.getExtras();
                String resultKey = extras.getString(LastCaptureConstants.Companion.getResultKey());

                if (resultKey != null) {
                    if (resultKey.equals(LastCaptureConstants.Companion.getResultDeletedRecentMedia())) {
                        setLastCapturedMedia(null);
                    } else if (resultKey.equals(LastCaptureConstants.Companion.getResultOpenAllFiles())) {
                        EventBus.getDefault().post(new LastCaptureShowAllFilesEvent());
                        finish();
                    }
                }
                return null;
            });
        }
    }

    /**
     * Maps each of the four capture modes to its string type; any other mode returns null.
     */
    static BublStrings.CaptureType getCaptureType(Osc.Options.CaptureMode captureMode) {
        switch (captureMode) {
            case BublVideo:
                return BublStrings.CaptureType.Video;
            case Image:
                return BublStrings.CaptureType.Image;
            case BublHdr:
                return BublStrings.CaptureType.HDR;
            case BublTimelapse:
                return BublStrings.CaptureType.Lapse;
        }

        return null;
    }

    /**
     * Also cancels a pending hide or drawer opening on handler. Clearing the animation removes the
     * fade that hideProgressNotification left applied, which is what makes the overlay opaque
     * again since its visibility was never changed.
     */
    private void showProgressNotification(String string) {
        this.runOnUiThread(() -> {
            this.handler.removeCallbacksAndMessages(null);
            progressView.setVisibility(View.VISIBLE);
            progressView.setAnimation(null);
            progressView.invalidate();

            progressTextView.setText(string);
        });
    }

    /**
     * The hide is posted 2.5 s later on the handler (the UI thread), so a later
     * showProgressNotification cancels it.
     */
    private void delayedHideProgressNotification() {
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(() -> RecordActivity.this.hideProgressNotification(), 2500);
    }

    /**
     * The fade keeps its final state through fill-after, so the view stays transparent but
     * VISIBLE; the wheel is stopped and its progress reset for the next show.
     */
    private void hideProgressNotification() {
        AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0f);
        fadeAnimation.setDuration(250);
        fadeAnimation.setFillAfter(true);
        progressView.startAnimation(fadeAnimation);

        progressWheel.stopSpinning();
        progressWheel.setProgress(0);
    }

    /**
     * Binds a settings row's controls through ButterKnife; the video rows in this class read only
     * textView.
     */
    static class ViewHolder {
        @InjectView(R.id.timelapseView)             View timelapseView;
        @InjectView(R.id.hdrView)                   View hdrView;
        @InjectView(R.id.cameraSettingText)         CheckedTextView textView;
        @InjectView(R.id.timelapseIntervalTextView) TextView timelapseIntervalTextView;
        @InjectView(R.id.timelapseDurationTextView) TextView timelapseDurationTextView;
        @InjectView(R.id.timelapsePhotosTextView)   TextView timelapsePhotosTextView;
        @InjectView(R.id.hdrTextView)               TextView hdrTextView;

        @InjectView(R.id.timelapseIntervalSeekBar)  SeekBar timelapseIntervalSeekBar;
        @InjectView(R.id.timelapseDurationSeekBar)  SeekBar timelapseDurationSeekBar;

        @InjectView(R.id.hdrSeekBar)                SeekBar hdrSeekBar;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open settings drawer before leaving the screen.
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Callback shape carrying a typed result together with a BublError.
     */
    public interface Callback<T> {
        void invoke(T results, BublError error);
    }

    /**
     * Callback shape carrying a key-value map from the camera together with a BublError.
     */
    public interface CallbackCameraDictionaryData {
        void invoke(Map<String, Object> data, BublError error);
    }

    /**
     * Callback shape carrying only a BublError.
     */
    public interface CallbackCameraGeneric {
        void invoke(BublError error);
    }

    /**
     * Callback shape carrying a number together with a BublError.
     */
    public interface CallbackCameraNumeric {
        void invoke(Number number, BublError error);
    }
}
