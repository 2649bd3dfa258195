/*
 * Serves a live preview over RTSP and RTP on a loopback port, as the class comment describes. The
 * accept thread starts one thread per connection, and that thread answers requests in order until
 * the client disconnects or stop is called. SETUP creates a Sender under a random session id in
 * the shared sessions map, PLAY starts its frame thread, and TEARDOWN or stop closes its socket,
 * which ends the thread.
 */
package camera;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The stand-in camera's RTSP server for the live preview (part of StandInCamera, see there): it
 * answers OPTIONS, DESCRIBE, SETUP, PLAY and TEARDOWN for the endpoint of a running _bublStream
 * command, and once playing sends RTP (RFC 3550, payload type 96) of H.264 (RFC 6184) to the
 * client_port of SETUP, from its server_port: five frames a second, a key frame every second with
 * SPS and PPS before it. Frames are 128×64 (8×4 macroblocks): key frames are I_PCM pictures of a
 * gradient, sent as FU-A fragments; the others are P frames whose macroblocks are all skipped,
 * sent as single NAL units. No audio.
 */
class StandInRtsp {
    static final int WIDTH = 128;
    static final int HEIGHT = 64;
    static final int FPS = 5;
    private static final int MTU = 1400;

    private final StandInCamera camera;
    private final Random random = new Random();
    private final Map<String, Sender> sessions = new HashMap<>();
    private ServerSocket serverSocket;
    private volatile boolean stopped;

    StandInRtsp(StandInCamera camera) {
        this.camera = camera;
    }

    void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress("127.0.0.1", 0));
        daemon(() -> {
            while (!stopped) {
                try {
                    Socket socket = serverSocket.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    // The server socket was closed.
                }
            }
        });
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // Already closed.
        }
        synchronized (sessions) {
            for (Sender sender : sessions.values()) {
                sender.close();
            }
            sessions.clear();
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in camera RTSP");
        thread.setDaemon(true);
        thread.start();
    }

    // *** RTSP

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = s.getOutputStream();
            String requestLine;
            while (!stopped && (requestLine = reader.readLine()) != null) {
                if (requestLine.isEmpty()) {
                    continue;
                }
                Map<String, String> headers = new LinkedHashMap<>();
                String line;
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    }
                }
                String[] parts = requestLine.split(" ");
                out.write(answer(parts[0], URI.create(parts[1]), headers, s.getInetAddress()).getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // The client went away.
        }
    }

    private String answer(String method, URI uri, Map<String, String> headers, InetAddress client) throws IOException {
        String cseq = headers.getOrDefault("cseq", "0");
        String session = headers.get("session");
        String path = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
        switch (method) {
            case "OPTIONS":
                return reply(cseq, "200 OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", "");
            case "DESCRIBE":
                if (!camera.isStreaming(path)) {
                    return reply(cseq, "404 Not Found", "", "");
                }
                return reply(cseq, "200 OK", "Content-Base: " + uri + "/\r\nContent-Type: application/sdp\r\n", sdp());
            case "SETUP": {
                String endpoint = path.endsWith("/track1") ? path.substring(0, path.length() - "/track1".length()) : "";
                Map<String, String> transport = attributes(headers.getOrDefault("transport", ""));
                // A Transport header without client_port, such as a TCP interleaved request, gets
                // 404 here, whereas RTSP defines 461 Unsupported Transport for that case.
                if (!camera.isStreaming(endpoint) || !transport.containsKey("client_port")) {
                    return reply(cseq, "404 Not Found", "", "");
                }
                int clientPort = Integer.parseInt(transport.get("client_port").split("-")[0]);
                Sender sender = new Sender(endpoint, new InetSocketAddress(client, clientPort));
                String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                synchronized (sessions) {
                    sessions.put(id, sender);
                }
                int serverPort = sender.socket.getLocalPort();
                // Both server_port numbers are advertised, but only the first is bound, and no
                // RTCP is ever sent or read; RFC 3550 sessions normally carry RTCP on the second
                // port. The timeout=60 is advertised but never enforced: a session leaves the map
                // only on TEARDOWN or stop, never through inactivity.
                return reply(cseq, "200 OK", "Transport: RTP/AVP;unicast;client_port=" + transport.get("client_port")
                        + ";server_port=" + serverPort + "-" + (serverPort + 1) + "\r\nSession: " + id + ";timeout=60\r\n", "");
            }
            case "PLAY":
            case "TEARDOWN": {
                Sender sender;
                synchronized (sessions) {
                    sender = session == null ? null : method.equals("PLAY") ? sessions.get(session) : sessions.remove(session);
                }
                if (sender == null) {
                    return reply(cseq, "454 Session Not Found", "", "");
                }
                if (method.equals("PLAY")) {
                    sender.play();
                } else {
                    sender.close();
                }
                return reply(cseq, "200 OK", "Session: " + session + "\r\n", "");
            }
            default:
                return reply(cseq, "405 Method Not Allowed", "", "");
        }
    }

    private static String reply(String cseq, String status, String headers, String body) {
        return "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers
                + (body.isEmpty() ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n" + body;
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> map = new HashMap<>();
        for (String part : line.split(";")) {
            int equals = part.indexOf('=');
            map.put(equals < 0 ? part.trim() : part.substring(0, equals).trim(), equals < 0 ? "" : part.substring(equals + 1).trim());
        }
        return map;
    }

    static String sdp() {
        Base64.Encoder base64 = Base64.getEncoder();
        return "v=0\r\n"
                + "o=- 0 0 IN IP4 127.0.0.1\r\n"
                + "s=Braneto live\r\n"
                + "c=IN IP4 127.0.0.1\r\n"
                + "t=0 0\r\n"
                + "m=video 0 RTP/AVP 96\r\n"
                + "a=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;profile-level-id=42c01e;sprop-parameter-sets="
                + base64.encodeToString(sps()) + "," + base64.encodeToString(pps()) + "\r\n"
                + "a=framesize:96 " + WIDTH + "-" + HEIGHT + "\r\n"
                + "a=control:track1\r\n";
    }

    // *** RTP

    /** One playing session: a thread that sends frames while the stream command runs. */
    private class Sender {
        final String endpoint;
        final InetSocketAddress client;
        final DatagramSocket socket;
        final int ssrc = random.nextInt();
        int sequence = random.nextInt(0x10000);
        Thread thread;

        Sender(String endpoint, InetSocketAddress client) throws IOException {
            this.endpoint = endpoint;
            this.client = client;
            this.socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        }

        synchronized void play() {
            if (thread != null) {
                return;
            }
            thread = new Thread(() -> {
                try {
                    for (int frame = 0; !stopped && !socket.isClosed() && camera.isStreaming(endpoint); frame++) {
                        // The RTP timestamp starts at 0 for every session, while RFC 3550 says the
                        // initial timestamp should be random; the sequence number and SSRC are
                        // random.
                        int timestamp = frame * (90000 / FPS);
                        List<byte[]> nals = new ArrayList<>();
                        if (frame % FPS == 0) {
                            nals.add(sps());
                            nals.add(pps());
                            nals.add(idrSlice(frame / FPS));
                        } else {
                            nals.add(pSlice(frame % FPS));
                        }
                        for (int i = 0; i < nals.size(); i++) {
                            sendNal(nals.get(i), timestamp, i == nals.size() - 1);
                        }
                        Thread.sleep(1000 / FPS);
                    }
                } catch (IOException | InterruptedException e) {
                    // Torn down.
                }
            }, "stand-in camera RTP");
            thread.setDaemon(true);
            thread.start();
        }

        void close() {
            socket.close();
        }

        /** One NAL unit: as it is when it fits, else FU-A fragments. */
        void sendNal(byte[] nal, int timestamp, boolean lastOfFrame) throws IOException {
            if (nal.length <= MTU) {
                send(nal, 0, nal.length, null, timestamp, lastOfFrame);
                return;
            }
            byte indicator = (byte) ((nal[0] & 0xE0) | 28);
            for (int at = 1; at < nal.length; at += MTU) {
                int length = Math.min(MTU, nal.length - at);
                boolean end = at + length == nal.length;
                byte header = (byte) ((at == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1F));
                send(nal, at, length, new byte[] {indicator, header}, timestamp, lastOfFrame && end);
            }
        }

        void send(byte[] data, int offset, int length, byte[] prefix, int timestamp, boolean marker) throws IOException {
            int prefixLength = prefix == null ? 0 : prefix.length;
            byte[] packet = new byte[12 + prefixLength + length];
            packet[0] = (byte) 0x80;
            packet[1] = (byte) ((marker ? 0x80 : 0) | 96);
            packet[2] = (byte) (sequence >>> 8);
            packet[3] = (byte) sequence;
            sequence = (sequence + 1) & 0xFFFF;
            for (int i = 0; i < 4; i++) {
                packet[4 + i] = (byte) (timestamp >>> (24 - 8 * i));
                packet[8 + i] = (byte) (ssrc >>> (24 - 8 * i));
            }
            if (prefix != null) {
                System.arraycopy(prefix, 0, packet, 12, prefixLength);
            }
            System.arraycopy(data, offset, packet, 12 + prefixLength, length);
            socket.send(new DatagramPacket(packet, packet.length, client));
        }
    }

    // *** H.264 (Baseline, CAVLC, 4:2:0)

    /** Writes RBSP bits, then a NAL unit with emulation prevention. */
    static class Bits {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >>> i) & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int code = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(code);
            return u(length - 1, 0).u(length, code);
        }

        Bits se(int value) {
            return ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }

        byte[] nal(int header) {
            u(1, 1).align();
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(header);
            int zeros = 0;
            for (byte b : bytes.toByteArray()) {
                if (zeros >= 2 && (b & 0xFF) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }

    static byte[] sps() {
        return new Bits().u(8, 66).u(8, 0xC0).u(8, 30)          // Baseline, constraint sets 0 and 1, level 3.0
                .ue(0)                                         // seq_parameter_set_id
                .ue(0)                                         // log2_max_frame_num_minus4: 4 bits
                .ue(2)                                         // pic_order_cnt_type
                .ue(1)                                         // max_num_ref_frames
                .u(1, 0)                                       // gaps_in_frame_num_value_allowed_flag
                .ue(WIDTH / 16 - 1).ue(HEIGHT / 16 - 1)
                .u(1, 1)                                       // frame_mbs_only_flag
                .u(1, 1)                                       // direct_8x8_inference_flag
                .u(1, 0)                                       // frame_cropping_flag
                .u(1, 0)                                       // vui_parameters_present_flag
                .nal(0x67);
    }

    static byte[] pps() {
        return new Bits().ue(0).ue(0)                          // pic_ and seq_parameter_set_id
                .u(1, 0)                                       // CAVLC
                .u(1, 0)                                       // bottom_field_pic_order_in_frame_present_flag
                .ue(0)                                         // num_slice_groups_minus1
                .ue(0).ue(0)                                   // num_ref_idx_l0/l1_default_active_minus1
                .u(1, 0).u(2, 0)                               // no weighted prediction
                .se(0).se(0).se(0)                             // pic_init_qp/qs_minus26, chroma_qp_index_offset
                .u(1, 1)                                       // deblocking_filter_control_present_flag
                .u(1, 0).u(1, 0)                               // constrained_intra_pred, redundant_pic_cnt_present
                .nal(0x68);
    }

    /** A key frame: every macroblock I_PCM, a gradient that moves with idrId. */
    static byte[] idrSlice(int idrId) {
        Bits bits = new Bits().ue(0).ue(7).ue(0)               // first_mb_in_slice, I slice, pps
                .u(4, 0)                                       // frame_num
                .ue(idrId & 1)                                 // idr_pic_id
                .u(1, 0).u(1, 0)                               // no_output_of_prior_pics, long_term_reference
                .se(0)                                         // slice_qp_delta
                .ue(1);                                        // deblocking off
        for (int mb = 0; mb < (WIDTH / 16) * (HEIGHT / 16); mb++) {
            bits.ue(25).align();                               // I_PCM
            int mbX = mb % (WIDTH / 16);
            int mbY = mb / (WIDTH / 16);
            for (int i = 0; i < 256; i++) {
                int x = mbX * 16 + i % 16;
                int y = mbY * 16 + i / 16;
                bits.u(8, 16 + ((x * 2 + y + idrId * 16) % 200));
            }
            for (int i = 0; i < 128; i++) {
                bits.u(8, i < 64 ? 90 + mbX * 8 : 170 - mbY * 8);
            }
        }
        return bits.nal(0x65);
    }

    /** A P frame that repeats the key frame: all macroblocks skipped. */
    static byte[] pSlice(int frameNum) {
        return new Bits().ue(0).ue(5).ue(0)                    // first_mb_in_slice, P slice, pps
                .u(4, frameNum & 15)                           // frame_num
                .u(1, 0)                                       // num_ref_idx_active_override_flag
                .u(1, 0)                                       // ref_pic_list_modification_flag_l0
                .u(1, 0)                                       // adaptive_ref_pic_marking_mode_flag
                .se(0)                                         // slice_qp_delta
                .ue(1)                                         // deblocking off
                .ue((WIDTH / 16) * (HEIGHT / 16))              // mb_skip_run: all
                .nal(0x41);
    }
}
