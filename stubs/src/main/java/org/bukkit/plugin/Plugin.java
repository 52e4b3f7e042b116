// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.plugin;

public interface Plugin {
    PluginDescriptionFile getDescription();
    boolean isEnabled();
}
