package com.rootpid.beam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        controller.pause().stop().destroy();
        MediaCodecUtil.clearDecoderInfoCache();
    }

    String code() {
        return activity.session.controller.pairingCode;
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
            int channels = 1;

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                if (in.hasRemaining()) {
                    out.put(new byte[1024 * channels * 2]);
                }
            }
        });
    }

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
