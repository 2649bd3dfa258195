package com.braneto.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import ar.com.hjg.pngj.IImageLine;
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineHelper;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;
import ar.com.hjg.pngj.chunks.PngChunkTRNS;

/**
 * Decodes a PNG into a buffer of 8-bit channels in the order that a Format names, for a GL
 * upload. The colour values are written as stored, without premultiplying them by alpha (which
 * BitmapFactory would do). The reading is done by pngj.
 */
public class PNGDecoder {

    /**
     * Byte order of one decoded pixel. For example ABGR writes alpha, blue, green, red.
     */
    public enum Format {
        RGB(3, false),
        RGBA(4, true),
        BGRA(4, true),
        ABGR(4, true);

        final int numComponents;
        final boolean hasAlpha;

        Format(int numComponents, boolean hasAlpha) {
            this.numComponents = numComponents;
            this.hasAlpha = hasAlpha;
        }
    }

    protected PngReader reader;
    protected ImageInfo info;

    /**
     * Reads the signature and the chunks up to the image data, so width and height are known.
     * The stream is read further by decode and is not closed here.
     */
    public void decodeHeader(InputStream input) throws IOException {
        try {
            reader = new PngReader(input, false);
        } catch (RuntimeException e) {
            // pngj reports a bad or truncated file with unchecked exceptions
            throw new IOException("Invalid PNG", e);
        }
        info = reader.imgInfo;
    }

    public int getWidth() {
        return info.cols;
    }

    public int getHeight() {
        return info.rows;
    }

    protected boolean hasAlpha() {
        return info.alpha || (info.indexed && reader.getMetadata().getTRNS() != null);
    }

    /**
     * Returns the format decode should be asked for: the requested one, except that an image
     * with transparency asked for RGB gets RGBA, so its alpha is not lost.
     */
    public Format decideTextureFormat(Format fmt) {
        if (!fmt.hasAlpha && hasAlpha()) {
            return Format.RGBA;
        }
        return fmt;
    }

    /**
     * Writes every row, top row first, starting at the buffer's position; each row starts stride
     * bytes after the one before. Afterwards the position is just past the last row.
     */
    public void decode(ByteBuffer buffer, int stride, Format fmt) throws IOException {
        if (reader == null) {
            throw new IllegalStateException("decodeHeader must come first");
        }
        final int width = info.cols;
        if (stride < width * fmt.numComponents) {
            throw new IllegalArgumentException("stride too small");
        }

        PngChunkPLTE palette = reader.getMetadata().getPLTE();
        PngChunkTRNS transparency = reader.getMetadata().getTRNS();
        int[] rgba = new int[width * 4];
        byte[] row = new byte[width * fmt.numComponents];

        try {
            for (int y = 0; y < info.rows; y++) {
                IImageLine line = reader.readRow(y);
                toRGBA8((ImageLineInt) line, palette, transparency, rgba);

                for (int x = 0; x < width; x++) {
                    int r = rgba[x * 4], g = rgba[x * 4 + 1], b = rgba[x * 4 + 2], a = rgba[x * 4 + 3];
                    int o = x * fmt.numComponents;
                    switch (fmt) {
                        case RGB:  row[o] = (byte) r; row[o + 1] = (byte) g; row[o + 2] = (byte) b; break;
                        case RGBA: row[o] = (byte) r; row[o + 1] = (byte) g; row[o + 2] = (byte) b; row[o + 3] = (byte) a; break;
                        case BGRA: row[o] = (byte) b; row[o + 1] = (byte) g; row[o + 2] = (byte) r; row[o + 3] = (byte) a; break;
                        case ABGR: row[o] = (byte) a; row[o + 1] = (byte) b; row[o + 2] = (byte) g; row[o + 3] = (byte) r; break;
                    }
                }

                int start = buffer.position();
                buffer.put(row);
                buffer.position(start + stride);
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid PNG data", e);
        } finally {
            reader.close();
        }
    }

    /**
     * One row of any PNG colour type and bit depth as 8-bit R, G, B, A values.
     */
    protected void toRGBA8(ImageLineInt line, PngChunkPLTE palette, PngChunkTRNS transparency, int[] rgba) {
        int[] samples = line.getScanline();
        int width = info.cols;

        if (info.indexed) {
            ImageLineHelper.palette2rgba(line, palette, transparency, rgba);
            return;
        }

        int maxValue = (1 << info.bitDepth) - 1;
        int channels = info.channels;
        for (int x = 0; x < width; x++) {
            int o = x * channels;
            int r, g, b, a;
            if (info.greyscale) {
                r = g = b = samples[o];
                a = info.alpha ? samples[o + 1] : maxValue;
            } else {
                r = samples[o];
                g = samples[o + 1];
                b = samples[o + 2];
                a = info.alpha ? samples[o + 3] : maxValue;
            }
            rgba[x * 4]     = r * 255 / maxValue;
            rgba[x * 4 + 1] = g * 255 / maxValue;
            rgba[x * 4 + 2] = b * 255 / maxValue;
            rgba[x * 4 + 3] = a * 255 / maxValue;
        }
    }
}
