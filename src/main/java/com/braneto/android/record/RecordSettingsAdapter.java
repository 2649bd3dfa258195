/*
 * Builds the rows of the recording settings list, one per capture mode: position 0 is plain image,
 * 1 is HDR and 2 is timelapse. A row is checked when its mode matches the current capture mode in
 * the shared Options object, and only a checked HDR or timelapse row shows its seek bars.
 * Releasing a seek bar sends an Options object holding just that one setting to the activity's
 * cameraManager. The shared settings are updated only after the camera accepts the change. The
 * timelapse interval and duration bars read each other's progress to keep the photo count label in
 * step.
 */
package com.braneto.android.record;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.braneto.android.R;
import com.braneto.android.scarlet.Osc;

import java.text.DecimalFormat;

/**
 * settings is the same Options instance the activity holds, so successful seek bar updates written
 * into it are seen by the activity as well.
 */
class RecordSettingsAdapter extends ArrayAdapter<String> {
    final RecordActivity activity;
    final Osc.Options settings;

    RecordSettingsAdapter(RecordActivity activity, Context context, int resource, int textViewResourceId, String[] objects, Osc.Options options) {
        super(context, resource, textViewResourceId, objects);
        this.activity = activity;
        settings = options;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the row resource's root to be a LinearLayout.
        LinearLayout view = (LinearLayout) super.getView(position, convertView, parent);
        Osc.Options.CaptureMode imageCaptureMode = settings.getCaptureMode();
        // A fresh ViewHolder is built and all listeners are reattached on each call, including
        // when convertView is a recycled row.
        final RecordActivity.ViewHolder vh = new RecordActivity.ViewHolder(view);

        // Both panels are hidden first because a recycled row may still show the panel of another
        // mode.
        vh.hdrView.setVisibility(View.GONE);
        vh.timelapseView.setVisibility(View.GONE);

        // TODO: would be nicer to not hard code this
        if (position == 0) {
            // TODO: this should not be positional - maybe make a type for these things
            vh.textView.setChecked(imageCaptureMode == Osc.Options.CaptureMode.Image);
        } else if (position == 1) {
            vh.textView.setChecked(imageCaptureMode == Osc.Options.CaptureMode.BublHdr);

            if (vh.textView.isChecked()) {
                vh.hdrView.setVisibility(View.VISIBLE);
                Boolean autoMode = settings.getExposureBracket().getAutoMode();
                // In auto mode the bar is shown at 3.0. Otherwise it shows the stored increment.
                double d = (autoMode != null && autoMode) ? 3.0 : settings.getExposureBracket().getIncrement();
                // Seek bar progress p maps to an increment of p*0.5+0.5, so this is the inverse.
                // For example, 1.5 gives round(3.0)-1 = 2, and 3.0 gives 5.
                int hdrStepDiscrete = (int) Math.round(d * 2) - 1;
                vh.hdrSeekBar.setProgress(hdrStepDiscrete);
                DecimalFormat df = new DecimalFormat("0.0");
                vh.hdrTextView.setText(activity.getString(R.string.hdr_exposure_setting) + " - " + df.format(d));
                // Blocks the parent list or drawer from taking over horizontal drags on the bar.
                // Returning false lets the seek bar still handle the touch.
                vh.hdrSeekBar.setOnTouchListener((v, event) -> {
                    vh.hdrSeekBar.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                });
                vh.hdrSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        String progressStr = Double.toString(progress * 0.5 + 0.5);
                        vh.hdrTextView.setText(activity.getString(R.string.hdr_exposure_setting) + " - " + progressStr);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // A fresh Options carries only the exposure bracket, so no other camera
                        // setting is resent.
                        Osc.Options newOptions = new Osc.Options();
                        Double progress = seekBar.getProgress() * 0.5 + 0.5;
                        // Builds a manual bracket with a fixed first argument of 3 and the
                        // increment just chosen on the bar.
                        Osc.Options.ExposureBracketMode exposureBracketMode = Osc.Options.ExposureBracketMode.Manual.withFields(3L, progress);
                        newOptions.setExposureBracket(exposureBracketMode);
                        activity.cameraManager.setOptions(newOptions)
                                .continueWith(task -> {
                                    // continueWith runs whether or not the request failed. The
                                    // local settings change only on success, so they keep
                                    // mirroring what the camera accepted.
                                    if (!task.isFaulted())
                                        settings.setExposureBracket(exposureBracketMode);
                                    return null;
                                });
                    }
                });
            }
        } else if (position == 2) {
            vh.textView.setChecked(imageCaptureMode == Osc.Options.CaptureMode.BublTimelapse);

            if (vh.textView.isChecked()) {
                vh.timelapseView.setVisibility(View.VISIBLE);
                long timelapseInterval = settings.getBublTimelapse().getInterval();
                Long timelapseCount = settings.getBublTimelapse().getCount();
                // Interval progress is stored as seconds minus 5, so a 10 s interval sits at
                // progress 5 and progress 0 means 5 s.
                vh.timelapseIntervalSeekBar.setProgress((int) (timelapseInterval - 5));
                vh.timelapseIntervalTextView.setText(activity.getString(R.string.timelapse_interval_setting) + " - " + timelapseInterval + "s");

                vh.timelapseIntervalSeekBar.setOnTouchListener((v, event) -> {
                    vh.timelapseIntervalSeekBar.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                });
                vh.timelapseIntervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Photos counts whole intervals in the duration, using integer division. A
                        // duration of 10 minutes with interval progress 5 gives 600/10 = 60, shown
                        // as 61 because the first shot is added. A duration of 0 shows unlimited.
                        long photos = (vh.timelapseDurationSeekBar.getProgress() * 60) / (vh.timelapseIntervalSeekBar.getProgress() + 5);
                        vh.timelapseIntervalTextView.setText(activity.getString(R.string.timelapse_interval_setting) + " - " + (progress + 5) + "s");
                        vh.timelapsePhotosTextView.setText((photos == 0 ? activity.getString(R.string.unlimited) : photos + 1) + " " + activity.getString(R.string.photos));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Let's update this setting right when it happens
                        Osc.Options optionsToUpdate = new Osc.Options();
                        // null length means unlimited
                        int currentDurationSetup = vh.timelapseDurationSeekBar.getProgress();
                        // The count sent is 1 plus the number of intervals that fit in the
                        // duration, or null for a duration of 0. With 10 minutes at 10 s, that
                        // gives 61.
                        Long length = currentDurationSetup == 0 ? null : 1L + ((currentDurationSetup * 60) / (vh.timelapseIntervalSeekBar.getProgress() + 5));
                        // Here the new interval comes from the released bar, while the length
                        // comes from the duration bar's current position.
                        Osc.Options.BublTimelapse timelapse = new Osc.Options.BublTimelapse((long) (seekBar.getProgress() + 5), length);
                        optionsToUpdate.setBublTimelapse(timelapse);
                        activity.cameraManager.setOptions(optionsToUpdate)
                                .continueWith(task -> {
                                    if (!task.isFaulted()) {
                                        settings.setBublTimelapse(timelapse);
                                        // Refreshes the activity's top text so it reflects the
                                        // accepted timelapse settings.
                                        activity.updateTopTextView(settings.getCaptureMode(), settings);
                                    }
                                    return null;
                                });
                    }
                });

                // Recovers minutes from the stored count: (count-1)*interval/60, so 61 shots at 10
                // s gives 10 m. A null count gives 0, which the bar treats as unlimited.
                int timelapseDuration = (int) (((timelapseCount == null ? 0 : timelapseCount - 1) * timelapseInterval) / 60);
                String initSuffixStr = "";
                if (timelapseCount != null)
                    initSuffixStr = " - " + timelapseDuration + "m";
                vh.timelapseDurationSeekBar.setProgress(timelapseDuration);
                vh.timelapseDurationTextView.setText(activity.getString(R.string.timelapse_duration_setting) + initSuffixStr);
                vh.timelapseDurationSeekBar.setOnTouchListener((v, event) -> {
                    vh.timelapseDurationSeekBar.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                });
                vh.timelapseDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Unlike the interval listener, this value already includes the first
                        // shot, so it is shown without adding 1.
                        long photos = progress == 0 ? 0 : 1 + ((progress * 60) / (vh.timelapseIntervalSeekBar.getProgress() + 5));
                        String suffixStr = "";
                        if (photos > 0)
                            suffixStr = " - " + progress + "m";
                        vh.timelapseDurationTextView.setText(activity.getString(R.string.timelapse_duration_setting) + suffixStr);
                        vh.timelapsePhotosTextView.setText((photos == 0 ? activity.getString(R.string.unlimited) : photos) + " " + activity.getString(R.string.photos));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Let's update this setting right when it happens
                        Osc.Options optionsToUpdate = new Osc.Options();
                        // null length means unlimited
                        Long length = seekBar.getProgress() == 0 ? null : 1L + ((seekBar.getProgress() * 60) / (vh.timelapseIntervalSeekBar.getProgress() + 5));
                        // The interval is read from settings rather than from the interval bar.
                        // That value only changes after the camera accepts an interval update.
                        Osc.Options.BublTimelapse timelapse = new Osc.Options.BublTimelapse(settings.getBublTimelapse().getInterval(), length);
                        optionsToUpdate.setBublTimelapse(timelapse);
                        activity.cameraManager.setOptions(optionsToUpdate)
                                .continueWith(task -> {
                                    if (!task.isFaulted()) {
                                        settings.setBublTimelapse(timelapse);
                                        activity.updateTopTextView(settings.getCaptureMode(), settings);
                                    }
                                    return null;
                                });
                    }
                });
                // A null count means unlimited, which is shown as the unlimited label instead of a
                // number.
                long photos = timelapseCount == null ? 0 : timelapseCount;
                vh.timelapsePhotosTextView.setText((photos == 0 ? activity.getString(R.string.unlimited) : photos) + " " + activity.getString(R.string.photos));
            }
        }

        return view;
    }
}
