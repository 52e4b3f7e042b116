/*
 * Hands every quit to the auth manager at MONITOR priority, so other listeners' quit handling runs
 * first and the per-player state is cleared last.
 */
package com.syterel.listeners;

import com.syterel.SyteRel;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {

    private final SyteRel plugin;

    public PlayerQuitListener(SyteRel plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getAuthManager().handleDisconnect(event.getPlayer());
    }
}
