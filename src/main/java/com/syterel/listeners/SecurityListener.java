package com.syterel.listeners;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Keeps unauthenticated players from acting on the world: commands other than the login ones,
 * walking, building, interacting, item drop and pickup, and damage either way. Handlers run at
 * LOWEST so later plugins already see the events cancelled.
 *
 * Each blocked action counts as activity for the AFK check.
 */
public class SecurityListener implements Listener {

    /**
     * Always usable, since without them an unauthenticated player could never leave that state.
     */
    private static final Set<String> AUTH_COMMANDS = Set.of("login", "l", "register", "reg");
    // Bukkit also accepts a command under its plugin's namespace, e.g. /syterel:login.
    private static final String NAMESPACE = "syterel:";

    private final SyteRel plugin;

    public SecurityListener(SyteRel plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Logged-in players return here first, so their commands are never parsed or compared.
        if (!plugin.getAuthManager().needsAuth(player)) return;
        // Counted as activity even when command restriction is off.
        plugin.getAuthManager().updateActivity(player.getUniqueId());

        ConfigManager config = plugin.getConfigManager();
        // With restrict-commands off every command passes, though it still counts as activity.
        if (!config.isRestrictCommands()) return;

        String label = commandLabel(event.getMessage());
        // The namespace is stripped only for the login commands: "/syterel:login" passes, but an
        // allowed-commands entry must be listed in its namespaced form as well to match one.
        String bare = label.startsWith(NAMESPACE) ? label.substring(NAMESPACE.length()) : label;
        if (AUTH_COMMANDS.contains(bare)) return;

        for (String allowed : config.getAllowedCommands()) {
            // Entries may be written with or without the leading slash.
            String entry = allowed.toLowerCase(Locale.ROOT);
            if (entry.startsWith("/")) entry = entry.substring(1);
            // Only the first word is compared, so entry "spawn" allows "/spawn home" but not
            // "/spawnpoint", and an entry with arguments, such as "warp hub", never matches.
            if (entry.equals(label)) return;
        }

        event.setCancelled(true);
        ChatListener.sendAuthPrompt(plugin, player);
    }

    /**
     * Only a change of position is blocked, so looking around stays free.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // A move with no destination has nothing to block.
        if (to == null) return;
        // Coordinates are compared exactly, so any change of position, however small, is
        // cancelled.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;

        block(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockBreak(BlockBreakEvent event) {
        block(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockPlace(BlockPlaceEvent event) {
        block(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        block(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrop(PlayerDropItemEvent event) {
        block(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPickup(EntityPickupItemEvent event) {
        // Pickups by mobs and other entities are left alone.
        if (event.getEntity() instanceof Player player) block(player, event);
    }

    /**
     * Damage taken. Players are also made invulnerable while unauthenticated; cancelling here
     * covers whatever damage still gets through.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) block(player, event);
    }

    /**
     * Damage dealt by an unauthenticated player.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAttack(EntityDamageByEntityEvent event) {
        // This event is also an EntityDamageEvent, so onDamage sees it too: a hit between two
        // players is cancelled if either of them has not logged in.
        if (event.getDamager() instanceof Player player) block(player, event);
    }

    /**
     * Cancels the event for a player who has not logged in; the attempt counts as activity for
     * the AFK check.
     */
    private void block(Player player, Cancellable event) {
        if (!plugin.getAuthManager().needsAuth(player)) return;
        plugin.getAuthManager().updateActivity(player.getUniqueId());
        event.setCancelled(true);
    }

    /**
     * The first word of a command line without its slash, in lower case: "/L secret" gives "l".
     */
    private static String commandLabel(String message) {
        // A line without a leading slash is parsed the same way.
        String line = message.startsWith("/") ? message.substring(1) : message;
        int space = line.indexOf(' ');
        // A bare "/login" with no arguments gives "login"; a lone "/" gives "".
        String label = space < 0 ? line : line.substring(0, space);
        return label.toLowerCase(Locale.ROOT);
    }
}
