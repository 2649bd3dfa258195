/*
 * Base fragment of the media viewer: it inflates the player layout, binds its views, reads a Media
 * from the host activity's intent and resolves it through the cloud or internal provider.
 * downloadMedia then chooses a cached file, a streamed URL, or a TransferService download, and
 * every route ends in the subclass's didLoadMedia. Around that it drives the loading overlay,
 * switches the renderer between touch, tilt and VR control, and runs a side drawer through
 * MediaStatusController. Controls auto-hide 2.5 s after the last interaction through one shared
 * Handler. onResume creates the service binder and acquires the wake lock that onPause closes and
 * releases.
 */
package com.braneto.android.mediaviewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.base.BublTaskActivity;
import com.braneto.android.base.BublTaskActivityKt;
import com.braneto.android.base.BublTaskFragment;
import com.braneto.android.controls.BublVibrantButton;
import com.braneto.android.mediaInfo.mediaStatus.MediaStatusController;
import com.braneto.android.mediaInfo.ui.MediaEditViewController;
import com.braneto.android.networkservice.ServiceBinder;
import com.braneto.android.networkservice.TaskStatusListener;
import com.braneto.android.networkservice.TransferService;
import com.braneto.android.renderer.BublRendererView;
import com.braneto.android.renderer.BublViewRenderer;
import com.braneto.android.storage.AlbumProvider;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.ExperiencesProvider;
import com.braneto.android.storage.InternalProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.util.BublUtil;
import com.braneto.android.util.SVProgressHUD;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.List;
import java.util.UUID;

/**
 * Subclasses supply didLoadMedia and may override getFormatPriority, downloadMedia and
 * shouldHideControls; hideControls also needs isLoaded, which this class never sets to true.
 */
public abstract class AbsViewerFragment extends BublTaskFragment {

    private static final String TAG = "AbsViewerFragment";

    /**
     * Set from the intent in loadMedia and replaced by the provider's result; downloadListener
     * compares task UUIDs against it.
     */
    protected Media media;
    @InjectView(R.id.media_player_glSurfaceView) GLSurfaceView surfaceView;
    @InjectView(R.id.media_drawer_layout) DrawerLayout drawerLayout;
    @InjectView(R.id.media_edit_view) MediaEditViewController mediaEditViewController;
    @InjectView(R.id.media_common_controls_view_group) View commonControlsView;
    @InjectView(R.id.media_gyro_touch_button) BublVibrantButton gyroTouchButton;
    @InjectView(R.id.play_button) BublVibrantButton playButton;
    @InjectView(R.id.seek_bar) SeekBar seekBar;
    @InjectView(R.id.progress_bar) ProgressBar progressBar;
    @InjectView(R.id.loading_progress_wheel) ProgressWheel loadingProgressWheel;
    @InjectView(R.id.loading_progress_label) TextView loadingProgressLabel;
    @InjectView(R.id.loading_progress_layout) RelativeLayout loadingProgressLayout;
    @InjectView(R.id.tilt_touch_instruction_label) TextView tiltTouchInstructionTextView;
    @InjectView(R.id.fade_view) View fadeView;

    protected BublViewRenderer viewRenderer;

    /**
     * True while the controls are faded out; a single tap flips between showControls and
     * hideControls based on it.
     */
    protected boolean isFullScreen;

    /**
     * Starts as GenericLoading, so shouldHideControls returns false until something records None;
     * setLoader stores every type it displays.
     */
    protected LoaderTaskType lastLoaderTaskType = LoaderTaskType.GenericLoading;
    protected boolean isLoaded = false;

    /**
     * Recreated on each onResume and closed in onPause; the download branch of downloadMedia reads
     * it.
     */
    protected ServiceBinder<TransferService> binder;

    /**
     * The service that downloadListener is registered with, so onDestroyView can remove it.
     */
    private TransferService transferService;

    public enum UploadStatusType {IdleUpload, IdleEdit, Uploading, Processing}

    /**
     * Selects the loader label in setLoader; only None permits auto-hiding the controls.
     */
    public enum LoaderTaskType {None, Downloading, GeneratingAlphaMaps, OptimizingImage, PreparingToRender, GenericLoading, VideoSeeking}

    /**
     * Milliseconds used for both the fade-in and the fade-out of the common controls.
     */
    protected final long fullScreenFadeAnimationDuration = 400;

    /**
     * Bound to the looper of the thread that constructs the fragment; it only ever holds the
     * pending hideControls, so removeCallbacksAndMessages(null) cancels that.
     */
    protected Handler handler = new Handler();

    /**
     * May be supplied through setMediaStatus before onCreateView; initializeSidepanel creates one
     * only when none was set.
     */
    private MediaStatusController mediaStatus;
    public MediaStatusController getMediaStatus() {
        return mediaStatus;
    }
    public void setMediaStatus(MediaStatusController mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    /**
     * Cleared when the device has no gyroscope, so showModeHint leaves the hidden instruction
     * label hidden.
     */
    private boolean isGyroSupported = true;


    protected GestureDetector gestureDetector;

    /**
     * Created in onCreateView, acquired in onResume and released in onPause, so each acquire is
     * matched by one release.
     */
    protected PowerManager.WakeLock wakeLock;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media_player, container, false);

        // Must precede every step below, since they all read bound fields.
        ButterKnife.inject(this, rootView);

        // Runs before initializeSidepanel so mediaStatus.setMedia receives the intent's media; if
        // the intent has none, the activity is finished and media stays null.
        loadMedia(inflater.getContext());

        initializeSidepanel();

        // The cast requires the layout's surface view to be a BublRendererView.
        BublRendererView bublRendererView = (BublRendererView) surfaceView;
        viewRenderer = bublRendererView.getViewRenderer();
        viewRenderer.setupSurfaceTexture();


        gestureDetector = new GestureDetector(getActivity(), new TapGestureListener());
        // Returning false leaves the touch unconsumed, so the surface view still handles it after
        // the tap detector has seen it.
        surfaceView.setOnTouchListener((view, me) -> {
            gestureDetector.onTouchEvent(me);
            return false;
        });

        // Controls stay hidden until loadMedia has resolved the media and calls showControls.
        commonControlsView.setVisibility(View.INVISIBLE);

        BublTaskActivityKt.hideSystemBars(getActivity());

        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright between onResume and onPause.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MediaPlayerFragment");

        SensorManager mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Without a gyroscope, tilt mode cannot work, so the mode button and its hint are removed
        // from the layout.
        if(gyroscope == null){
            isGyroSupported = false;
            gyroTouchButton.setVisibility(View.GONE);
            tiltTouchInstructionTextView.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Toggles both clickable and enabled on each view; showControls applies true and hideControls
     * false to the controls list.
     */
    static final ButterKnife.Setter<View, Boolean> CLICKABLE = (view, value, index) -> {
        view.setClickable(value);
        view.setEnabled(value);
    };

    private void loadMedia(Context context) {

        Bundle bundle = getActivity().getIntent().getExtras();
        media = BublProviderUtils.getMediaFromBundle(bundle);

        if (media == null) {
            getActivity().finish();
            return;
        }

        BublProviderUtils.getProviderFromBundle(getActivity(), bundle);

        Task<Media> foundTask;
        // Media known to the cloud provider is fetched from it; otherwise the first internal
        // provider is asked and only its equirect flag is copied onto the intent's media object.
        if (CloudProvider.getProvider(context).hasMedia(media)) {
            foundTask = CloudProvider.getProvider(context).getMediaFromCloud(media);
        } else {
            final InternalProvider myStorage = (InternalProvider) BublUtil.collectionFirst(BublStorage.sharedInstance(getActivity()).providersForType(InternalProvider.ProviderType));
            foundTask = myStorage.getMedia(media.getUUID()).onSuccess(task -> {
                media.setEquirect(task.getResult().isEquirect());
                return media;
            });
        }

        // A failed lookup falls back to the intent's media, so loading continues. The chain then
        // updates media and shows the loader on the UI thread, runs downloadMedia on a background
        // thread, and finally hands the media to mediaStatus on the UI thread.
        foundTask.continueWithTask(task -> task.isFaulted() ? Task.forResult(media) : task)
        .onSuccessTask(task -> {
            media = task.getResult();
            setLoader(LoaderTaskType.GenericLoading);
            showControls();
            return task;
        }, Task.UI_THREAD_EXECUTOR)
        .onSuccess(task -> {

            // IMAGE - Try to load image from saved cache, or download from cloud if not found

            downloadMedia();

            return null;
        }, Task.BACKGROUND_EXECUTOR)
        .continueWithTask(task -> {

            // Reached through continueWithTask, so it runs even when an earlier step failed, and
            // the side panel gets the last media value either way.
            mediaStatus.setMedia(media);

            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void initializeSidepanel() {

        if (mediaStatus == null) {
            mediaStatus = new MediaStatusController((BublTaskActivity)getActivity(), false);
        }

        mediaStatus.setMediaEditViewController(mediaEditViewController);
        mediaStatus.setMedia(media);

        // Closes the drawer only when it is open, so calling it on a closed drawer does nothing.
        mediaStatus.setCloseDrawerCallback(() -> {
            if (drawerLayout.isDrawerOpen(mediaEditViewController)) { drawerLayout.closeDrawer(mediaEditViewController); }
            return null;
        });

        mediaStatus.setClosePlayerCallback(() -> {
            closePlayer();
            return null;
        });

        // Locked closed, the drawer cannot be swiped open; openDrawer still opens it from code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The download's progress is shown in views that go now.
        if (transferService != null) {
            transferService.removeTaskStatusListener(downloadListener);
        }
        // Runs after the listener is removed, because the listener's progress path writes to the
        // views this nulls.
        ButterKnife.reset(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops rendering and cancels any pending auto-hide, so no hide runs against a paused
        // fragment.
        viewRenderer.onPause();
        handler.removeCallbacksAndMessages(null);

        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);

        SVProgressHUD.dismiss(getActivity());

        // Matches the acquire in onResume; skipping it would keep the screen forced on after
        // leaving.
        wakeLock.release();

        // Closed here because onResume builds a fresh binder each time.
        binder.close();

        mediaStatus.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        viewRenderer.onResume();

        // When the navigation bar reappears (its hide flag is cleared), the controls are shown
        // with it and the hide timer restarts.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                showControls();
            }
        });

        wakeLock.acquire();

        binder = new ServiceBinder<>(getActivity());

        showModeHint();

        mediaStatus.onResume();
    }

    /**
     * Returns true only when the drawer was open and the edit controller was asked to close or
     * cancel, so the caller knows the request was handled.
     */
    public boolean requestCloseDrawer() {
        boolean result = false;
        if (drawerLayout.isDrawerOpen(mediaEditViewController)) {
            mediaEditViewController.closeOrCancelEdit();
            result = true;
        }
        return result;
    }


    /** Subclasses **/

    protected Media.MediaFormat getFormatPriority() {

        int providerType = media.getProvider().getProviderType();

        Media.MediaFormat format;

        // Experiences and cloud media are requested as Equirect; media from any other provider is
        // requested as Multiplex.
        if ((providerType == ExperiencesProvider.ProviderType || providerType == CloudProvider.PROVIDER_TYPE)) {
            format = Media.MediaFormat.Equirect;
        } else {
            format = Media.MediaFormat.Multiplex;
        }

        return format;
    }

    protected void downloadMedia() {

        final Media.MediaFormat format = getFormatPriority();
        final int providerType = media.getProvider().getProviderType();

        // Three routes: a cached file is opened directly; a video from the experiences, cloud or
        // album provider is streamed from its download URL; anything else is downloaded through
        // TransferService, with downloadListener reporting progress and completion.
        if (BublStorage.sharedInstance(getActivity()).getCache().hasMedia(media)) {

            didLoadMedia(Uri.parse(BublStorage.sharedInstance(getActivity()).getCache().getMediaPath(media)));

        } else if (media.getMediaType() == Media.TypeVideo &&
                (providerType == ExperiencesProvider.ProviderType ||
                        providerType == CloudProvider.PROVIDER_TYPE ||
                        providerType == AlbumProvider.getPROVIDER_TYPE()
                )) {

            // The format comes from getFormatPriority, and the returned URL is handed to
            // didLoadMedia without downloading.
            media.getProvider().getMediaDownloadRequest(media, format).onSuccess(task -> {

                // for videos, we can just stream them from a uri
                String mediaUrl = task.getResult().url().toString();
                didLoadMedia(Uri.parse(mediaUrl));

                return null;
            });

        } else {

            binder.getService(TransferService.class).onSuccess(task -> {

                transferService = task.getResult();
                // Removing before adding keeps the listener registered once even when
                // downloadMedia runs more than once.
                transferService.removeTaskStatusListener(downloadListener);
                transferService.addTaskStatusListener(downloadListener);

                // Progress and completion arrive on downloadListener keyed by task UUID, which
                // must match media's UUID to be acted on.
                TransferService.transferMedia(getActivity(), media, null, null);
                return null;
            });

        }
    }

    /**
     * May be called off the UI thread: the cache route runs on the background executor chosen in
     * loadMedia.
     */
    abstract void didLoadMedia(Uri mediaUri);

    protected void loadingMediaComplete() {

        // Fades the cover view to transparent over the platform's medium animation time, then
        // removes it from layout.
        fadeView.animate()
                .alpha(0f)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view can be nulled by onDestroyView before the animation ends.
                        if (fadeView != null) {
                            fadeView.setVisibility(View.GONE);
                        }
                    }
                });

    }


    /**
     * Common subclass event Definitions
     *
     * **/

    // LOADING SPINNER

    protected void setLoader(LoaderTaskType type) {
        // The overloads default the percentage to 0 and the extra text to an empty string.
        setLoader(type, 0, "");
    }

    protected void setLoader(LoaderTaskType type, int percentage) {
        setLoader(type, percentage, "");
    }

    protected void setLoader(LoaderTaskType type, String optionalText) {
        setLoader(type, 0, optionalText);
    }

    protected void setLoader(LoaderTaskType type, int percentage, String optionalText) {

        // Runs on the UI thread, so download progress from a background listener can call it
        // directly.
        Task.call(() -> {

            // Progress posted before onDestroyView can arrive after it has nulled the views.
            if (loadingProgressLayout == null) return null;

            showLoader();

            // For example percentage 45 sets the wheel to 0.45, and a Downloading label reads the
            // downloading text, a line break, then "45%".
            float percentageFloat = (float) percentage / 100f;

            loadingProgressWheel.setInstantProgress(percentageFloat);

            if (type == LoaderTaskType.Downloading) {
                loadingProgressLabel.setText(getActivity().getString(R.string.media_loading_status_downloading) + "\n" + percentage + "%");
            } else if (type == LoaderTaskType.GeneratingAlphaMaps) {
                loadingProgressLabel.setText(getActivity().getString(R.string.media_loading_status_alpha_maps));
            } else if (type == LoaderTaskType.OptimizingImage) {
                loadingProgressLabel.setText(getActivity().getString(R.string.media_loading_status_optimizing));
            } else if (type == LoaderTaskType.PreparingToRender) {
                loadingProgressLabel.setText(getActivity().getString(R.string.media_loading_status_loading));
            } else if (type == LoaderTaskType.GenericLoading) {
                loadingProgressLabel.setText(getActivity().getString(R.string.media_loading_status_loading));
            } else if (type == LoaderTaskType.VideoSeeking) {
                loadingProgressLabel.setText(getActivity().getString(R.string.media_loading_status_seeking) + " " + optionalText);
            } else {
                loadingProgressLabel.setText(getActivity().getString(R.string.media_loading_status_loading));
            }

            // Recorded after the label is set; shouldHideControls reads it.
            lastLoaderTaskType = type;

            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }


    protected void showLoader() {

        // Skips the fade-in when already visible, so repeated progress updates don't restart the
        // animation.
        if (loadingProgressLayout.getVisibility() == View.VISIBLE) return;

        AlphaAnimation animation = new AlphaAnimation(0,1);
        animation.setDuration(400);
        animation.setInterpolator(new DecelerateInterpolator());

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so the fade-in is seen rather than popping in at the
                // end.
                loadingProgressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        loadingProgressLayout.startAnimation(animation);

    }
    protected void dismissLoader() {

        // Without an activity there is no UI thread to post to, so nothing happens.
        if (getActivity() != null) {

            // Checked on the caller's thread before posting; a layout already hidden by an earlier
            // dismissal is left alone.
            if (loadingProgressLayout.getVisibility() == View.INVISIBLE) return;

            getActivity().runOnUiThread(() -> {

                AlphaAnimation animation = new AlphaAnimation(1,0);
                animation.setDuration(400);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Set to INVISIBLE, the state the early return above checks for, and the
                        // label is cleared for the next loading phase.
                        loadingProgressLayout.setVisibility(View.INVISIBLE);
                        loadingProgressLabel.setText("");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                loadingProgressLayout.startAnimation(animation);
            });
        }

    }


    // PLAYBACK MODES

    @OnClick(R.id.media_gyro_touch_button)
    protected void changeMode() {

        // The button decides whether it will change state; when willSwitch is false the renderer,
        // orientation and hint stay as they are.
        gyroTouchButton.attemptSwitchState((willSwitch, newState) -> {
            if (willSwitch) {

                getActivity().runOnUiThread(() -> {

                    // State0 is touch (free orientation, cardboard and gyro off), State1 is tilt
                    // (gyro on), and any other state is VR (landscape, cardboard on, gyro off).
                    if (newState == BublVibrantButton.BublVibrantButtonState.State0) {

                            // TOUCH MODE

                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            viewRenderer.disableCardboardControls(false);
                            viewRenderer.disableGyroscopeControls(true);
                            tiltTouchInstructionTextView.setText(R.string.media_viewer_screen_type_touch);

                    } else if (newState == BublVibrantButton.BublVibrantButtonState.State1) {

                            // TILT MODE

                            viewRenderer.enableGyroscopeControls();
                            tiltTouchInstructionTextView.setText(R.string.media_viewer_screen_type_tilt);

                    } else {

                            // VR MODE
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            viewRenderer.enableCardboardControls(getActivity());
                            viewRenderer.disableGyroscopeControls(true);
                            tiltTouchInstructionTextView.setText(R.string.media_viewer_screen_type_vr);
                    }

                    showModeHint();
                });

                // Runs right away rather than inside the posted runnable, restarting the 2.5 s
                // hide timer.
                delayedHideControls();

            }
        });
    }

    protected void showModeHint() {
        // The hint fades in over 175 ms, holds, then fades out from 875 ms for 350 ms, about 1.2 s
        // in all; AnimationSet(false) lets each part keep its own interpolator.
        AlphaAnimation animationIn = new AlphaAnimation(0,1);
        animationIn.setDuration(175);
        animationIn.setInterpolator(new AccelerateInterpolator());

        AlphaAnimation animationOut = new AlphaAnimation(1,0);
        animationOut.setStartOffset(875);
        animationOut.setDuration(350);
        animationOut.setInterpolator(new DecelerateInterpolator());


        AnimationSet in_out = new AnimationSet(false);
        in_out.addAnimation(animationIn);
        in_out.addAnimation(animationOut);
        in_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Without a gyroscope the label stays GONE, even though the animation still runs
                // on it.
                if(AbsViewerFragment.this.isGyroSupported){
                    tiltTouchInstructionTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(AbsViewerFragment.this.isGyroSupported){
                    tiltTouchInstructionTextView.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                delayedHideControls();
            }
        });
        tiltTouchInstructionTextView.startAnimation(in_out);
    }


    // MEDIA SHARING

    @OnClick(R.id.media_close_button)
    protected void closePlayer() {
        // The activity can be gone when this is reached through the mediaStatus callback.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @OnClick(R.id.media_info_panel_button)
    protected void openDrawer() {
        drawerLayout.openDrawer(mediaEditViewController);
        // Restarts the hide timer so the controls fade while the drawer is open.
        delayedHideControls();
    }

    @OnClick(R.id.media_share_button)
    protected void share() {

        mediaStatus.shareButtonPressed();
    }

    // GRAPHIC TOGGLE EVENTS

    protected void showControls() {

        // Re-enables the controls that hideControls disabled, then starts a new 2.5 s hide timer.
        commonControlsView.setVisibility(View.VISIBLE);
        ButterKnife.apply(controls, CLICKABLE, true);
        isFullScreen = false;

        Animation fadeIn = new AlphaAnimation(0,1);
        fadeIn.setDuration(fullScreenFadeAnimationDuration);
        // Fill-after keeps the final alpha; after a fade-out the controls stay VISIBLE but
        // transparent, which is why hideControls also makes them unclickable.
        fadeIn.setFillAfter(true);
        commonControlsView.startAnimation(fadeIn);

        delayedHideControls();
    }

    protected void hideControls() {

        // A detached fragment has no activity to hide system bars on.
        if (!isAdded() || getActivity() ==  null) return;

        // Controls stay up until a subclass marks the media loaded and the loader type is None.
        if (!isLoaded || !shouldHideControls()) return;

        // Cancels a pending hide so a tap-triggered hide does not run a second time later.
        handler.removeCallbacksAndMessages(null);

        isFullScreen = true;

        AlphaAnimation fadeOut = new AlphaAnimation(1,0);
        fadeOut.setDuration(fullScreenFadeAnimationDuration);
        fadeOut.setFillAfter(true);
        commonControlsView.startAnimation(fadeOut);

        ButterKnife.apply(controls, CLICKABLE, false);

        BublTaskActivityKt.hideSystemBars(getActivity());
    }

    @InjectViews({  R.id.media_info_panel_button,
                    R.id.media_gyro_touch_button,
                    R.id.media_close_button,
                    R.id.media_share_button,
                    R.id.play_button,
                    R.id.seek_bar})
    List<View> controls;

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap while hidden brings the controls back; a tap while shown hides them at once,
            // subject to hideControls' checks.
            if (isFullScreen) {
                showControls();
            } else {
                hideControls();
            }
            return false;
        }
    };

    protected void delayedHideControls() {
        // Each call restarts the countdown: calls at 0 s and 1 s hide the controls at 3.5 s, not
        // at 2.5 s.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::hideControls, 2500);
    }

    protected boolean shouldHideControls() {
        // Override to keep controls up in other states; by default only a recorded None allows
        // hiding.
        return lastLoaderTaskType == LoaderTaskType.None;
    }

    /**
     * Registered with TransferService in downloadMedia and removed in onDestroyView; events for
     * other media UUIDs are ignored.
     */
    private TaskStatusListener downloadListener = new TaskStatusListener() {


        @Override
        public void onProgressChange(UUID taskUUID, int progress) {
            if (!media.getUUID().equals(taskUUID)) { return; }
            // Progress is shown as a Downloading percentage through setLoader, which posts to the
            // UI thread.
            setLoader(LoaderTaskType.Downloading, progress);
        }

        @Override
        public void onComplete(UUID taskUUID) {

            if (!media.getUUID().equals(taskUUID)) { return; }

            if (getActivity() != null) {
                // A finished download is read back from the cache path, the same route
                // downloadMedia takes for cached media.
                didLoadMedia(Uri.parse(BublStorage.sharedInstance(getActivity()).getCache().getMediaPath(media)));
            }
        }

        @Override
        public void onError(UUID taskUUID, Exception e) {

            if (!media.getUUID().equals(taskUUID)) { return; }

            if (getActivity() != null) {
                // A failed download of this media closes the viewer.
                getActivity().finish();
            }
        }

        @Override
        public void onCancel(UUID taskUUID) {

        }
    };

}
