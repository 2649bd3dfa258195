/*
 * Shows one media item in the explore feed: title, author, relative time, a type icon, an avatar,
 * and a still frame rendered from the media's thumbnail. The constructor inflates the layout,
 * binds the views and creates a renderer for the GL surface. setMedia then resets the view and
 * fills in the labels. render loads the thumbnail, draws it, copies a frame into imageView and
 * fades out the logo. startParallax fades the still image to reveal the live surface, and
 * stopParallax copies the current frame back. Every async step compares a captured UUID with the
 * current media and drops results when a different item has been set.
 */
package com.braneto.android.explore;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.renderer.BublRendererView;
import com.braneto.android.renderer.BublViewRenderer;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.Media;
import com.braneto.android.streaming.BublStreamController;
import com.loopj.android.image.SmartImageView;

import java.util.UUID;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Custom layout view to show explore feed item. Implements necessary UI to render media
 * wih parallax, "MediaDetail" popup button and sharing.
 */
public class FeedItem extends LinearLayout {
    @InjectView(R.id.content_text_view)
    TextView contentNameTextView;
    @InjectView(R.id.avatar_image_view)
    SmartImageView avatarImageView;
    @InjectView(R.id.render_view)
    BublRendererView surfaceView;
    @InjectView(R.id.image_view)
    ImageView imageView;
    @InjectView(R.id.logo_view)
    View logoView;
    @InjectView(R.id.content_type_image_view)
    ImageView contentTypeImageView;
    @InjectView(R.id.author_text_view)
    TextView authorNameTextView;
    @InjectView(R.id.time_label)
    TextView timeAgoLabel;

    /**
     * Created once in the constructor around surfaceView; every render and parallax call goes
     * through it.
     */
    private BublViewRenderer viewRenderer;

    private ExploreFeedItemDelegate delegate;

    /**
     * Only read in setMedia, so it must be set before setMedia to take effect.
     */
    private boolean showAuthor;

    /**
     * The frame bitmap currently shown in imageView. It is recycled whenever it is replaced and
     * cleared in setMedia.
     */
    private Bitmap imageViewBitmap;

    public interface ExploreFeedItemDelegate {
        /**
         * Informs controller that user has pressed button to open <code>Media</code>
         * on with more options.
         *
         * @param media Item that was selected.
         */
        public void exploreFeedItemSelected(Media media);

        /**
         * Informs controller that user has pressed button to share this item.
         *
         * @param itemForSharing Item that was selected.
         */
        public void exploreFeedShareButtonPressed(Media itemForSharing);

        /**
         * Called from more() with the current media, which may be null.
         */
        public void onMore(Media media);
    }

    public void setDelegate(ExploreFeedItemDelegate delegate) {
        this.delegate = delegate;
    }

    public void setShowAuthor(boolean showAuthor) {
        this.showAuthor = showAuthor;
    }

    /**
     * inflate must run before ButterKnife.inject so the ids exist, and surfaceView must be bound
     * before the renderer is created around it.
     */
    public FeedItem(Context context) {
        super(context);

        inflate(context, R.layout.explore_feed_item, this);

        ButterKnife.inject(this);

        viewRenderer = BublStreamController.surfaceViewRenderer(context, surfaceView);
    }

    /**
     * Its UUID is the token the async callbacks in render and stopParallax compare against.
     */
    protected Media media;

    void setMedia(Media value) {
        // Rebinding the item with the same UUID returns early, keeping its rendered frame. Two
        // nulls in a row still go through the reset below.
        if(media != null && value != null && media.getUUID().equals(value.getUUID()))
            return;

        media = value;
        // Clears the previous item's output; removing the logo animation makes the logo visible
        // again for the next render.
        viewRenderer.clear();
        logoView.setAnimation(null);
        logoView.invalidate();
        if(imageViewBitmap != null){
            imageViewBitmap.recycle();
            imageViewBitmap = null;
        }
        imageView.setImageBitmap(null);
        imageView.setAnimation(null);
        imageView.invalidate();

        // Hides the avatar and collapses its width to 0 so it takes no space.
        if (!showAuthor) {
            avatarImageView.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams lp = avatarImageView.getLayoutParams();
            lp.width = 0;
            avatarImageView.setLayoutParams(lp);
        }
        avatarImageView.setImageBitmap(null);

        // With no item, the renderer's input texture is released when a renderer exists.
        if (media == null){
            if(viewRenderer.getRenderer() != null)
                viewRenderer.getRenderer().destroyInputTexture();
            System.gc();
        } else {
            contentNameTextView.setText(media.getTitle());

            authorNameTextView.setText(media.getAuthorName());
            PrettyTime p = new PrettyTime();
            timeAgoLabel.setText(p.format(media.getTimestamp()));

            // For any type other than video or photo, the icon from the previous item stays in
            // place.
            if(media.getMediaType() == Media.TypeVideo){
                contentTypeImageView.setImageResource(R.drawable.video);
            }
            else if(media.getMediaType() == Media.TypePhoto){
                contentTypeImageView.setImageResource(R.drawable.photo);
            }

            if(media.getAuthorImageURL() != null){
                // try to load author picture from remote server
                avatarImageView.setImageUrl(media.getAuthorImageURL());
            }
            else{
                avatarImageView.setImageResource(R.drawable.bubl_logo_circle);
            }
        }
    }

    private Media getMedia(){
        return media;
    }

    /**
     * Does nothing without media. The UUID is captured up front so the later callbacks can detect
     * that the item was rebound.
     */
    public void render(){
        if(getMedia() != null){
            final UUID mediaUUID = getMedia().getUUID();
            BublStorage.sharedInstance().getCache().getThumbnail(getContext(), media).onSuccess(task -> {
                // The step is skipped only when a different item is set; a null media lets it
                // continue.
                if(getMedia() != null && !mediaUUID.equals(getMedia().getUUID()))
                    return null;
                final Bitmap bitmap = task.getResult();
                // The drawing waits for the surface callback, so it only runs once the renderer's
                // surface is available.
                viewRenderer.setSurfaceCallback(() -> {
                    if(getMedia() != null && !mediaUUID.equals(getMedia().getUUID()))
                        return;
                    // Configures equirectangular input before filling the texture, so the
                    // thumbnail is projected rather than drawn flat.
                    viewRenderer.getRenderer().setSkipEquirect(false);
                    viewRenderer.getRenderer().setEquirectInput(true);
                    // set source image
                    viewRenderer.getRenderer().fillInputTexture(bitmap);
                    viewRenderer.getRenderer().render(() -> {
                        // The thumbnail is recycled as soon as rendering finishes, before the UUID
                        // check, so it is freed even for a stale item.
                        bitmap.recycle();
                        // fires when rendering is complete
                        if(getMedia() != null && !mediaUUID.equals(getMedia().getUUID()))
                            return;
                        // A stale frame is recycled here because nothing else holds it.
                        viewRenderer.getRenderer().frameImageAsync(object -> {
                            final Bitmap frameBitmap = (Bitmap)object;
                            if(getMedia() != null && !mediaUUID.equals(getMedia().getUUID())){
                                frameBitmap.recycle();
                                return;
                            }
                            // Posting via logoView moves the view updates onto the UI thread. The
                            // UUID is checked again because the item can change while the post
                            // waits.
                            logoView.post(() -> {
                                if(getMedia() != null && !mediaUUID.equals(getMedia().getUUID()))
                                    return;
                                if(imageViewBitmap != null)
                                    imageViewBitmap.recycle();
                                imageViewBitmap = frameBitmap;
                                imageView.setImageBitmap(frameBitmap);
                                // Fades the logo only once per item; setFillAfter keeps it hidden
                                // after the 400 ms fade.
                                if(logoView.getAnimation() == null){
                                    Animation animationFadeOut = new AlphaAnimation(1.0f, 0);
                                    animationFadeOut.setDuration(400);
                                    animationFadeOut.setFillAfter(true);
                                    logoView.startAnimation(animationFadeOut);
                                }
                            });
                        });
                    });
                });
                return null;
            });

        }
    }

    /**
     * Parallax is enabled at once. After 500 ms the still image fades out, revealing the moving
     * surface, but only if parallax is still on and the item is the same or media is null.
     */
    public void startParallax(){
        if(getMedia() != null){
            final UUID mediaUUID = getMedia().getUUID();
            imageView.postDelayed(() -> {
                if(getMedia() == null || mediaUUID.equals(getMedia().getUUID())){
                    if(viewRenderer.isParallaxEnabled()){
                        Animation animationFadeOut = new AlphaAnimation(1.0f, 0);
                        animationFadeOut.setDuration(400);
                        animationFadeOut.setFillAfter(true);
                        imageView.startAnimation(animationFadeOut);
                    }
                }
            }, 500);
            viewRenderer.enableParallax();
        }
    }

    /**
     * Turns parallax off and copies the current surface frame into imageView. Clearing its
     * animation undoes the fill-after fade from startParallax, so the still image shows again.
     */
    public void stopParallax() {
        if(getMedia() != null){
            final UUID mediaUUID = getMedia().getUUID();
            if (viewRenderer != null) {
                viewRenderer.disableParallax();
                if(viewRenderer.getRenderer() != null)
                    viewRenderer.getRenderer().frameImageAsync(false, object -> {
                        final Bitmap bitmap = (Bitmap)object;
                        if(getMedia() != null && !mediaUUID.equals(getMedia().getUUID()))
                            return;
                        imageView.post(() -> {
                            // A frame arriving after the item changed is recycled instead of
                            // shown.
                            if(getMedia() != null && !mediaUUID.equals(getMedia().getUUID())){
                                bitmap.recycle();
                                return;
                            }
                            if(imageViewBitmap != null)
                                imageViewBitmap.recycle();
                            imageViewBitmap = bitmap;
                            imageView.setImageBitmap(bitmap);
                            imageView.setAnimation(null);
                            imageView.invalidate();
                        });
                    });
            }
        }
    }

    @OnClick(R.id.share_button)
    public void onContentShareButtonPressed(View v) {
        // Each button handler forwards the current media, possibly null, and does nothing without
        // a delegate.
        if (delegate != null) {
            delegate.exploreFeedShareButtonPressed(media);
        }
    }

    @OnClick(R.id.open_media_button)
    public void onOpenMediaButtonClick(View v) {
        if (delegate != null) {
            delegate.exploreFeedItemSelected(media);
        }
    }

    @OnClick(R.id.more_button)
    public void more() {
        if(delegate != null){
            delegate.onMore(media);
        }
    }
}
