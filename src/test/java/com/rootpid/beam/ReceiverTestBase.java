package com.rootpid.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Starts the receiver as the launcher does, and waits on it as the TV's main thread runs. */
abstract class ReceiverTestBase {
    final Http http = new Http();
    ActivityController<ReceiverActivity> controller;
    ReceiverActivity activity;

    ReceiverActivity start() {
        controller = Robolectric.buildActivity(ReceiverActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void stop() {
        // Tears the activity down in the order a user leaving would. Clearing media3's decoder
        // cache keeps one test's decoder list from carrying into the next.
        controller.pause().stop().destroy();
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** The share's id, as the browser makes it for each share. */
    String id;

    static JSONObject live() throws JSONException {
        return new JSONObject().put("mode", "live");
    }

    /**
     * bufferSeconds 1 is what makes the TV show "Buffering 1 seconds…" in ShareTest.
     */
    static JSONObject buffered() throws JSONException {
        return new JSONObject().put("mode", "buffered").put("bufferedVersion", 2).put("bufferSeconds", 1).put("format", "mp4");
    }

    /** Offers a share as the browser does and sets the TV's answer once /answer has it. */
    BrowserPeer share(JSONObject offer, BrowserPeer browser) throws Exception {
        id = UUID.randomUUID().toString();
        http.post("/offer", offer.put("code", code()).put("id", id).put("sdp", browser.offer()));
        assertEquals(200, http.status);
        JSONObject answer = new JSONObject();
        for (int i = 0; i < 50 && answer.isNull("sdp"); i++) {
            run(100);
            answer = http.post("/answer", new JSONObject().put("code", code()).put("id", id));
        }
        browser.answer(answer.getString("sdp"));
        return browser;
    }

    /** Sends a 2 s fragmented MP4 as the browser's recorder does: binary chunks, each with its timestamp. */
    static void sendMedia(BrowserPeer browser) throws IOException {
        byte[] media;
        try (InputStream input = ReceiverTestBase.class.getResourceAsStream("/media/fragmented.mp4")) {
            media = input.readAllBytes();
        }
        for (int at = 0; at < media.length; at += 4096) {
            int end = Math.min(media.length, at + 4096);
            browser.send(Arrays.copyOfRange(media, at, end), true);
            browser.send(String.valueOf(2000L * end / media.length));
        }
    }

    /**
     * Position is in seconds, as DirectShareTest shows with 1 leading to at least 1000 ms.
     */
    JSONObject direct(MediaSite site, String path, String format, double position) throws Exception {
        id = UUID.randomUUID().toString();
        return http.post("/direct", new JSONObject().put("code", code()).put("id", id).put("url", site.url(path))
                .put("format", format).put("position", position));
    }

    /**
     * Takes the code as an argument so callers can keep asking with a code the TV has since
     * replaced.
     */
    JSONObject directStatus(String code) throws Exception {
        return http.post("/direct-status", new JSONObject().put("code", code).put("id", id));
    }

    /** Polls /direct-status as the browser does until the state is the one given. */
    JSONObject awaitState(String state) throws Exception {
        String code = code();
        JSONObject answer = directStatus(code);
        for (int i = 0; i < 300 && !answer.getString("state").equals(state); i++) {
            assertEquals(answer.toString(), 200, http.status);
            run(100);
            answer = directStatus(code);
        }
        assertEquals(state, answer.getString("state"));
        return answer;
    }

    String code() {
        return activity.signalingServer.controller.pairingCode;
    }

    /** The idle status: the current code and the TV's name, as a free TV shows them. */
    boolean showsCurrentCode() {
        return status().endsWith(code() + "\n" + activity.signalingServer.controller.deviceName);
    }

    String status() {
        return activity.statusView.getText().toString();
    }

    /** Runs the main looper, in step with real time, until the condition holds. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what + "; status: " + status());
            }
            run(10);
        }
    }

    /**
     * Works in 10 ms steps, so run(15) takes two steps and 20 ms. Each step advances the looper's
     * clock 10 ms, then sleeps 10 ms so other threads keep pace.
     */
    void run(long millis) throws InterruptedException {
        for (long at = 0; at < millis; at += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Gives the host the decoders that a TV has in hardware: video passes through, and audio comes
     * out as silence of the configured channel count.
     */
    static void addDecoders() {
        addDecoder("video/avc", new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }
        });
        addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig.Codec() {
            // Holds 1 until onConfigured reads the configured channel count.
            int channels = 1;

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                if (in.hasRemaining()) {
                    // Writes one 1024-sample frame of 16-bit silence per channel: with 2 channels
                    // that is 4096 zero bytes. An empty input buffer yields nothing.
                    out.put(new byte[1024 * channels * 2]);
                }
            }
        });
    }

    /**
     * Registers a host.<mime> codec both in the codec list that media3 queries and in
     * ShadowMediaCodec, which runs it with 65536-byte input and output buffers. Only video
     * advertises a color format (flexible YUV420), and no profile levels are listed.
     */
    private static void addDecoder(String mimeType, ShadowMediaCodec.CodecConfig.Codec codec) {
        String name = "host." + mimeType;
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(mimeType.startsWith("video/")
                                ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null)
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(65536, 65536, codec));
    }
}
