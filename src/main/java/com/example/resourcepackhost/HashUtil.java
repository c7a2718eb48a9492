package com.example.resourcepackhost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Computes the pack's SHA-1 in the form that server.properties'
 * {@code resource-pack-sha1} takes and that the HTTP server sends as ETag.
 */
public final class HashUtil {

    private HashUtil() {
    }

    /**
     * Returns the SHA-1 of the file's bytes as 40 lowercase hex characters.
     * The file is read in chunks, so a large pack is never held in memory whole.
     */
    public static String sha1Hex(Path path) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(path)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
