/*
 * Plays a video by decoding it onto a Surface that wraps the renderer's SurfaceTexture, then wires
 * up playback and seek controls. Once the renderer surface is ready, it configures the renderer,
 * prepares a VideoPlayer and waits for the result on the UI thread. If preparation fails while
 * isEquirect is still true, the flag is cleared and the media is downloaded again, so
 * getFormatPriority asks for Multiplex. A failure after that posts a notification and finishes the
 * activity. On success, a one-second Timer copies the player position into the seek and buffer
 * bars, and the lifecycle callbacks play, pause or release the shared player.
 */
package com.braneto.android.mediaviewer;

import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.braneto.android.R;
import com.braneto.android.calibration.model.CalibrationMetadata;
import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.calibration.parser.BublExifReader;
import com.braneto.android.controls.BublVibrantButton;
import com.braneto.android.notificationsystem.BublNotificationManager;
import com.braneto.android.renderer.BublRenderer;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.ExperiencesProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.storage.MediaMetadata;
import com.braneto.android.util.BublQueue;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class VideoViewerFragment extends AbsViewerFragment {
	VideoPlayer player;
	private Timer seekTimer;
	/**
	 * Starts true so the first attempt requests the equirect format; it is cleared at most once,
	 * when preparation fails.
	 */
	private boolean isEquirect = true;

	@Override
	protected void didLoadMedia(final Uri request) {
		// Calibration is set only for non-equirect media that has maker metadata; the surface
		// callback reads it later.
		final Capture<CameraCalibration> calibration = new Capture<>();
		final CalibrationMetadata makerMetadata = BublExifReader
				.parseMetadataFromVideo(getActivity(), Uri.parse(request.toString()),
						media);
		if (!media.isEquirect() && makerMetadata != null) {
			calibration.set(makerMetadata.getCalibration());
		}

		viewRenderer.setSurfaceCallback(new BublQueue.Callback() {
			@Override
			public void invoke() {
				BublRenderer renderer = viewRenderer.getRenderer();
				renderer.setSkipEquirect(true);
				renderer.setEquirectInput(media.isEquirect());
				if (calibration.get() != null) {
					renderer.setCalibration(calibration.get());
				}
				if (makerMetadata != null && !media.isEquirect()) {
					renderer.setInvertedInput(makerMetadata.isInvertedInput());
				}
				// The alpha-map loader is shown only when no cached map for this calibration
				// exists yet.
				if (calibration.get() != null && !new File(
						BublStorage.sharedInstance(getActivity()).getCache().getCalibrationPath(calibration.get())).exists()) {
					setLoader(LoaderTaskType.GeneratingAlphaMaps);
				} else {
					setLoader(LoaderTaskType.PreparingToRender);
				}
				viewRenderer.requestRender();
				// The player is created inside the surface callback because its output Surface
				// needs the renderer's SurfaceTexture.
				player = new VideoPlayer();
				player.prepareVideo(request.toString(), new Surface(viewRenderer.getSurfaceTexture()))
						.continueWith(new Continuation() {
							@Override
							public Object then(Task task) throws Exception {
								if (task.isFaulted()) {
									player.release();
									if (isEquirect) {
										isEquirect = false;
										// With isEquirect now false, the new download asks
										// getFormatPriority for Multiplex instead of Equirect.
										downloadMedia();
									} else {
										BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(getString(R.string.media_player_error));
										getActivity().finish();
									}
								} else {
									loadingProgressWheel.stopSpinning();
									playButton.setVisibility(View.VISIBLE);
									seekBar.setVisibility(View.VISIBLE);
									progressBar.setVisibility(View.VISIBLE);
									playButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Toggles on the current player state: pausing shows
											// State1 and playing shows State0.
											if (player.getState() == VideoPlayer.PlaybackState.Playing) {
												player.pause();
												playButton.switchToState(BublVibrantButton.BublVibrantButtonState.State1, true);
											} else {
												player.play();
												playButton.switchToState(BublVibrantButton.BublVibrantButtonState.State0, true);
											}
											delayedHideControls();
										}
									});

									// Seek bar progress values go straight to seekTo and are
									// formatted as seconds for the seeking label, so the bar's
									// range is the player's duration.
									seekBar.setMax(player.getDuration());
									scheduleSeekTimer();

									seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
										@Override
										public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
											if (fromUser) {
												setLoader(LoaderTaskType.VideoSeeking, getTimeStringFromSeconds(progress));
											}
										}

										@Override
										public void onStartTrackingTouch(SeekBar seekBar) {
											// Drops every pending callback and message on handler
											// while the user drags the seek bar.
											handler.removeCallbacksAndMessages(null);
											setLoader(LoaderTaskType.VideoSeeking);
											playButton.setVisibility(View.INVISIBLE);
										}

										@Override
										public void onStopTrackingTouch(SeekBar seekBar) {
											setLoader(LoaderTaskType.None);
											// isLoaded stays false until seekTo succeeds; the
											// onSuccess continuation is skipped on failure, so the
											// flag and the hidden play button are not restored
											// then.
											isLoaded = false;
											player.seekTo(seekBar.getProgress())
													.onSuccess(new Continuation() {
														@Override
														public Object then(Task task) throws Exception {
															isLoaded = true;
															dismissLoader();
															playButton.setVisibility(View.VISIBLE);
															delayedHideControls();
															return null;
														}
													}, Task.UI_THREAD_EXECUTOR);
										}
									});
									// Uses the same scale as the seek bar, because the timer sets
									// this bar to position plus cached duration.
									progressBar.setMax(player.getDuration());
									dismissLoader();
									isLoaded = true;
									setLoader(LoaderTaskType.None);
									playButton.setVisibility(View.VISIBLE);
									commonControlsView.setVisibility(View.VISIBLE);
									delayedHideControls();
									player.play();

									MediaMetadata mediaMetadata = new MediaMetadata();
									// File.length returns 0 when the request path does not name an
									// existing file.
									mediaMetadata.setFileSize(new File(request.getPath()).length());
									mediaMetadata.setResolution(player.getVideoSize());
									mediaMetadata.setVideoLength(player.getDuration());
									getMediaStatus().setMediaMetadata(mediaMetadata);
								}
								// Runs on both branches, including the one that has just started a
								// retry download.
								loadingMediaComplete();
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR);
			}
		});
	}

	@Override
	protected void setLoader(final LoaderTaskType loaderTaskType, int loadPercentage, String optionalText) {
		super.setLoader(loaderTaskType, loadPercentage, optionalText);
		// View changes run on the UI thread through Task.UI_THREAD_EXECUTOR, after the base class
		// has updated its own loader.
		Task.call(new Callable() {
			@Override
			public Object call() throws Exception {
				// The progress wheel spins for any loader except seeking, but only when the
				// media's provider type is ExperiencesProvider.ProviderType.
				if (loaderTaskType != LoaderTaskType.VideoSeeking &&
						media.getProvider().getProviderType() == ExperiencesProvider.ProviderType) {
					loadingProgressWheel.spin();
				}
				if (loaderTaskType == LoaderTaskType.Downloading || loaderTaskType == LoaderTaskType.GenericLoading) {
					seekBar.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
				}
				// Every loader type except None hides the play button.
				if (loaderTaskType != LoaderTaskType.None) {
					playButton.setVisibility(View.INVISIBLE);
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (player != null) {
			player.play();
			scheduleSeekTimer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		cancelSeekTimer();
		if (player != null) {
			// Pausing happens on a background task, while the seek timer is cancelled right away.
			Task.callInBackground(new Callable() {
				@Override
				public Object call() throws Exception {
					player.pause();
					return null;
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player != null) {
			Task.callInBackground(new Callable() {
				@Override
				public Object call() throws Exception {
					player.release();
					return null;
				}
			});
		}
	}

	@Override
	protected Media.MediaFormat getFormatPriority() {
		// Decides the format on a retry: Equirect at first, and Multiplex after the first
		// preparation failure.
		return isEquirect ? Media.MediaFormat.Equirect : Media.MediaFormat.Multiplex;
	}

	private void scheduleSeekTimer() {
		if (seekTimer != null) {
			seekTimer.cancel();
		}
		// A cancelled java.util.Timer cannot be rescheduled, so each call creates a new Timer. It
		// fires immediately and then every 1000 ms on the timer's own thread.
		seekTimer = new Timer();
		seekTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Skips the update when the fragment is detached or the player has not been
				// created yet.
				if (getActivity() != null &&
					seekBar != null && progressBar != null && player != null) {
					seekBar.setProgress(player.getPosition());
					progressBar.setProgress(player.getPosition() + player.getCacheDuration());
				}
			}
		}, 0, 1000);
	}

	private void cancelSeekTimer() {
		if (seekTimer != null) {
			seekTimer.cancel();
			seekTimer = null;
		}
	}

	/**
	 * Formats seconds as minutes and seconds: for 125 this gives 2 minutes and 125 % 60 = 5
	 * seconds, so "02:05".
	 */
	final String getTimeStringFromSeconds(int seconds) {
		return String.format("%02d:%02d",
				TimeUnit.SECONDS.toMinutes(seconds),
				TimeUnit.SECONDS.toSeconds(seconds) % 60);
	}
}
