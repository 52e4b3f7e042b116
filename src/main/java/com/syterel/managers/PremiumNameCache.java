package com.syterel.managers;

import com.syterel.SyteRel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;

/**
 * Case-insensitive set of premium names; everything is stored and looked up in lowercase.
 */
public class PremiumNameCache {

    private final SyteRel plugin;
    private final Set<String> premiumNames = ConcurrentHashMap.newKeySet();
    private volatile boolean loaded = false;

    public PremiumNameCache(SyteRel plugin) {
        this.plugin = plugin;
    }

    public void loadAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::doLoad);
    }

    public void loadSync() {
        doLoad();
    }

    /**
     * The set changes only after the database read succeeds, so a failed load keeps the
     * previous contents and leaves loaded unchanged.
     */
    private void doLoad() {
        try {
            Set<String> names = plugin.getDatabaseManager().getAllPremiumNames().stream()
                    .map(String::toLowerCase).collect(Collectors.toSet());
            // Names no longer stored are dropped after the refill, so lookups from other threads
            // never miss a stored name.
            premiumNames.addAll(names);
            premiumNames.retainAll(names);
            loaded = true;
            plugin.getLogger().info("Loaded " + premiumNames.size() + " premium account name(s) into cache.");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load premium name cache: " + e.getMessage());
        }
    }

    public boolean isPremium(String username) {
        if (username == null) return false;
        return premiumNames.contains(username.toLowerCase());
    }

    public void add(String username) {
        if (username != null) {
            premiumNames.add(username.toLowerCase());
        }
    }

    public void remove(String username) {
        if (username != null) {
            premiumNames.remove(username.toLowerCase());
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int size() {
        return premiumNames.size();
    }
}
