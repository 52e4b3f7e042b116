// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public interface HumanEntity extends LivingEntity {
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    InventoryView getOpenInventory();
    ItemStack getItemOnCursor();
}
