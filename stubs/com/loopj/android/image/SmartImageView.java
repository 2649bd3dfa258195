/*
 * Stand-in for SmartImageView (com.loopj.android.image), which no registry here serves: an ImageView
 * that loads its image from a URL on a background thread and shows it on the UI thread.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {

    private static final ExecutorService loader = Executors.newFixedThreadPool(4);

    private String url;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(final String url) {
        this.url = url;
        if (url == null) {
            setImageDrawable(null);
            return;
        }
        loader.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // an image that can't be had leaves the view as it is
            }
            final Bitmap loaded = bitmap;
            post(() -> {
                if (loaded != null && url.equals(SmartImageView.this.url)) {
                    setImageBitmap(loaded);
                }
            });
        });
    }
}
