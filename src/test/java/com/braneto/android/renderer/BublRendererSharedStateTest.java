/*
 * Checks the renderer's shared state under Robolectric, with fresh storage and shared-state
 * singletons built before each test and cleared after it. The tests read the default calibration's
 * blend map from the storage cache and the calibrationAlpha table, and run a texture registration
 * on its own thread so that a hang turns into a timeout. They also draw with a calibration whose
 * cached map is cut short, count a mesh's byte indices, and check which textures a renderer's
 * cleanup releases.
 */
package com.braneto.android.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.braneto.android.R;
import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.renderer.gl.ArrayObject;
import com.braneto.android.renderer.gl.BufferObject;
import com.braneto.android.renderer.gl.Mesh;
import com.braneto.android.renderer.gl.MeshInstance;
import com.braneto.android.renderer.gl.Texture;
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
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The renderer's shared state comes up under the GL/EGL/RenderScript stand-ins: the default
 * calibration's blend map is generated (RenderScript through the stand-in, then the Java distance
 * transform and pngj) and registered as a texture; a generation that fails releases the wait and
 * gives no texture, and a map that can't be read is drawn without. Also the index count of a
 * mesh and what a renderer's cleanup frees.
 */
@RunWith(RobolectricTestRunner.class)
public class BublRendererSharedStateTest {

    private Context context;
    private BublRendererSharedState shared;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clearing first means the storage and shared state below are built new for this test, not
        // taken from an earlier one.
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
        // 1024 by 512 is the size expected of the default map; reading only the header is enough
        // to check it.
        assertEquals(1024, decoder.getWidth());
        assertEquals(512, decoder.getHeight());
        assertNotNull(shared.calibrationAlpha.get(calibration.uuid));
        // assertSame shows that textureForCalibration hands back the registered texture object
        // itself.
        assertSame(shared.calibrationAlpha.get(calibration.uuid), shared.textureForCalibration(calibration));
    }

    @Test
    public void failedGenerationReleasesTheWait() throws Exception {
        // a calibration without cameras: the generator throws
        CameraCalibration broken = CameraCalibration.deserializeFromJsonString(
                "{\"uuid\":\"" + UUID.randomUUID() + "\"}");

        // Registration runs on a separate thread so that the get with a 30 second limit can fail
        // the test with a timeout instead of blocking it; the null result means no texture was
        // made.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // a wait that is never released times out here
            assertNull(thread.submit(() -> shared.registerCalibrationTexture(broken)).get(30, TimeUnit.SECONDS));
        } finally {
            thread.shutdownNow();
        }
        // The failure also stores no entry, so a later lookup of this uuid finds nothing.
        assertNull(shared.calibrationAlpha.get(broken.uuid));
    }

    @Test
    public void blendMapThatCannotBeReadDrawsWithoutIt() throws Exception {
        CameraCalibration calibration = CameraCalibration.deserializeFromJsonString(shared.resourceText(context, R.raw.defaultjson));
        // A fresh uuid gives the calibration its own cache path, so the truncated file written
        // below is the map this calibration reads, not the default one.
        calibration.uuid = UUID.randomUUID();
        // a map cut short, as an interrupted write leaves it in the cache
        Files.write(Paths.get(BublStorage.sharedInstance().getCache().getCalibrationPath(calibration)), new byte[] {(byte) 0x89, 'P', 'N', 'G'});

        MeshInstance sphere = shared.createSphereMesh();
        // Drawing twice checks that the failed read does not break the next draw; the test passes
        // only if neither call throws.
        shared.drawMultiplexTexture(new Texture(), sphere, new float[16], calibration);
        shared.drawMultiplexTexture(new Texture(), sphere, new float[16], calibration);
    }

    @Test
    public void meshWithByteIndicesCountsThem() {
        BufferObject indices = new BufferObject(true);
        indices.setData(ByteBuffer.wrap(new byte[] {1, 0, 2, 2, 3, 1}), 6);
        Mesh mesh = new Mesh();
        // Each index is one unsigned byte with one component, so the six bytes give six indices.
        mesh.setIndexBuffer(new ArrayObject.VertexAttribute(indices, 1, GLES20.GL_UNSIGNED_BYTE, false, 0, 0));

        assertEquals(6, mesh.instantiate().getIndexCount());
    }

    @Test
    public void rendererCleanupFreesItsOwnInputTextureAndNotTheCallers() {
        BublRenderer renderer = new BublRenderer(64, 32);
        renderer.fillInputTexture(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        renderer.sync(() -> { });
        // inputTexture is read after the sync call, so own is the texture the fill left on the
        // renderer before the caller's texture replaces it.
        Texture own = renderer.inputTexture;
        Texture callers = new Texture();
        callers.create();
        renderer.setInputTexture(callers);

        renderer.cleanup();

        // A freed texture reads 0, while the caller's texture keeps its non-zero name, so cleanup
        // releases only the texture the renderer created.
        assertEquals(0, own.getTexture());
        assertNotEquals(0, callers.getTexture());
    }
}
