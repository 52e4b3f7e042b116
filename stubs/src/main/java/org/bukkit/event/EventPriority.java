// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority { LOWEST, NORMAL, MONITOR }
