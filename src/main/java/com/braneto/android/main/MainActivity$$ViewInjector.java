/*
 * Looks up each required view of MainActivity from the given source through the Finder and stores
 * it in the activity's package-visible fields, casting to ImageView where the field has that type.
 * It then attaches click listeners that forward taps on the camera, home and files buttons to the
 * matching activity methods. reset clears the stored view fields again.
 */
package com.braneto.android.main;

import android.view.View;

import butterknife.ButterKnife;

import com.braneto.android.R;

public class MainActivity$$ViewInjector {
  /**
   * Each lookup passes a description naming the field or method it serves, so a missing id fails
   * with that name in the error message. A view of the wrong type fails at the cast instead.
   */
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.main.MainActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.home_icon, "field 'homeIcon'");
    target.homeIcon = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.home_dot, "field 'homeDot'");
    target.homeDot = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.files_icon, "field 'filesIcon'");
    target.filesIcon = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.files_dot, "field 'filesDot'");
    target.filesDot = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.connected_icon, "field 'connectedIcon'");
    target.connectedIcon = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.bottom_bar, "field 'bottomBar'");
    target.bottomBar = view;
    view = finder.findRequiredView(source, R.id.files_bottom_bar, "field 'filesBottomBar'");
    target.filesBottomBar = view;
    view = finder.findRequiredView(source, R.id.explore_container, "field 'exploreContainer'");
    target.exploreContainer = view;
    view = finder.findRequiredView(source, R.id.files_container, "field 'filesContainer'");
    target.filesContainer = view;
    view = finder.findRequiredView(source, R.id.shadow_bar, "field 'shadowBar'");
    target.shadowBar = view;
    // The button views are found only to attach listeners and are not kept. The debouncing
    // listener ignores further taps that arrive right after one is handled. Each listener captures
    // target, so the activity stays reachable for as long as the buttons hold their listeners.
    view = finder.findRequiredView(source, R.id.camera_button, "method 'showCameraScreen'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showCameraScreen();
        }
      });
    view = finder.findRequiredView(source, R.id.home_button, "method 'home'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.home();
        }
      });
    view = finder.findRequiredView(source, R.id.files_button, "method 'files'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.files();
        }
      });
  }

  /**
   * Only the ten view fields are set to null. The click listeners attached in inject remain on
   * their buttons.
   */
  public static void reset(com.braneto.android.main.MainActivity target) {
    target.homeIcon = null;
    target.homeDot = null;
    target.filesIcon = null;
    target.filesDot = null;
    target.connectedIcon = null;
    target.bottomBar = null;
    target.filesBottomBar = null;
    target.exploreContainer = null;
    target.filesContainer = null;
    target.shadowBar = null;
  }
}
