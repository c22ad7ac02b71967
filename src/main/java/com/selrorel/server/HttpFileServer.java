/*
 * Serves a single file over HTTP to any client that connects. start binds a ServerSocket with
 * address reuse and runs an accept thread that gives each connection its own thread running
 * answer. stop closes the socket, which ends the accept loop, and then waits up to a second for
 * that thread. answer reads the request line and skips the headers, writes one response (405, 404,
 * or 200 with the file's bytes), and closes the connection. mServerSocket doubles as the running
 * flag, and start and stop are both synchronized on the server.
 */
package com.selrorel.server;

import com.selrorel.tools.MimeUtils;
import com.selrorel.tools.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A small HTTP server that answers every GET, whatever its path, with the one file it was given
 * (the invite screen serves the app's own package, for a friend to download in a browser).
 */
public class HttpFileServer {

    private final int mPort;
    private final String mPath;
    /**
     * Non-null from a successful start until stop; start and stop test it to decide whether there
     * is anything to do.
     */
    private ServerSocket mServerSocket;
    private Thread mAcceptThread;

    public HttpFileServer(int port, String path) {
        mPort = port;
        mPath = path;
    }

    /**
     * Listens on the port until stop. Starting a running server does nothing.
     */
    public synchronized void start() throws IOException {
        if (mServerSocket != null) {
            return;
        }
        // The socket is created unbound so that address reuse can be set before bind, which it
        // must be to apply; this lets a restart right after stop bind the same port.
        final ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(mPort));
        mServerSocket = serverSocket;
        mAcceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop tests the local serverSocket rather than mServerSocket, so it ends when
                // this socket closes even after stop has set the field to null or a later start
                // has made another socket.
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                answer(socket);
                            }
                        }, "HttpFileServer-client").start();
                    } catch (IOException e) {
                        // closed by stop
                    }
                }
            }
        }, "HttpFileServer");
        mAcceptThread.start();
    }

    public synchronized void stop() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mServerSocket = null;
            // the port is free only once the waiting accept has ended
            try {
                // Waits at most one second, so stop never blocks its caller for long; an interrupt
                // received while waiting is restored on the thread instead of being lost.
                mAcceptThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void answer(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            // the headers are read and not needed
            String line = requestLine;
            // An empty line ends the headers, and null means the client closed the stream first;
            // both stop the skipping.
            while (line != null && line.length() > 0) {
                line = readLine(in);
            }
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            File file = new File(mPath);
            // A null request line means the client sent nothing, and it also gets the 405.
            if (requestLine == null || !requestLine.startsWith("GET ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            } else if (!file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            } else {
                // The content type comes from the file's extension through MimeUtils, with
                // octet-stream for unknown ones; for example, app.apk gives the Android package
                // type.
                String mime = MimeUtils.guessMimeTypeFromExtension(Utils.getExtension(file.getName()));
                String header = "HTTP/1.1 200 OK\r\n"
                        + "Content-Type: " + (mime == null ? "application/octet-stream" : mime) + "\r\n"
                        + "Content-Length: " + file.length() + "\r\n"
                        + "Content-Disposition: attachment; filename=\"" + file.getName() + "\"\r\n"
                        + "Connection: close\r\n\r\n";
                out.write(header.getBytes("UTF-8"));
                FileInputStream fis = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = fis.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                } finally {
                    fis.close();
                }
            }
            // The buffered stream is flushed before the socket is closed in finally, or the tail
            // of the response could be lost.
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads one byte at a time, so no byte past the line is taken from the stream, and casts each
     * byte to a char as ASCII request lines need. "GET / HTTP/1.1\r\n" gives "GET / HTTP/1.1", a
     * blank line gives "", and null is returned only when the stream ends before any byte of the
     * line.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }
}
