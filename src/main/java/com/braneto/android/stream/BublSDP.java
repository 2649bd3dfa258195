package com.braneto.android.stream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A session description (RFC 4566) as the camera's RTSP server answers DESCRIBE, e.g.:
 *
 * m=video 0 RTP/AVP 96
 * a=rtpmap:96 H264/90000
 * a=fmtp:96 packetization-mode=1;profile-level-id=640028;sprop-parameter-sets=<SPS>,<PPS>
 * a=framesize:96 1920-960
 * a=control:track1
 * m=audio 0 RTP/AVP 97
 * a=rtpmap:97 MP4A-LATM/44100/2
 * a=fmtp:97 profile-level-id=15;object=2;cpresent=0;config=400024203FC0
 * a=control:track2
 *
 * Video is H.264 (RFC 6184) and needs framesize (its size) and sprop-parameter-sets (base64
 * SPS and PPS); audio is optional, AAC in LATM (RFC 3016).
 */
public class BublSDP {
    private final List<Media> media = new ArrayList<>();

    public BublSDP(String sdp) {
        Media current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new Media(line.substring(2));
                media.add(current);
            } else if (line.startsWith("a=") && current != null) {
                // Session-level attributes (before the first m=) are not used.
                String attribute = line.substring(2);
                int colon = attribute.indexOf(':');
                if (colon < 0) {
                    current.attributes.put(attribute.trim(), "");
                } else {
                    current.attributes.put(attribute.substring(0, colon).trim(), attribute.substring(colon + 1).trim());
                }
            }
        }
    }

    /**
     * The first media of the type ("video", "audio"), or null.
     */
    public Media findMedia(String type) {
        for (Media m : media) {
            if (m.type.equals(type)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Parses "a;b=c;d=e-f" (RTSP Transport headers, SDP fmtp parameters) into {a: "", b: "c",
     * d: "e-f"}. Only the first '=' splits, so base64 padding stays in the value.
     */
    public static Map<String, String> parseAttributeLine(String line) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String part : line.split(";")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            int equals = part.indexOf('=');
            if (equals < 0) {
                map.put(part, "");
            } else {
                map.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
            }
        }
        return map;
    }

    public static class Media {
        private final String type;
        private final Map<String, String> attributes = new LinkedHashMap<>();

        Media(String mediaLine) {
            // "video 0 RTP/AVP 96": the type comes first.
            this.type = mediaLine.trim().split("\\s+")[0];
        }

        /**
         * Attribute name to value, e.g. "control" to "track1", "rtpmap" to "96 H264/90000".
         */
        public Map<String, String> getAttributeMap() {
            return attributes;
        }

        /**
         * The value of an attribute that starts with the payload type ("96 H264/90000"), without
         * it.
         */
        private String payloadAttribute(String name) {
            String value = attributes.get(name);
            if (value == null) {
                return null;
            }
            int space = value.indexOf(' ');
            return space < 0 ? "" : value.substring(space + 1).trim();
        }

        private Map<String, String> formatParameters() {
            String fmtp = payloadAttribute("fmtp");
            return fmtp == null ? new LinkedHashMap<>() : parseAttributeLine(fmtp);
        }

        /**
         * The decoder format: H.264 of the framesize's size, or AAC with the sample rate and
         * channels of rtpmap and the AudioSpecificConfig of the LATM config as csd-0.
         */
        public MediaFormat generateMediaFormat() {
            String[] rtpmap = payloadAttribute("rtpmap").split("/");
            String encoding = rtpmap[0];
            if (encoding.equalsIgnoreCase("H264")) {
                String[] size = payloadAttribute("framesize").split("-");
                return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                        Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()));
            } else if (encoding.equalsIgnoreCase("MP4A-LATM")) {
                int sampleRate = Integer.parseInt(rtpmap[1]);
                int channels = rtpmap.length > 2 ? Integer.parseInt(rtpmap[2]) : 1;
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(latm().getAudioSpecificConfig()));
                return format;
            }
            throw new IllegalArgumentException("Unsupported encoding " + encoding);
        }

        /**
         * Hands the H.264 parameter sets (sprop-parameter-sets) to a started decoder, as one
         * codec-config buffer in Annex B form, before any picture arrives.
         */
        public void configureCodec(MediaCodec codec, ByteBuffer[] inputBuffers) {
            String sets = formatParameters().get("sprop-parameter-sets");
            if (sets == null) {
                return;
            }
            int index = codec.dequeueInputBuffer(1000000);
            if (index < 0) {
                return;
            }
            ByteBuffer buffer = inputBuffers[index];
            buffer.clear();
            for (String set : sets.split(",")) {
                buffer.put(new byte[] { 0, 0, 0, 1 });
                buffer.put(Base64.decode(set, Base64.DEFAULT));
            }
            codec.queueInputBuffer(index, 0, buffer.position(), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }

        /**
         * The LATM reader for this audio: cpresent=0 means the StreamMuxConfig is only here, in
         * config (hex); otherwise (the default) it travels in the stream.
         */
        public LATM latm() {
            Map<String, String> parameters = formatParameters();
            String config = parameters.get("config");
            return new LATM(!"0".equals(parameters.get("cpresent")), config == null ? null : hexBytes(config));
        }

        private static byte[] hexBytes(String hex) {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
    }
}
