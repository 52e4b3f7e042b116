package com.syterel.gui;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Owner of every plugin menu. Menus are recognised by this holder and its type rather than by
 * their configurable titles, so renaming a menu in gui.yml cannot break click handling.
 */
public class DGMenuHolder implements InventoryHolder {

    /**
     * GUIListener switches on this type; a new value needs a case there, or clicks in that menu do
     * nothing.
     */
    public enum Type {
        SETTINGS,
        PREMIUM_CONFIRM,
        LOGIN_HISTORY
    }

    private final Type type;
    /**
     * Null until setInventory is called, so getInventory returns null before then.
     */
    private Inventory inventory;

    /**
     * The player is not kept: each menu is opened for one player only, and clicks act on whoever
     * clicked.
     */
    public DGMenuHolder(Type type, Player player) {
        this.type = type;
    }

    /**
     * Set right after Bukkit.createInventory, which needs the holder before the inventory exists.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Type getType() {
        return type;
    }
}
