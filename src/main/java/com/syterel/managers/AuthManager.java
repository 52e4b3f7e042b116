/*
 * Tracks each online player's progress from join to authenticated and enforces the restrictions
 * and timers around it. On join it freezes and blinds the player, looks the account up off the
 * main thread, then either kicks, auto-logs in through premium verification or a saved session, or
 * moves the player into the captcha, register or login state. Listeners gate chat and inventory
 * through needsAuth, which reads the shared per-player maps. Periodic calls to checkTimeouts and
 * updateVisuals drive kicks, boss bars and action bars, and handleDisconnect must run on quit so
 * every map entry is dropped.
 */
package com.syterel.managers;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;
import com.syterel.utils.PlayerData;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class AuthManager {

    private final SyteRel plugin;
    private final ConfigManager config;

    public enum AuthState {
        NOT_REGISTERED,
        CAPTCHA_PENDING,
        AWAITING_REGISTER,
        AWAITING_LOGIN,
        AWAITING_2FA,
        AUTHENTICATED
    }

    // Per-player state to avoid any cross-talk
    private final Map<UUID, AuthState> playerStates = new ConcurrentHashMap<>();
    /**
     * Doubles as the set of players under the login timer: checkTimeouts walks this map, and an
     * entry leaves it only in handleDisconnect.
     */
    private final Map<UUID, Long> joinTimestamps = new ConcurrentHashMap<>();
    /**
     * Read by checkTimeouts for the AFK kick; refreshed by updateActivity, which the inventory
     * listener calls on every click by an unauthenticated player.
     */
    private final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>();
    /**
     * Holds a bar only for players who went through the normal prompt flow; auto-login paths never
     * create one.
     */
    private final Map<UUID, BossBar> bossBars = new ConcurrentHashMap<>();
    // Count of failed login attempts
    private final Map<UUID, Integer> loginAttempts = new ConcurrentHashMap<>();

    public AuthManager(SyteRel plugin) {
        this.plugin = plugin;
        // The config manager is fetched once here, so it must already exist when this manager is
        // constructed.
        this.config = plugin.getConfigManager();
    }

    // ==================== JOIN / QUIT ====================

    public void handleJoin(Player player) {
        // Until the async lookup below sets a state, the player has no map entry, so getAuthState
        // reports NOT_REGISTERED and needsAuth already blocks chat and inventory.
        UUID uuid = player.getUniqueId();
        String ip = getPlayerIp(player);

        // Start the login and activity timers
        joinTimestamps.put(uuid, System.currentTimeMillis());
        // Both timers start at the same instant, so login timeout and AFK timeout are first
        // measured from join.
        lastActivity.put(uuid, System.currentTimeMillis());

        // Apply unauthenticated effects
        applyUnauthEffects(player);

        // Look up the account asynchronously, then continue on the main thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Database lookups run on the async worker; every step that touches the player or its
            // state is sent back with runTask.
            boolean registered = plugin.getDatabaseManager().isRegistered(uuid);

            // Premium-name protection: block offline-UUID
            // connections to a name that is registered as premium.
            if (!registered) {
                boolean nameIsPremium = plugin.getDatabaseManager().isNamePremium(player.getName());
                if (nameIsPremium) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.isOnline()) {
                            player.kickPlayer(ConfigManager.colorize(
                                "&c&lAccount Protected\n\n" +
                                "&7This name is registered as a Premium account.\n" +
                                "&7Please connect using a launcher signed in\n" +
                                "&7with a paid Microsoft/Mojang account.\n\n" +
                                "&8If this is your account, contact an admin."));
                        }
                    });
                    // The return skips all later checks, so no auth state is ever set and the
                    // player stays blocked until the scheduled kick lands.
                    plugin.getDatabaseManager().logAction(uuid, "PREMIUM_PROTECT",
                        getPlayerIp(player),
                        "Blocked offline UUID connection to premium-registered name " + player.getName());
                    return;
                }
            }

            // Whitelist check (for non-registered players)
            // Registered players are "whitelisted" by definition — they
            // have an account. The whitelist only gates new registrations.
            if (!registered && config.isWhitelistEnabled()) {
                // Matching ignores case, so a listed "steve" admits a player named "Steve".
                List<String> whitelist = config.getWhitelistPlayers();
                boolean onWhitelist = whitelist.stream()
                    .anyMatch(name -> name.equalsIgnoreCase(player.getName()));
                if (!onWhitelist) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.isOnline()) {
                            player.kickPlayer(ConfigManager.colorize(
                                "&c&lNot Whitelisted\n\n" +
                                "&7This server is in whitelist mode.\n" +
                                "&7Contact an admin to be added."));
                        }
                    });
                    return;
                }
            }

            // Premium auto-login — only for already-registered players
            if (registered && config.isPremiumAutoLoginEnabled()) {
                boolean isPremium = plugin.getDatabaseManager().isPremiumPlayer(uuid);
                boolean premiumEnabled = plugin.getDatabaseManager().isPremiumAutoLoginEnabled(uuid);
                if (isPremium && premiumEnabled) {
                    // Auto-login only if the premium verification cache holds
                    // a verified entry for this player.
                    boolean genuinePremium =
                            plugin.getPremiumVerificationCache().consumeVerified(uuid);
                    // There is no return on this branch, so the join falls through to the session
                    // check and then the normal login prompt.
                    if (!genuinePremium) {
                        // Not verified: the player has to log in with the password
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (player.isOnline()) {
                                player.sendMessage(ConfigManager.colorize(config.getPrefix()
                                        + "&cPremium verification did not complete. Please use &f/login&c."));
                            }
                        });
                        plugin.getDatabaseManager().logAction(uuid, "PREMIUM_FAIL", ip,
                                "Premium verification did not complete (no cache entry)");
                    } else {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (!player.isOnline()) return;
                            // The account is marked authenticated before the login info and log
                            // entry are written.
                            authenticatePlayer(player);
                            player.sendMessage(ConfigManager.colorize(config.getPrefix() +
                                    "&aPremium verified. Auto-logged in!"));
                            plugin.getDatabaseManager().updateLoginInfo(uuid, ip);
                            plugin.getDatabaseManager().logAction(uuid, "PREMIUM_LOGIN", ip,
                                    "Auto-login via Mojang-verified premium client");
                        });
                        return;
                    }
                }
            }

            // Session auto-login for registered players with sessions enabled
            if (registered && config.isSessionEnabled()) {
                boolean sessionEnabledForPlayer = plugin.getDatabaseManager().isSessionEnabledForPlayer(uuid);
                if (sessionEnabledForPlayer) {
                    // A session only matches when both the UUID and the current IP agree with what
                    // handleDisconnect saved.
                    boolean hasSession = plugin.getSessionManager().hasValidSession(uuid, ip);
                    if (hasSession) {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (!player.isOnline()) return;
                            authenticatePlayer(player);
                            player.sendMessage(config.getMessage("login-session-restored"));
                            plugin.getDatabaseManager().logAction(uuid, "SESSION_LOGIN", ip, "Auto-login via session");
                        });
                        return;
                    }
                }
            }

            // Normal flow - on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Each scheduled step rechecks isOnline because the player can leave while the
                // database lookup is running.
                if (!player.isOnline()) return;

                if (registered) {
                    setAuthState(player, AuthState.AWAITING_LOGIN);
                    showLoginPrompt(player);
                } else {
                    if (config.isCaptchaEnabled()) {
                        // The state is set before the captcha starts because the inventory
                        // listener only forwards captcha clicks while the state is
                        // CAPTCHA_PENDING.
                        setAuthState(player, AuthState.CAPTCHA_PENDING);
                        plugin.getCaptchaManager().startCaptcha(player);
                        showCaptchaPrompt(player);
                    } else {
                        setAuthState(player, AuthState.AWAITING_REGISTER);
                        showRegisterPrompt(player);
                    }
                }

                if (config.isBossBarEnabled()) {
                    createBossBar(player);
                }
            });
        });
    }

    /**
     * Called from PlayerQuitListener on every quit; it removes the boss bar first so the player is
     * not left attached to it.
     */
    public void handleDisconnect(Player player) {
        UUID uuid = player.getUniqueId();

        // Clean up all state
        BossBar bar = bossBars.remove(uuid);
        if (bar != null) {
            bar.removeAll();
        }

        plugin.getCaptchaManager().cancelCaptcha(player);

        // Save session if authenticated
        if (isAuthenticated(player) && config.isSessionEnabled()) {
            // The authenticated check above needs playerStates to still hold this player's entry,
            // which is why the map cleanup at the end of this method comes last.
            String ip = getPlayerIp(player);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                boolean sessionEnabledForPlayer = plugin.getDatabaseManager().isSessionEnabledForPlayer(uuid);
                if (sessionEnabledForPlayer) {
                    // The configured duration is in minutes; for example, 30 minutes gives 30 ×
                    // 60000 = 1,800,000 ms added to the current time.
                    long expires = System.currentTimeMillis() + (config.getSessionDuration() * 60000L);
                    plugin.getDatabaseManager().saveSession(uuid, ip, expires);
                }
            });
        }

        // Per-player cleanup
        playerStates.remove(uuid);
        joinTimestamps.remove(uuid);
        lastActivity.remove(uuid);
        loginAttempts.remove(uuid);
    }

    // ==================== AUTHENTICATION ====================

    public void authenticatePlayer(Player player) {
        // Shared by the premium and session auto-login paths, and the only place in this class
        // that sets AUTHENTICATED and lifts the join restrictions.
        UUID uuid = player.getUniqueId();

        setAuthState(player, AuthState.AUTHENTICATED);
        removeUnauthEffects(player);

        // Remove boss bar
        BossBar bar = bossBars.remove(uuid);
        if (bar != null) {
            bar.removeAll();
        }

        // Show success title
        if (config.isTitlesEnabled()) {
            // Title timings are in ticks: 10 to fade in, 40 to stay, 20 to fade out.
            player.sendTitle(config.getSuccessTitle(), config.getSuccessSubtitle(), 10, 40, 20);
        }
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);

        // Clean up state
        loginAttempts.remove(uuid);

        // Cancel any captcha that might still be running
        plugin.getCaptchaManager().cancelCaptcha(player);

        // Show welcome
        if (config.isWelcomeEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                PlayerData data = plugin.getDatabaseManager().getPlayerData(uuid);
                // A missing record shows as 0 logins instead of failing the welcome message.
                int totalLogins = data == null ? 0 : data.getTotalLogins();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    // Each configured line is sent separately, with {player} and {logins} replaced
                    // first.
                    for (String line : config.getWelcomeMessages()) {
                        String formatted = line
                                .replace("{player}", player.getName())
                                .replace("{logins}", String.valueOf(totalLogins));
                        player.sendMessage(ConfigManager.colorize(formatted));
                    }
                });
            });
        }
    }

    // ==================== STATE ====================

    public AuthState getAuthState(Player player) {
        // A player with no entry, such as one whose join lookup has not finished, reads as
        // NOT_REGISTERED.
        return playerStates.getOrDefault(player.getUniqueId(), AuthState.NOT_REGISTERED);
    }

    public void setAuthState(Player player, AuthState state) {
        playerStates.put(player.getUniqueId(), state);
    }

    public boolean isAuthenticated(Player player) {
        return getAuthState(player) == AuthState.AUTHENTICATED;
    }

    public boolean needsAuth(Player player) {
        // True for every state but AUTHENTICATED, including AWAITING_2FA and players with no entry
        // at all.
        return getAuthState(player) != AuthState.AUTHENTICATED;
    }

    public void updateActivity(UUID uuid) {
        lastActivity.put(uuid, System.currentTimeMillis());
    }

    public int incrementLoginAttempts(Player player) {
        UUID uuid = player.getUniqueId();
        // A first failure reads 0 from the map and stores 1; the next failure stores 2.
        int attempts = loginAttempts.getOrDefault(uuid, 0) + 1;
        loginAttempts.put(uuid, attempts);
        return attempts;
    }

    public int getLoginAttempts(Player player) {
        return loginAttempts.getOrDefault(player.getUniqueId(), 0);
    }

    public void kickForTooManyAttempts(Player player) {
        String ip = getPlayerIp(player);
        // The count is read before the kick; once the player quits, handleDisconnect removes it,
        // so a reconnect starts again at zero.
        int attempts = loginAttempts.getOrDefault(player.getUniqueId(), 0);
        plugin.getDatabaseManager().logAction(player.getUniqueId(), "KICK_ATTEMPTS", ip,
                "Kicked for too many failed login attempts (" + attempts + ")");
        player.kickPlayer(ConfigManager.colorize(
                "&c&lToo many failed attempts!\n\n" +
                "&7Please reconnect and try again."));
    }

    // ==================== EFFECTS ====================

    private void applyUnauthEffects(Player player) {
        if (config.isBlindnessEnabled()) {
            // Lasts for Integer.MAX_VALUE ticks at amplifier 1, with no ambient flag, particles or
            // icon, so it holds until removeUnauthEffects clears it.
            player.addPotionEffect(new PotionEffect(
                PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false, false));
        }
        // Zero walk and fly speeds keep the player in place until authenticated.
        player.setWalkSpeed(0f);
        player.setFlySpeed(0f);

        // Make the player invulnerable while unauthenticated
        player.setInvulnerable(true);
    }

    private void removeUnauthEffects(Player player) {
        // The speeds are not saved on join; 0.2 and 0.1 are the Bukkit default walk and fly
        // speeds, so any custom speed is replaced.
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.setWalkSpeed(0.2f);
        player.setFlySpeed(0.1f);
        player.setInvulnerable(false);
    }

    // ==================== PROMPTS ====================

    private void showLoginPrompt(Player player) {
        if (config.isTitlesEnabled()) {
            // Shown for 70 ticks, longer than the 40-tick success title, with the same fades.
            player.sendTitle(config.getLoginTitle(), config.getLoginSubtitle(), 10, 70, 20);
        }
        player.sendMessage(config.getMessage("login-usage"));
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
    }

    private void showRegisterPrompt(Player player) {
        if (config.isTitlesEnabled()) {
            player.sendTitle(config.getRegisterTitle(), config.getRegisterSubtitle(), 10, 70, 20);
        }
        player.sendMessage(config.getMessage("register-usage"));
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 0.8f);
    }

    private void showCaptchaPrompt(Player player) {
        if (config.isTitlesEnabled()) {
            player.sendTitle(config.getCaptchaTitle(), config.getCaptchaSubtitle(), 10, 70, 20);
        }
        player.sendMessage(config.getMessage("captcha-instructions"));
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1f, 1.2f);
    }

    // ==================== BOSS BAR ====================

    private void createBossBar(Player player) {
        try {
            // valueOf throws IllegalArgumentException for a name that is not a constant; the catch
            // below turns that into a warning and the player simply gets no bar.
            BarColor color = BarColor.valueOf(config.getBossBarColor());
            BarStyle style = BarStyle.valueOf(config.getBossBarStyle());
            // The first title shows the full login timeout in seconds; checkTimeouts later
            // replaces {time} with the seconds left.
            String title = config.getBossBarTitle().replace("{time}", String.valueOf(config.getLoginTimeout()));

            BossBar bossBar = Bukkit.createBossBar(
                ConfigManager.colorize(title),
                color,
                style,
                new BarFlag[0]
            );
            bossBar.setProgress(1.0);
            bossBar.addPlayer(player);
            bossBars.put(player.getUniqueId(), bossBar);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to create boss bar: " + e.getMessage());
        }
    }

    // ==================== TICK TASKS ====================

    /**
     * Called periodically to update timeouts, boss bars, and check AFK.
     */
    public void checkTimeouts() {
        long now = System.currentTimeMillis();
        // The timeout is configured in seconds and compared in milliseconds.
        int timeout = config.getLoginTimeout() * 1000;
        boolean afkEnabled = config.isAfkEnabled();
        long afkTimeout = config.getAfkTimeout() * 1000L;

        for (Map.Entry<UUID, Long> entry : joinTimestamps.entrySet()) {
            UUID uuid = entry.getKey();
            AuthState state = playerStates.getOrDefault(uuid, AuthState.NOT_REGISTERED);

            // Authenticated players keep their join timestamp but are skipped, so neither timer
            // applies to them.
            if (state == AuthState.AUTHENTICATED) continue;

            long elapsed = now - entry.getValue();

            // Check login timeout
            if (elapsed > timeout) {
                // After the kick, continue skips the AFK check and bar update; the entry stays in
                // the map until the quit handler removes it.
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    player.kickPlayer(ConfigManager.colorize(config.getRawMessage("timeout-kick")));
                }
                continue;
            }

            // Check AFK timeout
            if (afkEnabled) {
                Long lastAct = lastActivity.get(uuid);
                // A missing activity time never triggers the AFK kick.
                if (lastAct != null && (now - lastAct) > afkTimeout) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null && player.isOnline()) {
                        player.kickPlayer(ConfigManager.colorize(
                            "&c&lAFK Timeout\n\n&7You were kicked for inactivity."));
                    }
                    continue;
                }
            }

            // Update boss bar
            BossBar bossBar = bossBars.get(uuid);
            if (bossBar != null) {
                // With a 60 s timeout and 45,000 ms elapsed, progress is 1 − 0.75 = 0.25 and
                // remaining is 15 seconds; Math.max keeps both from going negative.
                double progress = Math.max(0, 1.0 - ((double) elapsed / timeout));
                bossBar.setProgress(progress);

                int remaining = Math.max(0, (int) ((timeout - elapsed) / 1000));
                String title = config.getBossBarTitle().replace("{time}", String.valueOf(remaining));
                bossBar.setTitle(ConfigManager.colorize(title));

                // Color shift as time runs out
                if (progress < 0.25) {
                    // At progress 0.25 the bar is yellow, not red, because the test is strict;
                    // above 0.5 the configured color is left unchanged.
                    bossBar.setColor(BarColor.RED);
                } else if (progress < 0.5) {
                    bossBar.setColor(BarColor.YELLOW);
                }
            }
        }
    }

    /**
     * Update action bar for unauthenticated players.
     */
    public void updateVisuals() {
        // This walks playerStates rather than joinTimestamps, so players whose join lookup has not
        // yet set a state get no action bar.
        for (Map.Entry<UUID, AuthState> entry : playerStates.entrySet()) {
            if (entry.getValue() == AuthState.AUTHENTICATED) continue;

            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.isOnline()) continue;

            // The config flag is read for each player inside the loop.
            if (config.isActionBarEnabled()) {
                player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacy(config.getActionBarMessage())
                );
            }
        }
    }

    /**
     * Called once the captcha is solved.
     */
    public void onCaptchaComplete(Player player) {
        // Moves a captcha player on to registration; the boss bar and login timer keep running
        // from the original join time.
        setAuthState(player, AuthState.AWAITING_REGISTER);
        showRegisterPrompt(player);
    }

    // ==================== UTILITY ====================

    public static String getPlayerIp(Player player) {
        // Players without an address are logged and keyed for sessions as "unknown".
        if (player.getAddress() == null) return "unknown";
        return player.getAddress().getAddress().getHostAddress();
    }
}
