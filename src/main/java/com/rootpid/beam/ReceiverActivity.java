/*
 * Builds the TV screen in code, creates one WebRTC factory for the life of the activity, starts
 * the signalling server and then polls its controller every half second on the main looper. Each
 * poll starts a WebRTC share when there is an offer, starts a direct URL playback when there is a
 * URL, or redraws the idle pairing code. A WebRTC share plays in the renderer when live, or in the
 * surface view when buffered. Share state lives in shareSession and mediaReceiver, at most one set
 * at a time, and stopSharing clears both before resetting the views. onDestroy stops polling, ends
 * any share and releases the WebRTC objects.
 */
package com.rootpid.beam;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.fendetix.AudioTrackLogger;
import app.fendetix.BufferedStreamSession;
import app.fendetix.DirectPlaybackSession;
import app.fendetix.PlaybackFileFilter;
import app.fendetix.ReceiverRunnable;
import app.fendetix.ShareController;
import app.fendetix.ShareSdpObserver;
import app.fendetix.ShareSession;
import app.fendetix.SignalingServer;
import app.fendetix.StopShareClickListener;

import java.io.File;
import java.io.IOException;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The TV's screen: shows the pairing code, runs the signalling server and plays the share that the
 * controller accepts.
 */
public class ReceiverActivity extends Activity {
    /**
     * Main-looper handler that runs the poll and the stop-button timeout; it is also handed to
     * direct playback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted once the server starts and re-posted by pollReceiverState every 500 ms.
     */
    public final ReceiverRunnable pollTask = new ReceiverRunnable(this, 1);
    /**
     * Posted 5 s after each key press during a share.
     */
    public final ReceiverRunnable hideStopTask = new ReceiverRunnable(this, 0);
    public SignalingServer signalingServer;
    public DirectPlaybackSession mediaReceiver;
    public ShareSession shareSession;
    public Button stopButton;
    public SurfaceViewRenderer videoRenderer;
    public SurfaceView surfaceView;
    public TextView statusView;
    public EglBase eglBase;
    public JavaAudioDeviceModule audioDeviceModule;
    public PeerConnectionFactory peerConnectionFactory;
    public boolean debuggable;
    /**
     * The pairing code last put on screen, so that a poll only redraws the idle text when the
     * controller's code changes.
     */
    public String shownCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read only here. It decides whether the audio device logs track state, and it is passed
        // to each ShareSession.
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Buffer files still in the cache are deleted before any new share writes; listFiles
        // returns null if the directory cannot be listed.
        File[] leftovers = getCacheDir().listFiles(new PlaybackFileFilter());
        if (leftovers != null) {
            for (File file : leftovers) {
                BufferedStreamSession.deleteBufferFile(file);
            }
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoRenderer = new SurfaceViewRenderer(this);
        surfaceView = new SurfaceView(this);
        statusView = new TextView(this);
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(28);
        statusView.setGravity(Gravity.CENTER);
        stopButton = new Button(this);
        stopButton.setText("Stop sharing");
        stopButton.setOnClickListener(new StopShareClickListener(this));
        // Later children draw on top, so the status text covers both video views and the button
        // sits above everything.
        root.addView(videoRenderer, centered(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(surfaceView, centered(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(statusView, centered(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams buttonParams = centered(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        root.addView(stopButton, buttonParams);
        // Both video views stay hidden until a share picks one, and the button shows only after a
        // key press during a share.
        videoRenderer.setVisibility(View.GONE);
        surfaceView.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        setContentView(root);

        // The library must be initialized before the factory is built. The decoder factory uses
        // eglBase's context so that decoded frames can reach the renderer.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());
        eglBase = EglBase.create();
        JavaAudioDeviceModule.Builder audioBuilder = JavaAudioDeviceModule.builder(this);
        if (debuggable) {
            audioBuilder.setAudioTrackStateCallback(new AudioTrackLogger());
        }
        audioDeviceModule = audioBuilder.createAudioDeviceModule();
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        String name = Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME);
        // A missing or empty device name falls back to the model name, which is passed as both of
        // the server's name arguments.
        String tvName = name == null || name.isEmpty() ? Build.MODEL : name;
        try {
            // On an IOException signalingServer stays null and the poll is never posted, so the
            // error text stays on screen.
            signalingServer = new SignalingServer(metrics.widthPixels, metrics.heightPixels, tvName, tvName);
        } catch (IOException error) {
            showStatus("The TV could not start receiving shares.");
            return;
        }
        showStatus(idleStatus());
        handler.post(pollTask);
    }

    private static FrameLayout.LayoutParams centered(int width, int height) {
        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
    }

    private String idleStatus() {
        ShareController controller = signalingServer.controller;
        // The code is copied under the controller's lock, the same lock the poll and the reset
        // use.
        synchronized (controller) {
            shownCode = controller.pairingCode;
        }
        return "Code " + shownCode + "\n" + controller.deviceName;
    }

    /**
     * Copies the controller's fields in one locked block so they all describe the same moment,
     * then acts on them without holding the lock.
     */
    public void pollReceiverState() {
        ShareController controller = signalingServer.controller;
        String owner;
        String offer;
        String url;
        String code;
        double bufferSeconds;
        String format;
        long startMs;
        synchronized (controller) {
            owner = controller.ownerId;
            offer = controller.offerSdp;
            url = controller.mediaUrl;
            code = controller.pairingCode;
            bufferSeconds = controller.bufferDuration;
            format = controller.mediaFormat;
            startMs = controller.directStartMs;
        }
        // Re-posted first, so every return below keeps polling going.
        handler.postDelayed(pollTask, 500);
        // A share whose id no longer matches the owner was ended or replaced through the
        // controller, so the controller is not reset. For example, after expiry owner is null,
        // shareId.equals(null) is false, and the share stops.
        if (shareSession != null && !shareSession.shareId.equals(owner)
                || mediaReceiver != null && !mediaReceiver.sessionId.equals(owner)) {
            stopSharing("Sharing stopped.", false);
        } else if (shareSession != null || mediaReceiver != null) {
            return;
        } else if (offer != null) {
            // A positive buffer duration picks the surface view for buffered playback; zero or
            // less keeps the WebRTC renderer.
            videoRenderer.setVisibility(bufferSeconds > 0.0 ? View.GONE : View.VISIBLE);
            surfaceView.setVisibility(bufferSeconds > 0.0 ? View.VISIBLE : View.GONE);
            showStatus("Connecting\u2026");
            try {
                shareSession = new ShareSession(controller, peerConnectionFactory, eglBase.getEglBaseContext(),
                        videoRenderer, surfaceView, this, owner, bufferSeconds, format, debuggable);
            } catch (RuntimeException error) {
                // mediaReceiver is null here, so stopAndNotify also resets the controller.
                stopAndNotify("The TV could not start the share.");
                return;
            }
            // Setting the browser's offer as the remote description starts the exchange that
            // AnswerTask continues.
            shareSession.peerConnection.setRemoteDescription(new ShareSdpObserver(shareSession, 0),
                    new SessionDescription(SessionDescription.Type.OFFER, offer));
            // startTimeoutTask runs after 25 s unless the session removes it first.
            handler.postDelayed(shareSession.startTimeoutTask, 25_000);
        } else if (url != null) {
            surfaceView.setVisibility(View.VISIBLE);
            showStatus("Loading\u2026");
            // The direct session shares this handler and reports back through the activity; load
            // starts playback at startMs.
            mediaReceiver = new DirectPlaybackSession(surfaceView, handler, controller, this, owner);
            mediaReceiver.load(url, format, startMs);
        } else if (!code.equals(shownCode)) {
            showStatus(idleStatus());
        }
    }

    public void showStatus(String text) {
        statusView.setText(text);
        statusView.setVisibility(View.VISIBLE);
    }

    public void hideOverlay() {
        statusView.setVisibility(View.GONE);
    }

    /**
     * Fits the shown video view inside the screen, keeping width:height.
     */
    public void setVideoSize(int width, int height) {
        // A zero or negative size would divide by zero or flip the scale, so it is ignored.
        if (width <= 0 || height <= 0) {
            return;
        }
        View video = videoRenderer.getVisibility() == View.VISIBLE ? videoRenderer : surfaceView;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 1920x1080 screen and a 640x480 video give min(3.0, 2.25) = 2.25, so the view
        // becomes 1440x1080, centred with black bars at the sides.
        double scale = Math.min((double) metrics.widthPixels / width, (double) metrics.heightPixels / height);
        video.setLayoutParams(centered((int) Math.round(width * scale), (int) Math.round(height * scale)));
    }

    public void stopSharing(String message, boolean resetController) {
        if (shareSession != null) {
            // Each field is cleared before close, so anything close triggers sees no share and
            // cannot close it twice.
            ShareSession share = shareSession;
            shareSession = null;
            share.close();
        }
        if (mediaReceiver != null) {
            DirectPlaybackSession direct = mediaReceiver;
            mediaReceiver = null;
            direct.close();
        }
        videoRenderer.setVisibility(View.GONE);
        surfaceView.setVisibility(View.GONE);
        handler.removeCallbacks(hideStopTask);
        stopButton.setVisibility(View.GONE);
        // Without a server there is no code to show, which also covers onDestroy after a failed
        // start.
        if (signalingServer == null) {
            return;
        }
        if (resetController) {
            synchronized (signalingServer.controller) {
                signalingServer.controller.reset();
            }
        }
        showStatus(message + "\n\n" + idleStatus());
    }

    /**
     * A direct share has already recorded its end for /direct-status, so its controller is left
     * for the browser to read.
     */
    public void stopAndNotify(String message) {
        stopSharing(message, mediaReceiver == null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys act normally when idle. During a share any key is consumed: it shows and focuses
        // the stop button and restarts the 5-second hide timer.
        if (shareSession == null && mediaReceiver == null) {
            return super.onKeyDown(keyCode, event);
        }
        stopButton.setVisibility(View.VISIBLE);
        stopButton.requestFocus();
        handler.removeCallbacks(hideStopTask);
        handler.postDelayed(hideStopTask, 5000);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Polling stops first so that no poll can start a share during teardown.
        handler.removeCallbacks(pollTask);
        stopSharing("Sharing stopped.", false);
        if (signalingServer != null) {
            signalingServer.close();
        }
        // Released only after sharing stops, because the sessions were built from these objects.
        peerConnectionFactory.dispose();
        audioDeviceModule.release();
        eglBase.release();
        super.onDestroy();
    }
}
