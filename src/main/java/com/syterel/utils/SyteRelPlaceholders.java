/*
 * Exposes a player's account and login state to PlaceholderAPI as %syterel_<name>% placeholders.
 * Each request looks the answer up again through the database manager, except "authenticated",
 * which asks the auth manager and only for a player who is online. Unknown names return null, and
 * a null player returns an empty string.
 */
package com.syterel.utils;

import com.syterel.SyteRel;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion under the "syterel" identifier; each placeholder answers "yes"/"no", a
 * count, a date or a fallback string.
 */
public class SyteRelPlaceholders extends PlaceholderExpansion {
    /**
     * SimpleDateFormat is not thread-safe, so each thread that formats a date has its own.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Source of the version string and of the database and auth managers queried on each request.
     */
    private final SyteRel plugin;

    public SyteRelPlaceholders(SyteRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "syterel";
    }

    @Override
    public String getAuthor() {
        return "SyteRel Team";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null) return "";
        // Names are lowercased, so "%syterel_Premium%" works the same as "%syterel_premium%".
        switch (params.toLowerCase()) {
            case "registered":
                boolean reg = plugin.getDatabaseManager().isRegistered(player.getUniqueId());
                return reg ? "yes" : "no";

            case "authenticated":
                // An offline player answers "no" without any lookup.
                if (!player.isOnline()) return "no";
                // Can still be null if the player has left since the online check, which also
                // gives "no".
                Player onlinePlayer = Bukkit.getPlayer(player.getUniqueId());
                if (onlinePlayer == null) return "no";
                return plugin.getAuthManager().isAuthenticated(onlinePlayer) ? "yes" : "no";

            // "total_logins" and "logins" are aliases that give the same answer.
            case "total_logins":
            case "logins":
                // data is declared here and reused by the later cases, which share the switch's
                // scope.
                PlayerData data = plugin.getDatabaseManager().getPlayerData(player.getUniqueId());
                return data == null ? "0" : String.valueOf(data.getTotalLogins());

            case "last_login":
                data = plugin.getDatabaseManager().getPlayerData(player.getUniqueId());
                // A last-login value of 0 is treated as "Never"; any other value is read as epoch
                // milliseconds by new Date.
                if (data == null || data.getLastLogin() == 0L) return "Never";
                return DATE_FORMAT.get().format(new Date(data.getLastLogin()));

            case "registered_date":
                data = plugin.getDatabaseManager().getPlayerData(player.getUniqueId());
                if (data == null) return "Never";
                // Unlike last_login, a stored 0 is not special-cased here and is formatted as the
                // epoch date.
                return DATE_FORMAT.get().format(new Date(data.getRegisteredAt()));

            case "ip":
                data = plugin.getDatabaseManager().getPlayerData(player.getUniqueId());
                // Both a missing record and a missing address give "unknown".
                return data == null || data.getLastIp() == null ? "unknown" : data.getLastIp();

            case "premium":
                return plugin.getDatabaseManager().isPremiumPlayer(player.getUniqueId()) ? "yes" : "no";

            case "premium_autologin":
                return plugin.getDatabaseManager().isPremiumAutoLoginEnabled(player.getUniqueId()) ? "yes" : "no";

            case "session_enabled":
                return plugin.getDatabaseManager().isSessionEnabledForPlayer(player.getUniqueId()) ? "yes" : "no";

            case "2fa_enabled":
                return plugin.getDatabaseManager().isTwoFactorEnabled(player.getUniqueId()) ? "yes" : "no";

            default:
                // Returning null tells PlaceholderAPI the placeholder is unknown, so the
                // placeholder text is not replaced.
                return null;
        }
    }
}
