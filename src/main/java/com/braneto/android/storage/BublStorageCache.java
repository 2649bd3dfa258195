/*
 * Stores media files, thumbnails and calibration alpha maps under three subdirectories of the
 * app's cache directory, each file named by the item's UUID. The directories are created when the
 * object is built and again after clearCache wipes them, so the path getters and the thumbnail
 * writer can assume a parent folder exists. A thumbnail is read from disk when present; otherwise
 * it is fetched from the media's provider and JPEG-encoded to disk for the next call. A
 * calibration map is generated on a Bolts background task and reported through a callback,
 * alongside a BublQueryContext that completes when the work ends.
 */
package com.braneto.android.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.calibration.parser.BublExifReader;
import com.braneto.android.renderer.BublAlphaMapGenerator;
import com.braneto.android.util.BublError;
import com.braneto.android.util.BublUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BublStorageCache {

    /**
     * Receives a ready file path with a null error, or a null path with the error;
     * getCalibrationMapPath passes two nulls when there is no calibration.
     */
    public interface CallbackMediaDownload { void invoke(final String path, final BublError err); }

    protected String cacheDir;
    private String mediaPath;
    private String thumbnailPath;
    private String calibrationPath;

    protected BublStorageCache(final Context ctx) { this.initDirectories(ctx); }

    /**
     * The results of mkdirs are ignored, so a directory that already exists is not treated as a
     * failure.
     */
    private void initDirectories(final Context ctx) {
        this.cacheDir        = ctx.getCacheDir().getAbsolutePath();
        this.mediaPath       = BublUtil.pathCombine(this.cacheDir, "bublcache");
        this.thumbnailPath   = BublUtil.pathCombine(this.cacheDir, "bublthumbs");
        this.calibrationPath = BublUtil.pathCombine(this.cacheDir, "bublcalib");

        new File(this.thumbnailPath).mkdirs();
        new File(this.mediaPath).mkdirs();
        new File(this.calibrationPath).mkdirs();
    }

    public void clearCache(final Context ctx) {
        this.deleteRecursive(new File(this.thumbnailPath));
        this.deleteRecursive(new File(this.mediaPath));
        this.deleteRecursive(new File(this.calibrationPath));

        // Recreates the folders just deleted, so a later thumbnail write or alpha map generation
        // still has a parent directory.
        this.initDirectories(ctx);
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete only removes an
     * empty directory; the result of delete is not checked and each attempt is logged.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
        Log.i("BUBL", "deleted file with path: " + fileOrDirectory.getAbsolutePath());
    }

    /**
     * Relies on getMediaPath, so this is true if either the internal provider's file or the cached
     * copy exists.
     */
    public boolean hasMedia(final Media media) { return (new File(this.getMediaPath(media))).exists(); }

    public String getThumbnailBaseDirectoryPath() { return this.thumbnailPath; }

    public String getThumbnailPath(final Media media) {
        return BublUtil.pathAddExtension(BublUtil.pathCombine(this.thumbnailPath, media.getUUID().toString()), "jpg");
    }

    // Prefer the internal provider's file; fall back to the cache directory.
    public String getMediaPath(final Media media) {
        // The cast assumes that the provider registered under InternalProvider.ProviderType is an
        // InternalProvider.
        InternalProvider provider = (InternalProvider)BublStorage.sharedInstance().getProvider(InternalProvider.ProviderType);
        String localPath = provider.getMediaPath(media);
        // The cache path is returned even when it does not exist either; photos get the jpg
        // extension and every other media type gets mp4.
        if (!(new File(localPath)).exists()) {
            localPath = BublUtil.pathCombine(
                    this.mediaPath,
                    BublUtil.pathAddExtension(media.getUUID().toString(), media.getMediaType() == Media.TypePhoto ? "jpg" : "mp4")
            );
        }
        return localPath;
    }

    public String getCalibrationPath(final CameraCalibration calibration) {
        return BublUtil.pathAddExtension(BublUtil.pathCombine(this.calibrationPath, calibration.uuid.toString()), "png");
    }

    public Task<Bitmap> getThumbnail(final Context context, final Media media) {
        final String path = this.getThumbnailPath(media);
        // A cached thumbnail is decoded on the calling thread and returned as an already completed
        // task.
        if ((new File(path)).exists())
            return Task.<Bitmap>forResult(BitmapFactory.decodeFile(path));

        Task<Bitmap> task = media.getProvider().getThumbnail(media);

        return task.<Bitmap>continueWith(new Continuation<Bitmap, Bitmap>() {
            @Override
            public Bitmap then(Task<Bitmap> task) throws Exception {
                // Rethrowing the provider's error makes the returned task fault too, so the caller
                // sees the original failure.
                if (task.isFaulted()) {
                    Log.w("BUBL", "No thumbnail returned From provider");
                    throw task.getError();
                }
                File fd = new File(path);
                // If a file is already at the thumbnail path by now, its metadata is read into the
                // media and it is not overwritten.
                if(fd.exists()){
                    BublExifReader.parseMetadataFromImage(context, Uri.parse(path), media);
                    return task.getResult();
                }
                else{
                    // Otherwise the bitmap is encoded and written to the path, and any encoding or
                    // write failure faults the task.
                    byte[] data = BublStorageCache.jpegDataForImage(task.getResult());
                    if (data == null) {
                        throw new Exception("thumbnail data is null");
                    }
                    BublError err = BublUtil.fileWrite(path, data);
                    if (err != null)
                        throw err.getException();
                    return task.getResult();
                }
            }
        });
    }

    /**
     * For a null calibration or an existing file, the callback is invoked synchronously and an
     * already completed context is returned.
     */
    public BublQueryContext getCalibrationMapPath(final Context context, final CameraCalibration calibration, final CallbackMediaDownload callback) {
        if (calibration == null) {
            if (callback != null) callback.invoke(null, null);
            return BublQueryContext.contextComplete();
        }

        final String path = this.getCalibrationPath(calibration);
        if ((new File(path)).exists()) {
            if (callback != null) callback.invoke(path, null);
            return BublQueryContext.contextComplete();
        }

        final BublQueryContext queryContext = new BublQueryContext();
        // On a background thread the callback runs before the context completes, with the path
        // or, when the generation fails, with its error.
        Task.callInBackground(() -> {
            try {
                // The generator writes straight to the cache path, so the next call finds the file
                // and returns at once.
                BublAlphaMapGenerator.generateAlphaMap(context, calibration, 8.0f, path);
                if (callback != null) callback.invoke(path, null);
            } catch (Exception e) {
                if (callback != null) callback.invoke(null, new BublError(e));
            } finally {
                // Runs on both outcomes, so a caller waiting on the context is released whether
                // generation succeeded or failed.
                queryContext.complete();
            }
            return null;
        });

        return queryContext;
    }

    /**
     * Encodes at JPEG quality 50 and returns null when compress reports failure.
     */
    public static byte[] jpegDataForImage(final Bitmap image) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (!image.compress(Bitmap.CompressFormat.JPEG, 50, stream)) return null;
        return stream.toByteArray();
    }
}
