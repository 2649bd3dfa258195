/*
 * Binds the child views of a FeedItem layout to FeedItem's package-private fields and attaches
 * click handlers that call back into it. inject looks up each view by id, casts it to the field's
 * type and stores it. It then wires the share, open-media and more buttons to the matching
 * FeedItem methods. reset nulls the eight bound fields again.
 */
package com.braneto.android.explore;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;
import com.braneto.android.renderer.BublRendererView;
import com.loopj.android.image.SmartImageView;

public class FeedItem$$ViewInjector {
  /**
   * Butter Knife's findRequiredView fails when an id is missing from source, and the quoted
   * description names the field or method in that error. A layout view of a different class makes
   * its cast throw. logoView is stored uncast as a plain View.
   */
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.explore.FeedItem target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.content_text_view, "field 'contentNameTextView'");
    target.contentNameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.avatar_image_view, "field 'avatarImageView'");
    target.avatarImageView = (SmartImageView) view;
    view = finder.findRequiredView(source, R.id.render_view, "field 'surfaceView'");
    target.surfaceView = (BublRendererView) view;
    view = finder.findRequiredView(source, R.id.image_view, "field 'imageView'");
    target.imageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.logo_view, "field 'logoView'");
    target.logoView = view;
    view = finder.findRequiredView(source, R.id.content_type_image_view, "field 'contentTypeImageView'");
    target.contentTypeImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.author_text_view, "field 'authorNameTextView'");
    target.authorNameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.time_label, "field 'timeAgoLabel'");
    target.timeAgoLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.share_button, "method 'onContentShareButtonPressed'");
    // DebouncingOnClickListener suppresses rapid repeated clicks. The final target is captured so
    // each handler calls back into this FeedItem.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onContentShareButtonPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.open_media_button, "method 'onOpenMediaButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onOpenMediaButtonClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.more_button, "method 'more'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.more();
      }
    });
  }

  /**
   * Only the view fields are cleared; the click listeners set by inject stay on their views.
   */
  public static void reset(com.braneto.android.explore.FeedItem target) {
    target.contentNameTextView = null;
    target.avatarImageView = null;
    target.surfaceView = null;
    target.imageView = null;
    target.logoView = null;
    target.contentTypeImageView = null;
    target.authorNameTextView = null;
    target.timeAgoLabel = null;
  }
}
