/*
 * Stand-in for the socket.io client (io.socket), which no registry here serves; the app only builds
 * one from the camera's address and never connects it.
 */
package io.socket;

import java.net.MalformedURLException;
import java.net.URL;

public class SocketIO {

    private final URL url;

    public SocketIO(String url) throws MalformedURLException {
        this.url = new URL(url);
    }
}
