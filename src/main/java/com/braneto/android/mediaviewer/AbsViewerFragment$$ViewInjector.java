/*
 * Binds the views of the media viewer layout to the fields of an AbsViewerFragment and wires its
 * click handlers, for the fragment's calls to ButterKnife.inject and ButterKnife.reset. inject
 * looks up each id in source through the finder, casts the view and stores it. It attaches
 * debounced click listeners that call changeMode, closePlayer, openDrawer and share, and gathers
 * six of the same views into the controls list. reset nulls every field that inject assigned, so
 * inject must run before the fragment reads any of them.
 */
package com.braneto.android.mediaviewer;

import android.opengl.GLSurfaceView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;
import com.braneto.android.controls.BublVibrantButton;
import com.braneto.android.mediaInfo.ui.MediaEditViewController;
import com.pnikosis.materialishprogress.ProgressWheel;

public class AbsViewerFragment$$ViewInjector {
  /**
   * findRequiredView fails when an id is absent from source, so every id named here must exist in
   * the inflated layout; the quoted text names the field or method in that failure.
   */
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.mediaviewer.AbsViewerFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.media_player_glSurfaceView, "field 'surfaceView'");
    target.surfaceView = (GLSurfaceView) view;
    view = finder.findRequiredView(source, R.id.media_drawer_layout, "field 'drawerLayout'");
    target.drawerLayout = (DrawerLayout) view;
    view = finder.findRequiredView(source, R.id.media_edit_view, "field 'mediaEditViewController'");
    target.mediaEditViewController = (MediaEditViewController) view;
    view = finder.findRequiredView(source, R.id.media_common_controls_view_group, "field 'commonControlsView'");
    target.commonControlsView = view;
    // The gyro/touch button is both stored in a field and given a click handler, so its lookup
    // description names both.
    view = finder.findRequiredView(source, R.id.media_gyro_touch_button, "field 'gyroTouchButton' and method 'changeMode'");
    target.gyroTouchButton = (BublVibrantButton) view;
    // DebouncingOnClickListener drops a click that arrives while an earlier click is still being
    // handled, so a quick double tap calls changeMode once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.changeMode();
        }
      });
    view = finder.findRequiredView(source, R.id.play_button, "field 'playButton'");
    target.playButton = (BublVibrantButton) view;
    view = finder.findRequiredView(source, R.id.seek_bar, "field 'seekBar'");
    target.seekBar = (SeekBar) view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.loading_progress_wheel, "field 'loadingProgressWheel'");
    target.loadingProgressWheel = (ProgressWheel) view;
    view = finder.findRequiredView(source, R.id.loading_progress_label, "field 'loadingProgressLabel'");
    target.loadingProgressLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.loading_progress_layout, "field 'loadingProgressLayout'");
    target.loadingProgressLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.tilt_touch_instruction_label, "field 'tiltTouchInstructionTextView'");
    target.tiltTouchInstructionTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.fade_view, "field 'fadeView'");
    target.fadeView = view;
    // The close, info and share buttons are only bound to methods; the fragment holds them just
    // through the controls list.
    view = finder.findRequiredView(source, R.id.media_close_button, "method 'closePlayer'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.closePlayer();
        }
      });
    view = finder.findRequiredView(source, R.id.media_info_panel_button, "method 'openDrawer'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.openDrawer();
        }
      });
    view = finder.findRequiredView(source, R.id.media_share_button, "method 'share'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.share();
        }
      });
    // These lookups return the same views found above; the fragment enables or disables this whole
    // list at once when it shows or hides its controls.
    target.controls = ButterKnife.Finder.listOf(
        finder.findRequiredView(source, R.id.media_info_panel_button, "controls"),
        finder.findRequiredView(source, R.id.media_gyro_touch_button, "controls"),
        finder.findRequiredView(source, R.id.media_close_button, "controls"),
        finder.findRequiredView(source, R.id.media_share_button, "controls"),
        finder.findRequiredView(source, R.id.play_button, "controls"),
        finder.findRequiredView(source, R.id.seek_bar, "controls")
    );
  }

  /**
   * Called from the fragment's onDestroyView; afterwards the fields are null, which is why
   * setLoader and the fade animation listener check for null before touching views.
   */
  public static void reset(com.braneto.android.mediaviewer.AbsViewerFragment target) {
    target.surfaceView = null;
    target.drawerLayout = null;
    target.mediaEditViewController = null;
    target.commonControlsView = null;
    target.gyroTouchButton = null;
    target.playButton = null;
    target.seekBar = null;
    target.progressBar = null;
    target.loadingProgressWheel = null;
    target.loadingProgressLabel = null;
    target.loadingProgressLayout = null;
    target.tiltTouchInstructionTextView = null;
    target.fadeView = null;
    target.controls = null;
  }
}
