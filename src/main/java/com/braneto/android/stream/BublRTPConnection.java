package com.braneto.android.stream;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * A UDP socket on a free local port that receives the RTP packets of one media stream.
 */
public class BublRTPConnection {
    /**
     * How long one wait for a datagram lasts before the thread checks for an interrupt.
     */
    protected static final int RECEIVE_TIMEOUT = 500;

    /**
     * The largest UDP payload.
     */
    protected static final int MAX_PACKET_SIZE = 65507;

    protected DatagramSocket socket;

    public BublRTPConnection() throws IOException {
        this.socket = new DatagramSocket(0);
        this.socket.setSoTimeout(RECEIVE_TIMEOUT);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    /**
     * Waits for the next datagram and returns its bytes. A socket receive can't be interrupted, so
     * it waits in steps of RECEIVE_TIMEOUT and throws InterruptedIOException once the thread is
     * interrupted.
     */
    public byte[] receive() throws IOException {
        byte[] buffer = new byte[MAX_PACKET_SIZE];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (true) {
            try {
                socket.receive(packet);
                return Arrays.copyOf(buffer, packet.getLength());
            } catch (SocketTimeoutException e) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("RTP receive interrupted");
                }
            }
        }
    }

    public void close() {
        socket.close();
    }
}
