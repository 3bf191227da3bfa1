/*
 * Runs, by mode, either an error report for buffered data that could not be stored or the
 * signalling server's accept loop. The loop accepts connections until the server socket closes and
 * hands each one to the server's worker pool. There serve parses a minimal HTTP request and passes
 * its path, without the query, and its JSON body to the controller. It then writes the
 * controller's JSON response, so each connection carries exactly one request and one answer.
 */
package tasks;

import app.fendetix.ShareController;
import app.fendetix.ShareDataChannelObserver;
import app.fendetix.SignalingServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import support.JsonResponse;

/**
 * Tasks chosen by mode: 10 ends a share whose buffered data could not be stored, 12 is the
 * signalling server's accept loop.
 */
public final class Task implements Runnable {
    public final int mode;
    public final Object target;

    public Task(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 10:
                ((ShareDataChannelObserver) this.target).session.showError("The TV could not store the buffered video.");
                return;
            default:
                SignalingServer server = (SignalingServer) this.target;
                // Runs until close() closes the socket, which makes accept() throw.
                while (!server.serverSocket.isClosed()) {
                    Socket socket;
                    try {
                        socket = server.serverSocket.accept();
                    } catch (IOException e) {
                        // A failed accept just retries; the loop condition alone decides when to
                        // stop.
                        continue;
                    }
                    try {
                        server.workers.execute(() -> serve(server.controller, socket));
                    } catch (RejectedExecutionException e) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                return;
        }
    }

    /**
     * Answers one request. The body is read by its Content-Length, up to 64 KiB, and an empty body
     * reads as {}. A request that cannot be read or parsed gets 400.
     */
    private static void serve(ShareController controller, Socket socket) {
        // try-with-resources closes the socket after one answer, whatever happens inside.
        try (Socket connection = socket) {
            // If a client stalls for 10 s, a read throws and the request ends as a 400, or the
            // reply is dropped if the stall happens while writing.
            connection.setSoTimeout(10_000);
            BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
            JsonResponse response;
            try {
                String[] requestLine = SignalingServer.readLine(input).split(" ");
                // The line must be method, target and version separated by single spaces; anything
                // else gets a 400.
                if (requestLine.length != 3) {
                    throw new IOException("Bad request line");
                }
                int length = 0;
                // Headers are read up to the blank line. Only Content-Length is kept, and a
                // repeated header overrides the earlier one. A malformed number throws
                // NumberFormatException, which also becomes a 400.
                for (String header = SignalingServer.readLine(input); !header.isEmpty(); header = SignalingServer.readLine(input)) {
                    int colon = header.indexOf(':');
                    if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                        length = Integer.parseInt(header.substring(colon + 1).trim());
                    }
                }
                // Example: Content-Length 70000 is over 65536 and is refused before any buffer is
                // allocated.
                if (length < 0 || length > 65536) {
                    throw new IOException("Bad request body");
                }
                byte[] body = new byte[length];
                // readFully throws EOFException if the client sends fewer bytes than it announced,
                // which also gets a 400.
                new DataInputStream(input).readFully(body);
                JSONObject json = length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                String path = requestLine[1];
                // Example: /ready?x=1 is routed as /ready.
                int query = path.indexOf('?');
                response = controller.handleRequest(query < 0 ? path : path.substring(0, query), json);
            } catch (IOException | JSONException | NumberFormatException e) {
                response = new JsonResponse(400, ShareController.newJsonObject("Bad request.", "error"));
            }
            SignalingServer.writeJsonResponse(connection.getOutputStream(), response.status, response.body);
        } catch (IOException ignored) {
            // The browser went away; there is nobody left to answer.
        }
    }
}
