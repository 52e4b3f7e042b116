/*
 * Handles the register command for a player who has not logged in yet. The main thread checks the
 * auth state (sending captcha-pending players back to the captcha), the cooldown, the argument
 * count, that the confirmation matches, that the password is not the username, and the validator
 * rules. An async task then enforces the per-IP account limit, rejects a UUID that is already
 * registered, hashes the password and stores a new PlayerData record. On success the main thread
 * records login info, authenticates the player and logs the registration.
 */
package com.syterel.commands;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;
import com.syterel.managers.AuthManager;
import com.syterel.utils.PasswordHasher;
import com.syterel.utils.PasswordValidator;
import com.syterel.utils.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /register &lt;password&gt; &lt;confirm&gt;
 */
public class RegisterCommand implements CommandExecutor {

    private final SyteRel plugin;

    public RegisterCommand(SyteRel plugin) {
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

        // Already authenticated
        if (authManager.isAuthenticated(player)) {
            player.sendMessage(config.getMessage("register-already-registered"));
            return true;
        }

        AuthManager.AuthState state = authManager.getAuthState(player);

        // Must pass captcha first
        if (state == AuthManager.AuthState.CAPTCHA_PENDING) {
            player.sendMessage(config.getMessage("captcha-instructions"));
            // Besides the instructions, the captcha is reopened through CaptchaManager so the
            // player can finish it.
            plugin.getCaptchaManager().reopenCaptcha(player);
            return true;
        }

        // AWAITING_LOGIN means an account already exists, so this state gets the same message as
        // an authenticated player.
        if (state == AuthManager.AuthState.AWAITING_LOGIN) {
            player.sendMessage(config.getMessage("register-already-registered"));
            return true;
        }

        // Only AWAITING_REGISTER and NOT_REGISTERED may go on; any other state, such as
        // AWAITING_2FA, is refused.
        if (state != AuthManager.AuthState.AWAITING_REGISTER && state != AuthManager.AuthState.NOT_REGISTERED) {
            player.sendMessage(ConfigManager.colorize(config.getPrefix() + "&cYou cannot register right now."));
            return true;
        }

        if (plugin.getCooldownManager().isOnCooldown(player.getUniqueId())) {
            player.sendMessage(ConfigManager.colorize(config.getPrefix() + "&cPlease wait before trying again."));
            return true;
        }

        if (args.length != 2) {
            player.sendMessage(config.getMessage("register-usage"));
            return true;
        }

        String password = args[0];
        String confirm = args[1];

        // The match is exact and case-sensitive, unlike the username check below, which ignores
        // case.
        if (!password.equals(confirm)) {
            player.sendMessage(config.getMessage("register-password-mismatch"));
            return true;
        }

        if (password.equalsIgnoreCase(player.getName())) {
            player.sendMessage(ConfigManager.colorize(
                    config.getPrefix() + "&cYour password cannot be the same as your username."));
            return true;
        }

        // Validate password complexity before hashing
        PasswordValidator.ValidationResult validation =
                PasswordValidator.validate(password, plugin);
        if (!validation.valid()) {
            player.sendMessage(validation.errorMessage());
            return true;
        }

        // The cooldown starts only after every synchronous check passes, so a mistyped command can
        // be corrected at once.
        plugin.getCooldownManager().setCooldown(player.getUniqueId());

        // The IP captured here is used for the per-IP count, the new record, the login info and
        // the log entry.
        final String ip = AuthManager.getPlayerIp(player);

        // Run database work and password hashing off the main thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // IP registration limit check
            int maxPerIp = config.getMaxAccountsPerIp();
            // A maxPerIp of zero or less turns the limit off. With a limit of 2, an IP that
            // already holds 2 accounts is refused.
            if (maxPerIp > 0) {
                int count = plugin.getDatabaseManager().countAccountsByIp(ip);
                if (count >= maxPerIp) {
                    Bukkit.getScheduler().runTask(plugin, () ->
                            player.sendMessage(config.getMessage("register-max-ip")));
                    return;
                }
            }

            // Check if this account is already registered
            if (plugin.getDatabaseManager().isRegistered(player.getUniqueId())) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        player.sendMessage(config.getMessage("register-already-registered")));
                return;
            }

            String hash = PasswordHasher.hash(password, config.getHashAlgorithm(), config.getBcryptRounds());
            PlayerData data = new PlayerData(player.getUniqueId(), player.getName(), hash, ip);

            // The boolean from registerPlayer chooses the success or failure message below.
            boolean success = plugin.getDatabaseManager().registerPlayer(data);

            // Back to main thread for player interaction
            Bukkit.getScheduler().runTask(plugin, () -> {
                // If the player left while hashing ran, the account stays stored, but login info
                // is not updated and nothing is logged.
                if (!player.isOnline()) return;

                if (success) {
                    plugin.getDatabaseManager().updateLoginInfo(player.getUniqueId(), ip);
                    authManager.authenticatePlayer(player);
                    player.sendMessage(config.getMessage("register-success"));

                    if (config.isPremiumAutoLoginEnabled()) {
                        player.sendMessage(ConfigManager.colorize(
                                config.getPrefix() + "&7If you own Minecraft, enable auto-login in &f/dgl&7."));
                    }

                    plugin.getDatabaseManager().logAction(player.getUniqueId(), "REGISTER", ip, "New account registered");
                    plugin.getLogger().info("New account registered: " + player.getName() + " [" + ip + "]");
                } else {
                    player.sendMessage(ConfigManager.colorize(
                            config.getPrefix() + "&cRegistration failed. Please try again or contact an admin."));
                }
            });
        });

        return true;
    }
}
