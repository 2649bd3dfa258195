/*
 * Looks up each required view of a RecordActivity.ViewHolder through ButterKnife's Finder and
 * stores it, cast to its widget type, in the holder's fields; reset sets the same fields back to
 * null. Call inject before the holder's fields are read, and reset when the views are released.
 */
package com.braneto.android.record;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.braneto.android.R;

/**
 * Binds and releases the views of RecordActivity.ViewHolder.
 */
public class RecordActivity$ViewHolder$$ViewInjector {
  /**
   * Each lookup passes a field description that ButterKnife puts in the error it raises when the
   * id is missing from source. Each cast throws ClassCastException if the id resolves to a
   * different widget type.
   */
  public static void inject(ButterKnife.Finder finder, RecordActivity.ViewHolder target, Object source) {
    View view;
    // This id comes from the Android framework, while every other id below comes from the app's
    // own R class.
    view = finder.findRequiredView(source, android.R.id.text1, "field 'textView'");
    target.textView = (CheckedTextView) view;
    view = finder.findRequiredView(source, R.id.hdr_settings, "field 'hdrView'");
    // The two settings containers are stored as plain View, so no cast is done and any widget type
    // is accepted.
    target.hdrView = view;
    view = finder.findRequiredView(source, R.id.hdr_seekbar, "field 'hdrSeekBar'");
    target.hdrSeekBar = (SeekBar) view;
    view = finder.findRequiredView(source, R.id.hdr_text, "field 'hdrTextView'");
    target.hdrTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.timelapse_settings, "field 'timelapseView'");
    target.timelapseView = view;
    view = finder.findRequiredView(source, R.id.timelapse_interval_text, "field 'timelapseIntervalTextView'");
    target.timelapseIntervalTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.timelapse_interval_seekbar, "field 'timelapseIntervalSeekBar'");
    target.timelapseIntervalSeekBar = (SeekBar) view;
    view = finder.findRequiredView(source, R.id.timelapse_duration_text, "field 'timelapseDurationTextView'");
    target.timelapseDurationTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.timelapse_photos_text, "field 'timelapsePhotosTextView'");
    target.timelapsePhotosTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.timelapse_duration_seekbar, "field 'timelapseDurationSeekBar'");
    target.timelapseDurationSeekBar = (SeekBar) view;
  }

  /**
   * Clears the same ten fields that inject sets, so the holder no longer refers to the released
   * views.
   */
  public static void reset(RecordActivity.ViewHolder target) {
    target.textView = null;
    target.hdrView = null;
    target.hdrSeekBar = null;
    target.hdrTextView = null;
    target.timelapseView = null;
    target.timelapseIntervalTextView = null;
    target.timelapseIntervalSeekBar = null;
    target.timelapseDurationTextView = null;
    target.timelapsePhotosTextView = null;
    target.timelapseDurationSeekBar = null;
  }
}
