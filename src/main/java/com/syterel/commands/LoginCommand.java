/*
 * Handles the login command in two stages, chosen by the player's auth state from AuthManager. In
 * AWAITING_2FA the single argument is a TOTP code checked against the stored secret. In
 * AWAITING_LOGIN it is a password verified against the stored hash; on success the player is
 * either authenticated or moved to AWAITING_2FA, when both the account and the server config
 * enable two-factor. Database reads, hashing and TOTP checks run asynchronously, while state
 * changes and most messages go back through runTask. Wrong passwords and wrong codes both call
 * incrementLoginAttempts, and reaching the configured maximum calls kickForTooManyAttempts.
 */
package com.syterel.commands;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;
import com.syterel.managers.AuthManager;
import com.syterel.utils.PasswordHasher;
import com.syterel.utils.PlayerData;
import com.syterel.utils.TOTP;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /login &lt;password&gt; - also handles 2FA code entry when in AWAITING_2FA state
 */
public class LoginCommand implements CommandExecutor {

    private final SyteRel plugin;

    public LoginCommand(SyteRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-only"));
            return true;
        }

        AuthManager authManager = plugin.getAuthManager();
        ConfigManager config = plugin.getConfigManager();

        if (authManager.isAuthenticated(player)) {
            player.sendMessage(config.getMessage("login-already-logged-in"));
            return true;
        }

        // The state picks which branch reads the arguments; the 2FA branch always returns before
        // the password path below.
        AuthManager.AuthState state = authManager.getAuthState(player);

        // Handle 2FA code entry
        if (state == AuthManager.AuthState.AWAITING_2FA) {
            if (args.length != 1) {
                player.sendMessage(ConfigManager.colorize(
                        config.getPrefix() + "&eEnter your 2FA code: &f/login <6-digit code>"));
                return true;
            }

            if (plugin.getCooldownManager().isOnCooldown(player.getUniqueId())) {
                player.sendMessage(ConfigManager.colorize(
                        config.getPrefix() + "&cPlease wait a moment before trying again."));
                return true;
            }

            plugin.getCooldownManager().setCooldown(player.getUniqueId());
            // Spaces inside the argument are removed before verification, so "123 456" is checked
            // as "123456".
            String code = args[0].replace(" ", "");
            final String ip = AuthManager.getPlayerIp(player);

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                String secret = plugin.getDatabaseManager().getTwoFactorSecret(player.getUniqueId());
                // Without a stored secret the code cannot be checked, so the player drops back to
                // AWAITING_LOGIN and must enter the password again.
                if (secret == null) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        authManager.setAuthState(player, AuthManager.AuthState.AWAITING_LOGIN);
                        player.sendMessage(ConfigManager.colorize(config.getPrefix() + "&c2FA error. Please try again."));
                    });
                    return;
                }

                // Only the boolean result of the TOTP check crosses into the main-thread task.
                boolean valid = TOTP.verifyCode(secret, code);

                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    if (valid) {
                        // Clearing the cooldown stops the shared cooldown from blocking the
                        // player's next command, such as /changepassword, right after logging in.
                        plugin.getCooldownManager().clearCooldown(player.getUniqueId());
                        authManager.authenticatePlayer(player);
                        player.sendMessage(config.getMessage("login-success"));

                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                            plugin.getDatabaseManager().updateLoginInfo(player.getUniqueId(), ip);
                            plugin.getDatabaseManager().logAction(player.getUniqueId(), "LOGIN", ip,
                                    "Successful login (with 2FA)");
                        });
                    } else {
                        // Failed codes use the same incrementLoginAttempts counter as wrong
                        // passwords. With a max of 3, the third failure kicks the player instead
                        // of showing "(3/3)".
                        int attempts = authManager.incrementLoginAttempts(player);
                        int max = config.getMaxLoginAttempts();
                        if (attempts >= max) {
                            authManager.kickForTooManyAttempts(player);
                        } else {
                            player.sendMessage(ConfigManager.colorize(
                                    config.getPrefix() + "&cInvalid 2FA code. &7("
                                            + attempts + "/" + max + ")"));
                        }
                        plugin.getDatabaseManager().logAction(player.getUniqueId(), "FAILED_2FA", ip,
                                "Invalid 2FA code");
                    }
                });
            });
            return true;
        }

        // Any state other than AWAITING_LOGIN ends here: a pending captcha gets the captcha
        // instructions, and every other state is told it is not registered.
        if (state != AuthManager.AuthState.AWAITING_LOGIN) {
            if (state == AuthManager.AuthState.CAPTCHA_PENDING) {
                player.sendMessage(config.getMessage("captcha-instructions"));
            } else {
                player.sendMessage(config.getMessage("login-not-registered"));
            }
            return true;
        }

        // Unlike the 2FA branch, a cooldown here returns silently with no message.
        if (plugin.getCooldownManager().isOnCooldown(player.getUniqueId())) return true;

        if (args.length != 1) {
            player.sendMessage(config.getMessage("login-usage"));
            return true;
        }

        String password = args[0];
        plugin.getCooldownManager().setCooldown(player.getUniqueId());

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlayerData data = plugin.getDatabaseManager().getPlayerData(player.getUniqueId());

            if (data == null) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        player.sendMessage(config.getMessage("login-not-registered")));
                return;
            }

            boolean correct = PasswordHasher.verify(
                    password, data.getPasswordHash(), config.getHashAlgorithm());

            // Migrate hash algorithm if it changed
            if (correct) {
                // A rehash happens only when detectAlgorithm recognises the stored hash and its
                // name differs from the configured algorithm upper-cased. An UNKNOWN result leaves
                // the stored hash untouched.
                String storedAlgo = PasswordHasher.detectAlgorithm(data.getPasswordHash());
                String configAlgo = config.getHashAlgorithm().toUpperCase();
                if (!storedAlgo.equals("UNKNOWN") && !storedAlgo.equals(configAlgo)) {
                    String newHash = PasswordHasher.hash(password, configAlgo, config.getBcryptRounds());
                    plugin.getDatabaseManager().updatePassword(player.getUniqueId(), newHash);
                    plugin.getDatabaseManager().logAction(player.getUniqueId(), "REHASH", AuthManager.getPlayerIp(player),
                            "Password rehashed from " + storedAlgo + " to " + configAlgo);
                }
            }

            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;
                if (correct) {
                    // Check if 2FA is enabled
                    boolean twoFaEnabled = plugin.getDatabaseManager().isTwoFactorEnabled(player.getUniqueId());
                    // Two-factor is asked for only when both the player's record and the server
                    // config enable it; if either flag is off, the password alone logs the player
                    // in.
                    if (twoFaEnabled && config.isTwoFactorEnabled()) {
                        authManager.setAuthState(player, AuthManager.AuthState.AWAITING_2FA);
                        player.sendMessage(ConfigManager.colorize(
                                config.getPrefix() + "&aPassword correct. Enter your 2FA code:"));
                        player.sendMessage(ConfigManager.colorize(
                                config.getPrefix() + "&7Use &f/login <6-digit code> &7from your authenticator app."));
                        // Returning here leaves the player in AWAITING_2FA, so their next /login
                        // goes to the code branch above.
                        return;
                    }

                    authManager.authenticatePlayer(player);
                    player.sendMessage(config.getMessage("login-success"));

                    String ip = AuthManager.getPlayerIp(player);
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        plugin.getDatabaseManager().updateLoginInfo(player.getUniqueId(), ip);
                        plugin.getDatabaseManager().logAction(player.getUniqueId(), "LOGIN", ip, "Successful login");

                        // The data object was read before updateLoginInfo ran, so getLastIp still
                        // holds the previous login's address. A null last IP skips the alert.
                        if (config.isIpChangeAlert() && data.getLastIp() != null && !data.getLastIp().equals(ip)) {
                            // This code runs on the async thread, so the warning is handed to
                            // runTask while the database log call stays on the async thread.
                            Bukkit.getScheduler().runTask(plugin, () ->
                                    player.sendMessage(ConfigManager.colorize(
                                            config.getPrefix() + "&e\u26a0 IP address change detected. If this wasn't you, "
                                                    + "change your password with &f/changepassword")));
                            plugin.getDatabaseManager().logAction(player.getUniqueId(), "IP_CHANGE", ip,
                                    "IP changed from " + data.getLastIp() + " to " + ip);
                        }
                    });
                } else {
                    int attempts = authManager.incrementLoginAttempts(player);
                    int max = config.getMaxLoginAttempts();

                    // With a max of 3, the first two failures show login-wrong-password with
                    // {attempts}/{max} filled in as "1/3" and "2/3", and the third calls
                    // kickForTooManyAttempts instead.
                    if (attempts >= max) {
                        authManager.kickForTooManyAttempts(player);
                    } else {
                        String msg = config.getMessage("login-wrong-password")
                                .replace("{attempts}", String.valueOf(attempts))
                                .replace("{max}", String.valueOf(max));
                        player.sendMessage(msg);
                    }

                    String ip = AuthManager.getPlayerIp(player);
                    // The failed attempt is logged whether or not the player was kicked just
                    // above.
                    plugin.getDatabaseManager().logAction(player.getUniqueId(), "FAILED_LOGIN", ip,
                            "Wrong password (attempt " + attempts + "/" + max + ")");
                }
            });
        });

        return true;
    }
}
