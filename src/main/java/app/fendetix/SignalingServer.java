/*
 * Runs a minimal HTTP/1.1 signaling server. The constructor creates the ShareController that holds
 * the share state, binds port 8765 on all interfaces and starts Task 12 on a thread named
 * "tv-signaling". A bounded pool of 2 to 4 worker threads with an 8-slot queue is available for
 * request work. readLine reads one CRLF-terminated request or header line, and writeJsonResponse
 * writes a JSON reply with Connection: close, so each connection carries one request.
 */
package app.fendetix;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tasks.Task;
import org.json.JSONObject;

/**
 * Plain HTTP signaling server on port 8765 that answers with JSON.
 */
public final class SignalingServer implements AutoCloseable {
    public final ShareController controller;
    public final ServerSocket serverSocket = new ServerSocket();
    /**
     * Extra threads beyond 2 start only when the 8-slot queue is full, and idle extra threads end
     * after 20 s; with 4 busy threads and a full queue, execute throws RejectedExecutionException
     * under the default policy.
     */
    public final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            2, 4, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));

    public SignalingServer(int displayWidth, int displayHeight, String sessionName, String deviceName)
            throws IOException {
        controller = new ShareController(displayWidth, displayHeight, sessionName, deviceName);
        // Must be set before bind to take effect; it lets the port be bound again soon after a
        // previous socket on it closed.
        serverSocket.setReuseAddress(true);
        try {
            // The server binds on every interface on port 8765.
            serverSocket.bind(new InetSocketAddress(8765));
        } catch (IOException error) {
            // A failed bind closes the socket and starts no thread.
            serverSocket.close();
            throw error;
        }
        new Thread(new Task(12, this), "tv-signaling").start();
    }

    /**
     * Reads byte by byte and requires CRLF: a bare LF or a CR not followed by LF throws, end of
     * stream throws EOFException, and a 4096th byte before the CR throws "Line too long". E.g.
     * "GET / HTTP/1.1\r\n" returns "GET / HTTP/1.1".
     */
    public static String readLine(BufferedInputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (line.size() < 4096) {
            int value = input.read();
            if (value < 0) {
                throw new EOFException();
            }
            if (value == '\r') {
                if (input.read() != '\n') {
                    throw new IOException("Bad line ending");
                }
                return line.toString("US-ASCII");
            }
            if (value == '\n') {
                throw new IOException("Bad line ending");
            }
            line.write(value);
        }
        throw new IOException("Line too long");
    }

    public static void writeJsonResponse(OutputStream output, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        // Only 200 gets the reason phrase OK; any other status, e.g. 409, is sent as Error.
        String reason = status == 200 ? "OK" : "Error";
        StringBuilder headers = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
                .append("Content-Type: application/json\r\n")
                .append("Cache-Control: no-store\r\n")
                .append("X-Content-Type-Options: nosniff\r\n")
                .append("Connection: close\r\n")
                .append("Content-Length: ").append(body.length).append("\r\n\r\n");
        output.write(headers.toString().getBytes(StandardCharsets.US_ASCII));
        output.write(body);
        output.flush();
    }

    @Override
    public void close() {
        try {
            // Closing the socket makes a blocked accept on it throw; shutdown then lets queued
            // work finish but takes no new tasks.
            serverSocket.close();
        } catch (IOException ignored) {
        }
        workers.shutdown();
    }
}
