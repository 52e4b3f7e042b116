package com.syterel.listeners;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;
import com.syterel.gui.DGMenuHolder;
import com.syterel.gui.SettingsGUI;
import com.syterel.managers.DatabaseManager;
import com.syterel.utils.TOTP;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Acts on clicks in the plugin's menus. The slot numbers are the ones SettingsGUI places its items
 * at; the items themselves never move, since InventoryListener cancels every click in these menus.
 */
public class GUIListener implements Listener {

    private final SyteRel plugin;

    public GUIListener(SyteRel plugin) {
        this.plugin = plugin;
    }

    /**
     * InventoryListener has already cancelled the click at LOWEST, so this handler must not skip
     * cancelled events.
     */
    @EventHandler
    public void onMenuClick(InventoryClickEvent event) {
        // Only players can press menu buttons; any other clicker is ignored.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        // Menus are told apart by their holder, so an inventory with the same title from another
        // plugin is never handled here.
        if (!(top.getHolder() instanceof DGMenuHolder holder)) return;

        // Raw slots count the top menu first (0 to size-1), then the player's own inventory, so
        // slot 22 always means the menu's slot 22.
        int slot = event.getRawSlot();
        // Raw slots past the menu's size are the player's own inventory; negative ones are outside
        // the window. Neither is a menu button.
        if (slot < 0 || slot >= top.getSize()) return;

        // Bukkit does not allow opening or closing inventories inside a click event, so the
        // action runs on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            switch (holder.getType()) {
                case SETTINGS -> onSettingsClick(player, slot);
                case PREMIUM_CONFIRM -> onPremiumConfirmClick(player, slot);
                case LOGIN_HISTORY -> {
                    // Slot 22 is the history menu's back button; every other slot there is display
                    // only.
                    if (slot == 22) new SettingsGUI(plugin).open(player);
                }
            }
        });
    }

    /**
     * The session, premium and 2FA slots only hold their buttons when the feature is on
     * server-wide, so with it off a click there does nothing.
     */
    private void onSettingsClick(Player player, int slot) {
        ConfigManager config = plugin.getConfigManager();
        // These numbers must change together with the item positions in SettingsGUI, or buttons
        // act on the wrong slot.
        switch (slot) {
            case 19 -> {
                // Passwords are only changed by command, so the player is told which one to use.
                player.closeInventory();
                player.sendMessage(config.getMessage("changepw-usage"));
            }
            case 21 -> {
                if (config.isSessionEnabled()) toggleSession(player);
            }
            case 23 -> {
                if (config.isPremiumAutoLoginEnabled()) togglePremium(player);
            }
            case 25 -> {
                // Deleting needs the password, so it is done by command too.
                player.closeInventory();
                player.sendMessage(config.getMessage("unregister-usage"));
            }
            case 30 -> {
                if (config.isTwoFactorEnabled()) toggleTwoFactor(player);
            }
            // This already runs on the main thread, so the history menu can open directly.
            case 31 -> new SettingsGUI(plugin).openLoginHistory(player);
            case 49 -> player.closeInventory();
            default -> {
                // Background panes and the info items do nothing.
            }
        }
    }

    private void onPremiumConfirmClick(Player player, int slot) {
        // Slot 11 returns to settings without changing anything; only slot 15 confirms.
        if (slot == 11) {
            new SettingsGUI(plugin).open(player);
        } else if (slot == 15) {
            // UUID and name are read here on the main thread, so the async task needs no player
            // data.
            UUID uuid = player.getUniqueId();
            String name = player.getName();
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // Confirming turns on both the premium flag and auto-login.
                plugin.getDatabaseManager().setPremium(uuid, true, true);
                // The cache is what the login handshake consults, so the name is protected from
                // the next connection on without a reload.
                plugin.getPremiumNameCache().add(name);
                reopenSettings(player);
            });
        }
    }

    private void toggleSession(Player player) {
        UUID uuid = player.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            DatabaseManager db = plugin.getDatabaseManager();
            boolean enabled = db.isSessionEnabledForPlayer(uuid);
            db.setSessionEnabled(uuid, !enabled);
            // The stored session is removed too, so turning the option back on later cannot
            // revive it.
            if (enabled) {
                plugin.getSessionManager().destroySession(uuid);
            }
            reopenSettings(player);
        });
    }

    /**
     * The button shows "on" only for a premium account with auto-login on. Turning it off keeps
     * the account premium, so its name stays protected from offline-mode connections; turning it
     * on goes through the confirm menu.
     */
    private void togglePremium(Player player) {
        UUID uuid = player.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            DatabaseManager db = plugin.getDatabaseManager();
            if (db.isPremiumPlayer(uuid) && db.isPremiumAutoLoginEnabled(uuid)) {
                // Only auto-login is cleared; premium stays true.
                db.setPremium(uuid, true, false);
                reopenSettings(player);
            } else {
                // Menus can only be opened from the main thread, so the confirm menu is scheduled
                // back onto it.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) new SettingsGUI(plugin).openPremiumConfirm(player);
                });
            }
        });
    }

    /**
     * Enabling takes effect at once with a new secret, which is shown only this one time; the
     * menu is closed so the player can read it and copy the URI from chat.
     */
    private void toggleTwoFactor(Player player) {
        UUID uuid = player.getUniqueId();
        String account = player.getName();
        ConfigManager config = plugin.getConfigManager();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            DatabaseManager db = plugin.getDatabaseManager();
            if (db.isTwoFactorEnabled(uuid)) {
                // Passing null removes the stored secret, so turning 2FA on again always starts
                // with a new one.
                db.setTwoFactor(uuid, false, null);
                reopenSettings(player);
                return;
            }

            // A new secret is made every time 2FA is enabled, so an entry left in an authenticator
            // from an earlier secret stops matching.
            String secret = TOTP.generateSecret();
            db.setTwoFactor(uuid, true, secret);
            String uri = TOTP.getOtpAuthUri(secret, account, config.getTwoFactorIssuer());

            Bukkit.getScheduler().runTask(plugin, () -> {
                // The secret is already stored; a player who left before this ran still has 2FA
                // on.
                if (!player.isOnline()) return;
                player.closeInventory();
                String prefix = config.getPrefix();
                player.sendMessage(ConfigManager.colorize(
                        prefix + "&a2FA enabled. Add this secret to your authenticator app:"));
                // The secret and URI are appended after colorizing: colorize turns every '&' into
                // a colour code, and the URI's parameters are joined by '&'.
                player.sendMessage(ConfigManager.colorize(prefix + "&7Secret: &f") + secret);
                player.sendMessage(ConfigManager.colorize(prefix + "&7Or use this link: &f") + uri);
                player.sendMessage(ConfigManager.colorize(
                        prefix + "&7From now on, enter &f/login <6-digit code> &7after your password."));
            });
        });
    }

    /**
     * Called from async tasks once the database change is written; the menu is rebuilt so it shows
     * the new state.
     */
    private void reopenSettings(Player player) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Menus cannot be opened off the main thread, and the player may have left while the
            // database call ran.
            if (player.isOnline()) new SettingsGUI(plugin).open(player);
        });
    }
}
