package org.dorvonix.us;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

import server.ProviderServer;

/**
 * The provider stand-in as the tests' network, serving the example folder (address 127.0.0.1,
 * key demo) and these playlists: 127.0.0.1/empty.m3u (empty), 127.0.0.1/noepg.m3u (no url-epg),
 * 127.0.0.1/free.m3u (needs no key) and 127.0.0.1/crlf.m3u (lines end with CR LF).
 */
public final class Provider {

    public static final String API = "http://127.0.0.1/v1/";

    private static boolean sStarted;

    private Provider() {
    }

    public static synchronized void start() throws IOException {
        System.setProperty("org.dorvonix.us.api", API);
        if (sStarted) {
            return;
        }
        Path folder = new File("target/provider").toPath();
        try (Stream<Path> files = Files.walk(new File("stubs/example").toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = folder.resolve(new File("stubs/example").toPath().relativize(file));
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        String playlist = new String(Files.readAllBytes(folder.resolve("ottplayer/playlist.m3u")), StandardCharsets.UTF_8);
        Files.write(folder.resolve("empty.m3u"), new byte[0]);
        Files.write(folder.resolve("noepg.m3u"), playlist.replace("url-epg=\"http://127.0.0.1/epg/\" ", "").getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("free.m3u"), playlist.replace("?key={KEY}", "").getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("crlf.m3u"), playlist.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
        try {
            ProviderServer.start(folder.toFile());
        } catch (BindException e) {
            // Another Robolectric sandbox of this test run started it on the same folder.
        }
        sStarted = true;
    }

    /** Links a pairing code to a playlist, as the user does on the provider's web page. */
    public static void link(String code, String playlistUrl, String key) throws IOException {
        try (InputStream in = new URL(API + "link?code=" + code + "&playlist_url=" + playlistUrl + "&key=" + key).openStream()) {
            in.readAllBytes();
        }
    }

    /** The stand-in's EPG answer at /epg/PATH. */
    public static JSONObject epg(String path) throws IOException, JSONException {
        try (InputStream in = new URL("http://127.0.0.1/epg/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** What the EPG has on air on a channel now. */
    public static String onAir(String tvgId) throws IOException, JSONException {
        return epg("channel_now").getJSONObject(tvgId).getString("name");
    }
}
