package com.syterel.listeners;

import com.syterel.SyteRel;
import com.syterel.gui.DGMenuHolder;
import com.syterel.managers.AuthManager;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Keeps unauthenticated players and players inside plugin menus from changing any inventory, using
 * LOWEST handlers to cancel early and MONITOR handlers to force DENY again after other plugins.
 */
public class InventoryListener implements Listener {

    private final SyteRel plugin;

    public InventoryListener(SyteRel plugin) {
        this.plugin = plugin;
    }

    /**
     * Check if the top inventory belongs to one of this plugin's menus.
     */
    private boolean isPluginGui(Inventory topInventory) {
        if (topInventory == null) return false;
        InventoryHolder h = topInventory.getHolder();
        // A null holder fails instanceof, so inventories without a holder never count as plugin
        // menus.
        return h instanceof DGMenuHolder;
    }

    /**
     * Cancels clicks for unauthenticated players and inside plugin menus,
     * and forwards captcha clicks to the captcha manager.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        boolean unauth = plugin.getAuthManager().needsAuth(player);
        // The captcha inventory is matched separately because its holder need not be a
        // DGMenuHolder.
        boolean inPluginGui = isPluginGui(event.getView().getTopInventory())
                || (event.getClickedInventory() != null
                    && plugin.getCaptchaManager().isCaptchaInventory(event.getClickedInventory()));

        // Authenticated players outside plugin menus are left alone so normal inventory use is
        // unaffected.
        if (!unauth && !inPluginGui) return;

        // Cancel ALL clicks for unauthed players AND for any plugin GUI.
        event.setCancelled(true);
        // Cancelling and setting DENY both mark the click as denied for later handlers that read
        // either one.
        event.setResult(Event.Result.DENY);
        if (player.getItemOnCursor().getType() != Material.AIR) {
            // Items left on the cursor are not touched here.
        }

        // Captcha-specific handling
        if (unauth) {
            // A captcha click counts as activity, so a player solving the captcha is not kicked by
            // the AFK check.
            plugin.getAuthManager().updateActivity(player.getUniqueId());
            AuthManager.AuthState state = plugin.getAuthManager().getAuthState(player);
            if (state == AuthManager.AuthState.CAPTCHA_PENDING
                    && event.getClickedInventory() != null
                    && plugin.getCaptchaManager().isCaptchaInventory(event.getClickedInventory())) {
                int slot = event.getRawSlot();
                // Raw slots run from 0 to 53 for a 54-slot top inventory; higher raw slots are the
                // player's own inventory and clicks outside the window are negative, so neither
                // reaches the captcha.
                if (slot >= 0 && slot < 54) {
                    plugin.getCaptchaManager().handleClick(player, slot);
                }
            }
        }
    }

    /**
     * Cancels drags for unauthenticated players and when the top inventory
     * is a plugin-owned menu.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        boolean unauth = plugin.getAuthManager().needsAuth(player);
        // Drags are only checked against the top inventory, unlike clicks, which also test the
        // clicked inventory against the captcha.
        boolean inPluginGui = isPluginGui(event.getView().getTopInventory());
        if (unauth || inPluginGui) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();

        // Re-open captcha GUI if player tries to close it WHILE CAPTCHA is active
        if (plugin.getCaptchaManager().isInCaptcha(player)) {
            // Closing the captcha would leave the player with no way to solve it, so it is opened
            // again.
            plugin.getCaptchaManager().reopenCaptcha(player);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();

        if (!plugin.getAuthManager().needsAuth(player)) return;

        // Allow captcha GUI
        if (plugin.getCaptchaManager().isCaptchaInventory(event.getInventory())) return;

        // Cancel opening other inventories for unauthenticated players
        // (allow default inventory for crafting preview)
        if (event.getInventory().getType() == InventoryType.CRAFTING) return;

        event.setCancelled(true);
    }

    /**
     * Extra safety: Monitor priority catches any event where we need to ensure
     * the result is forced to deny, regardless of other plugins.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClickMonitor(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        boolean unauth = plugin.getAuthManager().needsAuth(player);
        boolean inPluginGui = isPluginGui(event.getView().getTopInventory())
                || (event.getClickedInventory() != null
                    && plugin.getCaptchaManager().isCaptchaInventory(event.getClickedInventory()));
        // The same test as the LOWEST click handler, so both handlers act on exactly the same
        // events.
        if (!unauth && !inPluginGui) return;

        if (!event.isCancelled()) {
            event.setCancelled(true);
        }
        // DENY is set again because a handler between LOWEST and MONITOR may have changed the
        // result.
        event.setResult(Event.Result.DENY);

        // Resend the inventory to the client on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may have left during the tick.
            if (player.isOnline()) player.updateInventory();
        });
    }

    /** Same defence-in-depth on drag events at MONITOR. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryDragMonitor(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        boolean unauth = plugin.getAuthManager().needsAuth(player);
        boolean inPluginGui = isPluginGui(event.getView().getTopInventory());
        if (!unauth && !inPluginGui) return;

        if (!event.isCancelled()) {
            event.setCancelled(true);
        }
        event.setResult(Event.Result.DENY);
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) player.updateInventory();
        });
    }
}
