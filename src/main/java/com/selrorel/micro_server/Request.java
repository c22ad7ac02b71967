package com.selrorel.micro_server;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * One HTTP request read from a browser's socket; the handler answers on the same socket.
 */
public class Request {
    private String uri;
    private Socket socket;

    /**
     * Reads the request line ("GET /path HTTP/1.1") and skips the header lines up to the blank
     * line. Returns null when the socket gives no request line.
     */
    public static Request parse(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String line = IOStreamUtils.readLine(in);
        if (line == null) return null;
        String[] parts = line.trim().split(" ");
        if (parts.length < 2) return null;
        Request request = new Request();
        request.uri = parts[1];
        request.socket = socket;
        // readLine gives null for the blank line and at the end of the stream.
        while ((line = IOStreamUtils.readLine(in)) != null) {
        }
        return request;
    }

    public String getUri() {
        return uri;
    }

    public Socket getSocket() {
        return socket;
    }
}
