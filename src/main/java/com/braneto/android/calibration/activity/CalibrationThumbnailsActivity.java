/*
 * Shows the media of the first internal storage provider as a grid of square cells, limited to
 * photos that are not equirectangular, and lets the user pick one for calibration. The chosen item
 * lives in the activity's selectedMedia field. A tap sets or clears it, updateView then shows the
 * action buttons and redraws the grid, and each cell compares its media with that field to draw
 * its border. With a selection made, the preview button opens a preview screen. The next button
 * opens the upload screen, passing through login first when the cloud provider is not authorized.
 */
package com.braneto.android.calibration.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import bolts.Continuation;
import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.base.BublTaskActivity;
import com.braneto.android.login.LoginActivity;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.InternalProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.storage.Provider;
import com.braneto.android.thumbnails.MediaThumbnailKt;
import com.braneto.android.ui.SettingsActivity;
import com.braneto.android.util.BublUtil;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

public class CalibrationThumbnailsActivity extends BublTaskActivity {

  @InjectView(R.id.gridView) GridView gridView;
  @InjectView(R.id.buttonsLayout) RelativeLayout buttonsLayout;

  /**
   * Items shown by the grid; starts empty in onCreate and is replaced by the filtered provider
   * list once it loads.
   */
  protected List<Media> mediaList;
  protected Provider provider;
  /**
   * Media the user tapped, or null when nothing is chosen; cells compare it by identity in
   * GridItem.setMedia.
   */
  private Media selectedMedia = null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_calibration_thumbnails);
    ButterKnife.inject(this);

    mediaList = new ArrayList<Media>();
    // Takes the first internal-type provider; onStart only loads items when this is non-null,
    // otherwise the grid stays empty.
    provider = BublUtil.collectionFirst(BublStorage.sharedInstance(this).providersForType(InternalProvider.ProviderType));
  }

  @Override public void onStart() {
    super.onStart();
    // A new adapter is built on every start, so the column width is recomputed from the current
    // display each time.
    setupGridAdapter();

    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
        GridItem gridItem = (GridItem) view;
        // Tapping the selected cell clears the choice; tapping any other cell moves the choice
        // there.
        selectedMedia = gridItem.mSelected ? null : gridItem.mMedia;
        updateView();
      }
    });

    if (provider != null) {
      refreshItems();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Returning to the screen drops any earlier choice and hides the buttons; onStart has already
    // set the adapter that updateView needs.
    selectedMedia = null;
    updateView();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_calibration_thumbnails, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_cancel) {
      Intent intent = new Intent(this, SettingsActivity.class);
      // CLEAR_TOP reuses a settings screen already in the stack and closes the activities above
      // it, this one included.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void updateView() {
    // Buttons appear only while something is selected; notifying the adapter rebinds every visible
    // cell so borders follow the new choice.
    buttonsLayout.setVisibility(selectedMedia != null ? View.VISIBLE : View.GONE);
    ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
  }

  private void setupGridAdapter() {
    int COLUMNS = getResources().getInteger(R.integer.browser_columns);
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Integer division: 1080 pixels over 3 columns gives 360-pixel columns; any remainder is
    // dropped.
    final int width = metrics.widthPixels / COLUMNS;
    gridView.setNumColumns(COLUMNS);
    gridView.setColumnWidth(width);
    GridAdapter gridAdapter = new GridAdapter();
    gridView.setAdapter(gridAdapter);
    gridAdapter.notifyDataSetChanged();
  }

  private void refreshItems() {
    // The list is only requested from an authorized provider, and the continuation runs on the UI
    // thread so it can touch the grid; otherwise the user is told which provider lacks access and
    // the activity finishes.
    if (provider.isAuthorized()) {
      provider.getMediaListAll().onSuccess(new Continuation<List<Media>, Object>() {
        @Override public Object then(Task<List<Media>> task) throws Exception {
          if (task.isFaulted()) {
            toast(getString(R.string.error)
                + ": "
                + task.getError().getMessage());
          } else {
            // Keep only photos that are not equirectangular
            List<Media> mediaToFilterOut = new ArrayList<Media>();
            // Example: a flat photo, a video and an equirectangular photo leave just the flat
            // photo.
            for (Media media : task.getResult()) {
              if (media.getMediaType() == Media.TypePhoto && !media.isEquirect()) {
                continue;
              }
              mediaToFilterOut.add(media);
            }
            // The result list is trimmed in place and then used directly as mediaList.
            task.getResult().removeAll(mediaToFilterOut);

            mediaList = task.getResult();
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
          }
          return null;
        }
      }, Task.UI_THREAD_EXECUTOR);
    } else {
      toast(String.format(getString(R.string.unauthorized_provider), provider.getProviderName()));
      finish();
    }
  }

  @OnClick(R.id.nextButton) protected void next() {
    // Upload needs an authorized cloud provider; createBundleWithMedia attaches the selected media
    // to the intent.
    if (CloudProvider.getProvider(this).isAuthorized()) {
      Intent intent = new Intent(this, CalibrationUploadActivity.class);
      BublProviderUtils.createBundleWithMedia(selectedMedia, intent);
      startActivity(intent);
      return;
    }

    Intent intent = new Intent(this, LoginActivity.class);
    // Once the login screen completes successfully, next runs again and rechecks authorization
    // before uploading.
    startTaskActivity(intent).onSuccess(new Continuation<Object, Object>() {
      @Override public Object then(Task<Object> task) throws Exception {
        next();
        return null;
      }
    });
  }

  @OnClick(R.id.previewButton) protected void previewButtonPressed() {
    Intent intent = new Intent(this, CalibrationPreviewActivity.class);
    // Preview skips the cloud check and opens with the selected media attached.
    BublProviderUtils.createBundleWithMedia(selectedMedia, intent);
    startActivity(intent);
  }

  /**
   * Shared list adapter over mediaList; subclasses only supply getView.
   */
  private abstract class Adapter extends BaseAdapter {

    @Override public int getCount() {
      return mediaList.size();
    }

    @Override public Object getItem(int i) {
      return mediaList.get(i);
    }

    @Override public long getItemId(int i) {
      // Every item reports id 0; the click listener reads the tapped cell instead of the id.
      return 0;
    }
  }

  private class GridAdapter extends Adapter {
    @Override public View getView(int i, View view, ViewGroup viewGroup) {
      GridItem gridItem;
      // Recycled views are reused as GridItem cells and rebound to the item at this position.
      if (view == null) {
        gridItem = new GridItem(CalibrationThumbnailsActivity.this);
      } else {
        gridItem = (GridItem) view;
      }
      gridItem.setMedia((Media) getItem(i));
      return gridItem;
    }
  }

  /**
   * One grid cell: inflates the item layout into itself, shows a thumbnail for its media and draws
   * a border when that media is the current selection.
   */
  protected class GridItem extends FrameLayout {

    @InjectView(R.id.thumbnail) ImageView imageView;
    @InjectView(R.id.type_icon) ImageView typeIcon;
    @InjectView(R.id.border) View border;
    @InjectView(R.id.progress_bar) ProgressWheel progressBar;
    @InjectView(R.id.spinner) ProgressWheel spinner;
    @InjectView(R.id.blur_view) View blurView;
    @InjectView(R.id.check_icon) ImageView checkIcon;

    /**
     * Media this cell currently shows; it changes when the grid reuses the cell.
     */
    private Media mMedia;
    /**
     * Read by the grid's click listener to decide whether a tap clears or sets the selection.
     */
    private boolean mSelected = false;

    public GridItem(Context context) {
      super(context);
      // With this cell as root, inflate attaches the layout and returns the cell itself, so the
      // params below size the cell.
      View inflateView = inflate(context, R.layout.manage_media_item, this);
      AbsListView.LayoutParams
          lp =
          new AbsListView.LayoutParams(gridView.getColumnWidth(),
              gridView.getColumnWidth());
      inflateView.setLayoutParams(lp);

      ButterKnife.inject(this, inflateView);
    }

    public void setMedia(Media media) {
      mMedia = media;
      // Every indicator is reset first because a reused cell may still show the previous item's
      // image and state.
      imageView.setImageDrawable(null);
      typeIcon.setImageResource(R.drawable.photo_white);
      progressBar.setVisibility(View.INVISIBLE);
      spinner.setVisibility(View.INVISIBLE);
      blurView.setVisibility(View.INVISIBLE);
      checkIcon.setVisibility(View.INVISIBLE);
      // Identity comparison: only the very same Media object marks the cell selected, not an equal
      // copy.
      setSelectedMedia(selectedMedia == mMedia);

      // The thumbnail loads asynchronously and is applied on the UI thread.
      MediaThumbnailKt.getRenderedThumbnail(media, getContext()).onSuccess(new Continuation<Bitmap, Object>() {
        @Override public Object then(Task<Bitmap> task) throws Exception {
          // A cell reused for another item since the load began keeps that item's thumbnail.
          if (mMedia == media) {
            imageView.setImageBitmap(task.getResult());
          }
          return null;
        }
      }, Task.UI_THREAD_EXECUTOR);
    }

    private void setSelectedMedia(boolean selected) {
      mSelected = selected;
      border.setVisibility(mSelected ? View.VISIBLE : View.GONE);
    }
  }
}
