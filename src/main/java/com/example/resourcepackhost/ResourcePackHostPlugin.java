/*
 * Starts and stops the resource-pack host and keeps its shared state: the current SHA-1, the
 * public address and the pack's last seen modification time. onEnable loads and checks the config,
 * builds the HTTP server and registers the command. It then hands the slow work to startupSequence
 * on a single background thread: hashing, starting the server, resolving the address and
 * scheduling the watch. reload and the periodic watch run on that same thread, so they run one
 * after another. After each rehash the new hash is pushed into the HTTP server through
 * setResourcePack.
 */
package com.example.resourcepackhost;

import com.example.resourcepackhost.commands.ResourcePackHostCommand;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class: wires configuration, the embedded HTTP server, file
 * hashing, and the periodic rehash task together, and owns the thread pool
 * used for file I/O and slow network calls so the Minecraft server's main
 * thread never blocks.
 */
public final class ResourcePackHostPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private HttpFileServer httpFileServer;
    private ScheduledExecutorService backgroundExecutor;
    private ScheduledFuture<?> watchTask;

    /**
     * Holds "unknown" until a rehash succeeds. reload sets it back to "unknown" when the pack file
     * is missing.
     */
    private final AtomicReference<String> currentSha1 = new AtomicReference<>("unknown");
    /**
     * Stays empty until resolvePublicAddressAndLog runs. getPublicUrl shows a placeholder while it
     * is blank.
     */
    private final AtomicReference<String> resolvedPublicAddress = new AtomicReference<>("");
    /**
     * Starts at -1, so the first watch check treats any real modification time as a change.
     */
    private volatile long lastKnownModifiedTime = -1;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if no config file exists yet.
        saveDefaultConfig();

        // A small, dedicated scheduled pool keeps file-watching and hashing off
        // the Minecraft main thread (the max-threads config value is for HTTP
        // request handling instead). One thread, so startup, reload and the watch
        // task never run at once.
        backgroundExecutor = Executors.newScheduledThreadPool(1, runnable -> {
            // Daemon threads, so a stuck background task can't keep the JVM alive.
            Thread t = new Thread(runnable, "ResourcePackHost-Background");
            t.setDaemon(true);
            return t;
        });

        this.configManager = new ConfigManager(this);
        try {
            configManager.load();
        } catch (ConfigManager.ConfigValidationException e) {
            getLogger().severe("Invalid configuration, plugin will not start: " + e.getMessage());
            // This return happens after the executor was created. onDisable's null checks cover
            // the fields that are still unset, such as httpFileServer.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Runs before startup, so the folder the warnings point admins to already exists.
        ensureDirectoriesExist();

        this.httpFileServer = new HttpFileServer(getLogger(), configManager.getBufferSize(), configManager.getMaxThreads());
        // Every incoming request is logged at info level, including rejected ones.
        httpFileServer.setRequestListener(getLogger()::info);

        ResourcePackHostCommand commandExecutor = new ResourcePackHostCommand(this);
        PluginCommand command = getCommand("resourcepackhost");
        // getCommand returns null when the command isn't declared in plugin.yml. Registration is
        // then skipped quietly.
        if (command != null) {
            command.setExecutor(commandExecutor);
            command.setTabCompleter(commandExecutor);
        }

        // Run the potentially-slow startup work (hashing a big file, public-IP
        // lookup) off the main thread, so enabling the plugin never freezes the
        // server's startup.
        backgroundExecutor.submit(this::startupSequence);
    }

    @Override
    public void onDisable() {
        if (watchTask != null) {
            // cancel(false) lets a watch check that is already running finish rather than
            // interrupting it.
            watchTask.cancel(false);
        }
        if (httpFileServer != null) {
            httpFileServer.stop();
            getLogger().info("HTTP server stopped.");
        }
        if (backgroundExecutor != null) {
            backgroundExecutor.shutdown();
            try {
                // Waits up to 5 seconds for queued startup or reload work. shutdownNow then
                // interrupts it, which makes the public-IP lookup stop early.
                if (!backgroundExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    backgroundExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                backgroundExecutor.shutdownNow();
            }
        }
    }

    private void startupSequence() {
        Path packPath = configManager.getResourcePackPath();
        if (!Files.isRegularFile(packPath)) {
            // Warn loudly instead of failing silently, so the admin knows
            // exactly what to do next (drop the file into the folder and
            // run /resourcepackhost reload).
            getLogger().warning("======================================================");
            getLogger().warning("Resource pack file not found: " + packPath.toAbsolutePath());
            getLogger().warning("Drop your .zip file into: " + configManager.getResourcePacksDirectory());
            getLogger().warning("The HTTP server will start, but will return 503 until");
            getLogger().warning("a valid file named '" + configManager.getResourcePackFileName() + "' is present. Run /resourcepackhost reload after adding it.");
            getLogger().warning("======================================================");
        } else {
            rehash(packPath);
        }

        try {
            // The server is given the path even when the file is missing, so it answers 503 rather
            // than 404 until the file appears. In that case the hash is still "unknown".
            httpFileServer.setResourcePack(packPath, currentSha1.get(), configManager.getResourcePackFileName());
            httpFileServer.start(configManager.getBindAddress(), configManager.getPort());
            getLogger().info("HTTP server listening on " + configManager.getBindAddress() + ":" + configManager.getPort());
        } catch (IOException e) {
            getLogger().severe("Failed to start HTTP server on port " + configManager.getPort() + ": " + e.getMessage());
            getLogger().severe("Is the port already in use by another application?");
            // Returning here also skips logging the address and scheduling the watch. Only a later
            // reload, which restarts a stopped server, sets those up.
            return;
        }

        resolvePublicAddressAndLog();
        scheduleWatchTaskIfEnabled();
    }

    private void resolvePublicAddressAndLog() {
        String configured = configManager.getPublicAddress();
        String addressToUse;
        if (configured != null && !configured.isBlank()) {
            addressToUse = configured.trim();
        } else {
            getLogger().info("No 'public-address' configured, attempting auto-detection...");
            // Blocking network calls, at most a few seconds per endpoint. That is safe here only
            // because this runs on the background thread.
            String detected = PublicAddressResolver.resolve();
            addressToUse = (detected != null) ? detected : "<COULD-NOT-DETECT-SET-MANUALLY>";
        }

        resolvedPublicAddress.set(addressToUse);

        String url = buildUrl(addressToUse);
        getLogger().info("======================================================");
        getLogger().info("ResourcePackHost is ready.");
        getLogger().info("Resource pack URL: " + url);
        getLogger().info("SHA-1: " + currentSha1.get());
        getLogger().info("Put this in server.properties:");
        getLogger().info("  resource-pack=" + url);
        getLogger().info("  resource-pack-sha1=" + currentSha1.get());
        getLogger().info("======================================================");
    }

    private String buildUrl(String address) {
        return "http://" + address + ":" + configManager.getPort() + "/" + configManager.getResourcePackFileName();
    }

    private void rehash(Path path) {
        try {
            // If hashing fails, currentSha1 and lastKnownModifiedTime keep their previous values.
            String hash = HashUtil.sha1Hex(path);
            currentSha1.set(hash);
            lastKnownModifiedTime = Files.getLastModifiedTime(path).toMillis();
            getLogger().info("Computed SHA-1 for " + path.getFileName() + ": " + hash);
        } catch (IOException | NoSuchAlgorithmException e) {
            getLogger().severe("Failed to compute SHA-1 hash for " + path + ": " + e.getMessage());
        }
    }

    private void scheduleWatchTaskIfEnabled() {
        int interval = configManager.getWatchIntervalSeconds();
        // Watching needs auto-rehash to be true and an interval of at least 1. For example, an
        // interval of 0 with auto-rehash true schedules nothing.
        if (!configManager.isAutoRehash() || interval <= 0) {
            return;
        }
        // With a fixed delay, the next check starts one interval after the previous one ends. A
        // slow hash therefore never makes checks pile up.
        watchTask = backgroundExecutor.scheduleWithFixedDelay(() -> {
            try {
                Path path = configManager.getResourcePackPath();
                if (!Files.isRegularFile(path)) {
                    return;
                }
                long mtime = Files.getLastModifiedTime(path).toMillis();
                // The test is inequality, not "newer than". A file copied in with an older
                // timestamp still counts as a change. A pack added after startup changes the value
                // from -1, so it gets hashed.
                if (mtime != lastKnownModifiedTime) {
                    getLogger().info("Detected change in resource pack file, recomputing hash...");
                    rehash(path);
                    // Gives the HTTP server the new hash, so its ETag matches the file it now
                    // serves.
                    httpFileServer.setResourcePack(path, currentSha1.get(), configManager.getResourcePackFileName());
                    getLogger().info("New SHA-1: " + currentSha1.get());
                }
            } catch (IOException e) {
                getLogger().warning("Error while watching resource pack file: " + e.getMessage());
            }
        }, interval, interval, TimeUnit.SECONDS);
    }

    private void ensureDirectoriesExist() {
        try {
            Files.createDirectories(configManager.getResourcePacksDirectory());
        } catch (IOException e) {
            getLogger().severe("Could not create resourcepacks directory: " + e.getMessage());
        }
    }

    /**
     * Reloads configuration from disk, recomputes the hash if the pack file
     * exists, and restarts the HTTP server only when the bind address or port
     * changed or it is not running.
     */
    public void reload(Consumer<String> onComplete) {
        // Queued on the single background thread, so it waits for any startup work or watch check
        // in progress.
        backgroundExecutor.submit(() -> {
            // The old bind address and port are captured before load() overwrites them, so they
            // can be compared afterwards.
            String oldBind = configManager.getBindAddress();
            int oldPort = configManager.getPort();

            try {
                configManager.load();
            } catch (ConfigManager.ConfigValidationException e) {
                onComplete.accept("Reload failed: " + e.getMessage());
                return;
            }

            ensureDirectoriesExist();
            // Example: changing the port from 8123 to 8124 restarts the server. With the same
            // address and port, it restarts only if it isn't running.
            boolean needsRestart = !httpFileServer.isRunning() || !oldBind.equals(configManager.getBindAddress())
                    || oldPort != configManager.getPort();

            Path packPath = configManager.getResourcePackPath();
            if (Files.isRegularFile(packPath)) {
                rehash(packPath);
            } else {
                currentSha1.set("unknown");
                onComplete.accept("Warning: resource pack file not found at " + packPath.toAbsolutePath());
            }

            // Updated before any restart, so a renamed pack is served under its new URL path.
            httpFileServer.setResourcePack(packPath, currentSha1.get(), configManager.getResourcePackFileName());

            if (needsRestart) {
                // stop() gives transfers in progress up to 2 seconds before the new server binds.
                httpFileServer.stop();
                try {
                    httpFileServer.start(configManager.getBindAddress(), configManager.getPort());
                } catch (IOException e) {
                    onComplete.accept("Reload applied, but failed to restart HTTP server: " + e.getMessage());
                    // Returns before the watch task is rescheduled and the URL is logged.
                    return;
                }
            }

            // The old task is cancelled first, so a changed interval takes effect and two watches
            // never run at once.
            if (watchTask != null) {
                watchTask.cancel(false);
                watchTask = null;
            }
            scheduleWatchTaskIfEnabled();

            // If public-address is blank, the address is looked up again on every reload.
            resolvePublicAddressAndLog();
            onComplete.accept("Reload complete. URL: " + buildUrl(resolvedPublicAddress.get()));
        });
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public String getCurrentSha1() {
        return currentSha1.get();
    }

    public String getPublicUrl() {
        // Shows a placeholder while the address is blank, before startup or reload has resolved
        // it.
        return buildUrl(resolvedPublicAddress.get().isBlank() ? "<not resolved yet>" : resolvedPublicAddress.get());
    }

    public boolean isHttpServerRunning() {
        return httpFileServer != null && httpFileServer.isRunning();
    }
}
