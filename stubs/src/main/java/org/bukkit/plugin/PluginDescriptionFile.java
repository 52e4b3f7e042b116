// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;

    /**
     * mainClass is dropped here; Bukkit keeps it for getMain.
     */
    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getFullName() { return name + " v" + version; }
}
