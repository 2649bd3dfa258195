/*
 * Extracts calibration metadata stored as a maker note in an image or video, opening the source by
 * URI scheme: a local path, a web URL (images only) or the content resolver. Images are scanned as
 * raw bytes for a marker followed by a size, while videos are read through their MP4 box tree to a
 * description value. Both paths split the note into space-separated key=value pairs and
 * Base64-decode the calibration value into JSON. The resulting map goes to
 * CalibrationMetadata.fromMakerNote. Exceptions are logged to Crashlytics and the methods return
 * null.
 */
package com.braneto.android.calibration.parser;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Base64;

import com.braneto.android.calibration.model.CalibrationMetadata;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.crashlytics.android.Crashlytics;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.boxes.apple.AppleDescriptionBox;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;

class CalibrationParser {

    static CalibrationMetadata parseJsonFromImage(Context context, Uri uri) {
        CalibrationMetadata metaData = null;

        try {
            InputStream stream = null;

            String scheme = uri.getScheme();

            // A URI with no scheme is treated like a file and read from its path.
            if (scheme == null || scheme.equals("file")) {
                stream = new FileInputStream(uri.getPath());
            } else if (scheme.equals("http") || scheme.equals("https")) {
                URL imageUrl = new URL(uri.toString());
                Object content = imageUrl.getContent();
                // Only content that URL.getContent returns as a stream is parsed; anything else
                // leaves stream null, and the method returns null.
                stream = content instanceof InputStream ? (InputStream) content : null;
            } else if (context != null){
                // Any other scheme needs a context; with a null context nothing is opened.
                ContentResolver resolver = context.getContentResolver();
                stream = resolver.openInputStream(uri);
            }

            if (stream != null) {
                metaData = parseMakerNoteFromInputStream(stream);
                stream.close();
            }

        } catch (Exception e) {
            // Open and read errors are logged and swallowed, so callers only see null.
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return metaData;
    }

    static CalibrationMetadata parseJsonFromVideo(Context context, Uri videoURI) {
        String scheme = videoURI.getScheme();
        if (scheme == null || scheme.equals("file")) {
            try {
                return parseMakerNoteFromVideo(new FileDataSourceImpl(videoURI.getPath()));
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            // check http(s) scheme
        } else if (scheme.equals("http") || scheme.equals("https")) {
            // Remote videos are not supported.
            return null;
        } else if (context != null){
            try {
                // Other schemes are read through the content resolver.
                ContentResolver resolver = context.getContentResolver();
                // The descriptor's stream supplies a FileChannel, which lets the MP4 parser seek
                // within content-provider data.
                AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(videoURI, "r");
                FileInputStream stream = descriptor.createInputStream();
                FileDataSourceImpl channel = new FileDataSourceImpl(stream.getChannel());
                CalibrationMetadata metaData = parseMakerNoteFromVideo(channel);
                stream.close();
                return metaData;
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        return null;
    }

    private static CalibrationMetadata parseMakerNoteFromVideo(DataSource channel) {
        CalibrationMetadata metaData = null;
        try {
            IsoFile isoFile = new IsoFile(channel);

            // Follows moov, udta, meta, ilst, then the description box; if any box is absent,
            // get(0) throws, and the catch makes the method return null.
            MovieBox moov = isoFile.getBoxes(MovieBox.class).get(0);
            UserDataBox udta = moov.getBoxes(UserDataBox.class).get(0);
            MetaBox meta = udta.getBoxes(MetaBox.class).get(0);
            AppleItemListBox ilst = meta.getBoxes(AppleItemListBox.class).get(0);
            AppleDescriptionBox descriptionBox = ilst.getBoxes(AppleDescriptionBox.class).get(0);

            String makerNoteString = descriptionBox.getValue();
            // Skips the version prefix plus one separator, so "BUBL1 accel_tilt=1 ..." loses its
            // first 6 characters.
            String makerNoteText = makerNoteString.substring(MAKERNOTE_VERSION.length() + 1);
            String[] vars = makerNoteText.split(" ");
            HashMap<String, String> makerNote = new HashMap<>();

            for (int i = 0; i < vars.length; i++) {
                // Splits at the first '=' only, so an '=' inside the Base64 value is kept; a token
                // with no '=' makes substring throw.
                String key = vars[i].substring(0, vars[i].indexOf("="));
                String value = vars[i].substring(vars[i].indexOf("=") + 1);

                if (key.equals("calibration")) {
                    value = calibrationStringFromBase64String(value);
                }

                makerNote.put(key, value);
            }

            metaData = CalibrationMetadata.fromMakerNote(makerNote);

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return metaData;
    }

    private static final String MAKERNOTE = "BUBL";
    private static final String MAKERNOTE_VERSION = MAKERNOTE + "1";

    /**
     * Reads up to about 100 KB in 10 KB blocks and returns at the first marker found.
     */
    private static CalibrationMetadata parseMakerNoteFromInputStream(InputStream stream) {
        long bytesRead = 0;
        byte[] buffer = new byte[10 * 1024];
        CalibrationMetadata metaData = null;

        try {
            int offset = 0;

            // Using 100K cutoff
            while (bytesRead < 100 * 1024) {
                int count = stream.read(buffer, offset, buffer.length);

                // read returns -1 at end of stream, which ends the scan.
                if (count <= 0)
                {
                    break;
                }

                // increment bytesRead
                bytesRead += count;

                // decode the block as ASCII text
                String txt = new String(buffer, 0, buffer.length, "US-ASCII");
	    			
	    			/* Search block for Maker Note and parse if found; the marker and its size need 12 bytes */
                for (int i = 0; i + 11 < buffer.length; i++) {
                    // Matches the 8-byte marker: the four letters, the version character '1' and
                    // three zero bytes.
                    boolean foundMakerNote = (char)buffer[i] == MAKERNOTE.charAt(0) && (char)buffer[i+1] == MAKERNOTE.charAt(1) && (char)buffer[i+2] == MAKERNOTE.charAt(2) && (char)buffer[i+3] == MAKERNOTE.charAt(3) && (char)buffer[i+4] == MAKERNOTE_VERSION.charAt(4) && (char)buffer[i+5] == 0x00 && (char)buffer[i+6] == 0x00 && (char)buffer[i+7] == 0x00;

                    if (foundMakerNote) {
			    			
	    				/* little-endian 32-bit content size follows the 8-byte marker */
                        long totalSize = (buffer[i+11] & 0xff) << 24 | (buffer[i+10] & 0xff) << 16 | (buffer[i+9] & 0xff) << 8 | (buffer[i+8] & 0xff);
						
	    				/*
	    				 * Sizes beyond the 32-bit int range are unsupported, so throw an exception*/
	    				if ((~((long)(Integer.MAX_VALUE)) & totalSize) > 0)
	    					throw new UnsupportedOperationException("Negative primitive 32-bit int value not allowed.");

                        // The note is taken from the first "calibration" in the block text and is
                        // totalSize characters long. For example, size bytes 0x2C 0x01 0x00 0x00,
                        // read low byte first, give 300. If the word is absent, indexOf returns -1
                        // and substring throws.
                        String makerNoteText = txt.substring(txt.indexOf("calibration"), txt.indexOf("calibration") + (int) totalSize);
                        String[] vars = makerNoteText.split(" ");
                        HashMap<String, String> makerNote = new HashMap<String, String>();

                        for (i = 0; i < vars.length; i++) {
                            // keyValue[1] throws for a token with no '='; the exception is caught
                            // below.
                            String[] keyValue = vars[i].split("=");
                            String key = keyValue[0];
                            String value = keyValue[1];

                            if (key.equals("calibration")) {
                                value = calibrationStringFromBase64String(value);
                            }

                            makerNote.put(key, value);
                        }

                        metaData = CalibrationMetadata.fromMakerNote(makerNote);

                        // Exit loop now
                        return metaData;
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return metaData;
    }

    private static String calibrationStringFromBase64String(String value) throws UnsupportedEncodingException {
        // Decodes the Base64 text and reads the bytes as UTF-8, giving the calibration JSON.
        byte[] data = Base64.decode(value.getBytes(), Base64.DEFAULT);
        return new String(data, "UTF-8");
    }
}
