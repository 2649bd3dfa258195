package com.braneto.android.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.braneto.android.util.PNGDecoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

/**
 * The blend map as the generator writes it with pngj and Texture.loadFromPNG reads it back: the
 * GL texture's r, g, b, a must be the top left, top right, bottom left and bottom right cameras,
 * as the multiplex shader reads alpha_tex, and colours must not be premultiplied by alpha.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BlendMapChannelsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void decodedMapHoldsTheCamerasInShaderOrderUnpremultiplied() throws Exception {
        File file = folder.newFile("map.png");
        // 2x1 map; pixel 1 has top left (the PNG's alpha) at 0
        float[][] cameras = {
                { 0.2f, 0.0f },   // top left
                { 0.6f, 1.0f },   // top right
                { 1.0f, 0.2f },   // bottom left
                { 0.0f, 0.6f },   // bottom right
        };
        BublAlphaMapGenerator.saveImages(cameras, 2, 1, file.getPath());

        PNGDecoder decoder = new PNGDecoder();
        ByteBuffer buffer;
        try (FileInputStream in = new FileInputStream(file)) {
            decoder.decodeHeader(in);
            assertEquals(2, decoder.getWidth());
            assertEquals(1, decoder.getHeight());
            buffer = ByteBuffer.allocate(4 * 2);
            decoder.decode(buffer, 4 * 2, decoder.decideTextureFormat(PNGDecoder.Format.ABGR));
        }
        buffer.flip();

        byte[] rgba = new byte[buffer.remaining()];
        buffer.get(rgba);
        assertArrayEquals(new byte[] {
                51, (byte) 153, (byte) 255, 0,
                0, (byte) 255, 51, (byte) 153
        }, rgba);
    }
}
