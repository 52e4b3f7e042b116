// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.Meta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }

    /** A copy, as in Bukkit; changes count once handed back through setItemMeta. */
    public ItemMeta getItemMeta() { return type == Material.AIR ? null : Meta.copy(meta); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Any meta is taken here; Bukkit refuses a kind that does not fit the item.
        meta = itemMeta == null ? null : Meta.copy(itemMeta);
        return true;
    }
}
