/*
 * Builds the player's account menus as chest inventories: a settings menu, a premium-login
 * confirmation and a login-history list. Each menu gets a DGMenuHolder tagged with its type and
 * player, and the holder is handed its inventory right after creation. The settings and history
 * menus are filled with background panes first. They then read the database on an async task and
 * return to the main thread through runTask to place items and open the inventory, skipping this
 * step if the player has left. Titles, names and lore come from GuiConfig, and createItem and
 * maskIp are shared helpers.
 */
package com.syterel.gui;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;
import com.syterel.config.GuiConfig;
import com.syterel.managers.DatabaseManager;
import com.syterel.utils.PlayerData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class SettingsGUI {
    /**
     * Shared formatter that is only used inside main-thread runTask callbacks.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Colored title text that isSettingsGUI identifies the settings menu by.
     */
    public static final String GUI_IDENTIFIER = "§8✦ §a§lSyteRel §8✦";

    private final SyteRel plugin;

    public SettingsGUI(SyteRel plugin) {
        this.plugin = plugin;
    }

    
    /**
     * Settings layout in a 54-slot inventory: head at 4, change password at 19, session at 21,
     * premium at 23, delete at 25, 2FA at 30, history at 31, security at 32 and close at 49. The
     * session, premium and 2FA items are placed only when their feature is on in config, and
     * otherwise those slots keep the background pane.
     */
    public void open(Player player) {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isGuiEnabled()) {
            player.sendMessage(ConfigManager.colorize(config.getPrefix() + "&cSettings GUI is disabled."));
            return;
        }

        int size = 54;
        // The holder is created before the inventory it links to, so setInventory has to follow
        // createInventory.
        DGMenuHolder holder = new DGMenuHolder(DGMenuHolder.Type.SETTINGS, player);
        Inventory gui = Bukkit.createInventory(holder, size,
                plugin.getGuiConfig().get("settings.title"));
        holder.setInventory(gui);

        // Filling every slot first means any slot without a button shows a blank pane.
        ItemStack background = createItem(Material.BLACK_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < size; i++) {
            gui.setItem(i, background);
        }

        // The UUID is captured up front so the async lookups only need the UUID, not the Player.
        UUID uuid = player.getUniqueId();
        // All five database reads run off the main thread, and the callback uses their results as
        // captured locals.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlayerData data = plugin.getDatabaseManager().getPlayerData(uuid);
            boolean isPremium = plugin.getDatabaseManager().isPremiumPlayer(uuid);
            boolean premiumAutoLogin = plugin.getDatabaseManager().isPremiumAutoLoginEnabled(uuid);
            boolean sessionEnabled = plugin.getDatabaseManager().isSessionEnabledForPlayer(uuid);
            boolean twoFaEnabled = plugin.getDatabaseManager().isTwoFactorEnabled(uuid);

            GuiConfig g = plugin.getGuiConfig();

            // Back on the main thread for inventory work; the player may have logged out while the
            // queries ran.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;

                Map<String, String> headPh = new HashMap<>();
                headPh.put("player", player.getName());
                // Each placeholder has a fallback when no PlayerData exists, and a last-login of 0
                // or less also shows N/A.
                headPh.put("registered", data != null ? DATE_FORMAT.format(new Date(data.getRegisteredAt())) : "N/A");
                headPh.put("last-login", (data != null && data.getLastLogin() > 0) ? DATE_FORMAT.format(new Date(data.getLastLogin())) : "N/A");
                headPh.put("total-logins", data != null ? String.valueOf(data.getTotalLogins()) : "0");
                headPh.put("ip", data != null && data.getLastIp() != null ? maskIp(data.getLastIp()) : "Unknown");

                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta headMeta = (SkullMeta) head.getItemMeta();
                if (headMeta != null) {
                    headMeta.setOwningPlayer(player);
                    headMeta.setDisplayName(g.get("settings.head.name", headPh));
                    headMeta.setLore(g.getLore("settings.head.lore", headPh));
                    head.setItemMeta(headMeta);
                }
                gui.setItem(4, head);

                // Change Password (slot 19)
                gui.setItem(19, createItem(Material.TRIPWIRE_HOOK,
                        g.get("settings.change-password.name"),
                        g.getLore("settings.change-password.lore")));

                // Session Toggle (slot 21)
                if (config.isSessionEnabled()) {
                    // The configured session duration fills the "duration" placeholder in both
                    // lore variants.
                    Map<String, String> sph = Map.of("duration", String.valueOf(config.getSessionDuration()));
                    // The material follows the player's own session setting: an ender eye when it
                    // is on, an ender pearl when it is off.
                    Material sessionMat = sessionEnabled ? Material.ENDER_EYE : Material.ENDER_PEARL;
                    if (sessionEnabled) {
                        gui.setItem(21, createItem(sessionMat,
                                g.get("settings.session.name-on"),
                                g.getLore("settings.session.lore-on", sph)));
                    } else {
                        gui.setItem(21, createItem(sessionMat,
                                g.get("settings.session.name-off"),
                                g.getLore("settings.session.lore-off", sph)));
                    }
                }

                // Premium Auto-Login Toggle (slot 23), shown as on only for premium players with auto-login
                if (config.isPremiumAutoLoginEnabled()) {
                    if (isPremium && premiumAutoLogin) {
                        gui.setItem(23, createItem(Material.LIME_DYE,
                                g.get("settings.premium.name-on"),
                                g.getLore("settings.premium.lore-on")));
                    } else {
                        gui.setItem(23, createItem(Material.GRAY_DYE,
                                g.get("settings.premium.name-off"),
                                g.getLore("settings.premium.lore-off")));
                    }
                }

                // Delete Account (slot 25)
                gui.setItem(25, createItem(Material.BARRIER,
                        g.get("settings.delete.name"),
                        g.getLore("settings.delete.lore")));

                // 2FA (slot 30)
                if (config.isTwoFactorEnabled()) {
                    if (twoFaEnabled) {
                        gui.setItem(30, createItem(Material.NETHER_STAR,
                                g.get("settings.twofa.name-on"),
                                g.getLore("settings.twofa.lore-on")));
                    } else {
                        gui.setItem(30, createItem(Material.PAPER,
                                g.get("settings.twofa.name-off"),
                                g.getLore("settings.twofa.lore-off")));
                    }
                }

                // Login History (slot 31)
                gui.setItem(31, createItem(Material.WRITABLE_BOOK,
                        g.get("settings.history.name"),
                        g.getLore("settings.history.lore")));

                // Security Info (slot 32)
                Map<String, String> secPh = new HashMap<>();
                // Security lore shows server-wide config values, not anything specific to this
                // player.
                secPh.put("algorithm", config.getHashAlgorithm());
                secPh.put("ip-protection", config.isIpChangeAlert() ? "&aEnabled" : "&cDisabled");
                secPh.put("rate-limit", config.isRateLimitEnabled() ? "&aEnabled" : "&cDisabled");
                secPh.put("max-attempts", String.valueOf(config.getMaxLoginAttempts()));
                gui.setItem(32, createItem(Material.SHIELD,
                        g.get("settings.security.name"),
                        g.getLore("settings.security.lore", secPh)));

                // Close (slot 49)
                gui.setItem(49, createItem(Material.ARROW,
                        g.get("settings.close.name"),
                        g.getLore("settings.close.lore")));

                // Opened only after every item is set, so the player never sees a half-filled
                // menu.
                player.openInventory(gui);
            });
        });
    }

    
    /**
     * Needs no database data, so it builds and opens the menu in one pass on the calling thread.
     */
    public void openPremiumConfirm(Player player) {
        GuiConfig g = plugin.getGuiConfig();
        DGMenuHolder holder = new DGMenuHolder(DGMenuHolder.Type.PREMIUM_CONFIRM, player);
        Inventory gui = Bukkit.createInventory(holder, 27,
                g.get("premium-confirm.title"));
        holder.setInventory(gui);

        ItemStack background = createItem(Material.BLACK_STAINED_GLASS_PANE, " ", null);
        ItemStack redBackground = createItem(Material.RED_STAINED_GLASS_PANE, " ", null);
        // Slots 10 to 16 (the middle row without its two edge slots) get black panes, and the
        // other 20 slots get red ones. For i = 9, i % 9 is 0, so the slot is red; for i = 12 it is
        // black.
        for (int i = 0; i < 27; i++) {
            if (i >= 9 && i < 18 && (i % 9 != 0) && (i % 9 != 8)) {
                gui.setItem(i, background);
            } else {
                gui.setItem(i, redBackground);
            }
        }

        // The warning book sits in the centre at 13, with cancel on the left at 11 and confirm on
        // the right at 15.
        gui.setItem(13, createItem(Material.WRITTEN_BOOK,
                g.get("premium-confirm.warning.name"),
                g.getLore("premium-confirm.warning.lore")));

        gui.setItem(11, createItem(Material.RED_CONCRETE,
                g.get("premium-confirm.cancel.name"),
                g.getLore("premium-confirm.cancel.lore")));

        gui.setItem(15, createItem(Material.LIME_CONCRETE,
                g.get("premium-confirm.confirm.name"),
                g.getLore("premium-confirm.confirm.lore")));

        player.openInventory(gui);
    }

    /**
     * Matches on a fixed substring, so the configured premium-confirm title must contain "Confirm
     * Premium" to be recognised.
     */
    public static boolean isPremiumConfirmGUI(String title) {
        return title != null && title.contains("Confirm Premium");
    }


    /**
     * Requests up to 10 history entries asynchronously, then lays them out from slot 9 onward,
     * with the back button at 22.
     */
    public void openLoginHistory(Player player) {
        UUID uuid = player.getUniqueId();
        GuiConfig g = plugin.getGuiConfig();
        DGMenuHolder holder = new DGMenuHolder(DGMenuHolder.Type.LOGIN_HISTORY, player);
        Inventory gui = Bukkit.createInventory(holder, 27,
                g.get("login-history.title"));
        holder.setInventory(gui);

        ItemStack background = createItem(Material.BLACK_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < 27; i++) {
            gui.setItem(i, background);
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<DatabaseManager.LoginHistoryEntry> history = plugin.getDatabaseManager().getLoginHistory(uuid, 10);

            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;

                // An empty list shows a single paper item in the centre slot instead of entries.
                if (history.isEmpty()) {
                    gui.setItem(13, createItem(Material.PAPER,
                            g.get("login-history.empty.name"),
                            g.getLore("login-history.empty.lore")));
                } else {
                    int slot = 9;
                    int count = 0;
                    for (DatabaseManager.LoginHistoryEntry entry : history) {
                        // Slots start at 9, so at most 10 entries fit (9 to 18); the tenth takes
                        // the bottom row's first slot, clear of the back button. The count check
                        // repeats the limit of 10 passed to the query.
                        if (count >= 10 || slot >= 19) break;

                        Material mat;
                        // Each known action code gets its own material, and unknown codes fall
                        // back to gray concrete.
                        switch (entry.action()) {
                            case "LOGIN" -> mat = Material.LIME_CONCRETE;
                            case "REGISTER" -> mat = Material.YELLOW_CONCRETE;
                            case "FAILED_LOGIN" -> mat = Material.RED_CONCRETE;
                            case "SESSION_LOGIN" -> mat = Material.CYAN_CONCRETE;
                            case "PREMIUM_LOGIN" -> mat = Material.GOLD_INGOT;
                            default -> mat = Material.GRAY_CONCRETE;
                        }

                        String actionKey = "login-history.actions." + entry.action();
                        String actionName = g.get(actionKey);
                        // A label containing "Missing:" is replaced by the raw action code in bold
                        // gray, so a code "LOGOUT" would show as "§7§lLOGOUT".
                        if (actionName.contains("Missing:")) {
                            actionName = ConfigManager.colorize("&7&l" + entry.action());
                        }

                        // Map.of rejects null values, so the IP falls back to "unknown" before it
                        // is put in the map.
                        Map<String, String> ph = Map.of(
                                "time", DATE_FORMAT.format(new Date(entry.timestamp())),
                                "ip", entry.ip() != null ? maskIp(entry.ip()) : "unknown"
                        );

                        gui.setItem(slot, createItem(mat, actionName,
                                g.getLore("login-history.entry-lore", ph)));

                        slot++;
                        count++;
                    }
                }

                // Back button
                gui.setItem(22, createItem(Material.ARROW,
                        g.get("login-history.back.name"),
                        g.getLore("login-history.back.lore")));

                player.openInventory(gui);
            });
        });
    }

    
    /**
     * Only the name is colorized here, and lore is set as given. A null lore leaves the item's
     * default lore, which is how the blank background panes are built.
     */
    public static ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ConfigManager.colorize(name));
            if (lore != null) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private static String maskIp(String ip) {
        String[] parts = ip.split("\\.");
        // A four-part dotted address keeps its first three parts and hides the last, so a.b.c.d
        // becomes a.b.c.***.
        if (parts.length == 4) {
            return parts[0] + "." + parts[1] + "." + parts[2] + ".***";
        }
        // Any other text keeps the first half of its characters, so an 11-character string keeps 5
        // and then gets "***"; an empty string becomes just "***".
        return ip.substring(0, Math.min(ip.length(), ip.length() / 2)) + "***";
    }

    
    /**
     * Matches on GUI_IDENTIFIER, so the configured settings title must contain it.
     */
    public static boolean isSettingsGUI(String title) {
        return title != null && title.contains(GUI_IDENTIFIER);
    }
}
