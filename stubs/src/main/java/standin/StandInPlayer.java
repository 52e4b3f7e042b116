// Stand-in for the Paper server API, for running SyteRel without a server.
package standin;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A connected player; what it is sent is printed as "[Name] ...". */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    volatile boolean online = true;
    volatile Location location = new Location(0.5, 64, 0.5, 0, 0);
    volatile float walkSpeed = 0.2f;
    volatile float flySpeed = 0.1f;
    volatile boolean invulnerable;
    final Map<String, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Menu own = new Menu(null, InventoryType.PLAYER, 36, "Inventory");
    private final Menu crafting = new Menu(null, InventoryType.CRAFTING, 5, "Crafting");
    /** The open menu, or null. */
    volatile Menu.View openView;
    volatile String lastTitle = "none";

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public void sendMessage(String message) { server.tell(name, message); }

    @Override
    public boolean hasPermission(String permission) { return server.permits(this, permission); }

    @Override
    public boolean isOp() { return server.isOp(name); }

    @Override
    public boolean isOnline() { return online; }

    /**
     * Always true here, even on a first join, unlike Bukkit, which gives false for a player who
     * has not played before.
     */
    @Override
    public boolean hasPlayedBefore() { return true; }

    /**
     * Gives the stored object itself, where Bukkit returns a fresh copy on each call.
     */
    @Override
    public Location getLocation() { return location; }

    @Override
    public InetSocketAddress getAddress() { return address; }

    @Override
    public void setInvulnerable(boolean flag) { invulnerable = flag; }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType().getName(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) { effects.remove(type.getName()); }

    @Override
    public void setWalkSpeed(float value) { walkSpeed = value; }

    @Override
    public void setFlySpeed(float value) { flySpeed = value; }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        lastTitle = title + " / " + subtitle;
        server.tell(name, "title: " + lastTitle);
    }

    /**
     * Does nothing here; Bukkit plays the sound for the player.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {}

    @Override
    public void updateInventory() {}

    /**
     * Always an empty AIR stack here, unlike Bukkit, which gives whatever the player holds on the
     * cursor.
     */
    @Override
    public ItemStack getItemOnCursor() { return new ItemStack(Material.AIR); }

    /** The reason is printed on one line. */
    @Override
    public void kickPlayer(String message) {
        if (!online) return;
        server.tell(name, "kicked: " + message.trim().replaceAll("\\s*\n\\s*", " "));
        server.removePlayer(this);
    }

    /** As on the server, an open menu is closed first (with its close event); the open event may cancel. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!online) return null;
        closeInventory();
        Menu.View view = new Menu.View(inventory, own, this);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        server.tell(name, "opened menu: " + view.getTitle());
        return view;
    }

    @Override
    public void closeInventory() {
        Menu.View view = openView;
        if (view == null) return;
        server.tell(name, "closed menu");
        server.callEvent(new InventoryCloseEvent(view));
        // A close handler may have opened another menu meanwhile.
        if (openView == view) openView = null;
    }

    @Override
    public InventoryView getOpenInventory() {
        Menu.View view = openView;
        return view != null ? view : new Menu.View(crafting, own, this);
    }

    /** The action bar is not printed (it comes twice a second); other positions are. */
    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                if (position != ChatMessageType.ACTION_BAR) StandInPlayer.this.sendMessage(BaseComponent.toLegacyText(components));
            }
        };
    }
}
