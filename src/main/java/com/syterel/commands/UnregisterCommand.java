/*
 * Deletes the sender's own account after checking their password again. The main thread requires a
 * logged-in player and exactly one argument. An async task then verifies the password against the
 * stored hash, deletes the database record, removes the name from the premium name cache and logs
 * UNREGISTER. Finally a main-thread task kicks the player with the colorized raw
 * unregister-success message.
 */
package com.syterel.commands;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;
import com.syterel.managers.AuthManager;
import com.syterel.utils.PasswordHasher;
import com.syterel.utils.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /unregister &lt;password&gt; - permanently deletes account
 */
public class UnregisterCommand implements CommandExecutor {

    private final SyteRel plugin;

    public UnregisterCommand(SyteRel plugin) {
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
            player.sendMessage(ConfigManager.colorize(config.getPrefix() + "&cYou must be logged in to do that."));
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(config.getMessage("unregister-usage"));
            return true;
        }

        String password = args[0];

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlayerData data =
                    plugin.getDatabaseManager().getPlayerData(player.getUniqueId());
            // Without a record the task ends and the player gets no message.
            if (data == null) return;

            boolean correct = PasswordHasher.verify(
                    password, data.getPasswordHash(), config.getHashAlgorithm());

            // A wrong password only sends a message; it does not touch the login attempt counter.
            if (!correct) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        player.sendMessage(config.getMessage("unregister-wrong-password")));
                return;
            }

            // Delete from database
            plugin.getDatabaseManager().deletePlayer(player.getUniqueId());
            // The cache entry is keyed by the player's current name and is removed alongside the
            // database row.
            plugin.getPremiumNameCache().remove(player.getName());

            String ip = AuthManager.getPlayerIp(player);
            plugin.getDatabaseManager().logAction(player.getUniqueId(), "UNREGISTER", ip,
                    "Account deleted by player");

            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    // The kick goes through runTask so that it runs on the main thread, like the
                    // other player interactions here.
                    player.kickPlayer(ConfigManager.colorize(
                            config.getRawMessage("unregister-success")));
                }
            });
        });

        return true;
    }
}
