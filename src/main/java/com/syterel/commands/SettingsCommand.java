/*
 * Opens the settings GUI, but only for a player sender who is authenticated.
 */
package com.syterel.commands;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;
import com.syterel.gui.SettingsGUI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens the player settings GUI.
 */
public class SettingsCommand implements CommandExecutor {

    private final SyteRel plugin;

    public SettingsCommand(SyteRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-only"));
            return true;
        }

        if (!plugin.getAuthManager().isAuthenticated(player)) {
            player.sendMessage(ConfigManager.colorize(
                    plugin.getConfigManager().getPrefix() + "&cYou must be logged in to access settings."));
            return true;
        }

        // A new SettingsGUI is built for each call and opened for this player; the command object
        // keeps no GUI state.
        new SettingsGUI(plugin).open(player);
        return true;
    }
}
