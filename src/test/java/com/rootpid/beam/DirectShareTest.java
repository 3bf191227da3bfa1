package com.rootpid.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: a media URL played directly, from POST /direct to its end and a free TV. */
@RunWith(RobolectricTestRunner.class)
public class DirectShareTest extends ReceiverTestBase {
    private HttpsServer site;
    private String id;

    /** A site on this machine's loopback address, with a key made here that this JVM trusts. */
    @Before
    public void serveMedia() throws Exception {
        File keys = File.createTempFile("site", ".p12");
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "site", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) {
            store.load(input, "secret".toCharArray());
        }
        keys.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        site = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(tls));
        site.createContext("/", exchange -> {
            try (InputStream input = getClass().getResourceAsStream("/media" + exchange.getRequestURI().getPath())) {
                byte[] body = input == null ? new byte[0] : input.readAllBytes();
                exchange.sendResponseHeaders(input == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        site.start();
        addDecoders();
        start();
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    private JSONObject direct(String path, String format, double position) throws Exception {
        id = UUID.randomUUID().toString();
        String url = "https://127.0.0.1:" + site.getAddress().getPort() + path;
        return http.post("/direct", new JSONObject().put("code", code()).put("id", id).put("url", url)
                .put("format", format).put("position", position));
    }

    private JSONObject status(String code) throws Exception {
        return http.post("/direct-status", new JSONObject().put("code", code).put("id", id));
    }

    /** Polls /direct-status as the browser does until the state is the one given. */
    private JSONObject awaitState(String state) throws Exception {
        String code = code();
        JSONObject answer = status(code);
        for (int i = 0; i < 300 && !answer.getString("state").equals(state); i++) {
            assertEquals(answer.toString(), 200, http.status);
            run(100);
            answer = status(code);
        }
        assertEquals(state, answer.getString("state"));
        return answer;
    }

    private void assertFree(String oldCode) throws Exception {
        await("a free TV with a new code", () -> activity.mediaReceiver == null && !oldCode.equals(code())
                && status().endsWith(code() + "\n" + activity.session.controller.deviceName));
        status(code());
        assertEquals(409, http.status);
    }

    @Test
    public void progressiveSourcePlaysToItsEnd() throws Exception {
        direct("/clip.mp4", "progressive", 0);
        assertEquals(200, http.status);
        assertEquals("loading", status(code()).getString("state"));
        awaitState("playing");
        assertEquals(View.GONE, activity.statusView.getVisibility());
        String oldCode = code();
        assertEquals("Playback ended.", awaitState("ended").getString("message"));
        assertFree(oldCode);
    }

    @Test
    public void directBranches() throws Exception {
        direct("/hls/clip.m3u8", "hls", 1);
        awaitState("playing");
        assertTrue(activity.mediaReceiver.player.getCurrentPosition() >= 1000);
        String oldCode = code();
        activity.stopButton.performClick();
        assertNull(activity.mediaReceiver);
        assertEquals("Sharing stopped.", awaitState("ended").getString("message"));
        assertFree(oldCode);

        direct("/dash/clip.mpd", "dash", 0);
        awaitState("playing");
        oldCode = code();
        http.post("/stop", new JSONObject().put("code", oldCode).put("id", id));
        assertEquals(200, http.status);
        http.post("/ready", new JSONObject().put("code", oldCode));
        assertEquals(403, http.status);
        await("a free TV", () -> activity.mediaReceiver == null);
        assertNotEquals(oldCode, code());

        direct("/missing.mp4", "progressive", 0);
        oldCode = code();
        assertEquals("The TV could not play this source directly. Try Live or Buffered.",
                awaitState("error").getString("message"));
        assertFree(oldCode);
    }
}
