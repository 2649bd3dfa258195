package com.braneto.android.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.util.PNGDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The renderer's shared state comes up under the GL/EGL/RenderScript stand-ins: the default
 * calibration's blend map is generated (RenderScript through the stand-in, then the Java distance
 * transform and pngj) and registered as a texture; a generation that fails releases the wait and
 * gives no texture.
 */
@RunWith(RobolectricTestRunner.class)
public class BublRendererSharedStateTest {

    private Context context;
    private BublRendererSharedState shared;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        clearSingletons();
        BublStorage.initStorage(context);
        shared = BublRendererSharedState.sharedInstance(context);
    }

    @After
    public void clearSingletons() {
        ReflectionHelpers.setStaticField(BublStorage.class, "sharedInstance", null);
        ReflectionHelpers.setStaticField(BublRendererSharedState.class, "sharedInstance", null);
    }

    @Test
    public void defaultBlendMapIsGeneratedAndRegistered() throws Exception {
        CameraCalibration calibration = shared.cameraCalibrationSettings;
        String path = BublStorage.sharedInstance().getCache().getCalibrationPath(calibration);
        PNGDecoder decoder = new PNGDecoder();
        try (FileInputStream in = new FileInputStream(path)) {
            decoder.decodeHeader(in);
        }
        assertEquals(1024, decoder.getWidth());
        assertEquals(512, decoder.getHeight());
        assertNotNull(shared.calibrationAlpha.get(calibration.uuid));
        assertSame(shared.calibrationAlpha.get(calibration.uuid), shared.textureForCalibration(calibration));
    }

    @Test
    public void failedGenerationReleasesTheWait() throws Exception {
        // a calibration without cameras: the generator throws
        CameraCalibration broken = CameraCalibration.deserializeFromJsonString(
                "{\"uuid\":\"" + UUID.randomUUID() + "\"}");

        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // a wait that is never released times out here
            assertNull(thread.submit(() -> shared.registerCalibrationTexture(broken)).get(30, TimeUnit.SECONDS));
        } finally {
            thread.shutdownNow();
        }
        assertNull(shared.calibrationAlpha.get(broken.uuid));
    }
}
