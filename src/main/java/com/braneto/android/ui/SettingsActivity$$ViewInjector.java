/*
 * Binds SettingsActivity's version text and update badge into fields and wires seven settings rows
 * to their handlers. inject finds each view in source by id, and findRequiredView fails with the
 * given description if one is missing. Each row gets a DebouncingOnClickListener, which drops a
 * click that comes too soon after another, and its doClick calls the matching method on target.
 * reset nulls only the two field bindings; the click listeners stay on their views.
 */
package com.braneto.android.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class SettingsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SettingsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.version, "field 'versionTextView'");
    // The cast throws ClassCastException if the layout's view with this id is not a TextView.
    target.versionTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.update_available, "field 'updateAvailableIcon'");
    // Kept as a plain View, since the activity only changes its visibility.
    target.updateAvailableIcon = view;
    view = finder.findRequiredView(source, R.id.account, "method 'account'");
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.account();
          }
        });
    view = finder.findRequiredView(source, R.id.braneto, "method 'braneto'");
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.braneto();
          }
        });
    view = finder.findRequiredView(source, R.id.image_realignment, "method 'imageRealignment'");
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.imageRealignment();
          }
        });
    view = finder.findRequiredView(source, R.id.about, "method 'about'");
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.about();
          }
        });
    // The id support_center is bound to the method named support, so the id and the handler name
    // differ here.
    view = finder.findRequiredView(source, R.id.support_center, "method 'support'");
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.support();
          }
        });
    view = finder.findRequiredView(source, R.id.tutorial, "method 'tutorial'");
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.tutorial();
          }
        });
    view = finder.findRequiredView(source, R.id.software_updates, "method 'softwareUpdates'");
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.softwareUpdates();
          }
        });
  }

  public static void reset(SettingsActivity target) {
    target.versionTextView = null;
    target.updateAvailableIcon = null;
  }
}
