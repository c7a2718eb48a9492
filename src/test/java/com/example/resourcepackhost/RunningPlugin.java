/*
 * Test fixture that writes the pack "abc" and a config.yml into a temporary plugin folder. It
 * attaches a handler to the plugin's logger, so every log message lands in a thread-safe list, and
 * it loads and enables the plugin through Server.load. Tests reach the plugin over HTTP with
 * request and poll lines with await. They must close the fixture, which disables the plugin and
 * detaches the handler.
 */
package com.example.resourcepackhost;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;

/** The plug-in started by the stand-in server's loading code in a temporary folder, its log recorded. */
final class RunningPlugin implements AutoCloseable {

    /** Packs with published SHA-1 test vectors. */
    static final String ABC_SHA1 = "a9993e364706816aba3e25717850c26c9cd0d89d";
    /**
     * The second content and hash pair, used when a test replaces the pack.
     */
    static final String NEW_PACK = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq";
    static final String NEW_SHA1 = "84983e441c3bd26ebaae4aa1f95129e5e54670f1";

    final Server server = new Server();
    final List<String> log = new CopyOnWriteArrayList<>();
    final Path folder;
    final Path pack;
    /**
     * Field initializers run before the constructor body, so the port is known when the
     * constructor calls writeConfig.
     */
    final int port = freePort();
    final ResourcePackHostPlugin plugin;
    /**
     * init calls Logger.getLogger with the plugin name, which is also the data folder name
     * "ResourcePackHost", so this returns the same logger.
     */
    private final Logger logger = Logger.getLogger("ResourcePackHost");
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Only the raw message is kept, without parameter substitution, so await matches the
            // text exactly as it was logged.
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** Starts with the pack "abc" and config.yml on 127.0.0.1; a key in extraConfig overrides. */
    RunningPlugin(Path root, String extraConfig) throws Exception {
        folder = root.resolve("ResourcePackHost");
        pack = folder.resolve("resourcepacks").resolve("MyPack.zip");
        Files.createDirectories(pack.getParent());
        Files.writeString(pack, "abc");
        writeConfig(port, extraConfig);
        // The handler is attached before load, so the lines logged while the plugin enables are
        // captured.
        logger.addHandler(handler);
        // root serves as the plugins folder, which makes the data folder root/ResourcePackHost,
        // the one prepared above.
        plugin = (ResourcePackHostPlugin) server.load(getClass().getClassLoader(), root.toFile());
    }

    void writeConfig(int port, String extraConfig) throws Exception {
        // The later of two equal keys wins.
        Files.writeString(folder.resolve("config.yml"),
                "port: " + port + "\nbind-address: 127.0.0.1\npublic-address: 127.0.0.1\n" + extraConfig);
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> request(String method, int port, String path, String range) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        if (range != null) {
            builder.header("Range", range);
        }
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get() throws Exception {
        return request("GET", port, "/MyPack.zip", null);
    }

    /** Waits up to ten seconds for a line that contains the fragment and returns it. */
    static String await(List<String> lines, String fragment) throws InterruptedException {
        // 100 rounds of 100 ms give the ten-second limit. fail throws, so its return is never
        // reached.
        for (int i = 0; i < 100; i++) {
            for (String line : lines) {
                if (line.contains(fragment)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return fail("No line with '" + fragment + "' in " + lines);
    }

    @Override
    public void close() {
        // Disabling runs the plugin's onDisable through setEnabled. The handler is removed
        // afterwards, so a later fixture in the same JVM does not add to this list.
        server.getPluginManager().disablePlugin(plugin);
        logger.removeHandler(handler);
    }
}
