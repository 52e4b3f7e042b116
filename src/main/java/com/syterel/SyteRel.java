/*
 * Bootstraps the authentication plugin. On enable it builds the config, GUI config, storage,
 * cooldown, session, captcha and auth managers plus the premium caches and alert helper, then
 * initializes the database and disables itself if that fails. Only after storage is ready does it
 * load the premium name cache, bind commands, register listeners, optionally wire the premium
 * login packet listener, and schedule the repeating tasks. Other classes reach the components
 * through the static instance and the getters, which return null for anything that was never
 * created. On disable it tears down in order: packet listener, per-player disconnect handling,
 * database, then the log filter.
 */
package com.syterel;

import com.syterel.commands.AdminCommand;
import com.syterel.commands.ChangePasswordCommand;
import com.syterel.commands.LoginCommand;
import com.syterel.commands.RegisterCommand;
import com.syterel.commands.SettingsCommand;
import com.syterel.commands.UnregisterCommand;
import com.syterel.config.ConfigManager;
import com.syterel.config.GuiConfig;
import com.syterel.listeners.ChatListener;
import com.syterel.listeners.GUIListener;
import com.syterel.listeners.InventoryListener;
import com.syterel.listeners.PaperChatListener;
import com.syterel.listeners.PlayerJoinListener;
import com.syterel.listeners.PlayerQuitListener;
import com.syterel.listeners.SecurityListener;
import com.syterel.managers.AuthManager;
import com.syterel.managers.CaptchaManager;
import com.syterel.managers.CooldownManager;
import com.syterel.managers.DatabaseManager;
import com.syterel.managers.PremiumNameCache;
import com.syterel.managers.SessionManager;
import com.syterel.premium.PremiumLoginManager;
import com.syterel.premium.PremiumPacketListener;
import com.syterel.premium.PremiumVerificationCache;
import com.syterel.utils.SyteRelPlaceholders;
import com.syterel.utils.DiscordAlerts;
import com.syterel.utils.PasswordLogFilter;
import com.syterel.utils.UpdateChecker;

import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class SyteRel extends JavaPlugin {

    /**
     * Assigned first in onEnable so that components constructed right after it can already call
     * getInstance().
     */
    private static SyteRel instance;
    private ConfigManager configManager;
    private GuiConfig guiConfig;
    private DatabaseManager databaseManager;
    private AuthManager authManager;
    private SessionManager sessionManager;
    private CaptchaManager captchaManager;
    private CooldownManager cooldownManager;
    private UpdateChecker updateChecker;
    private PasswordLogFilter logFilter;

    private PremiumLoginManager premiumLoginManager;
    private PremiumVerificationCache premiumVerificationCache;
    private PremiumPacketListener premiumPacketListener;
    private PremiumNameCache premiumNameCache;

    private DiscordAlerts discordAlerts;

    /**
     * Volatile so that a value written during enable is visible to any other thread that later
     * calls isPaperChatActive().
     */
    private volatile boolean paperChatActive = false;

    @Override
    public void onEnable() {
        instance = this;
        long start = System.currentTimeMillis();

        // The default config must be on disk before ConfigManager reads it, and the log filter
        // goes in next so that all later startup output already passes through it.
        saveDefaultConfig();
        registerLogFilter();
        configManager = new ConfigManager(this);
        guiConfig = new GuiConfig(this);
        databaseManager = new DatabaseManager(this);
        cooldownManager = new CooldownManager(this);
        sessionManager = new SessionManager(this);
        captchaManager = new CaptchaManager(this);
        authManager = new AuthManager(this);

        premiumVerificationCache = new PremiumVerificationCache();
        premiumNameCache = new PremiumNameCache(this);
        discordAlerts = new DiscordAlerts(this);

        // Every manager already exists at this point, so when disablePlugin triggers onDisable its
        // null checks pass for them and skip only the premium listener and the log filter.
        if (!databaseManager.initialize()) {
            getLogger().severe("Failed to initialize database! Disabling plugin.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Loaded synchronously and before any listener is registered, so the cache is filled
        // before the first join event can be handled.
        premiumNameCache.loadSync();

        registerCommands();
        registerListeners();
        registerPremiumLogin();
        startTasks();
        registerPlaceholderAPI();
        registerMetrics();
        runUpdateChecker();

        long elapsed = System.currentTimeMillis() - start;
        getLogger().info("========================================");
        getLogger().info("  SyteRel v" + getDescription().getVersion() + " enabled!");
        getLogger().info("  Database: " + configManager.getDatabaseType().toUpperCase());
        getLogger().info("  Hash Algorithm: " + configManager.getHashAlgorithm());
        getLogger().info("  Captcha: " + (configManager.isCaptchaEnabled() ? "ENABLED" : "DISABLED"));
        getLogger().info("  Sessions: " + (configManager.isSessionEnabled() ? "ENABLED" : "DISABLED"));
        getLogger().info("  2FA: " + (configManager.isTwoFactorEnabled() ? "ENABLED" : "DISABLED"));
        getLogger().info("  Whitelist: " + (configManager.isWhitelistEnabled() ? "ENABLED" : "DISABLED"));
        // Derived from whether the manager was built, so this reads DISABLED when the feature is
        // off in config, when ProtocolLib is absent, or when construction threw before assignment.
        getLogger().info("  Premium Verify: " + (premiumLoginManager != null ? "ENABLED" : "DISABLED"));
        getLogger().info("  Loaded in " + elapsed + "ms");
        getLogger().info("========================================");
    }

    @Override
    public void onDisable() {
        // Unregistered first so that no further handshake packets are handled while the rest of
        // the plugin shuts down.
        if (premiumPacketListener != null) {
            premiumPacketListener.unregister();
        }
        if (authManager != null) {
            // Each online player is passed to handleDisconnect while the database is still open,
            // because close comes next.
            for (Player player : Bukkit.getOnlinePlayers()) {
                authManager.handleDisconnect(player);
            }
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
        if (logFilter != null) {
            logFilter.disable();
        }
        getLogger().info("SyteRel disabled.");
    }

    /**
     * getCommand returns null for any name not declared in the plugin descriptor, so each command
     * here must be declared there or onEnable fails with a NullPointerException.
     */
    private void registerCommands() {
        getCommand("login").setExecutor(new LoginCommand(this));
        getCommand("register").setExecutor(new RegisterCommand(this));
        getCommand("changepassword").setExecutor(new ChangePasswordCommand(this));
        getCommand("unregister").setExecutor(new UnregisterCommand(this));
        getCommand("dgl").setExecutor(new SettingsCommand(this));
        getCommand("syterel").setExecutor(new AdminCommand(this));

        // Bukkit's default completion suggests online player names. An empty list stops that for
        // the four password commands. dgl and syterel keep the default behaviour.
        TabCompleter emptyTab = (sender, command, alias, args) -> Collections.emptyList();
        getCommand("login").setTabCompleter(emptyTab);
        getCommand("register").setTabCompleter(emptyTab);
        getCommand("changepassword").setTabCompleter(emptyTab);
        getCommand("unregister").setTabCompleter(emptyTab);
    }

    private void registerListeners() {
        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(new PlayerJoinListener(this), this);
        pm.registerEvents(new PlayerQuitListener(this), this);
        pm.registerEvents(new SecurityListener(this), this);
        pm.registerEvents(new ChatListener(this), this);
        pm.registerEvents(new InventoryListener(this), this);
        pm.registerEvents(new GUIListener(this), this);

        // Probes for Paper's async chat event. On servers without it the exception is swallowed,
        // ChatListener alone handles chat, and paperChatActive stays false.
        try {
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            pm.registerEvents(new PaperChatListener(this), this);
            paperChatActive = true;
            getLogger().info("Paper chat event support enabled.");
        } catch (ClassNotFoundException ignored) {}
    }

    /**
     * Three outcomes: disabled in config, ProtocolLib missing (logged as severe), or the manager
     * and packet listener are created and registered.
     */
    private void registerPremiumLogin() {
        if (!configManager.isPremiumAutoLoginEnabled()) {
            getLogger().info("Premium auto-login disabled in config.");
            return;
        }
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") == null) {
            getLogger().severe("ProtocolLib not found — premium auto-login will not work!");
            getLogger().severe("Install ProtocolLib: https://www.spigotmc.org/resources/protocollib.1997/");
            return;
        }
        // Catches Throwable rather than Exception, so linkage errors from the ProtocolLib API are
        // also logged here and do not abort the rest of onEnable.
        try {
            premiumLoginManager = new PremiumLoginManager(this);
            premiumPacketListener = new PremiumPacketListener(this, premiumLoginManager);
            premiumPacketListener.register();
            getLogger().info("Premium login verification (Mojang handshake) enabled.");
        } catch (Throwable t) {
            getLogger().severe("Failed to enable premium login verification: " + t.getMessage());
            t.printStackTrace();
        }
    }

    private void startTasks() {
        // The periods are in ticks, at 20 ticks per second. Timeouts are checked every second and
        // visuals are refreshed every half second on the main thread. The cleanups run off the
        // main thread every 6000 ticks, which is five minutes. Each task's first run comes one
        // full period after enable.
        Bukkit.getScheduler().runTaskTimer(this, () -> authManager.checkTimeouts(), 20L, 20L);
        Bukkit.getScheduler().runTaskTimer(this, () -> authManager.updateVisuals(), 10L, 10L);
        Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                () -> sessionManager.cleanExpiredSessions(), 6000L, 6000L);
        Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                () -> cooldownManager.cleanExpired(), 6000L, 6000L);
        if (premiumVerificationCache != null) {
            Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                    () -> premiumVerificationCache.cleanExpired(), 6000L, 6000L);
        }
    }

    /**
     * Optional hook. Any exception during registration is logged as a warning and startup
     * continues without placeholders.
     */
    private void registerPlaceholderAPI() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                new SyteRelPlaceholders(this).register();
                getLogger().info("PlaceholderAPI integration enabled.");
            } catch (Exception e) {
                getLogger().warning("Could not register PlaceholderAPI hook: " + e.getMessage());
            }
        }
    }

    private void registerMetrics() {
        if (!configManager.isMetricsEnabled()) return;
        int BSTATS_PLUGIN_ID = 0;
    }

    /**
     * Runs only when the checker is enabled and the configured resource id is positive. Otherwise
     * updateChecker stays null and getUpdateChecker returns null.
     */
    private void runUpdateChecker() {
        if (!configManager.isUpdateCheckerEnabled()) return;
        int resourceId = configManager.getUpdateCheckerResourceId();
        // An id of 0 or less is taken as unset, so no request is made.
        if (resourceId <= 0) return;
        updateChecker = new UpdateChecker(this, resourceId);
        updateChecker.checkAsync();
    }

    /**
     * Attaches the filter to the log4j root logger so that output from every logger under it
     * passes through the filter. If the root logger is not the log4j core type, the cast throws, a
     * warning is logged, and startup continues without the filter.
     */
    private void registerLogFilter() {
        try {
            logFilter = new PasswordLogFilter();
            org.apache.logging.log4j.core.Logger rootLogger =
                    (org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getRootLogger();
            rootLogger.addFilter(logFilter);
            getLogger().info("Password log filter registered.");
        } catch (Exception e) {
            getLogger().warning("Could not register password log filter: " + e.getMessage());
        }
    }

    /**
     * Returns null until onEnable has run.
     */
    public static SyteRel getInstance() { return instance; }
    public ConfigManager getConfigManager() { return configManager; }
    public GuiConfig getGuiConfig() { return guiConfig; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public AuthManager getAuthManager() { return authManager; }
    public SessionManager getSessionManager() { return sessionManager; }
    public CaptchaManager getCaptchaManager() { return captchaManager; }
    public CooldownManager getCooldownManager() { return cooldownManager; }
    public UpdateChecker getUpdateChecker() { return updateChecker; }
    public PremiumVerificationCache getPremiumVerificationCache() { return premiumVerificationCache; }
    public PremiumNameCache getPremiumNameCache() { return premiumNameCache; }
    public boolean isPaperChatActive() { return paperChatActive; }
    public DiscordAlerts getDiscordAlerts() { return discordAlerts; }

    private String getHashAlgorithmName() throws Exception {
        return configManager.getHashAlgorithm().toUpperCase();
    }

    private String getDatabaseTypeName() throws Exception {
        return configManager.getDatabaseType().toUpperCase();
    }

}
