package com.braneto.android.stream;

import java.nio.ByteBuffer;

/**
 * Reads MPEG-4 audio in LATM (ISO/IEC 14496-3 1.7.3, carried over RTP as MP4A-LATM, RFC 3016):
 * each RTP payload is one AudioMuxElement, which holds one raw AAC frame. Handles what an AAC
 * stream uses: one program, one layer, one subframe per element, byte-counted payloads
 * (frameLengthType 0), AAC object types 1 to 4 (possibly signalled with SBR/PS).
 */
public class LATM {
    private final boolean muxConfigPresent;

    // From the last StreamMuxConfig; config stays false until one was read.
    private byte[] audioSpecificConfig;
    private int audioMuxVersionA;
    private boolean otherDataPresent;
    private long otherDataLenBits;
    private boolean config;

    /**
     * @param muxConfigPresent whether elements may carry their StreamMuxConfig (cpresent=1)
     * @param streamMuxConfig the StreamMuxConfig given out of band (SDP config), or null
     */
    public LATM(boolean muxConfigPresent, byte[] streamMuxConfig) {
        this.muxConfigPresent = muxConfigPresent;
        if (streamMuxConfig != null) {
            streamMuxConfig(new Bitstream(ByteBuffer.wrap(streamMuxConfig)));
        }
    }

    /**
     * The AudioSpecificConfig of the stream (a decoder's csd-0), or null before any config.
     */
    public byte[] getAudioSpecificConfig() {
        return audioSpecificConfig;
    }

    /**
     * The raw AAC frame of one AudioMuxElement, or null while no StreamMuxConfig is known.
     */
    public byte[] audioMuxElement(Bitstream bs) {
        if (muxConfigPresent) {
            boolean useSameStreamMux = bs.readBit();
            if (!useSameStreamMux) {
                streamMuxConfig(bs);
            }
        }
        if (!config || audioMuxVersionA != 0) {
            return null;
        }

        // PayloadLengthInfo: the length in bytes, as a sum of bytes ending with one below 255.
        int length = 0;
        int value;
        do {
            value = bs.readBits(8);
            length += value;
        } while (value == 255);

        // PayloadMux: the frame, not necessarily byte-aligned within the element.
        byte[] frame = new byte[length];
        for (int i = 0; i < length; i++) {
            frame[i] = (byte) bs.readBits(8);
        }
        if (otherDataPresent) {
            bs.skipBits(otherDataLenBits);
        }
        return frame;
    }

    private void streamMuxConfig(Bitstream bs) {
        int audioMuxVersion = bs.readBits(1);
        audioMuxVersionA = audioMuxVersion == 1 ? bs.readBits(1) : 0;
        if (audioMuxVersionA != 0) {
            // Reserved for future use by the standard: nothing to read.
            config = true;
            return;
        }
        if (audioMuxVersion == 1) {
            latmGetValue(bs); // taraBufferFullness
        }
        bs.readBits(1); // allStreamsSameTimeFraming
        int numSubFrames = bs.readBits(6);
        int numProgram = bs.readBits(4);
        int numLayer = bs.readBits(3);
        if (numSubFrames != 0 || numProgram != 0 || numLayer != 0) {
            throw new IllegalArgumentException("LATM: only one subframe, program and layer are supported");
        }

        if (audioMuxVersion == 1) {
            long ascLength = latmGetValue(bs);
            long start = bs.getPosition();
            audioSpecificConfig = audioSpecificConfig(bs);
            bs.skipBits(ascLength - (bs.getPosition() - start));
        } else {
            audioSpecificConfig = audioSpecificConfig(bs);
        }

        int frameLengthType = bs.readBits(3);
        if (frameLengthType != 0) {
            throw new IllegalArgumentException("LATM: frameLengthType " + frameLengthType + " is not supported");
        }
        bs.readBits(8); // latmBufferFullness

        otherDataPresent = bs.readBit();
        otherDataLenBits = 0;
        if (otherDataPresent) {
            if (audioMuxVersion == 1) {
                otherDataLenBits = latmGetValue(bs);
            } else {
                boolean escape;
                do {
                    otherDataLenBits *= 256;
                    escape = bs.readBit();
                    otherDataLenBits += bs.readBits(8);
                } while (escape);
            }
        }
        if (bs.readBit()) { // crcCheckPresent
            bs.readBits(8);
        }
        config = true;
    }

    private static long latmGetValue(Bitstream bs) {
        int bytesForValue = bs.readBits(2);
        long value = 0;
        for (int i = 0; i <= bytesForValue; i++) {
            value = (value << 8) | bs.readBits(8);
        }
        return value;
    }

    /**
     * Reads an AudioSpecificConfig and gives its bits back byte-aligned (zero padded).
     */
    private static byte[] audioSpecificConfig(Bitstream bs) {
        long start = bs.getPosition();
        int audioObjectType = audioObjectType(bs);
        if (bs.readBits(4) == 0xF) { // samplingFrequencyIndex
            bs.readBits(24);
        }
        int channelConfiguration = bs.readBits(4);
        if (audioObjectType == 5 || audioObjectType == 29) { // SBR / PS
            if (bs.readBits(4) == 0xF) {
                bs.readBits(24);
            }
            audioObjectType = audioObjectType(bs);
        }
        if (audioObjectType < 1 || audioObjectType > 4 || channelConfiguration == 0) {
            throw new IllegalArgumentException("LATM: audio object type " + audioObjectType
                    + " with channel configuration " + channelConfiguration + " is not supported");
        }
        // GASpecificConfig
        bs.readBits(1); // frameLengthFlag
        if (bs.readBit()) { // dependsOnCoreCoder
            bs.readBits(14);
        }
        bs.readBits(1); // extensionFlag, 0 for these object types

        int bits = (int) (bs.getPosition() - start);
        Bitstream copy = bs.at(start);
        byte[] asc = new byte[(bits + 7) / 8];
        for (int i = 0; i < bits; i++) {
            if (copy.readBit()) {
                asc[i / 8] |= 0x80 >> (i % 8);
            }
        }
        return asc;
    }

    private static int audioObjectType(Bitstream bs) {
        int type = bs.readBits(5);
        return type == 31 ? 32 + bs.readBits(6) : type;
    }

    /**
     * Reads bits, most significant first, from a buffer's position to its limit.
     */
    public static class Bitstream {
        private final ByteBuffer buffer;
        private final int start;
        private long position;

        public Bitstream(ByteBuffer buffer) {
            this(buffer, buffer.position(), 0);
        }

        private Bitstream(ByteBuffer buffer, int start, long position) {
            this.buffer = buffer;
            this.start = start;
            this.position = position;
        }

        long getPosition() {
            return position;
        }

        Bitstream at(long position) {
            return new Bitstream(buffer, start, position);
        }

        boolean readBit() {
            return readBits(1) != 0;
        }

        /**
         * Up to 31 bits. Reading past the end throws IndexOutOfBoundsException.
         */
        int readBits(int count) {
            int value = 0;
            for (int i = 0; i < count; i++) {
                int index = start + (int) (position >> 3);
                if (index >= buffer.limit()) {
                    throw new IndexOutOfBoundsException("LATM: element ends early");
                }
                int bit = (buffer.get(index) >> (7 - (int) (position & 7))) & 1;
                value = (value << 1) | bit;
                position++;
            }
            return value;
        }

        void skipBits(long count) {
            position += count;
        }
    }
}
