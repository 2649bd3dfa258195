/*
 * Keeps media files in a directory on the device, with their records in a SQLite database file in
 * that same directory and their thumbnails under the shared cache's thumbnail directory. Both
 * constructors store the directory in the provider settings, create the folders, then create and
 * upgrade the tables, so the path must be stored before anything reads it back. Saving moves a
 * file not yet known here out of the cache under a UUID-based name. Removal drops the database
 * rows first and deletes files only if that succeeds. Thumbnails are read from disk when present,
 * otherwise rendered in the background, written as JPEG and read back.
 */
package com.braneto.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.braneto.android.bublcloud.MediaType;
import com.braneto.android.util.BublError;
import com.braneto.android.util.BublUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class InternalProvider extends DatabaseProvider  {
    @Override
    public String getProviderName() {
        return Descriptor.getProviderName();
    }


    /**
     * Settings key for the media directory; commonInit and getPath read it back, so each
     * constructor sets it before calling commonInit.
     */
    protected static final String KeyInternalPath = "internalPath";
    /**
     * Type number that getProviderType returns and getInstance uses to look this provider up in
     * shared storage.
     */
    public static final int ProviderType = 1;
    public static BublProviderDescriptor Descriptor = new BublProviderDescriptor(InternalProvider.class, Build.MODEL, ProviderType, null);

    /**
     * Puts the database on the file bubl.db inside the media directory returned by commonInit;
     * tables are created before the upgrade step runs.
     */
    public InternalProvider(Context bublContext, String internalPath) {
        super(bublContext);

        getSettings().setData(KeyInternalPath, internalPath);
        File internalDir = commonInit();
        String dbPath = BublUtil.pathCombine(internalDir.getAbsolutePath(), "bubl.db");
        database = new BublDatabase(this, dbPath);
        database.createTables();
        database.upgradeDatabase();
    }
    /**
     * The cast throws ClassCastException if the provider held for this type number is of another
     * class.
     */
    public static InternalProvider getInstance(Context context) {
        return (InternalProvider)BublStorage.sharedInstance(context).getProvider(ProviderType);
    }

    /**
     * Wraps an already open SQLiteDatabase instead of a file, so the directory returned by
     * commonInit is not needed here, though the folders are still created.
     */
    public InternalProvider(Context bublContext, String internalPath, SQLiteDatabase sqLiteDatabase) {
        super(bublContext);
        getSettings().setData(KeyInternalPath, internalPath);
        commonInit();
        database = new BublDatabase(this, sqLiteDatabase);
        database.createTables();
        database.upgradeDatabase();
    }

    /**
     * Creates the thumbnail directory and the media directory when either is missing, then returns
     * the media directory for the database path.
     */
    private File commonInit() {
        File thumbPath = new File(getThumbnailPath());
        if (!thumbPath.exists()) {
            thumbPath.mkdirs();
        }
        File internalDir = new File((String) getSettings().getData(KeyInternalPath));
        if (!internalDir.exists()) {
            internalDir.mkdirs();
        }
        return internalDir;
    }

    public String getPath() {
        return (String) getSettings().getData(KeyInternalPath);
    }

    /**
     * The thumbnail base directory comes from the shared storage cache, so every instance writes
     * thumbnails to the same place.
     */
    public String getThumbnailPath() {
        return BublStorage.sharedInstance().getCache().getThumbnailBaseDirectoryPath();
    }

    /**
     * Only the last path segment of the stored file name is kept, so a content URI ending in c.jpg
     * and a plain c.jpg both map to c.jpg inside the media directory.
     */
    public String getMediaPath(Media media) {
        String mediaFname = media.getFileName();
        Uri contentUri = Uri.parse(mediaFname);
        if (contentUri != null) {
            mediaFname = contentUri.getLastPathSegment();
        }
        return BublUtil.pathCombine(getPath(), mediaFname);
    }

    /**
     * After saveMedia copies a file in, the relative thumbnail path equals the UUID-based media
     * file name.
     */
    public String getThumbnailPath(Media media) {
        return BublUtil.pathCombine(getThumbnailPath(), media.getThumbnailPath());
    }

    @Override
    public int getProviderType() {
        return ProviderType;
    }

    @Override
    public Task<Media> saveMedia(final Media mediaDesired) {
        // The UUID lookup only decides whether a copy is made first; both branches end in the
        // database save.
        return getMedia(mediaDesired.getUUID()).continueWithTask(new Continuation<Media, Task<Media>>() {
            @Override
            public Task<Media> then(Task<Media> task) throws Exception {
                Media media = mediaDesired;
                // A faulted lookup means this provider has no record for the UUID. The media is
                // then copied in from the cache under the name UUID plus "jpg" for type 1 or "mp4"
                // otherwise, its thumbnail under the same name. If the lookup succeeds, the caller's object is saved unchanged.
                if (task.isFaulted()) { // fileNotFound
                    Media internalMedia = createMedia();
                    internalMedia.copyFrom(mediaDesired);
                    // media type 1 is a photo
                    internalMedia.setFileName(BublUtil.pathAddExtension(mediaDesired.getUUID()
                            .toString(), internalMedia.getMediaType() == Media.TypePhoto ? "jpg" : "mp4"));
                    internalMedia.setThumbnailPath(internalMedia.getFileName());
                    // The cache path is taken before the copy: once the copy exists, getMediaPath
                    // gives it for media whose file name is the UUID's.
                    String cachePath = BublStorage.sharedInstance().getCache().getMediaPath(mediaDesired);
                    // A non-null BublError is rethrown, so the returned task faults, no record is
                    // written and the cache file is left in place.
                    BublError err = BublUtil.fileCopy(getMediaPath(internalMedia), cachePath);
                    if (err != null) {
                        throw new Exception(err.getMessage());
                    } else {
                        // The cache copy is deleted only after a successful copy, leaving the file
                        // under this provider alone; the delete result is not checked.
                        File outFile = new File(cachePath);
                        outFile.delete();
                        media = internalMedia;
                    }
                }
                // Qualified super call so the continuation reaches DatabaseProvider's save and not
                // this override, which would start the lookup again.
                return InternalProvider.super.saveMedia(media);
            }
        });
    }

    @Override
    public Task removeMedia(final Media media) {
        // onSuccess runs the deletions only when the database removal succeeded; a failed removal
        // keeps the files and passes its error on. A missing file only makes delete return false.
        return super.removeMedia(media).onSuccess(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                File f1 = new File(getMediaPath(media));
                f1.delete();
                File f2 = new File(getThumbnailPath(media));
                f2.delete();
                return null;
            }
        });

    }

    @Override
    public Task removeMedias(final Collection<Media> mediaList) {
        // Same rule for a batch: files are deleted only after the whole database removal succeeds,
        // media file then thumbnail for each item.
        return super.removeMedias(mediaList).onSuccess(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                for (Media media : mediaList) {
                    File file = new File(getMediaPath(media));
                    file.delete();
                    File thumbfile = new File(getThumbnailPath(media));
                    thumbfile.delete();
                }
                return null;
            }
        });
    }


    @Override
    public Task<Bitmap> getThumbnail(final Media media) {
        // Computed once; both branches later decode the finished thumbnail from this same path.
        final String thumbnailPath = getThumbnailPath(media);
        Log.i("TAG", "Thumb path name: " + thumbnailPath);

        File f = new File(thumbnailPath);
        // An existing thumbnail is decoded on a background thread without rendering anything.
        if (f.exists()) {
            return Task.callInBackground(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    return BitmapFactory.decodeFile(thumbnailPath);
                }
            });
        } else {
            // The task returned below is completed through this source by the background work, not
            // by the Callable's own task.
            final TaskCompletionSource tcs = new TaskCompletionSource<Bitmap>();
            // media type 1 is a photo
            if (media.getMediaType() == Media.TypePhoto) {
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        FileInputStream fi = null;
                        FileOutputStream fw = null;
                        try {
                            fi = new FileInputStream(getMediaPath(media));
                            File f = new File(getThumbnailPath(media));

                            // Creates the parent directories and an empty file before the output
                            // stream is opened on the same path.
                            if (!f.exists()) {
                                // Make sure file exist
                                f.getParentFile().mkdirs();
                                new FileWriter(f).close();
                            }

                            fw = new FileOutputStream(getThumbnailPath(media));
                            // Capture holders give the continuations both streams, which stay open
                            // until rendering finishes.
                            final Capture<FileInputStream> finalFi = new Capture<>(fi);
                            final Capture<FileOutputStream> finalFw = new Capture<>(fw);

                            // Rendering is asynchronous: the Callable returns at once, and the
                            // streams are closed in one of the two continuations below.
                            BublStorage.sharedInstance().getThumbnailRenderer().createThumbnail(fi).onSuccess(new Continuation() {
                                @Override
                                public Object then(Task task) throws Exception {
                                    Bitmap bm = (Bitmap) task.getResult();
                                    // Photos are stored at JPEG quality 50; a false result is only
                                    // logged and the file is still decoded.
                                    boolean compressResult = bm.compress(Bitmap.CompressFormat.JPEG, 50, finalFw.get()); // Write out thumb to disk
                                    bm.recycle();
                                    if (!compressResult) {
                                        Log.e("TAG", "Error copying thumb");
                                    }
                                    finalFi.get().close();
                                    finalFw.get().close();
                                    // Decode resulting thumb and return to caller
                                    Bitmap resultBm = BitmapFactory.decodeFile(thumbnailPath);
                                    tcs.setResult(resultBm);
                                    return null;
                                }
                            }).continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) throws Exception {
                                    // A failed render or compress fails the caller's task and
                                    // closes the streams too.
                                    if (task.isFaulted()) {
                                        tcs.trySetError(task.getError());
                                        finalFi.get().close();
                                        finalFw.get().close();
                                    }
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            // Covers failures before rendering starts, such as a missing media
                            // file: whatever stream was opened is closed and the task fails.
                            e.printStackTrace();
                            if (fi != null) {
                                fi.close();
                            }
                            if (fw != null) {
                                fw.close();
                            }
                            tcs.setError(e);
                        }
                        return null;
                    }
                });
            } else { // must be video
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        FileOutputStream fw = null;
                        try {
                            Bitmap bm;
                            // Takes a frame at MINI_KIND size, then extractThumbnail scales and
                            // centre-crops it to 256 by 256 pixels.
                            bm = ThumbnailUtils.createVideoThumbnail(getMediaPath(media), MediaStore.Video.Thumbnails.MINI_KIND);
                            Bitmap thumb = ThumbnailUtils.extractThumbnail(bm, 256, 256);
                            bm.recycle();
                            fw = new FileOutputStream(getThumbnailPath(media));
                            // Video thumbnails are stored at JPEG quality 100, unlike photos.
                            thumb.compress(Bitmap.CompressFormat.JPEG, 100, fw); // Write out thumb to disk
                            thumb.recycle();
                            fw.close();
                            tcs.setResult(BitmapFactory.decodeFile(thumbnailPath));
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (fw != null) {
                                fw.close();
                            }
                            // Any exception in the block, including one from reading the video,
                            // fails the returned task.
                            tcs.setError(e);
                        }
                        return null;
                    }
                });
            }
            return tcs.getTask();
        }
    }

    @Override
    public Task<MediaList<Media>> getMediaList(Object continuationToken) {
        // The continuation token is not used; all media types come back as one MediaList with null
        // as its second argument.
        return getMediaListDatabase(MediaType.ALL).onSuccess(new Continuation<List<Media>,MediaList<Media>>() {
            @Override
            public MediaList<Media> then(Task<List<Media>> task) throws Exception {
                return new MediaList<Media>(task.getResult(), null);
            }
        });
    }

    @Override
    public Task<MediaList<Media>> getMediaList(MediaType mediaType) {
        // Same as the token overload, but the database query is filtered by the given mediaType.
        return getMediaListDatabase(mediaType).onSuccess(new Continuation<List<Media>,MediaList<Media>>() {
            @Override
            public MediaList<Media> then(Task<List<Media>> task) throws Exception {
                return new MediaList<Media>(task.getResult(), null);
            }
        });
    }
}
