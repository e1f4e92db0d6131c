package com.lorretix.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks SpigotMC for the latest published version of the plugin and logs when it differs from the
 * running one.
 */
public final class UpdateChecker {

    /** Answers with the resource's latest version string as the whole plain-text body. */
    private static final String VERSION_URL = "https://api.spigotmc.org/legacy/update.php?resource=";

    private UpdateChecker() {}

    /**
     * Runs off the main thread, so startup never waits on the network. Short timeouts keep an
     * unreachable host from holding a worker thread for long, and every failure ends in a single
     * warning line.
     */
    public static void check(JavaPlugin plugin, int resourceId) {
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(3))
                        .build();
                HttpRequest request = HttpRequest.newBuilder(URI.create(VERSION_URL + resourceId))
                        .timeout(Duration.ofSeconds(5))
                        .GET()
                        .build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) {
                    plugin.getLogger().warning("Update check failed: HTTP " + response.statusCode());
                    return;
                }

                String latest = response.body().trim();
                String current = plugin.getDescription().getVersion();
                if (!latest.isEmpty() && !latest.equals(current)) {
                    plugin.getLogger().info("A new version is available: " + latest + " (running " + current + ")");
                }
            } catch (Exception e) {
                // The JDK client often leaves the message null (e.g. on a refused connection), so
                // the exception type is logged as well.
                plugin.getLogger().warning("Update check failed: " + e);
            }
        });
    }
}
