/*
 * Tests startup, HTTP download rules, configuration checks, public-address fallback and file
 * watching. Each test uses a fresh RunningPlugin in its own temporary folder. The checks read only
 * log lines, HTTP responses, isEnabled, isHttpServerRunning and getCurrentSha1.
 */
package com.example.resourcepackhost;

import static com.example.resourcepackhost.RunningPlugin.ABC_SHA1;
import static com.example.resourcepackhost.RunningPlugin.NEW_PACK;
import static com.example.resourcepackhost.RunningPlugin.NEW_SHA1;
import static com.example.resourcepackhost.RunningPlugin.await;
import static com.example.resourcepackhost.RunningPlugin.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ResourcePackHostPluginTest {

    @TempDir
    Path root;

    @Test
    void servesThePackWithItsSha1AsETagLogsTheUrlAndTheRequest() throws Exception {
        try (RunningPlugin rp = new RunningPlugin(root, "")) {
            await(rp.log, "Resource pack URL: http://127.0.0.1:" + rp.port + "/MyPack.zip");
            await(rp.log, "resource-pack-sha1=" + ABC_SHA1);

            HttpResponse<String> response = rp.get();
            assertEquals(200, response.statusCode());
            assertEquals("abc", response.body());
            // The ETag is the hex SHA-1 wrapped in double quotes.
            assertEquals("\"" + ABC_SHA1 + "\"", response.headers().firstValue("ETag").orElseThrow());
            // The request log line is awaited rather than asserted at once, since it can be
            // written after the response has been received.
            await(rp.log, "GET /MyPack.zip from ");
        }
    }

    @Test
    void downloadFollowsTheHttpRules() throws Exception {
        try (RunningPlugin rp = new RunningPlugin(root, "")) {
            // Ten bytes keep the range arithmetic easy to trace: the byte at offset i is the digit
            // i.
            Files.writeString(rp.pack, "0123456789");
            await(rp.log, "ResourcePackHost is ready.");

            assertPartial(rp, "bytes=4-", "bytes 4-9/10", "456789");
            // A suffix range takes the last N bytes. bytes=-3 on 10 bytes means offsets 7 to 9,
            // which is "789".
            assertPartial(rp, "bytes=-3", "bytes 7-9/10", "789");
            assertPartial(rp, "bytes=2-4", "bytes 2-4/10", "234");
            // A start of 10 lies past the last offset, 9. The result is 416, with only the total
            // size in Content-Range.
            HttpResponse<String> unsatisfiable = request("GET", rp.port, "/MyPack.zip", "bytes=10-");
            assertEquals(416, unsatisfiable.statusCode());
            assertEquals("bytes */10", unsatisfiable.headers().firstValue("Content-Range").orElseThrow());

            HttpResponse<String> head = request("HEAD", rp.port, "/MyPack.zip", null);
            assertEquals(200, head.statusCode());
            assertEquals("10", head.headers().firstValue("Content-Length").orElseThrow());
            assertEquals("", head.body());

            assertEquals(404, request("GET", rp.port, "/Other.zip", null).statusCode());
            assertEquals(405, request("POST", rp.port, "/MyPack.zip", null).statusCode());
            Files.delete(rp.pack);
            // A missing pack file gives 503, which the tests keep apart from the 404 for an
            // unknown path.
            assertEquals(503, rp.get().statusCode());
        }
    }

    private static void assertPartial(RunningPlugin rp, String range, String contentRange, String body)
            throws Exception {
        HttpResponse<String> response = request("GET", rp.port, "/MyPack.zip", range);
        assertEquals(206, response.statusCode());
        assertEquals(contentRange, response.headers().firstValue("Content-Range").orElseThrow());
        assertEquals(body, response.body());
    }

    @ParameterizedTest
    @ValueSource(strings = {"port: 0", "resource-pack: ../MyPack.zip"})
    void invalidConfigLeavesThePluginDisabledAndNothingListening(String badLine) throws Exception {
        try (RunningPlugin rp = new RunningPlugin(root, badLine)) {
            await(rp.log, "Invalid configuration, plugin will not start");
            assertFalse(rp.plugin.isEnabled());
            assertFalse(rp.plugin.isHttpServerRunning());
            // Nothing may be bound on the configured port, so the connection is refused.
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", rp.port).close());
        }
    }

    @Test
    void emptyPublicAddressFallsBackToThePlaceholderWhenDetectionFails() throws Exception {
        // The expected URL holds the placeholder host, so this test depends on address detection
        // failing where it runs.
        try (RunningPlugin rp = new RunningPlugin(root, "public-address: ''")) {
            await(rp.log, "Resource pack URL: http://<COULD-NOT-DETECT-SET-MANUALLY>:" + rp.port + "/MyPack.zip");
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void changedPackIsRehashedOnlyWithAutoRehash(boolean autoRehash) throws Exception {
        try (RunningPlugin rp = new RunningPlugin(root, "auto-rehash: " + autoRehash + "\nwatch-interval-seconds: 1")) {
            await(rp.log, "ResourcePackHost is ready.");
            Files.writeString(rp.pack, NEW_PACK);
            // The modification time is moved a minute ahead so that it surely differs from the
            // time seen at startup, even on coarse file-system timestamps.
            Files.setLastModifiedTime(rp.pack, FileTime.fromMillis(System.currentTimeMillis() + 60_000));
            if (autoRehash) {
                await(rp.log, "New SHA-1: " + NEW_SHA1);
            } else {
                // Without auto-rehash no log line signals anything, so the test sleeps past two
                // one-second watch intervals before checking that the hash is unchanged.
                Thread.sleep(2500);
            }
            String expected = autoRehash ? NEW_SHA1 : ABC_SHA1;
            assertEquals(expected, rp.plugin.getCurrentSha1());
            assertEquals("\"" + expected + "\"", rp.get().headers().firstValue("ETag").orElseThrow());
        }
    }
}
