// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** Values by dotted path; a getter without its own default falls back to the defaults. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
