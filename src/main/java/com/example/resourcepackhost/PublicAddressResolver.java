package com.example.resourcepackhost;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Attempts to discover the server's public IP address by asking a public
 * what-is-my-ip service. Used only as a convenience when the admin has not
 * configured {@code public-address} explicitly.
 */
public final class PublicAddressResolver {

    /**
     * Tried in this order; a later endpoint is contacted only if the earlier ones fail.
     */
    private static final URI[] ENDPOINTS = {
            URI.create("https://api.ipify.org"),
            URI.create("https://ifconfig.me/ip"),
            URI.create("https://icanhazip.com")
    };

    private PublicAddressResolver() {
    }

    /**
     * Tries each known endpoint in order and returns the first successful
     * response, or {@code null} if all of them fail (e.g. no outbound network
     * access). Callers should fall back to a manually-configured address.
     */
    public static String resolve() {
        // Each attempt is bounded by these timeouts, but up to three run in sequence, so the call
        // can block for many seconds and belongs off the main thread.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();

        for (URI endpoint : ENDPOINTS) {
            try {
                HttpRequest request = HttpRequest.newBuilder(endpoint)
                        .timeout(Duration.ofSeconds(5))
                        .GET()
                        .build();
                HttpResponse<String> response =
                        client.send(request, HttpResponse.BodyHandlers.ofString());
                // A non-200 status falls through to the next endpoint.
                if (response.statusCode() == 200) {
                    // trim() removes the trailing newline some services append; the body is not
                    // checked to be an IP.
                    String body = response.body().trim();
                    if (!body.isEmpty()) {
                        return body;
                    }
                }
            } catch (InterruptedException e) {
                // Disabling the plugin interrupts this thread; keep the flag and stop looking.
                Thread.currentThread().interrupt();
                return null;
            } catch (IOException ignored) {
                // Try the next endpoint; each one is just a different provider
                // offering the same underlying service.
            }
        }
        return null;
    }
}
