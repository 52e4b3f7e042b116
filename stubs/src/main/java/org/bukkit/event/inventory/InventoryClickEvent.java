// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A click on a raw slot: below the top inventory's size it is in the top one. */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public int getRawSlot() { return rawSlot; }

    public Inventory getClickedInventory() {
        int top = getView().getTopInventory().getSize();
        if (rawSlot < 0 || rawSlot >= top + getView().getBottomInventory().getSize()) return null;
        return rawSlot < top ? getView().getTopInventory() : getView().getBottomInventory();
    }
}
