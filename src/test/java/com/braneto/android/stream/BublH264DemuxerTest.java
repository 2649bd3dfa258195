/*
 * Builds RTP packets by hand and feeds them to BublH264Demuxer, which gives an empty payload until
 * a fragmented NAL unit is complete and then gives the whole unit. A three-fragment IDR unit is
 * sent out of order across the 16-bit sequence wrap, and again with its middle fragment lost. The
 * last test sends datagrams to a BublRTPConnection port and reads what BublRTPQueue's thread
 * queued.
 */
package com.braneto.android.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * RTP to H.264 NAL units (RFC 6184): FU-A fragments are put back together by sequence number;
 * the receive queue takes the packets off the RTP socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BublH264DemuxerTest {
    private static final byte[] IDR = new byte[3001];

    static {
        // Only the first byte is the NAL header; the other 3000 bytes are a pattern, exactly three
        // fragments of 1000 bytes.
        IDR[0] = 0x65;
        for (int i = 1; i < IDR.length; i++) {
            IDR[i] = (byte) (i * 7);
        }
    }

    private static byte[] rtpData(int sequence, int timestamp, byte[] payload) {
        byte[] data = new byte[12 + payload.length];
        // 12-byte RTP header: version 2 with no padding, extension or CSRC, payload type 96
        // without the marker bit, a big-endian sequence number and timestamp, and an SSRC left at
        // zero.
        data[0] = (byte) 0x80;
        data[1] = 96;
        data[2] = (byte) (sequence >>> 8);
        data[3] = (byte) sequence;
        ByteBuffer.wrap(data, 4, 4).putInt(timestamp);
        System.arraycopy(payload, 0, data, 12, payload.length);
        return data;
    }

    private static BublRTPPacket rtp(int sequence, int timestamp, byte[] payload) {
        return new BublRTPPacket(rtpData(sequence, timestamp, payload));
    }

    /** Fragment i of 3 of IDR: FU indicator (F, NRI, 28), FU header (S, E, type), 1000 bytes. */
    private static byte[] fragment(int i) {
        byte[] payload = new byte[1002];
        payload[0] = (byte) ((IDR[0] & 0xE0) | 28);
        payload[1] = (byte) ((i == 0 ? 0x80 : 0) | (i == 2 ? 0x40 : 0) | (IDR[0] & 0x1F));
        // Fragment i carries IDR bytes 1 + 1000i through 1000 + 1000i, so fragment 2 ends at byte
        // 3000, the last one.
        System.arraycopy(IDR, 1 + i * 1000, payload, 2, 1000);
        return payload;
    }

    private static byte[] bytes(BublRTPPacket packet) {
        ByteBuffer payload = packet.getPayload();
        byte[] bytes = new byte[payload.remaining()];
        payload.get(bytes);
        return bytes;
    }

    @Test
    public void fragmentsOutOfOrderAndAcrossTheSequenceWrapMakeTheNalUnitAgain() {
        BublH264Demuxer demuxer = new BublH264Demuxer();

        // Sequence numbers arrive as 0xFFFF, 0x0000, then 0xFFFE, so the start fragment comes
        // last; the order only holds if the wrap from 0xFFFF to 0 is handled.
        assertEquals(0, demuxer.process(rtp(0xFFFF, 90000, fragment(1))).getPayloadLength());
        assertEquals(0, demuxer.process(rtp(0x0000, 90000, fragment(2))).getPayloadLength());
        BublRTPPacket nal = demuxer.process(rtp(0xFFFE, 90000, fragment(0)));

        assertArrayEquals(IDR, bytes(nal));
        // The rebuilt unit keeps the RTP timestamp of its fragments.
        assertEquals(90000, nal.getTimestamp());
    }

    @Test
    public void aLostFragmentDropsOnlyItsOwnPicture() {
        BublH264Demuxer demuxer = new BublH264Demuxer();
        byte[] slice = {0x41, (byte) 0x9A, 0x21};

        assertEquals(0, demuxer.process(rtp(10, 0, fragment(0))).getPayloadLength());
        // Sequence 11 never arrives, so fragments 0 and 2 can't complete a unit; the unfragmented
        // slice at 13, with a new timestamp, still comes out whole.
        assertEquals(0, demuxer.process(rtp(12, 0, fragment(2))).getPayloadLength());
        BublRTPPacket next = demuxer.process(rtp(13, 18000, slice));

        assertArrayEquals(slice, bytes(next));
    }

    @Test
    public void receiveQueueDropsADatagramShorterThanTheHeaderAndGoesOn() throws Exception {
        BublRTPConnection connection = new BublRTPConnection();
        BublRTPQueue queue = new BublRTPQueue();
        Thread thread = queue.thread(connection, null);
        thread.start();
        try (DatagramSocket sender = new DatagramSocket()) {
            InetAddress local = InetAddress.getLoopbackAddress();
            byte[] slice = rtpData(42, 0, new byte[] {0x41, (byte) 0x9A, 0x21});
            // Four bytes are fewer than the 12-byte RTP header, so this datagram has to be dropped
            // without stopping the thread.
            sender.send(new DatagramPacket(new byte[4], 4, local, connection.getPort()));
            sender.send(new DatagramPacket(slice, slice.length, local, connection.getPort()));

            long deadline = System.currentTimeMillis() + 5000;
            BublRTPPacket packet;
            while ((packet = queue.dequeuePacket()) == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // Using -1 when nothing arrives within five seconds makes the failure an assertion
            // rather than a null pointer.
            assertEquals(42, packet == null ? -1 : packet.getSequenceNumber());
        } finally {
            // The thread is interrupted and joined before the socket is closed.
            thread.interrupt();
            thread.join(5000);
            connection.close();
        }
    }
}
