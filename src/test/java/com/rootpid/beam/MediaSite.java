/*
 * Creates a self-signed RSA key with the JDK's keytool and loads it as both key store and trust
 * store for one TLS context. That context becomes the default for every later HttpsURLConnection
 * in this JVM, so those clients accept this site's certificate. An HttpsServer on a free loopback
 * port then serves classpath resources under /media. Tests build one per case, pass url(path) to
 * /direct, and stop server afterwards.
 */
package com.rootpid.beam;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A site on this machine's loopback address that serves the test media over https, with a key
 * made here that this JVM trusts, as a TV trusts a site's certificate.
 */
final class MediaSite {
    final HttpsServer server;

    MediaSite() throws Exception {
        // Only the unique path is wanted; the empty file is deleted because keytool refuses an
        // existing empty keystore.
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
        // Port 0 picks a free port, and backlog 0 means the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // A request for /clip.mp4 reads resource /media/clip.mp4. A missing resource gets 404,
            // and an empty body is sent with length -1, which means no response body.
            try (InputStream input = getClass().getResourceAsStream("/media" + exchange.getRequestURI().getPath())) {
                byte[] body = input == null ? new byte[0] : input.readAllBytes();
                exchange.sendResponseHeaders(input == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
