/*
 * Checks the local SQLite database that InternalProvider keeps in a temporary directory, with the
 * storage singleton reset at the start of each test. One test saves a video, reads its rows
 * straight from bubl.db, reads it back and removes it. Another builds a version 4 database by hand
 * and lets the provider upgrade it to 5. A third checks that a thumbnail of a photo that doesn't
 * decode fails its task, and all of them wait on the bolts tasks in place.
 */
package com.braneto.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.braneto.android.util.BublUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** The device's SQLite database (bubl.db): its schema, and the upgrade of an older one. */
@RunWith(RobolectricTestRunner.class)
public class BublDatabaseTest {

    @Test
    public void aVideoKeepsItsLengthAndDataRowsUntilItIsRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the singleton to null makes sharedInstance build storage for this application
        // instead of reusing storage from another test.
        ReflectionHelpers.setStaticField(BublStorage.class, "sharedInstance", null);
        BublStorage.sharedInstance(app);
        File dir = Files.createTempDirectory("bubl").toFile();
        InternalProvider internal = new InternalProvider(app, dir.getPath());
        Media video = internal.createMedia();
        video.setUUID(UUID.randomUUID());
        video.setFileName(video.getUUID() + ".mp4");
        video.setTimestamp(new Date());
        video.setVideoLength(12);
        video.setEquirect(true);
        // Before saving, an eight-byte file whose bytes spell a box named ftyp is written at the
        // media's cache path.
        Files.write(new File(BublStorage.sharedInstance().getCache().getMediaPath(video)).toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        internal.saveMedia(video).waitForCompletion();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "bubl.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Version 5 is read from the row with id 1, and the length column of video holds the 12
        // set above.
        assertEquals(5, DatabaseUtils.longForQuery(db, "SELECT dbVersion FROM bubl WHERE id = 1", null));
        assertEquals(12, DatabaseUtils.longForQuery(db, "SELECT length FROM video", null));
        Media read = result(internal.getMedia(video.getUUID()));
        assertEquals(12, read.getVideoLength());
        assertEquals(true, read.isEquirect());

        internal.removeMedia(read).waitForCompletion();
        assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM video", null));
        // Both tables are counted, so a removal that leaves mediadata rows behind fails the test.
        assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM mediadata", null));
    }

    @Test
    public void versionFourGetsTheDescriptionColumnAndKeepsItsMedia() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(BublStorage.class, "sharedInstance", null);
        BublStorage.sharedInstance(app);
        File dir = Files.createTempDirectory("bubl").toFile();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "bubl.db"), null);
        // The hand-made schema is version 4: its media table has no description column, which the
        // upgrade has to add.
        db.execSQL("CREATE TABLE bubl (id INTEGER PRIMARY KEY NOT NULL, dbVersion INTEGER, appVersion INTEGER)");
        db.execSQL("INSERT INTO bubl VALUES (1, 4, 1)");
        db.execSQL("CREATE TABLE media (mediaid INTEGER PRIMARY KEY NOT NULL, uuid BLOB UNIQUE NOT NULL, mediaType INTEGER, "
                + "mimeType TEXT, fileSize INTEGER, timestamp INTEGER, modifiedTimestamp INTEGER, name TEXT, path TEXT, thumbnailPath TEXT)");
        UUID uuid = UUID.randomUUID();
        db.execSQL("INSERT INTO media (uuid, mediaType, mimeType, timestamp, name, path) VALUES (?, 1, 'image/jpeg', 1500000000, 'Lake', ?)",
                new Object[]{BublUtil.uuidBytes(uuid), uuid + ".jpg"});

        // The opened db is passed to the constructor so the provider works on it, and by the next
        // line its version row reads 5.
        InternalProvider internal = new InternalProvider(app, dir.getPath(), db);

        assertEquals(5, DatabaseUtils.longForQuery(db, "SELECT dbVersion FROM bubl", null));
        List<Media> media = result(internal.getMediaListAll());
        assertEquals(1, media.size());
        // The title comes from the name column, and the description is null because the old row
        // had none.
        assertEquals("Lake", media.get(0).getTitle());
        assertNull(media.get(0).getDesc());
        media.get(0).setDesc("At dawn");
        internal.saveMedia(media.get(0)).waitForCompletion();
        // Saving and reading back a description shows the new column can be written on the
        // upgraded database.
        assertEquals("At dawn", result(internal.getMedia(uuid)).getDesc());
    }

    /** F5: a photo file that doesn't decode ends its thumbnail's task with an error. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatDoesNotDecodeFailsItsThumbnail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(BublStorage.class, "sharedInstance", null);
        BublStorage.sharedInstance(app);
        InternalProvider internal = new InternalProvider(app, Files.createTempDirectory("bubl").toString());
        Media photo = internal.createMedia();
        photo.setUUID(UUID.randomUUID());
        photo.setFileName(photo.getUUID() + ".jpg");
        photo.setThumbnailPath(photo.getFileName());
        // Native graphics mode makes bitmap decoding real, so three bytes that are not an image
        // fail to decode.
        Files.write(new File(internal.getMediaPath(photo)).toPath(), new byte[]{1, 2, 3});

        bolts.Task<?> thumbnail = internal.getThumbnail(photo);
        // waitForCompletion returns true only if the task ended within ten seconds, so a thumbnail
        // that hangs fails here rather than at isFaulted.
        assertTrue(thumbnail.waitForCompletion(10, TimeUnit.SECONDS));
        assertTrue(thumbnail.isFaulted());
    }

    private static <T> T result(bolts.Task<T> task) throws InterruptedException {
        task.waitForCompletion();
        return task.getResult();
    }
}
