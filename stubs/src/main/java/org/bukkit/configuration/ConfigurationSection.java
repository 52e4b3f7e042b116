// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.configuration;

import java.util.List;

/** Values by dotted path; a getter without its own default falls back to the defaults. */
public interface ConfigurationSection {
    String getString(String path);
    List<String> getStringList(String path);
}
