/*
 * Reads session settings from the config, works out expiry times and passes storage, validity
 * checks and expiry sweeps to the database manager. The session duration in the config is given in
 * minutes.
 */
package com.syterel.managers;

import com.syterel.SyteRel;

import java.util.UUID;

public class SessionManager {

    private final SyteRel plugin;

    public SessionManager(SyteRel plugin) {
        this.plugin = plugin;
    }

    /**
     * With require-same-ip off, no IP is passed, so a session from any address is accepted.
     */
    public boolean hasValidSession(UUID uuid, String ip) {
        // While sessions are disabled, this returns false even if a stored session is still valid.
        if (!plugin.getConfigManager().isSessionEnabled()) return false;
        if (plugin.getConfigManager().isSessionRequireSameIp()) {
            return plugin.getDatabaseManager().hasValidSession(uuid, ip);
        }
        return plugin.getDatabaseManager().hasValidSession(uuid, null);
    }

    public void createSession(UUID uuid, String ip) {
        // Minutes to milliseconds: a duration of 30 gives 1,800,000 ms from now. This runs whether
        // or not sessions are enabled.
        long duration = plugin.getConfigManager().getSessionDuration() * 60_000L;
        long expiresAt = System.currentTimeMillis() + duration;
        plugin.getDatabaseManager().saveSession(uuid, ip, expiresAt);
    }

    public void destroySession(UUID uuid) {
        plugin.getDatabaseManager().deleteSession(uuid);
    }

    public void cleanExpiredSessions() {
        plugin.getDatabaseManager().cleanExpiredSessions();
    }
}
