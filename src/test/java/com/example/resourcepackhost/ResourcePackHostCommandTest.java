/*
 * Runs the command end to end. Each test starts the plugin through RunningPlugin and waits for its
 * ready log line. It then sends console lines through Server.dispatch with a sender that records
 * every message, and checks those messages and what HTTP then serves. Reload replies may arrive
 * later from another thread, so checks on them go through await instead of reading the list at
 * once.
 */
package com.example.resourcepackhost;

import static com.example.resourcepackhost.RunningPlugin.ABC_SHA1;
import static com.example.resourcepackhost.RunningPlugin.NEW_PACK;
import static com.example.resourcepackhost.RunningPlugin.NEW_SHA1;
import static com.example.resourcepackhost.RunningPlugin.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /resourcepackhost command, run through the stand-in server's console dispatch. */
class ResourcePackHostCommandTest {

    @TempDir
    Path root;

    /**
     * Copy-on-write, because reload replies may be added while await is iterating the list.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * A method reference is enough here, since CommandSender has a single abstract method.
     */
    private final CommandSender sender = messages::add;

    @Test
    void reloadMovesToTheNewPortWithTheNewPack() throws Exception {
        try (RunningPlugin rp = new RunningPlugin(root, "")) {
            await(rp.log, "ResourcePackHost is ready.");
            int newPort = RunningPlugin.freePort();
            // Changing the config and the pack before dispatch lets a single reload pick up both
            // changes.
            rp.writeConfig(newPort, "");
            Files.writeString(rp.pack, NEW_PACK);

            rp.server.dispatch(sender, "/resourcepackhost reload");
            await(messages, "Reload complete. URL: http://127.0.0.1:" + newPort + "/MyPack.zip");

            HttpResponse<String> response = RunningPlugin.request("GET", newPort, "/MyPack.zip", null);
            assertEquals(NEW_PACK, response.body());
            assertEquals("\"" + NEW_SHA1 + "\"", response.headers().firstValue("ETag").orElseThrow());
            // A refused connection on the old port shows that the previous server was stopped, not
            // just joined by a new one.
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", rp.port).close());
        }
    }

    @Test
    void reloadStartsTheServerOnceItsPortIsFree() throws Exception {
        try (RunningPlugin rp = new RunningPlugin(root, "")) {
            await(rp.log, "ResourcePackHost is ready.");
            int port;
            // Holding a loopback socket on the new port makes the restart fail. Once this block
            // closes the socket, the second reload must succeed on the same port.
            try (ServerSocket busy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                port = busy.getLocalPort();
                rp.writeConfig(port, "");
                rp.server.dispatch(sender, "resourcepackhost reload");
                await(messages, "Reload applied, but failed to restart HTTP server");
            }

            rp.server.dispatch(sender, "resourcepackhost reload");
            await(messages, "Reload complete. URL: http://127.0.0.1:" + port + "/MyPack.zip");
            assertEquals("abc", RunningPlugin.request("GET", port, "/MyPack.zip", null).body());
        }
    }

    @Test
    void failedReloadKeepsServingThePack() throws Exception {
        try (RunningPlugin rp = new RunningPlugin(root, "")) {
            await(rp.log, "ResourcePackHost is ready.");
            // Port 0 is rejected, so the reload must fail while the old server keeps serving
            // "abc".
            rp.writeConfig(0, "");

            rp.server.dispatch(sender, "resourcepackhost reload");
            await(messages, "Reload failed: Invalid 'port': 0");
            assertEquals("abc", rp.get().body());
        }
    }

    @Test
    void infoUsageAndCompletion() throws Exception {
        try (RunningPlugin rp = new RunningPlugin(root, "")) {
            await(rp.log, "ResourcePackHost is ready.");

            rp.server.dispatch(sender, "resourcepackhost info");
            assertEquals(List.of("URL: http://127.0.0.1:" + rp.port + "/MyPack.zip", "SHA-1: " + ABC_SHA1,
                    "HTTP server running: true", "Pack file: " + rp.pack.toAbsolutePath()), messages);

            messages.clear();
            rp.server.dispatch(sender, "resourcepackhost foo");
            rp.server.dispatch(sender, "resourcepackhost");
            // A trailing tab asks for completions. "RE" gives only "reload". "info " has a second,
            // empty argument and gives nothing. So the list holds two usage lines and one
            // completion.
            rp.server.dispatch(sender, "resourcepackhost RE\t");
            rp.server.dispatch(sender, "resourcepackhost info \t");
            assertEquals(List.of("Usage: /resourcepackhost <reload|info>", "Usage: /resourcepackhost <reload|info>",
                    "reload"), messages);
        }
    }
}
