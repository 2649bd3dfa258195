package com.braneto.android.renderer;

import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Float2;
import android.renderscript.Float3;
import android.renderscript.Matrix4f;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineHelper;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;

import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.util.BublUtil;
import com.crashlytics.android.Crashlytics;

import java.io.FileOutputStream;

/**
 * Generates alpha maps for blending the images of each camera
 */
public class BublAlphaMapGenerator {
    protected static final float INF = 1e20F;
    protected static final float PI = (float) Math.PI;

    protected static float[][] generateViewingRegions(Context context, CameraCalibration calibration, int cols, int rows) {
        RenderScript rs = RenderScript.create(context);
        ScriptC_alphaViewing script = new ScriptC_alphaViewing(rs);

        Type.Builder builder = new Type.Builder(rs, Element.F32(rs))
                .setX(cols)
                .setY(rows);

        Allocation outputAllocation = Allocation.createTyped(rs, builder.create());

        // This order fixes the channel each camera lands in when saved.
        return new float[][] {
                generateViewingRegions(script, outputAllocation, calibration.cameras.topLeft, cols, rows),
                generateViewingRegions(script, outputAllocation, calibration.cameras.topRight, cols, rows),
                generateViewingRegions(script, outputAllocation, calibration.cameras.bottomLeft, cols, rows),
                generateViewingRegions(script, outputAllocation, calibration.cameras.bottomRight, cols, rows)
        };
    }

    protected static float[] generateViewingRegions(ScriptC_alphaViewing script, Allocation outputAllocation, CameraCalibration.Camera camera, int cols, int rows) {
        Matrix4f mR = new Matrix4f(camera.getRotationMatrix());
        mR.transpose();

        script.set_cameraRotation(mR);
        script.set_cameraCentre(new Float2(camera.centre.x, camera.centre.y));
        script.set_cameraFov((float) camera.getFovRad());
        script.set_cols(cols);
        script.set_rows(rows);

        script.forEach_validate(outputAllocation);

        // Copy out before the next camera reuses outputAllocation.
        float[] data = new float[cols * rows];
        outputAllocation.copyTo(data);

        return data;
    }

    protected static float[] generatePolarMap(Context context, CameraCalibration calibration, int cols, int rows) {
        RenderScript rs = RenderScript.create(context);
        ScriptC_alphaPolar script = new ScriptC_alphaPolar(rs);

        Type.Builder builder = new Type.Builder(rs, Element.F32(rs))
                .setX(cols)
                .setY(rows);

        Allocation outputAllocation = Allocation.createTyped(rs, builder.create());
        float[] mR = calibration.cameras.bottomRight.getRotationMatrix();

        script.set_cols(cols);
        script.set_rows(rows);
        script.set_polarBlend(0.005f);
        script.set_north(new Float3(mR[8], mR[9], mR[10]));

        script.forEach_generate(outputAllocation);

        float[] data = new float[cols * rows];
        outputAllocation.copyTo(data);

        return data;
    }

    public static void generateAlphaMap(Context context, CameraCalibration calibration, float feather, String path) {
        // Every map and polarMap share this fixed grid.
        final int cols = 1024;
        final int rows = 512;

        float[][] map = generateViewingRegions(context, calibration, cols, rows);

        for (float[] cameraMap : map) {
            // Compute distance transform for each map
            computeDistanceTransform(cameraMap, cols, rows);
        }

        // With feather 0 the maps keep their plain distance transforms.
        if (feather != 0) {
            float[][] separatedRegions = new float[map.length][];
            for (int n = 0; n < map.length; n++) {
                separatedRegions[n] = new float[rows*cols];
            }

            float[] polarMap = generatePolarMap(context, calibration, cols, rows);

            for (int n = 0; n < rows*cols; n++) {
                // Look for the camera with the highest value at this point
                int mcam = 0;
                float mval = 0;

                for (int m = 0; m < map.length; m++) {
                    float val = map[m][n];

                    // Because of >= with mval starting at 0, ties go to the later camera, and a
                    // point where every map is 0 goes to the last one.
                    if (val >= mval) {
                        mcam = m;
                        mval = val;
                    }
                }

                for (int m = 0; m < map.length; m++) {
                    // Mark the point as zero only in the region of the best camera
                    separatedRegions[m][n] = (m != mcam) ? INF : 0;
                }
            }

            // Compute the distance transforms of the separated regions
            for (int m = 0; m < map.length; m++) {
                float[] camera = map[m];
                float[] region = separatedRegions[m];

                // Compute the distance transform of the camera region to find the shortest distance from the edge
                computeDistanceTransform(region, cols, rows);

                // Pixels within feather of this camera's best region and covered by this camera
                // become sources of the second transform's distances.
                for (int n = 0; n < rows * cols; n++) {
                    // Threshold this distance transform, so anything less than "feather" is set to distance inf
                    region[n] = (region[n] < feather && camera[n] != 0) ? INF : 0;
                }

                // Compute the distance transform again
                computeDistanceTransform(region, cols, rows);

                // Join the distance transforms together with a blend
                for (int n = 0; n < rows * cols; n++) {
                    // Blend using a linear interpolation
                    camera[n] = camera[n] * (1f - polarMap[n]) + region[n] * polarMap[n];

                    if (camera[n] > feather) {
                        camera[n] = feather;
                    }
                }

            }
        }

        // Normalise the distance transforms
        for (float[] camera : map) {
            normalizeMap(camera);
        }

        saveImages(map, cols, rows, path);
    }

    /**
     * Scales so the largest value becomes 1, so with a maximum of 8 a value of 2 becomes 0.25.
     */
    protected static void normalizeMap(float[] map) {
        float dtMax = -1;

        // Normalise distance transform
        for (int n = 0; n < map.length; n++) {
            dtMax = (dtMax < map[n]) ? map[n] : dtMax;
        }

        for (int n = 0; n < map.length; n++) {
            map[n] = map[n] / dtMax;
        }
    }

    /**
     * Squared Euclidean distance transform: pixels at 0 are sources and INF marks everything else.
     * Running columns first, then rows, gives the 2D squared distance, and the square root comes
     * last. The buffers are shared by every line and sized for the longer side.
     */
    protected static void computeDistanceTransform(float[] map, int width, int height) {
        int n = (width > height) ? width : height;
        int[] v = new int[n+1];
        float[] df = new float[n+1];
        float[] z = new float[n+1];

        // Compute distance transform for each column
        for (int j = 0; j < width; j++) {
            computeDistanceTransform1D(map, false, j, v, df, z, width, height);
        }

        // Compute distance transform for each row
        for (int j = 0; j < height; j++) {
            computeDistanceTransform1D(map, true, j, v, df, z, width, height);
        }

        // Square root to complete the distance transform
        for (int x = 0; x < width*height; x++) {
            map[x] = (float) Math.sqrt(map[x]);
        }
    }

    /**
     * Lower-envelope pass over one row or column, in place. Each sample q is a parabola (x - q)^2
     * + map[q]. v holds the parabolas on the envelope and z the boundaries between them. v, df and
     * z need at least n+1 slots.
     */
    protected static void computeDistanceTransform1D(float[] map, boolean rowOrCol, int idx, int[] v, float[] df, float[] z, int width, int height) {
        int n = rowOrCol ? width : height;
        int k = 0;

        // Get the correct x and y movements for this row or col
        int ymod = rowOrCol ? width : 1;
        int xmod = rowOrCol ? 1 : width;

        v[0] = 0;
        z[0] = -INF;
        z[1] = INF;

        // For each half-element, find the lower envelope
        for (int q = 1; q < n; q++) {
            float s;
            k++;
            while (true) {
                // Compute the intersection between this half-element and the right-most envelope half-element
                k--;
                int vk = v[k];
                // This is where parabolas q and vk meet. With map values 0 at index 0 and at index
                // 4, s = (16 - 0) / 8 = 2, so points up to 2 take their distance from 0. q is
                // always greater than vk, so the divisor is positive.
                s = ((map[idx * ymod + q * xmod] + q * q) - (map[idx * ymod + vk * xmod] + vk * vk)) / (2 * q - 2 * vk);

                // If the intersection is the right-most edge of the parabola, exit the loop
                if (s > z[k]) {
                    break;
                }
            }

            // The current parabola is in the envelope, so it must be to the right of the previous parabola
            k++;
            v[k] = q;
            z[k] = s;
            z[k+1] = INF;
        }

        // Get the height of each element on the envelope
        k = 0;
        for (int q = 0; q < n; q++) {
            while (z[k+1] < q) {
                k++;
            }

            int vk = v[k];
            df[q] = (q - vk) * (q - vk) + map[idx * ymod + vk * xmod];
        }

        if (rowOrCol) {
            // Copy the distance transform back to the image
            System.arraycopy(df, 0, map, idx * ymod, n);
        }
        else {
            for (int q = 0; q < n; q++) {
                map[idx * ymod + q * xmod] = df[q];
            }
        }
    }

    /**
     * Packs one byte per map into each int, with the first map in the highest byte, then writes
     * red from the lowest byte. With four maps, map 0 becomes alpha, 1 blue, 2 green and 3 red.
     * Fewer than four maps leaves alpha at 255.
     */
    protected static void saveImages(float[][] imageData, int cols, int rows, String path) {
        int bytes = imageData.length;
        int[] data = new int[cols * rows];

        for (int x = 0; x < cols * rows; x++) {
            for (int y = 0; y < bytes; y++) {
                data[x] <<= 8;
                // Values are scaled to 0..255, clamped and truncated, so 0.5 gives 127.
                data[x] |= ((int) BublUtil.clamp(imageData[y][x] * 255f, 0f, 255f)) & 0xFF;
            }

            if (bytes < 4) {
                data[x] |= 0xFF << 24;
            }
        }

        try {
            FileOutputStream out = new FileOutputStream(path);
            ImageInfo imi = new ImageInfo(cols, rows, 8, true); // 8 bits per channel, alpha
            PngWriter png = new PngWriter(out, imi);

            ImageLineInt iline = new ImageLineInt(imi);

            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    int rgb = data[y * cols + x];

                    // Unpack each byte of the packed pixel into its own channel
                    ImageLineHelper.setPixelRGBA8(iline, x, rgb & 0xFF, (rgb >> 8) & 0xFF, (rgb >> 16) & 0xFF, (rgb >> 24) & 0xFF);
                }

                png.writeRow(iline);
            }

            png.end();
            out.close();
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
    }
}
