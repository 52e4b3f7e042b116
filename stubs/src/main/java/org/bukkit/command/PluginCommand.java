// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/**
 * Drops its name, which Bukkit's keeps.
 */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public here (protected in Bukkit) for the host. */
    public PluginCommand(String name, Plugin owner) { this.owningPlugin = owner; }

    public Plugin getPlugin() { return owningPlugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
}
