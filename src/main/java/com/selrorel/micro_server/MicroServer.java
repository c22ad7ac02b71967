/*
 * Runs a minimal HTTP/1.1 server on a fixed port. start binds the socket and runs the accept loop
 * in a cached thread pool, handing each accepted socket to its own pool task. handle parses the
 * request line, lets the first matching handler write the answer or writes a 404, and always
 * closes the socket, so each connection carries one request. stop clears running, closes the
 * server socket to break the blocking accept, destroys each handler and interrupts the pool.
 */
package com.selrorel.micro_server;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A small HTTP server: each request goes to the first registered handler whose matches(uri) is
 * true; a request no handler takes gets 404.
 */
public class MicroServer {
    private static final String TAG = "MicroServer";

    private final int port;
    /**
     * Copy-on-write lets register run while request threads iterate. Registration order decides
     * which handler wins when several match.
     */
    private final List<ResUriHandler> resUriHandlers = new CopyOnWriteArrayList<ResUriHandler>();
    private ServerSocket serverSocket;
    private ExecutorService threadPool;
    /**
     * Volatile because the accept loop on a pool thread reads it while start and stop write it.
     */
    private volatile boolean running = false;

    public MicroServer(int port) {
        this.port = port;
    }

    public void register(ResUriHandler handler) {
        resUriHandlers.add(handler);
    }

    /**
     * Opens the port and starts accepting on a thread of its own.
     */
    public synchronized void start() throws IOException {
        // A second start does nothing while the server is running.
        if (running) return;
        serverSocket = new ServerSocket();
        // Lets the port be bound again soon after stop, while old connections are still closing.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        threadPool = Executors.newCachedThreadPool();
        running = true;
        // The accept loop keeps the socket of this start even if the field is later replaced.
        final ServerSocket acceptSocket = serverSocket;
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        final Socket socket = acceptSocket.accept();
                        threadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        });
                    } catch (Exception e) {
                        // The socket was closed by stop(), or the pool refused the request.
                        if (running) Log.w(TAG, "accept failed", e);
                    }
                }
            }
        });
    }

    private void handle(Socket socket) {
        try {
            Request request = Request.parse(socket);
            // A connection that sends no request line gets no answer and is just closed.
            if (request != null) {
                for (ResUriHandler handler : resUriHandlers) {
                    if (handler.matches(request.getUri())) {
                        // The handler writes its own response; return skips the 404, and finally
                        // still closes the socket.
                        handler.handler(request);
                        return;
                    }
                }
                writeNotFound(socket.getOutputStream());
            }
        } catch (IOException e) {
            Log.w(TAG, "request failed", e);
        } finally {
            try {
                // Closing here ends the connection, as the Connection: close header announces.
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Closes the port, destroys the handlers and ends the requests in progress.
     */
    public synchronized void stop() {
        if (!running) return;
        // Cleared before the socket is closed, so the accept exception that the close causes is
        // not logged.
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        for (ResUriHandler handler : resUriHandlers) {
            handler.destroy();
        }
        // shutdownNow interrupts the running tasks. Handlers that loop, such as a file download,
        // stop through the destroy calls made just before.
        threadPool.shutdownNow();
        // the port is free only once the waiting accept has ended
        try {
            // Waits at most one second; stop returns even if tasks are still running after that.
            threadPool.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes the status line, the headers and the blank line; the caller writes any body.
     * Content-Length is always present, and a null contentType leaves out Content-Type. For
     * example, ("200 OK", "text/html", 42) writes HTTP/1.1 200 OK, Content-Type: text/html,
     * Content-Length: 42, Connection: close and an empty line.
     */
    public static void writeHeader(OutputStream out, String status, String contentType, long length)
            throws IOException {
        StringBuilder header = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (contentType != null) {
            header.append("Content-Type: ").append(contentType).append("\r\n");
        }
        header.append("Content-Length: ").append(length).append("\r\n");
        header.append("Connection: close\r\n\r\n");
        out.write(header.toString().getBytes("UTF-8"));
    }

    public static void writeNotFound(OutputStream out) throws IOException {
        writeHeader(out, "404 Not Found", null, 0);
        // Flushed here because no body follows.
        out.flush();
    }
}
