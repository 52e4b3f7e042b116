package com.syterel.utils;

import com.syterel.SyteRel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;

/**
 * Looks up the newest published version once at start-up and logs whether this build is behind.
 * The endpoint answers with the bare version string, so only its first line is read.
 */
public class UpdateChecker {

    /** Bounded so a dead endpoint cannot hold an async worker for long. */
    private static final int TIMEOUT_MS = 5000;

    private final SyteRel plugin;
    private final int resourceId;

    public UpdateChecker(SyteRel plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    /**
     * Runs on an async task so start-up never waits on the network; any failure is only a
     * warning and the plugin carries on.
     */
    public void checkAsync() {
        // Off the main thread, so the HTTP call never stalls the server.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String current = plugin.getDescription().getVersion();
            HttpURLConnection conn = null;
            try {
                // "{id}" in the configured URL is replaced by the resource id.
                String url = plugin.getConfigManager().getUpdateCheckerUrl()
                        .replace("{id}", String.valueOf(resourceId));
                // A malformed or relative URL throws IllegalArgumentException here, which the
                // catch below turns into a warning.
                conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);

                int status = conn.getResponseCode();
                // Anything but 200 counts as failure, including 204 with no body.
                if (status != 200) {
                    plugin.getLogger().warning("Update check failed: HTTP " + status);
                    return;
                }
                String latest;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    latest = reader.readLine();
                }
                // readLine gives null when the body is empty.
                latest = latest == null ? "" : latest.trim();
                if (latest.isEmpty()) {
                    plugin.getLogger().warning("Update check failed: empty answer");
                } else if (latest.equals(current)) {
                    plugin.getLogger().info("SyteRel is up to date (" + current + ").");
                } else {
                    plugin.getLogger().info("A new version " + latest + " is available (current " + current + ").");
                }
            } catch (IOException | IllegalArgumentException e) {
                plugin.getLogger().warning("Update check failed: " + e.getMessage());
            } finally {
                // Runs on every path, including the early return on a bad status.
                if (conn != null) conn.disconnect();
            }
        });
    }
}
