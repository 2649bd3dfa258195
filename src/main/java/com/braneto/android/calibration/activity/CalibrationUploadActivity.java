/*
 * Shows the progress and result of a calibration for one media item passed in the launching
 * intent. onCreate reads the shared calibration status and either shows an earlier failure, starts
 * a new calibration or shows success. While the screen is resumed, a bound CalibrationService
 * reports progress, completion, errors and cancellation for the task whose id equals the media's
 * UUID. onSuccess and onError both alert the user through a dialog or a notification before
 * switching the views to their final state. Cancel, back and restart all leave the screen, and
 * cancel and restart also clear the stored calibration status.
 */
package com.braneto.android.calibration.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.base.BublApplication;
import com.braneto.android.base.BublBaseActivity;
import com.braneto.android.bublcloud.BWS;
import com.braneto.android.calibration.manager.CalibrationStatusManager;
import com.braneto.android.networkservice.CalibrationService;
import com.braneto.android.networkservice.ServiceBinder;
import com.braneto.android.networkservice.TaskStatusListener;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.thumbnails.MediaThumbnailKt;
import com.braneto.android.ui.SettingsActivity;
import com.braneto.android.util.AttributedStringUtils;
import com.braneto.android.util.ForegroundCheckTask;
import com.braneto.android.util.NetworkFeatureBlocker;
import com.crashlytics.android.Crashlytics;

import java.util.UUID;

public class CalibrationUploadActivity extends BublBaseActivity {

    @InjectView(R.id.calibrationImageView)
    ImageView calibrationImageView;

    @InjectView(R.id.iconImageView)
    ImageView iconImageView;

    @InjectView(R.id.calibrationProgressBar)
    ProgressBar calibrationProgressBar;

    @InjectView(R.id.topTextView)
    TextView topTextView;

    @InjectView(R.id.bottomTextView)
    TextView bottomTextView;

    @InjectView(R.id.statusTextView)
    TextView statusTextView;

    @InjectView(R.id.previewNewButton)
    Button previewNewButton;

    @InjectView(R.id.restartButton)
    Button restartButton;

    /**
     * Kept from onCreateOptionsMenu so that onSuccess can remove the cancel item; it is null until
     * the menu has been created.
     */
    private Menu menu;

    /**
     * Read from the launch intent in onCreate; when it is null, no calibration starts and no
     * status listener is registered.
     */
    private Media media;
    /**
     * A new binder is created in each onResume and closed in onPause, so the service is bound only
     * while the screen is resumed.
     */
    private ServiceBinder<CalibrationService> binder;
    private TaskStatusListener statusListener;

    /**
     * Static, so every instance of this screen shares it: after one instance has shown a dialog or
     * notification, later instances stay silent until onCreate starts a new calibration and resets
     * it.
     */
    private static boolean userNotified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_upload);
        ButterKnife.inject(this);

        previewNewButton.setVisibility(View.GONE);
        restartButton.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        media = BublProviderUtils.getMediaFromBundle(bundle);

        CloudProvider provider = CloudProvider.getProvider(this);
        CalibrationStatusManager calibrationStatus = provider.getCalibrationStatusManager();
        // The checks run in this order: a stored failure wins even when media is missing, and a
        // calibration already stored goes straight to the success state.
        if (calibrationStatus.getDidFail()) { //previous calibration failed
            onError(calibrationStatus.getErrorDescription());
        } else if (media == null){
            onError("Uh oh something went wrong there, please try again");
        } else if (calibrationStatus.getCalibration() == null) { //none running
            // The UUID is stored in the shared status before the service starts, and the listener
            // matches service events against this same UUID.
            calibrationStatus.setMediaUUID(media.getUUID());
            userNotified = false;
            CalibrationService.calibrateMedia(this, media, null);
        } else {
            onSuccess();
        }

        if (media != null) {
            // The thumbnail loads asynchronously, and the continuation runs only if that task
            // succeeds, on the UI thread as setImageBitmap needs.
            MediaThumbnailKt.getRenderedThumbnail(media, this).onSuccess(new Continuation<Bitmap, Object>() {
                @Override
                public Object then(Task<Bitmap> task) throws Exception {
                    calibrationImageView.setImageBitmap(task.getResult());
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        binder = new ServiceBinder<>(this);
        binder.getService(CalibrationService.class).onSuccess(new Continuation<CalibrationService, Object>() {
            @Override
            public Object then(Task<CalibrationService> task) throws Exception {
                CalibrationService cs = task.getResult();
                // One listener for this screen, however often it resumes; it stays after a pause.
                if (statusListener == null) statusListener = new TaskStatusListener() {
                    @Override
                    public void onProgressChange(UUID taskId, int progress) {
                        // Events for other tasks are ignored, and every callback below filters on
                        // the media UUID in the same way.
                        if (media.getUUID().equals(taskId)) {
                            // At 100 the bar stops showing a fraction and spins with the aligning
                            // status until onComplete; a lower value such as 40 turns
                            // indeterminate off and sets the bar to 40.
                            if (progress == 100) {
                                calibrationProgressBar.setIndeterminate(true);
                                statusTextView.setText(R.string.calibration_upload_status_aligning);
                            } else {
                                calibrationProgressBar.setIndeterminate(false);
                                calibrationProgressBar.setProgress(progress);
                            }
                        }
                    }

                    @Override
                    public void onComplete(UUID taskId) {
                        if (media.getUUID().equals(taskId)) {
                            CloudProvider provider = CloudProvider.getProvider(CalibrationUploadActivity.this);
                            CalibrationStatusManager calibrationStatus = provider.getCalibrationStatusManager();
                            // Completion alone is not success: the stored response must carry a
                            // mac_address, otherwise the generic failure text is shown.
                            BWS.Calibration.Response result = calibrationStatus.getCalibration();
                            if (result.mac_address == null){
                                // The outer class is named here because the listener's own
                                // onError(UUID, Exception) hides every outer method of that name
                                // inside this anonymous class.
                                CalibrationUploadActivity.this.onError(getString(R.string.calibration_upload_fail));
                            } else {
                                onSuccess();
                            }
                        }
                    }

                    @Override
                    public void onError(UUID taskId, Exception ex) {
                        if (media.getUUID().equals(taskId)) {
                            // The exception's message becomes the description shown under the
                            // failure title.
                            CalibrationUploadActivity.this.onError(ex.getMessage());
                        }
                    }

                    @Override
                    public void onCancel(UUID taskId) {
                        if (media.getUUID().equals(taskId)) {
                            // Cancel only hides the bar; the texts and buttons stay as they were.
                            calibrationProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                };
                // Without media there is no task of this screen's to follow.
                if (media != null) cs.addTaskStatusListener(statusListener);
                return null;
            }
        });
    }

    @Override
    public void onPause(){
        // The binding is released before super, and statusListener is not cleared, so the next
        // onResume reuses the same listener object.
        binder.close();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands media to BublProviderUtils for removal once the activity is gone; media can be
        // null here.
        BublProviderUtils.removeSerializableMedia(media);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calibration_upload, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_cancel) {
            // Cancel clears the stored status before leaving, unlike back, which leaves it in
            // place.
            cancel();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // After the default handling finishes this activity, exit brings SettingsActivity forward,
        // and FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing SettingsActivity in
        // the task.
        exit();
    }

    /**
     * With the app in front and another screen current, shows a dialog on that screen. If this
     * screen (or this screen opened again) is current, it does nothing and leaves userNotified false. In the background, it
     * posts a system notification. Any exception is logged and swallowed.
     */
    private void notifyUserIfNeeded() {
        if (!userNotified) {
            try {
                ForegroundCheckTask fgCheckTask = new ForegroundCheckTask();
                // get() blocks the calling thread until the foreground check finishes, and an
                // interruption or a failed check lands in the catch below.
                boolean appIsInForeground = fgCheckTask.execute(this).get();
                // A dialog needs the app in front and a known current activity; every other case,
                // including foreground with no current activity, posts the system notification.
                if (appIsInForeground && BublApplication.getInstance().getCurrentActivity() != null) {
                    //if we're already on this activity do not say anything
                    if (!(BublApplication.getInstance().getCurrentActivity() instanceof CalibrationUploadActivity)) {
                        // The dialog is built on the UI thread and attached to whichever activity
                        // is current, since this screen is not the one showing.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(BublApplication.getInstance().getCurrentActivity());
                                alert.setTitle(R.string.calibration_upload_process_complete_title);
                                alert.setMessage(R.string.calibration_upload_process_complete_message);
                                alert.setNeutralButton(R.string.calibration_upload_process_complete_button_negative, null);
                                alert.setPositiveButton(R.string.calibration_upload_process_complete_button_positive, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The positive button reopens this screen for the same
                                        // media, passing it through the intent bundle.
                                        Intent intent = new Intent(BublApplication.getInstance().getCurrentActivity(), CalibrationUploadActivity.class);
                                        BublProviderUtils.createBundleWithMedia(media, intent);
                                        startActivity(intent);
                                    }
                                });
                                alert.show();
                            }
                        });
                        userNotified = true; //so the system doesn't pop multiple of these
                    }
                } else {
                    Intent notificationIntent = new Intent(this, CalibrationUploadActivity.class);
                    BublProviderUtils.createBundleWithMedia(media, notificationIntent);
                    // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent that already
                    // exists for this target is reused with the new media extras.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                    // The second setDefaults call replaces the first, so the notification uses
                    // sound and lights only, and auto-cancel removes it once tapped.
                    builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis())
                            .setSmallIcon(R.drawable.bubl)
                            .setTicker(getString(R.string.calibration_upload_process_complete_notification_message))
                            .setContentTitle(getString(R.string.calibration_upload_process_complete_notification_title))
                            .setContentText(getString(R.string.calibration_upload_process_complete_notification_message))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                            .setContentIntent(contentIntent);


                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // With the fixed id 1, a later notification posted here replaces this one
                    // instead of adding another.
                    mNotificationManager.notify(1, builder.build());
                    userNotified = true; //so the system doesn't pop multiple of these
                }

            } catch (Exception ex) {
                // When the failure happens before userNotified is set, the flag stays false, so a
                // later call tries to notify again.
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
        }
    }

    private void onSuccess() {
        // The notification check runs first, then the views show the final success state, with the
        // restart button left hidden.
        notifyUserIfNeeded();
        previewNewButton.setVisibility(View.VISIBLE);
        calibrationProgressBar.setVisibility(View.INVISIBLE);
        statusTextView.setVisibility(View.INVISIBLE);
        topTextView.setText(R.string.calibration_upload_success);
        bottomTextView.setText(R.string.calibration_upload_verify);
        //noinspection deprecation
        iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
        // menu is null before onCreateOptionsMenu has run, which is the case when onCreate calls
        // onSuccess.
        if (menu != null) {
            menu.removeItem(R.id.action_cancel);
        }
    }

    private void onError(String description) {
        notifyUserIfNeeded();
        // Follows onSuccess but shows the restart button, and the cancel menu item stays.
        restartButton.setVisibility(View.VISIBLE);
        calibrationProgressBar.setVisibility(View.INVISIBLE);
        statusTextView.setVisibility(View.INVISIBLE);
        topTextView.setText(R.string.calibration_upload_fail);
        //noinspection deprecation
        iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.error));
        bottomTextView.setText(description);
        // The description gets a link whose click opens the alignment help page through
        // NetworkFeatureBlocker, titled with the realignment string.
        AttributedStringUtils.addLink(bottomTextView, "#", new AttributedStringUtils.LinkClick() {
            @Override
            public void invoke(View view) {
                NetworkFeatureBlocker.openWebIfInternetIsAvailable(CalibrationUploadActivity.this, getString(R.string.calibration_upload_title_image_realignment), "/alignment-help");
            }
        });
    }

    private void cancel() {
        CloudProvider provider = CloudProvider.getProvider(this);
        CalibrationStatusManager calibrationStatus = provider.getCalibrationStatusManager();
        // Clears the status the same way restart does, but the user is then sent to
        // SettingsActivity instead of back.
        calibrationStatus.clear(this);
        exit();
    }

    private void exit() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @OnClick(R.id.restartButton)
    protected void restartButtonPressed(){
        CloudProvider provider = CloudProvider.getProvider(this);
        CalibrationStatusManager calibrationStatus = provider.getCalibrationStatusManager();
        calibrationStatus.clear(this);
        // finish returns to the previous screen rather than SettingsActivity.
        finish();
    }

    @OnClick(R.id.previewNewButton)
    protected void previewNewButtonPressed() {
        Intent intent = new Intent(this, CalibrationCompareActivity.class);
        // The compare screen receives the same media through its intent bundle.
        BublProviderUtils.createBundleWithMedia(media, intent);
        startActivity(intent);
    }
}
