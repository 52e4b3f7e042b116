package com.syterel.utils;

import com.google.gson.JsonObject;
import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Posts logged account actions to a Discord webhook. DatabaseManager.logAction hands every action
 * here; which ones are sent is decided by the {@code discord.events.<action>} switches.
 */
public class DiscordAlerts {

    /** Bounded so a stalled webhook only ever ties up one async worker for a few seconds. */
    private static final int TIMEOUT_MS = 5000;

    private final SyteRel plugin;

    public DiscordAlerts(SyteRel plugin) {
        this.plugin = plugin;
    }

    /**
     * Settings are read on every call, so a config reload takes effect on the next action. The
     * HTTP request runs on an async task because callers may be on the main thread.
     */
    public void send(String action, UUID uuid, String ip, String details) {
        ConfigManager config = plugin.getConfigManager();
        // Each check returns quietly, so a disabled feature or an empty URL costs no request.
        if (!config.isDiscordEnabled()) return;
        String webhookUrl = config.getDiscordWebhookUrl();
        if (webhookUrl == null || webhookUrl.isEmpty()) return;
        // Locale.ROOT keeps "FAILED_LOGIN" from becoming a dotless-i key under a Turkish locale.
        if (!config.isDiscordEventEnabled(action.toLowerCase(Locale.ROOT))) return;

        // Offline players (for example after an admin deletes an account) are named by UUID only.
        Player online = Bukkit.getPlayer(uuid);
        String player = online != null ? online.getName() + " (" + uuid + ")" : String.valueOf(uuid);

        // Built with Gson so quotes and newlines in names or details are escaped correctly.
        JsonObject payload = new JsonObject();
        payload.addProperty("username", config.getDiscordBotName());
        // A null ip or details prints as "null" through string concatenation.
        payload.addProperty("content", "**" + action + "** | Player: " + player
                + " | IP: " + ip + " | " + details);
        // The body is built on the caller's thread, so the async task only does I/O.
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

        // The URL captured here is used even if a reload changes it before the post runs.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> post(webhookUrl, body, action));
    }

    private void post(String webhookUrl, byte[] body, String action) {
        HttpURLConnection conn = null;
        try {
            // A malformed URL throws IllegalArgumentException here, caught below.
            conn = (HttpURLConnection) URI.create(webhookUrl).toURL().openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // The stream is closed before the status is read, which completes the request body.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Discord answers 204 No Content on success; anything outside 2xx (rate limit, bad
            // URL) means the alert was dropped.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                plugin.getLogger().warning("Discord webhook answered HTTP " + status + " for " + action);
            }
        } catch (IOException | IllegalArgumentException e) {
            plugin.getLogger().warning("Could not send Discord alert for " + action + ": " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
