// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.boss;

/** All of Bukkit's styles, since SyteRel takes the style by name from its config. */
public enum BarStyle { SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20 }
