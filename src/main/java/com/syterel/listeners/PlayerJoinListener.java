package com.syterel.listeners;

import com.syterel.SyteRel;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Does nothing itself; AuthManager.handleJoin decides what a joining player must do.
 */
public class PlayerJoinListener implements Listener {

    private final SyteRel plugin;

    public PlayerJoinListener(SyteRel plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Runs at LOWEST so the player is already frozen and timed before any other join handler
        // sees them.
        plugin.getAuthManager().handleJoin(event.getPlayer());
    }
}
