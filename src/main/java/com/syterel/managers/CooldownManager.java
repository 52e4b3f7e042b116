/*
 * Keeps the last-use time for each UUID and checks it against the configured rate-limit window,
 * which is given in seconds. isOnCooldown always returns false while rate limiting is off,
 * setCooldown stamps the current time, and cleanExpired drops entries whose window has passed.
 */
package com.syterel.managers;

import com.syterel.SyteRel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CooldownManager {

    private final SyteRel plugin;
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public CooldownManager(SyteRel plugin) {
        this.plugin = plugin;
    }

    public boolean isOnCooldown(UUID uuid) {
        if (!plugin.getConfigManager().isRateLimitEnabled()) return false;
        Long lastUse = cooldowns.get(uuid);
        if (lastUse == null) return false;
        long window = plugin.getConfigManager().getRateLimitWindow() * 1000L;
        // With a 5-second window (5000 ms), a use at time t still blocks a check at t+3000.
        return System.currentTimeMillis() - lastUse < window;
    }

    public void setCooldown(UUID uuid) {
        cooldowns.put(uuid, System.currentTimeMillis());
    }

    /**
     * Ignores the rate-limit switch and never goes below zero: with a 5000 ms window, 6000 ms
     * elapsed gives -1000, which is returned as 0.
     */
    public long getRemainingCooldown(UUID uuid) {
        Long lastUse = cooldowns.get(uuid);
        if (lastUse == null) return 0;
        long window = plugin.getConfigManager().getRateLimitWindow() * 1000L;
        long remaining = window - (System.currentTimeMillis() - lastUse);
        return Math.max(0, remaining);
    }

    public void clearCooldown(UUID uuid) {
        cooldowns.remove(uuid);
    }

    public void cleanExpired() {
        long window = plugin.getConfigManager().getRateLimitWindow() * 1000L;
        long now = System.currentTimeMillis();
        // An entry exactly at the window edge stays until the next sweep, but isOnCooldown already
        // reports it as expired.
        cooldowns.entrySet().removeIf(e -> (now - e.getValue()) > window);
    }
}
