// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.boss;

/** SyteRel passes no flags. */
public enum BarFlag {}
