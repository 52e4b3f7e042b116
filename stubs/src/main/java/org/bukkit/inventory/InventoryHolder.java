// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
