package com.braneto.android.stream;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LATMTest {
    // StreamMuxConfig of AAC LC, 44.1 kHz, stereo: the first 44 bits of 400024203FC0.
    private static final String CONFIG = String.format("%48s", new BigInteger("400024203FC0", 16).toString(2)).replace(' ', '0').substring(0, 44);

    /**
     * Packs a string of '0'/'1' into bytes, zero padded.
     */
    private static ByteBuffer bits(String bits) {
        byte[] bytes = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') {
                bytes[i / 8] |= 0x80 >> (i % 8);
            }
        }
        return ByteBuffer.wrap(bytes);
    }

    @Test
    public void inBandConfigIsReadAndKeptForTheNextElement() {
        LATM latm = new LATM(true, null);

        // useSameStreamMux 0, the config, then length 2 and the frame, off the byte boundary.
        byte[] first = latm.audioMuxElement(new LATM.Bitstream(bits("0" + CONFIG + "00000010" + "1010101010111011")));
        // useSameStreamMux 1: the config above still holds.
        byte[] second = latm.audioMuxElement(new LATM.Bitstream(bits("1" + "00000001" + "01011010")));

        assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB }, first);
        assertArrayEquals(new byte[] { 0x5A }, second);
        assertArrayEquals(new byte[] { 0x12, 0x10 }, latm.getAudioSpecificConfig());
    }
}
