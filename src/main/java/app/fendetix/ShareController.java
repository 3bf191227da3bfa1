/*
 * Holds the one share a TV receiver can accept at a time and answers signaling requests against
 * it. handleRequest is the entry point. It expires idle sessions and checks the four-digit pairing
 * code with escalating lockouts. It then dispatches by path to claim the share for an owner id (by
 * direct media URL or by WebRTC offer), report status, return the answer SDP, stop, or describe
 * capabilities. The first valid claim sets ownerId, and later claims get 409 until reset.
 * handleRequest and setShareState lock this instance, and ShareSession locks the same monitor when
 * it publishes the answer.
 */
package app.fendetix;

import android.os.SystemClock;

import support.JsonResponse;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareController {
    public final SecureRandom random = new SecureRandom();
    public final String sessionName;
    public final String deviceName;
    public final int displayWidth;
    public final int displayHeight;
    /**
     * Four-digit code the client must send as "code"; it is replaced on every reset.
     */
    public String pairingCode;
    /**
     * Id of the client that claimed the share; null means the TV is free and /ready advertises
     * capabilities.
     */
    public String ownerId;
    public String offerSdp;
    public String answerSdp;
    /**
     * Buffer length in seconds from a buffered offer; it stays 0.0 for live offers and direct
     * shares.
     */
    public double bufferDuration;
    public String mediaFormat;
    public String mediaUrl;
    /**
     * Direct start position in milliseconds, taken from the request's "position" in seconds.
     */
    public long directStartMs;
    /**
     * Set to "loading" when a direct share is claimed, then replaced through setShareState.
     */
    public String shareState;
    /**
     * A non-null value marks a finished direct share; the owner's next status poll returns it and
     * then resets.
     */
    public String stateMessage;
    /**
     * elapsedRealtime stamp that starts the 18-second idle expiry checked at the top of
     * handleRequest.
     */
    public long lastActivity;
    /**
     * Wrong codes since the last reset; five of them while unclaimed trigger a lockout.
     */
    public int wrongCodeCount;
    /**
     * Number of lockouts in a row, which sets the lockout length; a correct code sets it back to
     * 0.
     */
    public int lockoutLevel;
    /**
     * elapsedRealtime deadline before which every request except /hello gets 429.
     */
    public long lockoutUntil;

    public ShareController(int width, int height, String sessionName, String deviceName) {
        this.sessionName = sessionName;
        this.deviceName = deviceName;
        displayWidth = width;
        displayHeight = height;
        // reset also creates the first pairing code.
        reset();
    }

    /**
     * The value comes before the field name here, the reverse of putJson's argument order.
     */
    public static JSONObject newJsonObject(Object value, String field) {
        return putJson(new JSONObject(), field, value);
    }

    /**
     * Maps null to JSONObject.NULL so the field is written as JSON null instead of being dropped,
     * and rethrows JSONException unchecked.
     */
    public static JSONObject putJson(JSONObject json, String field, Object value) {
        try {
            return json.put(field, value == null ? JSONObject.NULL : value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Only the owner of a direct share that still has a mediaUrl can update it; a non-null message
     * ends the share by clearing mediaUrl, so later calls are ignored.
     */
    public synchronized void setShareState(String sessionId, String state, String message) {
        if (!sessionId.equals(ownerId) || mediaUrl == null) {
            return;
        }
        shareState = state;
        stateMessage = message;
        if (message != null) {
            mediaUrl = null;
            // Starts the idle clock, so an unread final state is dropped by the next request more
            // than 18 s later.
            lastActivity = SystemClock.elapsedRealtime();
        }
    }

    /**
     * lastActivity, lockoutLevel and lockoutUntil are left alone, so a lockout survives the reset
     * that follows it.
     */
    public void reset() {
        // Zero-padded, so codes run from 0000 to 9999, e.g. 42 becomes "0042".
        pairingCode = String.format(Locale.ROOT, "%04d", random.nextInt(10_000));
        ownerId = null;
        offerSdp = null;
        answerSdp = null;
        bufferDuration = 0.0;
        mediaFormat = null;
        mediaUrl = null;
        directStartMs = 0;
        shareState = null;
        stateMessage = null;
        wrongCodeCount = 0;
    }

    public synchronized JsonResponse handleRequest(String path, JSONObject json) {
        // Only a pending offer or a finished direct share expires; a direct share that is still
        // loading or playing has neither set, and an answered WebRTC share has offerSdp cleared.
        if ((offerSdp != null || stateMessage != null) && SystemClock.elapsedRealtime() - lastActivity > 18_000) {
            reset();
        }
        // /hello needs no code and is answered even during a lockout.
        if (path.equals("/hello")) {
            return new JsonResponse(200, putJson(newJsonObject("beam", "app"), "name", deviceName));
        }
        long now = SystemClock.elapsedRealtime();
        if (now < lockoutUntil) {
            // Rounds up to whole seconds, e.g. 1,001 ms left gives 2.
            long remaining = (lockoutUntil - now + 999) / 1000;
            return new JsonResponse(429, newJsonObject("Too many wrong codes. Try again in "
                    + remaining + " seconds with the new code on the TV.", "error"));
        }
        // MessageDigest.isEqual compares without stopping at the first differing byte; a missing
        // code is read as "" and never matches.
        byte[] expected = pairingCode.getBytes(StandardCharsets.UTF_8);
        byte[] candidate = json.optString("code").getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, candidate)) {
            wrongCodeCount++;
            // Lockouts apply only while unclaimed. Lengths for levels 0 to 5 are 30, 60, 120, 240,
            // 480 s, then 900 s because 30,000 << 5 = 960,000 is capped; reset then issues a new
            // code.
            if (wrongCodeCount >= 5 && ownerId == null) {
                lockoutUntil = now + Math.min(30_000L << Math.min(lockoutLevel, 5), 900_000L);
                lockoutLevel++;
                reset();
            }
            return new JsonResponse(403,
                    newJsonObject("Check the code currently displayed on the TV.", "error"));
        }
        // A correct code clears the escalation but not wrongCodeCount.
        lockoutLevel = 0;
        String owner = json.optString("id");
        int action;
        // Paths are checked only after the code, so an unknown path without a valid code gets 403
        // rather than 404.
        switch (path) {
            case "/direct":
                action = 1;
                break;
            case "/direct-status":
                action = 2;
                break;
            case "/offer":
                action = 3;
                break;
            case "/answer":
                action = 4;
                break;
            case "/stop":
                action = 5;
                break;
            case "/ready":
                action = 0;
                break;
            default:
                action = -1;
                break;
        }
        switch (action) {
            case 1: {
                String rawUrl = json.optString("url");
                String format = json.optString("format");
                double startTime = json.optDouble("position", 0);
                boolean safe = false;
                // The owner must be 36 characters of lowercase hex and hyphens, and the URL is
                // capped at 8192 characters before parsing.
                if (owner.matches("[a-f0-9-]{36}") && rawUrl.length() <= 8192) {
                    try {
                        // URI.create throws IllegalArgumentException on bad syntax, which leaves
                        // safe false; only https with a host and no user info or fragment passes.
                        URI uri = URI.create(rawUrl);
                        safe = "https".equals(uri.getScheme())
                                && uri.getHost() != null
                                && uri.getRawUserInfo() == null
                                && uri.getRawFragment() == null;
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                boolean supportedFormat = format.equals("hls") || format.equals("dash") || format.equals("progressive");
                // The position must be finite, not negative, and small enough that position × 1000
                // fits in a long.
                if (!safe || !supportedFormat || !Double.isFinite(startTime) || startTime < 0
                        || startTime >= Long.MAX_VALUE / 1000.0) {
                    return invalid("Invalid direct media source.");
                }
                // A valid claim on an already claimed share, even from the same owner, falls
                // through to the 409 at the end.
                if (ownerId != null) {
                    break;
                }
                ownerId = owner;
                mediaUrl = rawUrl;
                mediaFormat = format;
                // E.g. a position of 12.5 s gives 12500 ms.
                directStartMs = (long) (startTime * 1000);
                shareState = "loading";
                return new JsonResponse(200, newJsonObject(Boolean.TRUE, "accepted"));
            }
            case 2:
                // Only the owner may poll. Once a message is present it is returned once and the
                // share is reset, so the next poll gets 409.
                if (owner.equals(ownerId) && shareState != null) {
                    JSONObject response = putJson(newJsonObject(shareState, "state"), "message", stateMessage);
                    if (stateMessage != null) {
                        reset();
                    }
                    return new JsonResponse(200, response);
                }
                break;
            case 3: {
                String sdp = json.optString("sdp");
                if (!owner.matches("[a-f0-9-]{36}") || !sdp.startsWith("v=0")) {
                    return invalid("Invalid media offer.");
                }
                String requestedMode = json.optString("mode");
                String format = "";
                double duration = 0.0;
                // Only "live" and "buffered" are accepted; live leaves format empty and duration
                // 0.0.
                if (!requestedMode.equals("live") && !requestedMode.equals("buffered")) {
                    return invalid("Update Beam in your browser.");
                }
                if (requestedMode.equals("buffered")) {
                    // optInt gives 0 when the field is absent, so older clients are turned away.
                    if (json.optInt("bufferedVersion") != 2) {
                        return invalid("Update Beam in your browser.");
                    }
                    Object rawDuration = json.opt("bufferSeconds");
                    // Only a JSON number counts; a string such as "5" leaves duration at 0.0 and
                    // is rejected below.
                    if (rawDuration instanceof Number) {
                        duration = ((Number) rawDuration).doubleValue();
                    }
                    format = json.optString("format");
                    if (!Double.isFinite(duration) || duration <= 0) {
                        return invalid("Enter a buffer duration greater than zero.");
                    }
                    if (!format.equals("mp4") && !format.equals("webm")) {
                        return invalid("Invalid buffered video format.");
                    }
                }
                if (ownerId != null) {
                    break;
                }
                ownerId = owner;
                offerSdp = sdp;
                bufferDuration = duration;
                mediaFormat = format;
                // If the answer is not published within 18 s, the next request after that resets
                // the pending offer.
                lastActivity = SystemClock.elapsedRealtime();
                return new JsonResponse(200, newJsonObject(Boolean.TRUE, "accepted"));
            }
            case 4:
                // answerSdp stays null until the session publishes it, so the owner polls and gets
                // {"sdp":null} meanwhile.
                if (owner.equals(ownerId)) {
                    return new JsonResponse(200, newJsonObject(answerSdp, "sdp"));
                }
                break;
            case 5:
                if (owner.equals(ownerId)) {
                    reset();
                    return new JsonResponse(200, newJsonObject(Boolean.TRUE, "stopped"));
                }
                break;
            case 0:
                // Capabilities are sent only while no share is claimed.
                if (ownerId == null) {
                    JSONObject response = putJson(newJsonObject(4, "protocol"), "buffered", Boolean.TRUE);
                    putJson(response, "bufferedVersion", 2);
                    putJson(response, "directVersion", 1);
                    putJson(response, "displayWidth", displayWidth);
                    putJson(response, "displayHeight", displayHeight);
                    return new JsonResponse(200, response);
                }
                break;
            default:
                return new JsonResponse(404, newJsonObject("Unknown request.", "error"));
        }
        // Reached by valid requests that the current owner or state does not allow.
        return new JsonResponse(409, newJsonObject("The TV already has a share or this session ended.", "error"));
    }

    private static JsonResponse invalid(String message) {
        return new JsonResponse(400, newJsonObject(message, "error"));
    }
}
