package com.example.resourcepackhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Embedded HTTP file server built only from JDK classes.
 *
 * <p>Key design points:</p>
 * <ul>
 *     <li>Requests are handled by a fixed-size thread pool capped by
 *         {@code maxThreads}.</li>
 *     <li>Responses are streamed in {@code bufferSize}-sized chunks with
 *         {@link SeekableByteChannel}, so memory usage stays flat regardless
 *         of the pack's size.</li>
 *     <li>HTTP {@code Range: bytes=N-} requests are supported, which lets
 *         clients resume interrupted downloads.</li>
 * </ul>
 */
public final class HttpFileServer {

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withZone(ZoneOffset.UTC);

    private final Logger logger;
    private final int bufferSize;
    private final int maxThreads;

    /**
     * Volatile because start and stop run on background threads while isRunning can be read from
     * any thread.
     */
    private volatile HttpServer server;
    private ExecutorService executor;

    // The path we currently serve. Swapped atomically on rehash without
    // stopping the HTTP layer itself.
    private final AtomicReference<Path> filePath = new AtomicReference<>();
    /**
     * Until setResourcePack is called, the expected path is just "/" and filePath is null, so a
     * request for "/" gets a 503.
     */
    private final AtomicReference<String> sha1Hash = new AtomicReference<>("");
    private final AtomicReference<String> urlPathSegment = new AtomicReference<>("");

    // Optional request-logging hook.
    private volatile Consumer<String> requestListener;

    public HttpFileServer(Logger logger, int bufferSize, int maxThreads) {
        this.logger = logger;
        this.bufferSize = bufferSize;
        this.maxThreads = maxThreads;
    }

    public void setResourcePack(Path filePath, String sha1Hash, String urlPathSegment) {
        this.filePath.set(filePath);
        this.sha1Hash.set(sha1Hash);
        this.urlPathSegment.set(urlPathSegment);
    }

    public void setRequestListener(Consumer<String> listener) {
        this.requestListener = listener;
    }

    public void start(String bindAddress, int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(bindAddress, port);
        // A backlog of 0 lets the system choose its default queue length.
        HttpServer newServer = HttpServer.create(address, 0);

        // Daemon threads so idle workers do not keep the JVM alive; at most maxThreads requests
        // are handled at once.
        this.executor = Executors.newFixedThreadPool(maxThreads, runnable -> {
            Thread t = new Thread(runnable, "ResourcePackHost-Worker");
            t.setDaemon(true);
            return t;
        });
        newServer.setExecutor(executor);
        // A single root context receives every path, so handleInternal does its own 404 matching.
        newServer.createContext("/", this::handle);
        newServer.start();
        this.server = newServer;
    }

    public void stop() {
        HttpServer current = this.server;
        if (current != null) {
            // 2-second grace period so in-flight transfers can finish
            current.stop(2);
            this.server = null;
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    public boolean isRunning() {
        return server != null;
    }

    private void handle(HttpExchange exchange) {
        try {
            handleInternal(exchange);
        } catch (Exception e) {
            // Catch everything so a failing request still gets a 500 response.
            logger.warning("Error while handling HTTP request: " + e.getMessage());
            try {
                // If headers were already sent, for example mid-stream, this throws IOException,
                // which is ignored.
                sendPlainText(exchange, 500, "Internal Server Error");
            } catch (IOException ignored) {
                // connection is dead anyway
            }
        } finally {
            // Closing in finally releases the exchange on every path, including after a 500.
            exchange.close();
        }
    }

    private void handleInternal(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String requestPath = exchange.getRequestURI().getPath();
        // Rebuilt on every request, so a new segment from setResourcePack takes effect without a
        // restart.
        String expectedPath = "/" + urlPathSegment.get();

        if (requestListener != null) {
            requestListener.accept(method + " " + requestPath + " from " + exchange.getRemoteAddress());
        }

        if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
            sendPlainText(exchange, 405, "Method Not Allowed");
            return;
        }
        // getPath() excludes the query string, so "/MyPack.zip?x=1" still matches "/MyPack.zip".
        if (!requestPath.equals(expectedPath)) {
            sendPlainText(exchange, 404, "Not Found");
            return;
        }

        Path path = filePath.get();
        if (path == null || !Files.isRegularFile(path)) {
            logger.warning("Resource pack file is missing on disk: " + path);
            sendPlainText(exchange, 503, "Resource pack is temporarily unavailable");
            return;
        }

        long fileSize = Files.size(path);
        // The ETag is the quoted hash as last passed to setResourcePack; before any hash exists it
        // is whatever placeholder the caller passed.
        String etag = "\"" + sha1Hash.get() + "\"";

        exchange.getResponseHeaders().add("Content-Type", "application/zip");
        exchange.getResponseHeaders().add("ETag", etag);
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().add("Last-Modified",
                HTTP_DATE.format(Files.getLastModifiedTime(path).toInstant()));
        exchange.getResponseHeaders().add("Cache-Control", "public, max-age=3600");

        long rangeStart = 0L;
        // For an empty file rangeEnd is -1, so contentLength becomes 0 and every range is
        // rejected.
        long rangeEnd = fileSize - 1L;
        boolean isPartial = false;

        String rangeHeader = exchange.getRequestHeaders().getFirst("Range");
        // Ranges in units other than bytes are ignored and the whole file is sent with 200.
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            long[] parsed = parseRange(rangeHeader, fileSize);
            if (parsed == null) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + fileSize);
                sendPlainText(exchange, 416, "Range Not Satisfiable");
                return;
            }
            rangeStart = parsed[0];
            rangeEnd = parsed[1];
            isPartial = true;
        }

        // Example: a 1000-byte file with "bytes=500-" gives start 500, end 999, length 500 and
        // "Content-Range: bytes 500-999/1000".
        long contentLength = rangeEnd - rangeStart + 1;
        if (isPartial) {
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + rangeStart + "-" + rangeEnd + "/" + fileSize);
        }

        boolean isHead = "HEAD".equalsIgnoreCase(method);
        int status = isPartial ? 206 : 200;

        if (isHead) {
            // -1 means no body, so Content-Length is added by hand to report the size a GET would
            // send.
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(contentLength));
            exchange.sendResponseHeaders(status, -1);
            return;
        }

        // HttpServer treats 0 here as unknown length and sends a chunked body; positive values fix
        // the length.
        exchange.sendResponseHeaders(status, contentLength);
        streamFile(exchange, path, rangeStart, contentLength);
    }

    /**
     * Streams bytes from {@code path} (starting at {@code offset}) to the
     * response body in chunks of at most {@link #bufferSize} bytes, so the
     * entire file is never loaded into memory at once.
     */
    private void streamFile(HttpExchange exchange, Path path, long offset, long length) throws IOException {
        byte[] buffer = new byte[bufferSize];
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ);
             OutputStream out = exchange.getResponseBody()) {

            if (channel instanceof FileChannel fc) {
                fc.position(offset);
            }

            ByteBuffer nioBuffer = ByteBuffer.wrap(buffer);
            long remaining = length;
            while (remaining > 0) {
                nioBuffer.clear();
                // The cast cannot overflow because the result is at most buffer.length.
                int toRead = (int) Math.min(buffer.length, remaining);
                nioBuffer.limit(toRead);
                int read = channel.read(nioBuffer);
                // -1 means end of file; the loop then stops even if remaining is still above zero.
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
                // read may return fewer bytes than toRead, so only the bytes actually read are
                // counted.
                remaining -= read;
            }
        }
    }

    /**
     * Parses a {@code Range: bytes=start-end} header. Supports the three common
     * forms: {@code 0-499}, {@code 500-}, and {@code -500} (last 500 bytes).
     * Returns {@code null} if the range is syntactically broken or outside the
     * file, which the caller turns into a 416 response.
     */
    private long[] parseRange(String header, long fileSize) {
        try {
            String spec = header.substring("bytes=".length());
            // Only honor the first range if multiple are requested - we don't
            // support multipart responses.
            if (spec.contains(",")) {
                // Example: "0-99,200-299" becomes "0-99"; the other ranges are dropped.
                spec = spec.split(",")[0].trim();
            }
            // A limit of -1 keeps the empty trailing part, so "500-" splits into ["500", ""].
            String[] parts = spec.split("-", -1);
            long start;
            long end;

            if (parts[0].isEmpty()) {
                long suffixLength = Long.parseLong(parts[1]);
                // Example with fileSize 1000: "-300" gives 700..999, "-5000" is clamped to 0..999,
                // and "-0" gives start 1000 > end and is rejected.
                start = Math.max(0, fileSize - suffixLength);
                end = fileSize - 1;
            } else {
                start = Long.parseLong(parts[0]);
                // An end beyond the file is not clamped; the check below rejects it.
                end = (parts.length > 1 && !parts[1].isEmpty()) ? Long.parseLong(parts[1]) : fileSize - 1;
            }

            if (start < 0 || end >= fileSize || start > end) {
                return null;
            }
            return new long[]{start, end};
        } catch (Exception e) {
            return null;
        }
    }

    private void sendPlainText(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // The length is the UTF-8 byte count, not the character count.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
