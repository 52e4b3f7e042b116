// Stand-in for the Paper server API, for running SyteRel without a server.
package standin;

import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** An item's name and lore (and a head's owner); ItemStack keeps copies. */
public final class Meta implements SkullMeta {
    private String displayName = "";
    private List<String> lore;

    public static Meta copy(ItemMeta from) {
        Meta meta = new Meta();
        if (from != null) {
            meta.displayName = from.getDisplayName();
            meta.lore = from.getLore();
        }
        return meta;
    }

    @Override
    public String getDisplayName() { return displayName; }

    @Override
    public void setDisplayName(String name) { displayName = name == null ? "" : name; }

    @Override
    public List<String> getLore() { return lore; }

    @Override
    public void setLore(List<String> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

    /**
     * The owner is dropped here; Bukkit stores it for getOwningPlayer.
     */
    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) { return true; }
}
