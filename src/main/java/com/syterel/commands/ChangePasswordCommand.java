/*
 * Handles the change-password command for a logged-in player. The main thread runs the cheap
 * checks: the sender is a player, is authenticated, is not on cooldown, gave exactly two
 * arguments, and the new password passes the validator and differs from the username. An async
 * task then loads the stored hash, verifies the old password, and hashes and stores the new one. A
 * main-thread task reports the result and, on success, logs PASSWORD_CHANGE and destroys the
 * player's stored session.
 */
package com.syterel.commands;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;
import com.syterel.managers.AuthManager;
import com.syterel.utils.PasswordHasher;
import com.syterel.utils.PasswordValidator;
import com.syterel.utils.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /changepassword &lt;oldPassword&gt; &lt;newPassword&gt;
 */
public class ChangePasswordCommand implements CommandExecutor {

    /**
     * Plugin instance that supplies the config, auth, cooldown, database and session managers used
     * below.
     */
    private final SyteRel plugin;

    public ChangePasswordCommand(SyteRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-only"));
            return true;
        }

        ConfigManager config = plugin.getConfigManager();

        if (!plugin.getAuthManager().isAuthenticated(player)) {
            player.sendMessage(config.getMessage("changepw-must-be-logged-in"));
            return true;
        }

        // The cooldown is checked before the argument count, so a player still cooling down gets
        // the wait message even for a malformed command.
        if (plugin.getCooldownManager().isOnCooldown(player.getUniqueId())) {
            player.sendMessage(ConfigManager.colorize(config.getPrefix() + "&cPlease wait before trying again."));
            return true;
        }

        if (args.length != 2) {
            player.sendMessage(config.getMessage("changepw-usage"));
            return true;
        }

        String oldPassword = args[0];
        String newPassword = args[1];

        // The cooldown is set after the usage check but before validation, so a new password
        // rejected by the validator or the username rule still starts a cooldown.
        plugin.getCooldownManager().setCooldown(player.getUniqueId());

        // Validate new password
        PasswordValidator.ValidationResult validation =
                PasswordValidator.validate(newPassword, plugin);
        if (!validation.valid()) {
            player.sendMessage(validation.errorMessage());
            return true;
        }

        // The comparison ignores case, so for a player named "Steve" the password "steve" is
        // rejected too.
        if (newPassword.equalsIgnoreCase(player.getName())) {
            player.sendMessage(ConfigManager.colorize(
                    config.getPrefix() + "&cYour password cannot be the same as your username."));
            return true;
        }

        // Verifying the old hash and hashing the new one run off the main thread; every player
        // message is sent back through runTask. The IP is read now, while the player is connected.
        String ip = AuthManager.getPlayerIp(player);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlayerData data = plugin.getDatabaseManager().getPlayerData(player.getUniqueId());
            // Without a database record there is nothing to verify against, so the task ends
            // without sending the player any message.
            if (data == null) return;

            // Verify old password
            boolean oldCorrect = PasswordHasher.verify(
                    oldPassword, data.getPasswordHash(), config.getHashAlgorithm());

            // A wrong old password does not touch the login attempt counter; the cooldown set
            // earlier is the only limit on retries.
            if (!oldCorrect) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        player.sendMessage(config.getMessage("changepw-wrong-old")));
                return;
            }

            // Hash new password
            String newHash = PasswordHasher.hash(newPassword,
                    config.getHashAlgorithm(), config.getBcryptRounds());

            // The boolean from updatePassword decides between the success and failure branches
            // below.
            boolean success = plugin.getDatabaseManager().updatePassword(player.getUniqueId(), newHash);

            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player may have left while hashing ran; the password is already updated by
                // then, so only feedback is skipped.
                if (success) {
                    if (player.isOnline()) {
                        player.sendMessage(config.getMessage("changepw-success"));
                        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                    }

                    // Logging and session removal sit outside the isOnline check, so they happen
                    // even if the player has already left.
                    plugin.getDatabaseManager().logAction(player.getUniqueId(), "PASSWORD_CHANGE", ip,
                            "Password changed");

                    // Destroy the stored session
                    plugin.getSessionManager().destroySession(player.getUniqueId());
                } else if (player.isOnline()) {
                    player.sendMessage(ConfigManager.colorize(
                            config.getPrefix() + "&cFailed to change password. Please try again."));
                }
            });
        });

        return true;
    }
}
