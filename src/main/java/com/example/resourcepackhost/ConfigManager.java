/*
 * Loads the plugin's settings from its config file into fields, with a built-in default for each
 * key, and then checks them. load() must run before any getter; until then the fields are zero or
 * null and getResourcePackPath() would fail. validate() runs at the end of load() and throws
 * ConfigValidationException at the first bad value, so callers decide whether to stop or keep
 * going. The pack path is always built from the data folder plus the validated file name.
 */
package com.example.resourcepackhost;

import java.nio.file.Path;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads and validates the plugin's {@code config.yml}.
 */
public final class ConfigManager {

    /**
     * Supplies the config file and the data folder. Both are read again on every load().
     */
    private final JavaPlugin plugin;

    private int port;
    private String bindAddress;
    private String resourcePackFileName;
    private String publicAddress;
    private int bufferSize;
    private int maxThreads;
    private boolean autoRehash;
    private int watchIntervalSeconds;

    private Path resourcePacksDirectory;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Loads the configuration, falling back to defaults where keys are missing,
     * and validates the resulting values.
     */
    public void load() throws ConfigValidationException {
        // reloadConfig() rereads the file from disk, so edits made since the last load are picked
        // up. Calling getConfig() alone would return the cached copy.
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();

        this.port = cfg.getInt("port", 8123);
        this.bindAddress = cfg.getString("bind-address", "0.0.0.0");
        this.resourcePackFileName = cfg.getString("resource-pack", "MyPack.zip");
        this.publicAddress = cfg.getString("public-address", "");
        // The default of 64 * 1024 = 65536 bytes lies inside the range that validate() accepts.
        this.bufferSize = cfg.getInt("buffer-size", 64 * 1024);
        this.maxThreads = cfg.getInt("max-threads", 8);
        this.autoRehash = cfg.getBoolean("auto-rehash", true);
        this.watchIntervalSeconds = cfg.getInt("watch-interval-seconds", 30);

        // Only the path is computed here; the plugin creates the directory itself.
        this.resourcePacksDirectory = plugin.getDataFolder().toPath().resolve("resourcepacks");

        validate();
    }

    /**
     * The checks run in order and stop at the first failure. Each message includes the rejected
     * value so an admin can find it.
     */
    private void validate() throws ConfigValidationException {
        if (port < 1 || port > 65535) {
            throw new ConfigValidationException("Invalid 'port': " + port + ". Must be between 1 and 65535.");
        }
        if (bindAddress == null || bindAddress.isBlank()) {
            throw new ConfigValidationException("'bind-address' must not be empty.");
        }
        if (resourcePackFileName == null || resourcePackFileName.isBlank()) {
            throw new ConfigValidationException("'resource-pack' must not be empty.");
        }
        // The name is lowercased first, so "Pack.ZIP" passes.
        if (!resourcePackFileName.toLowerCase().endsWith(".zip")) {
            throw new ConfigValidationException(
                    "'resource-pack' must point to a .zip file, got: " + resourcePackFileName);
        }
        // Prevent path-traversal like "../../secret.txt"
        if (resourcePackFileName.contains("/") || resourcePackFileName.contains("\\")
                || resourcePackFileName.contains("..")) {
            // With no separators, the name always resolves to a direct child of the resourcepacks
            // folder. ".." is rejected anywhere in the name, so "my..pack.zip" also fails.
            throw new ConfigValidationException(
                    "'resource-pack' must be a plain filename with no path separators: " + resourcePackFileName);
        }
        // The upper limit is 8 * 1024 * 1024 = 8388608 bytes, the value quoted in the message.
        if (bufferSize < 1024 || bufferSize > 8 * 1024 * 1024) {
            throw new ConfigValidationException(
                    "'buffer-size' must be between 1024 and 8388608 bytes, got: " + bufferSize);
        }
        if (maxThreads < 1 || maxThreads > 256) {
            throw new ConfigValidationException("'max-threads' must be between 1 and 256, got: " + maxThreads);
        }
        // Zero is allowed. The plugin reads any value of 0 or below as "don't schedule the file
        // watch".
        if (watchIntervalSeconds < 0) {
            throw new ConfigValidationException(
                    "'watch-interval-seconds' must be >= 0, got: " + watchIntervalSeconds);
        }
    }

    public int getPort() {
        return port;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public String getResourcePackFileName() {
        return resourcePackFileName;
    }

    public String getPublicAddress() {
        return publicAddress;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public boolean isAutoRehash() {
        return autoRehash;
    }

    public int getWatchIntervalSeconds() {
        return watchIntervalSeconds;
    }

    public Path getResourcePacksDirectory() {
        return resourcePacksDirectory;
    }

    /**
     * The path is resolved again on every call, so after a reload it reflects the new directory
     * and file name.
     */
    public Path getResourcePackPath() {
        return resourcePacksDirectory.resolve(resourcePackFileName);
    }

    /** Thrown when the user-provided configuration fails validation. */
    public static final class ConfigValidationException extends Exception {
        /**
         * This is a checked exception, so both onEnable and reload must handle a failed load
         * explicitly.
         */
        public ConfigValidationException(String message) {
            super(message);
        }
    }
}
