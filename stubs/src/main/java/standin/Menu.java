// Stand-in for the Paper server API, for running SyteRel without a server.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A menu made by createInventory, or a player's own inventory. */
final class Menu implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] items;

    Menu(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override
    public int getSize() { return items.length; }

    @Override
    public ItemStack getItem(int index) { return items[index]; }

    /**
     * Keeps this very stack, so a later setItemMeta shows in the slot; Bukkit stores a copy.
     */
    @Override
    public void setItem(int index, ItemStack item) { items[index] = item; }

    @Override
    public InventoryHolder getHolder() { return holder; }

    @Override
    public InventoryType getType() { return type; }

    /** What a player has open, titled by its top inventory. */
    record View(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer) implements InventoryView {
        public String getTitle() { return ((Menu) getTopInventory).title; }
    }
}
