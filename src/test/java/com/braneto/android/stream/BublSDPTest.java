/*
 * Parses a fixed SDP description with one H.264 video and one LATM audio media through BublSDP.
 * The test checks each media's control attribute, the MediaFormat built from it, and how key=value
 * attribute lines are split.
 */
package com.braneto.android.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BublSDPTest {
    /**
     * Lines end in CRLF. Each m= line starts a media, and the a= lines after it give that media's
     * attributes, such as track1 and track2, apart from the session's control:*.
     */
    private static final String SDP = "v=0\r\n"
            + "o=- 0 0 IN IP4 127.0.0.1\r\n"
            + "s=live\r\n"
            + "t=0 0\r\n"
            + "a=control:*\r\n"
            + "m=video 0 RTP/AVP 96\r\n"
            + "a=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0LAHtkA,aM4yyA==\r\n"
            + "a=framesize:96 1920-960\r\n"
            + "a=control:track1\r\n"
            + "m=audio 0 RTP/AVP 97\r\n"
            + "a=rtpmap:97 MP4A-LATM/44100/2\r\n"
            + "a=fmtp:97 profile-level-id=15;object=2;cpresent=0;config=400024203FC0\r\n"
            + "a=control:track2\r\n";

    @Test
    public void describeAnswerGivesEachMediaItsControlAndDecoderFormat() {
        BublSDP sdp = new BublSDP(SDP);
        BublSDP.Media video = sdp.findMedia("video");
        BublSDP.Media audio = sdp.findMedia("audio");

        assertEquals("track1", video.getAttributeMap().get("control"));
        assertEquals("track2", audio.getAttributeMap().get("control"));
        // A media type with no m= line gives null rather than an exception.
        assertNull(sdp.findMedia("text"));

        MediaFormat videoFormat = video.generateMediaFormat();
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, videoFormat.getString(MediaFormat.KEY_MIME));
        // Width and height come from the framesize attribute 1920-960.
        assertEquals(1920, videoFormat.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(960, videoFormat.getInteger(MediaFormat.KEY_HEIGHT));

        MediaFormat audioFormat = audio.generateMediaFormat();
        assertEquals(44100, audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // The sample rate and channel count come from the rtpmap value 44100/2.
        assertEquals(2, audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // AAC LC, 44.1 kHz, stereo: the AudioSpecificConfig inside the LATM config.
        ByteBuffer csd = audioFormat.getByteBuffer("csd-0");
        byte[] asc = new byte[csd.remaining()];
        csd.get(asc);
        assertArrayEquals(new byte[] { 0x12, 0x10 }, asc);
    }

    @Test
    public void attributeLinesSplitOnTheFirstEqualsSign() {
        assertEquals("6970-6971", BublSDP.parseAttributeLine("RTP/AVP;unicast;client_port=5000-5001;server_port=6970-6971").get("server_port"));
        // Semicolons separate the pairs, and only the first equals sign splits each one, so the
        // base64 padding == stays in the value.
        assertEquals("Z0LAHtkA,aM4yyA==", BublSDP.parseAttributeLine("packetization-mode=1;sprop-parameter-sets=Z0LAHtkA,aM4yyA==").get("sprop-parameter-sets"));
    }
}
