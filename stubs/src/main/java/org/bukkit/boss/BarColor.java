// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.boss;

/** All of Bukkit's colours, since SyteRel takes the colour by name from its config. */
public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
