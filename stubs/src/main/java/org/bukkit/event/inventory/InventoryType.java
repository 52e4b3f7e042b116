// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.event.inventory;

/** CRAFTING is a player's view with no menu open; the host uses CHEST and PLAYER. */
public enum InventoryType { CHEST, CRAFTING, PLAYER }
