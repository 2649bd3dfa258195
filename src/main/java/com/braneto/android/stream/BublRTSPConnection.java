/*
 * Acts as an RTSP client over one TCP control socket: each request is written by hand in RTSP/1.0
 * form, and each reply is parsed back into HttpCore request and response objects. DESCRIBE yields
 * a BublSDP. SETUP on each media control URI yields a session id, which PLAY, PAUSE, OPTIONS and
 * TEARDOWN then carry in a Session header, so DESCRIBE and SETUP must come before the others. The
 * static playStream drives a full session. It sets up video and optional audio over
 * BublRTPConnection sockets and keeps the sessions alive with a timer. It feeds one MediaCodec per
 * track from its own thread and hands the decoders to the renderer. Its finally block releases
 * everything in a fixed order. Every request sends CSeq 1 and reuses the same lazily opened socket
 * and reader.
 */
package com.braneto.android.stream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;

import bolts.TaskCompletionSource;

import com.braneto.android.renderer.BublViewRenderer;
import com.braneto.android.util.Box;
import com.braneto.android.util.BublUtil;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Each instance owns one control socket and its reader. A request reads its reply right after
 * writing, so two requests in flight at once on the same instance would read each other's
 * responses.
 */
public class BublRTSPConnection {
    /**
     * Delay and period of the OPTIONS keep-alive in milliseconds: the first round fires 15 seconds
     * after setup, then every 15 seconds.
     */
    protected static final int OPTIONS_TIMER_DELAY = 15000;

    protected Uri uri;
    protected String host;
    protected int port;
    protected Socket socket;
    protected BufferedReader socketReader;

    public BublRTSPConnection(Uri uri) {
        if (!uri.getScheme().equals("rtsp"))
            throw new RuntimeException("Unsupported RTSP URI scheme");
        int port = uri.getPort();
        if (port <= 0) {
            port = 8554;
        }
        this.uri = uri;
        this.host = uri.getHost();
        this.port = port;
    }

    /**
     * Opens a socket only when none exists or the previous one was closed, and always rebuilds the
     * reader alongside it so the reader matches the current socket. Reads block for at most 30
     * seconds before failing with a timeout exception.
     */
    protected Socket getSocket() throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            this.socket = new Socket(this.host, this.port);
            this.socket.setSoTimeout(30000);
            this.socketReader = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "UTF-8"));
        }

        return this.socket;
    }

    /**
     * Null until getSocket has run once, which is why sendRequest calls getSocket before fetching
     * the reader.
     */
    protected BufferedReader getSocketReader() {
        return this.socketReader;
    }

    /**
     * Any status other than 200, and any I/O failure, surfaces as HttpException; for I/O failures
     * the original exception is kept as the cause.
     */
    public BublSDP describe() throws HttpException {
        // create and send the RTSP request
        HttpRequest request  = new BasicHttpRequest("DESCRIBE", this.uri.toString());
        request.addHeader("CSeq", "1");
        try {
            HttpResponse response = this.sendRequest(request);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new HttpException(response.getStatusLine().getReasonPhrase());
            }
            HttpEntity entity = response.getEntity();
            // The length comes from the ByteArrayEntity built in sendRequest, so it equals the
            // size of the body array actually held.
            String content = BublUtil.streamString(entity.getContent(), (int)entity.getContentLength());
            entity.consumeContent();
            return new BublSDP(content);
        }
        catch (IOException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }

    public String setup(String controlUri, String transport, Box<HttpResponse> bxResponse) throws HttpException {
        if (controlUri == null)
            throw new HttpException("Expected control value");

        Uri uri;
        if (controlUri.startsWith("rtsp://")) {
            uri = Uri.parse(controlUri);
        }
        else {
            uri = Uri.withAppendedPath(this.uri, controlUri);
        }
        HttpRequest request = new BasicHttpRequest("SETUP", uri.toString());
        request.addHeader("CSeq", "1");
        request.addHeader("Transport", transport);
        try {
            HttpResponse response = this.sendRequest(request);
            if (bxResponse != null)
                bxResponse.value = response;
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new HttpException(response.getStatusLine().getReasonPhrase());
            }
            Header sessionHeader = response.getFirstHeader("Session");
            String session = sessionHeader.getValue();
            int sci = session.indexOf(';');
            if (sci >= 0) {
                session = session.substring(0, sci);
            }
            return session;
        }
        catch (IOException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }

    /**
     * Shared by PLAY, PAUSE, TEARDOWN and OPTIONS. It always targets the base URI rather than a
     * per-track control URI and names the stream only through the Session header. Only the status
     * code is checked, because sendRequest has already consumed any body.
     */
    protected void sendMethod(String method, String session) throws HttpException {
        HttpRequest request = new BasicHttpRequest(method, this.uri.toString());
        request.addHeader("CSeq", "1");
        request.addHeader("Session", session);
        try {
            HttpResponse response = this.sendRequest(request);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new HttpException(response.getStatusLine().getReasonPhrase());
            }
        }
        catch (IOException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }

    /**
     * Closes only a socket that reports connected. A later request reopens a fresh one through
     * getSocket.
     */
    public void close() throws IOException {
        if (this.socket != null && this.socket.isConnected()) {
            this.socket.close();
            this.socket = null;
        }
    }

    public void play(String session) throws HttpException {
        this.sendMethod("PLAY", session);
    }

    public void pause(String session) throws HttpException {
        this.sendMethod("PAUSE", session);
    }

    public void teardown(String session) throws HttpException {
        this.sendMethod("TEARDOWN", session);
    }

    public void options(String session) throws HttpException {
        this.sendMethod("OPTIONS", session);
    }

    /**
     * Requests a port pair starting at the RTP socket's port, so port 5000 asks for
     * client_port=5000-5001. If the server's Transport reply names a server_port, the UDP socket
     * is connected to the server host on the first port of that range. An 8-byte packet whose
     * first byte 0x80 marks RTP version 2 is then sent toward that port before PLAY is issued.
     */
    public String playStream(BublSDP.Media media, BublRTPConnection rtpSocket) throws HttpException {
        // setup media stream
        int localPort = rtpSocket.getPort();
        String mediaTransport = String.format("RTP/AVP;unicast;client_port=%d-%d", localPort, localPort+1);
        Box<HttpResponse> bxResponse = new Box<>();
        String controlUri = media.getAttributeMap().get("control");
        String mediaSession = this.setup(controlUri, mediaTransport, bxResponse);
        // bxResponse.value is set at this point, because setup either stored the response or threw
        // before returning.
        if (bxResponse.value.containsHeader("Transport")) {
            Header transportHeader = bxResponse.value.getLastHeader("Transport");
            Map<String, String> transportAttributes = BublSDP.parseAttributeLine(transportHeader.getValue());
            String transportPort = transportAttributes.get("server_port");
            if (transportPort != null) {
                // Only a dash past the first character splits the range, so "6970-6971" becomes
                // "6970" while a single port stays whole.
                int i = transportPort.indexOf('-');
                if (i > 0)
                    transportPort = transportPort.substring(0, i);
                try {
                    InetAddress srcAddr = InetAddress.getByName(this.uri.getHost());
                    int dstPort = Integer.parseInt(transportPort);
                    rtpSocket.getSocket().connect(srcAddr, dstPort);
                    byte[] rtpBuffer = new byte[8];
                    rtpBuffer[0] = (byte)0x80;
                    DatagramPacket rtpPacket = new DatagramPacket(rtpBuffer, rtpBuffer.length, srcAddr, dstPort);
                    rtpSocket.getSocket().send(rtpPacket);
                }
                catch (Exception e) {
                    throw new HttpException(e.getMessage(), e);
                }
            }
        }

        if (mediaSession == null) {
            throw new HttpException("Unable to create session");
        }

        // start playing
        this.play(mediaSession);

        return mediaSession;
    }

    /**
     * Parses the reply as a status line, then headers up to the first blank line, then a body
     * sized by Content-Length. The returned response always carries a ByteArrayEntity, which is
     * empty when no Content-Length is given.
     */
    public HttpResponse sendRequest(HttpRequest request) throws IOException {
        RequestLine line = request.getRequestLine();

        // connect to stream if necessary
        Socket socket = getSocket();
        OutputStream outputStream = socket.getOutputStream();

        // write request headers to output stream
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        writer.write(String.format("%s %s RTSP/1.0\r\n", line.getMethod(), line.getUri()));
        for (Header header : request.getAllHeaders()) {
            writer.write(String.format("%s: %s\r\n", header.getName(), header.getValue()));
        }
        writer.write("\r\n");
        writer.flush();

        // get reader for response headers
        BufferedReader reader = this.getSocketReader();

        // read first line of response
        String firstLine = reader.readLine();
        // Splits into at most three parts so a reason phrase with spaces stays whole: "RTSP/1.0
        // 454 Session Not Found" gives code 454 and reason "Session Not Found". End of stream or a
        // shorter line raises IOException.
        String[] components = firstLine == null ? null : firstLine.split("[ \\t]", 3);
        if (components == null || components.length < 3) {
            throw new IOException("Unexpected RTSP status line");
        }

        // create HTTP response object from first line
        int statusCode = Integer.parseInt(components[1]);
        HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("RTSP", 1, 0), statusCode, components[2]));

        // parse all response headers
        String headerLine;
        // Lines without a colon are skipped, and values are trimmed, so "Session: 1234" stores
        // "1234".
        while ((headerLine = reader.readLine()) != null && headerLine.length() > 0) {
            int i = headerLine.indexOf(':');
            if (i < 0) {
                continue;
            }
            response.addHeader(
                    headerLine.substring(0, i),
                    headerLine.substring(i+1).trim()
            );
        }

        // create an entity if necessary
        int contentLength = 0;
        // If the header repeats, the last Content-Length wins.
        if (response.containsHeader("Content-Length")) {
            Header contentLengthHeader = response.getLastHeader("Content-Length");
            contentLength = Integer.parseInt(contentLengthHeader.getValue());
        }
        InputStream inputStream = null;
        // The body is read through the same buffered reader as the headers, because that reader
        // may already hold body characters in its buffer. Those characters are encoded back into
        // UTF-8 bytes.
        if (contentLength > 0) {
            inputStream = new ReaderInputStream(reader, "UTF-8");
        }
        // Negative lengths and bodies of 4096 bytes or more are refused. With a length of 0 the
        // read loop below never runs, so the stream left null is not touched.
        if (contentLength < 0 || contentLength >= 4 * 1024) {
            throw new IOException("Response size unsupported");
        }
        byte[] body = new byte[contentLength];
        int pos = 0;
        int len;
        // Reads until the declared length is filled or the stream ends; a body that ends early
        // leaves the rest of the array as zeros.
        while (pos < contentLength && (len = inputStream.read(body, pos, body.length - pos)) >= 0) {
            pos += len;
        }
        response.setEntity(new ByteArrayEntity(body));

        return response;
    }

    /**
     * Blocks the calling thread until the media threads end. A missing video track is an error,
     * while a missing audio track only disables audio. Cleanup in finally runs in order: renderer,
     * decoders, keep-alive timer, RTP sockets, then TEARDOWN and closing the control socket.
     */
    public static void playStream(String uriString, BublViewRenderer renderer, TaskCompletionSource started) throws IOException, HttpException {
        BublRTSPConnection rtspSocket = null;
        MediaCodec videoDecoder = null;
        MediaCodec audioDecoder = null;
        String videoSession = null;
        String audioSession = null;
        BublRTPConnection videoSocket = null;
        BublRTPConnection audioSocket = null;
        Timer optionsTimer = null;

        try {
            // create a timer to send OPTIONS requests
            optionsTimer = new Timer();

            // create video and audio decoder instances
            videoDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // The AAC decoder is created before the SDP is read, so it exists even for streams
            // without an audio track.
            audioDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

            // create socket for communicating with the RTSP server
            Uri uri = Uri.parse(uriString);
            rtspSocket = new BublRTSPConnection(uri);

            // send DESCRIBE request to the stream
            BublSDP sdp = rtspSocket.describe();
            BublSDP.Media videoMedia = sdp.findMedia("video");
            BublSDP.Media audioMedia = sdp.findMedia("audio");
            if (videoMedia == null) {
                throw new HttpException("Unable to find video stream");
            }

            // create sockets for receiving video and audio streams
            videoSocket = new BublRTPConnection();
            audioSocket = new BublRTPConnection();

            // get the media formats
            MediaFormat videoFormat = videoMedia.generateMediaFormat();
            MediaFormat audioFormat = audioMedia == null ? null : audioMedia.generateMediaFormat();

            // set up video and audio streams
            videoSession = rtspSocket.playStream(videoMedia, videoSocket);
            // Audio is set up only after video is already playing, and only when the SDP has an
            // audio track. Otherwise audioSession stays null, which skips the audio OPTIONS and
            // TEARDOWN.
            audioSession = audioFormat == null ? null : rtspSocket.playStream(audioMedia, audioSocket);

            // schedule a task to send OPTIONS requests at regular intervals to prevent the session from timing out
            final String fVideoSession = videoSession;
            final String fAudioSession = audioSession;
            final BublRTSPConnection fRtspSocket = rtspSocket;
            optionsTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (fVideoSession != null)
                            fRtspSocket.options(fVideoSession);
                        if (fAudioSession != null)
                            fRtspSocket.options(fAudioSession);
                    }
                    catch (HttpException e) {
                        // A failed keep-alive is only logged, so the timer keeps running and later
                        // rounds still fire.
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            }, OPTIONS_TIMER_DELAY, OPTIONS_TIMER_DELAY);

            final BublRTPConnection fVideoSocket = videoSocket;
            final BublRTPConnection fAudioSocket = audioSocket;

            // create queues for incoming video and audio packets
            final BublRTPQueue videoQueue = new BublRTPQueue();
            final BublRTPQueue audioQueue = new BublRTPQueue();

            // create video and audio threads
            final MediaCodec fVideoDecoder = videoDecoder;
            final MediaCodec fAudioDecoder = audioDecoder;

            // Video frames are decoded directly onto the renderer's SurfaceTexture through this
            // Surface.
            Surface surface = new Surface(renderer.getSurfaceTexture());

            Thread videoThread = new Thread(() -> {
                playVideoStream(fVideoSocket, videoQueue, fVideoDecoder, videoFormat, videoMedia, surface);
            });
            // The audio thread object is always built but is started only when an audio format
            // exists.
            Thread audioThread = new Thread(() -> {
                playAudioStream(fAudioSocket, audioQueue, fAudioDecoder, audioFormat, audioMedia);
            });

            // start the video and audio threads
            videoThread.start();
            if (audioFormat != null) {
                audioThread.start();
            }

            // start playing
            renderer.startDecoding(
                    fVideoDecoder,
                    videoQueue,
                    (audioFormat == null ? null : fAudioDecoder),
                    audioQueue,
                    audioFormat,
                    started
            );

            // wait until the video and audio playback threads exit before freeing resources
            while (videoThread.isAlive() || (audioFormat != null && audioThread.isAlive())) {
                try {
                    videoThread.join();
                    if (audioFormat != null) {
                        audioThread.join();
                    }
                }
                catch (InterruptedException e) {
                    videoThread.interrupt();
                    audioThread.interrupt();
                }
            }
        }
        finally {
            try {
                // An interrupt while stopping the renderer is swallowed so the remaining cleanup
                // still runs.
                renderer.stopDecoding();
            }
            catch (InterruptedException e) {
                // just forget it
            }

            // release video & audio decoder resources
            if (videoDecoder != null) {
                videoDecoder.stop();
                videoDecoder.release();
            }
            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder.release();
            }

            // release timer resource
            if (optionsTimer != null) {
                optionsTimer.cancel();
            }

            // release video & audio stream sockets
            if (videoSocket != null) {
                videoSocket.close();
            }
            if (audioSocket != null) {
                audioSocket.close();
            }

            // release RTSP socket
            if (rtspSocket != null) {
                // TEARDOWN goes out on the same control socket used for setup, once per session
                // that was created.
                if (videoSession != null) {
                    rtspSocket.teardown(videoSession);
                }
                if (audioSession != null) {
                    rtspSocket.teardown(audioSession);
                }
                rtspSocket.close();
            }
        }
    }

    /**
     * Configures the AAC decoder without a surface, then dequeues packets until this thread is
     * interrupted. Each RTP payload is unpacked by the track's LATM state into a frame, which is
     * copied into a free decoder input buffer. Empty packets and empty frames are skipped. If no
     * buffer frees up within one second, the frame is dropped and the next packet is taken. Codec
     * calls are synchronized on the decoder because the renderer also receives it.
     */
    protected static void playAudioStream(
            BublRTPConnection rtpSocket,
            BublRTPQueue packetQueue,
            MediaCodec decoder,
            MediaFormat decoderFormat,
            BublSDP.Media audioMedia) {
        // start the decoder
        synchronized (decoder) {
            decoder.configure(decoderFormat, null, null, 0);
            decoder.start();
        }

        LATM latm = audioMedia.latm();

        // Fetched once after start and indexed by the value dequeueInputBuffer returns.
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();

        // interrupt this thread when the packet thread exits
        Thread waitThread = Thread.currentThread();
        // The queue's thread is given the RTP socket and a callback that interrupts this decoding
        // thread, so the loop below ends once that callback runs.
        Thread packetThread = packetQueue.thread(rtpSocket, (Boolean status) -> {
            waitThread.interrupt();
        });
        packetThread.start();

        while (!Thread.interrupted()) {
            BublRTPPacket packet = packetQueue.dequeuePacket();
            ByteBuffer packetBuffer;
            byte[] buffer = (
                    packet == null || packet.getPayloadLength() <= 0 ?
                            null :
                            latm.audioMuxElement(new LATM.Bitstream(packet.getPayload()))
            );
            if (buffer != null && buffer.length > 0) {
                synchronized (decoder) {
                    int inputBufferIndex = decoder.dequeueInputBuffer(1000000);
                    if (inputBufferIndex < 0) {
                        continue;
                    }
                    packetBuffer = inputBuffers[inputBufferIndex];
                    packetBuffer.clear();

                    packetBuffer.put(buffer);
                    // RTP timestamps here run on a 90 kHz clock, so ticks * 100 / 9 gives
                    // microseconds, which is what MediaCodec expects. For example, 90000 ticks
                    // becomes 1000000 µs (one second). The 32-bit timestamp is unsigned, so it is
                    // widened to long before the multiplication. Integer division truncates the result.
                    decoder.queueInputBuffer(inputBufferIndex, 0, packetBuffer.position(), (packet.getTimestamp() & 0xFFFFFFFFL) * 100 / 9, 0);
                }
            }
        }
        // The packet thread is stopped and joined before returning; an interrupt during the join
        // is ignored.
        packetThread.interrupt();
        try {
            packetThread.join();
        }
        catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Configures the H.264 decoder to render onto the surface, then passes the codec and its input
     * buffers to the track's configureCodec. It then feeds demuxed packets, each prefixed with a
     * four-byte start code, until this thread is interrupted.
     */
    protected static void playVideoStream(
            BublRTPConnection rtpSocket,
            BublRTPQueue packetQueue,
            MediaCodec decoder,
            MediaFormat decoderFormat,
            BublSDP.Media videoMedia,
            Surface surface) {
        // start the decoder
        synchronized (decoder) {
            decoder.configure(decoderFormat, surface, null, 0);
            decoder.start();
        }

        // create the H.264 demuxer
        BublH264Demuxer demuxer = new BublH264Demuxer();

        // initialize the decoder
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        synchronized (decoder) {
            videoMedia.configureCodec(decoder, inputBuffers);
        }

        // interrupt this thread when the packet thread exits
        Thread waitThread = Thread.currentThread();
        Thread packetThread = packetQueue.thread(rtpSocket, (Boolean status) -> {
            waitThread.interrupt();
        });
        packetThread.start();

        // process incoming packets
        while (!Thread.interrupted()) {
            // get an RTP packet
            BublRTPPacket packet = packetQueue.dequeuePacket();
            ByteBuffer packetBuffer;
            // retry until the packet has been handed to the decoder
            while (packet != null && packet.getPayloadLength() > 0) {
                // process the packet via the demuxer
                BublRTPPacket demuxedPacket = demuxer.process(packet);

                // place the packet in the decoder queue
                if (demuxedPacket != null && demuxedPacket.getPayloadLength() > 0) {
                    synchronized (decoder) {
                        int inputBufferIndex = decoder.dequeueInputBuffer(1000000);
                        if (inputBufferIndex < 0) {
                            continue;
                        }
                        packetBuffer = inputBuffers[inputBufferIndex];
                        packetBuffer.clear();

                        // Annex B start code
                        byte[] payload = new byte[] { 0, 0, 0, 1 };
                        packetBuffer.put(payload);
                        packetBuffer.put(demuxedPacket.getPayload());
                        // The size is the buffer position after both puts: four start-code bytes
                        // plus the payload, so a 1200-byte payload queues 1204 bytes.
                        decoder.queueInputBuffer(inputBufferIndex, 0, packetBuffer.position(), (demuxedPacket.getTimestamp() & 0xFFFFFFFFL) * 100 / 9, 0);
                    }
                }

                break;
            }
        }
        // The packet thread is stopped and joined before returning, as in the audio path.
        packetThread.interrupt();
        try {
            packetThread.join();
        }
        catch (InterruptedException e) {
            // ignore
        }
    }
}
