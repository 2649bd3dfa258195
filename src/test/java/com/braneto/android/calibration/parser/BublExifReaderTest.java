/*
 * Builds small JPEG files byte by byte in a temporary folder and checks that BublExifReader pulls
 * the calibration UUID and the inverted-input flag out of the maker note found after the JPEG
 * header. The result is kept under the Media's UUID, so metadataForMedia later returns it without
 * the file. A note placed past the first 10 KB block must still be found. A file with no note
 * falls back to a record registered earlier through parseFromCloudMedia under the same UUID.
 */
package com.braneto.android.calibration.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import com.braneto.android.bublcloud.BWS;
import com.braneto.android.calibration.model.CalibrationMetadata;
import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.storage.Media;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Runs with the plain Application class, so the app's own Application startup does not run in
 * these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BublExifReaderTest {

    /**
     * Gives each test a fresh directory, which is removed afterwards, so file names such as
     * "photo.jpg" never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written into every synthesized note and into the cloud record, so each parse result can be
     * compared against this one UUID.
     */
    private static final String CALIBRATION_UUID = "0b6d3f5e-9a41-4c2e-8f70-2d1e5c9a7b34";

    @Before
    public void setUp() {
        // Set before each test so any default Realm opened while parsing uses the Robolectric
        // application's context.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
    }

    /** A JPEG start, then the camera's maker note: marker, little-endian size, key=value text. */
    private File jpegWithMakerNote(String name, int accelTilt, int offset) throws Exception {
        String json = "{\"factory\":false,\"uuid\":\"" + CALIBRATION_UUID + "\",\"timestamp\":7,\"cameras\":{}}";
        // the parser splits each pair at every '=', so this base64 must end without padding
        while (json.length() % 3 != 0) json += " ";
        // The note is space-separated key=value pairs. NO_WRAP keeps the base64 on one line, so no
        // newline splits the pair. A tilt of 3 is expected to read as inverted and 0 as not
        // inverted.
        String note = "calibration=" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                + " accel_tilt=" + accelTilt;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG start-of-image, then an APP1 marker whose two length bytes are left zero.
        out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 0 });
        // Zero filler pushes the marker further in. With 25 * 1024 it starts at byte 6 + 25600 =
        // 25606, inside the third 10240-byte block.
        out.write(new byte[offset]);
        out.write("BUBL1".getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[] { 0, 0, 0 });
        int size = note.length();
        // Little-endian 32-bit size. For example, 300 (0x12C) is written as 0x2C, 0x01, 0, 0.
        out.write(new byte[] { (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24) });
        // The note is pure ASCII, so its character count taken above equals its byte count.
        out.write(note.getBytes(StandardCharsets.US_ASCII));
        // Trailing bytes keep the note from being the last thing in the file.
        out.write(new byte[64]);

        File file = folder.newFile(name);
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(out.toByteArray());
        }
        return file;
    }

    private static Media media(UUID uuid) {
        // The UUID set here is the key under which parsed metadata is kept and later looked up.
        Media media = new Media(null);
        media.setUUID(uuid);
        return media;
    }

    @Test
    public void makerNoteIsParsedAndKeptForTheMedia() throws Exception {
        Media media = media(UUID.randomUUID());
        File jpeg = jpegWithMakerNote("photo.jpg", 3, 0);

        // No Context is passed; only the file Uri and the Media are given.
        CalibrationMetadata parsed = BublExifReader.parseMetadataFromImage(null, Uri.fromFile(jpeg), media);

        assertEquals(UUID.fromString(CALIBRATION_UUID), parsed.getCalibration().uuid);
        assertTrue(parsed.isInvertedInput());

        // later, without the file
        CalibrationMetadata kept = BublExifReader.metadataForMedia(media);
        assertEquals(UUID.fromString(CALIBRATION_UUID), kept.getCalibration().uuid);
        assertTrue(kept.isInvertedInput());
        // A Media with a fresh UUID was never parsed, so nothing is kept for it.
        assertNull(BublExifReader.metadataForMedia(media(UUID.randomUUID())));
    }

    /** The scan reads the file in 10 KB blocks: a note in a later block is found too. */
    @Test
    public void makerNoteBeyondTheFirstBlockIsFound() throws Exception {
        // Tilt 0, so this note should parse as not inverted.
        File jpeg = jpegWithMakerNote("late.jpg", 0, 25 * 1024);

        CalibrationMetadata parsed = BublExifReader.parseMetadataFromImage(null, Uri.fromFile(jpeg), media(UUID.randomUUID()));

        assertEquals(UUID.fromString(CALIBRATION_UUID), parsed.getCalibration().uuid);
        assertFalse(parsed.isInvertedInput());
    }

    @Test
    public void fileWithoutMakerNoteFallsBackToTheCloudRecord() throws Exception {
        UUID uuid = UUID.randomUUID();
        // Registers a calibration and inversion = false under uuid before any file is read, so the
        // plain file below has something to fall back to.
        BWS.CloudMedia cloudMedia = new BWS.CloudMedia();
        cloudMedia.calibration = new BWS.BWSCalibration();
        cloudMedia.calibration.calibration = CameraCalibration.deserializeFromJsonString(
                "{\"uuid\":\"" + CALIBRATION_UUID + "\",\"cameras\":{}}");
        cloudMedia.settings = new BWS.Settings();
        cloudMedia.settings.inversion = false;
        BublExifReader.parseFromCloudMedia(uuid, cloudMedia);

        File plain = folder.newFile("plain.jpg");
        try (FileOutputStream f = new FileOutputStream(plain)) {
            // Only start-of-image and end-of-image markers, so the file holds no maker note at
            // all.
            f.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        }
        CalibrationMetadata metadata = BublExifReader.parseMetadataFromImage(null, Uri.fromFile(plain), media(uuid));

        assertEquals(UUID.fromString(CALIBRATION_UUID), metadata.getCalibration().uuid);
        assertFalse(metadata.isInvertedInput());
    }
}
