package com.syterel.premium;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Short-lived record of players who just passed premium verification.
 *
 * Each entry is consumed once and counts only within {@link #TTL_MS} of being
 * recorded; stale entries are removed by {@link #cleanExpired()}.
 */
public class PremiumVerificationCache {

    private final ConcurrentMap<UUID, Long> verified = new ConcurrentHashMap<>();
    private static final long TTL_MS = 60_000;

    /**
     * Any UUID may be stored; a repeat call refreshes the timestamp.
     */
    public void markVerified(UUID uuid) {
        verified.put(uuid, System.currentTimeMillis());
    }

    /** Returns true if the given UUID was recently premium-verified. Removes the entry. */
    public boolean consumeVerified(UUID uuid) {
        // Removed before the age check, so an expired entry is also consumed and a second call
        // always returns false.
        Long timestamp = verified.remove(uuid);
        if (timestamp == null) return false;
        return System.currentTimeMillis() - timestamp < TTL_MS;
    }

    public void cleanExpired() {
        long now = System.currentTimeMillis();
        // Uses > while consume uses <, so an entry exactly TTL_MS old is kept here but already
        // refused by consumeVerified.
        verified.entrySet().removeIf(e -> now - e.getValue() > TTL_MS);
    }
}
