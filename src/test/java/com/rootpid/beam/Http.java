package com.rootpid.beam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The browser extension's side of the signalling API, on this machine's loopback address. */
final class Http {
    /**
     * Overwritten by each post, so read it before the next call.
     */
    int status;

    JSONObject post(String path, String body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
        }
        status = connection.getResponseCode();
        // Replies other than 200 come from the error stream, so error bodies parse too. A reply
        // that is not JSON makes post throw JSONException.
        try (InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        return post(path, body.toString());
    }
}
