// Stand-in for the Paper server API, for running SyteRel without a server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.audience.Audience;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The server console: each line is one action (a join, a player's command, a click ...), and what
 * players are sent is printed. "mvn compile exec:java" runs it with the server folder run/.
 */
public final class Console {
    private final StandInServer server;

    /** Starts the server in serverDir and enables the plug-in that plugin.yml names. */
    public Console(File serverDir, PrintStream out) {
        server = new StandInServer(serverDir, out);
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File("run"), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) console.execute(line);
        console.execute("stop");
        // Like the server, end the JVM, and with it threads that libraries leave behind.
        System.exit(0);
    }

    /** Runs one line on the main thread and returns when it has run; "wait N" returns after N ticks. */
    public void execute(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (line.isBlank()) return;
            if (!server.isRunning()) throw new IllegalStateException("the server has stopped");
            if (w[0].equals("wait") && w.length == 2) server.waitTicks(Long.parseLong(w[1]));
            else if (line.trim().equals("stop")) server.stop();
            else server.onMain(() -> run(line.stripLeading(), w));
        } catch (Exception e) {
            server.print("[error] " + line.trim() + ": " + e.getMessage());
        }
    }

    private void run(String line, String[] w) {
        try {
            if (line.startsWith("/")) server.dispatch(server.console, line.trim().substring(1));
            else if (w[0].equals("join") && w.length <= 4) join(w[1], w.length > 2 ? w[2] : "127.0.0.1", w.length > 3 ? w[3] : null);
            else if (w[0].equals("quit") && w.length == 2) server.removePlayer(player(w[1]));
            else if (w[0].equals("op") && w.length == 2) server.op(w[1]);
            else if (w[0].equals("papi") && w.length > 2) {
                Papi papi = (Papi) server.getPlugin("PlaceholderAPI");
                server.print("[papi] " + papi.setPlaceholders(server.getOfflinePlayer(w[1]), rest(line, 2)));
            } else if (w[0].equals("tab") && w.length > 2) {
                String partial = rest(line, 2);
                partial = partial.startsWith("/") ? partial.substring(1) : partial;
                server.print("[tab] " + String.join(", ", server.tabComplete(player(w[1]), partial)));
            } else if (w.length > 1) playerAction(player(w[0]), w, line);
            else throw new IllegalArgumentException("unknown line");
        } catch (Exception e) {
            server.print("[error] " + line.trim() + ": " + (e instanceof IllegalArgumentException ? e.getMessage() : e));
        }
    }

    /** The text after the first n words, its spacing kept (a trailing space counts for tab). */
    private static String rest(String line, int n) {
        for (int i = 0; i < n; i++) line = line.substring(line.indexOf(' ') + 1).stripLeading();
        return line;
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** The pre-login event runs off the main thread, as on the server; then the join. */
    private void join(String name, String ip, String uuid) throws Exception {
        if (server.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID id = uuid != null ? UUID.fromString(uuid) : StandInServer.offlineUuid(name);
        InetAddress address = InetAddress.getByName(ip);
        // Unlike a server, the pre-login result is never read: a listener that disallows the login
        // does not stop the player being added below.
        server.async.submit(() -> server.callEvent(new AsyncPlayerPreLoginEvent(name, address, id))).get();
        // Every player gets port 25565; only the address comes from the line.
        server.addPlayer(new StandInPlayer(server, name, id, new InetSocketAddress(address, 25565)));
    }

    private void playerAction(StandInPlayer p, String[] w, String line) throws Exception {
        Location at = p.location;
        switch (w[1].startsWith("/") ? "/" : w[1]) {
            case "/" -> server.playerCommand(p, rest(line, 1).substring(1));
            case "chat" -> chat(p, rest(line, 2));
            case "move", "look" -> {
                Location to = w[1].equals("move") ? new Location(at.getX() + 1, at.getY(), at.getZ(), at.getYaw(), at.getPitch())
                        : new Location(at.getX(), at.getY(), at.getZ(), (at.getYaw() + 45) % 360, 10);
                if (!fire(p, w[1], new PlayerMoveEvent(p, at, to))) p.location = to;
            }
            case "break" -> fire(p, "break", new BlockBreakEvent(p));
            case "place" -> fire(p, "place", new BlockPlaceEvent(p));
            case "interact" -> fire(p, "interact", new PlayerInteractEvent(p));
            case "drop" -> fire(p, "drop", new PlayerDropItemEvent(p));
            case "pickup" -> fire(p, "pickup", new EntityPickupItemEvent(p));
            case "attack" -> fire(p, "attack", new EntityDamageByEntityEvent(p, player(w[2])));
            case "click" -> fire(p, "click", new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(w[2])));
            case "close" -> p.closeInventory();
            case "inv" -> inventory(p);
            case "status" -> status(p);
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    /** Prints "[Steve] move: cancelled" or "allowed"; true when cancelled. */
    private <E extends Event & Cancellable> boolean fire(StandInPlayer p, String action, E event) {
        server.callEvent(event);
        // Unlike a server, the event's outcome is sent to the player as a message, so it is
        // printed among what that player is sent.
        p.sendMessage(action + ": " + (event.isCancelled() ? "cancelled" : "allowed"));
        return event.isCancelled();
    }

    /**
     * Both chat events on an async thread, as on Paper (Paper's starts cancelled if Spigot's ended
     * so); the players left in both the recipients and the viewers get the line.
     */
    private void chat(StandInPlayer p, String text) throws Exception {
        server.async.submit(() -> {
            Set<Player> recipients = new LinkedHashSet<>(server.online);
            AsyncPlayerChatEvent spigot = new AsyncPlayerChatEvent(true, p, text, recipients);
            server.callEvent(spigot);
            Set<Audience> viewers = new LinkedHashSet<>(server.online);
            AsyncChatEvent paper = new AsyncChatEvent(true, p, viewers);
            paper.setCancelled(spigot.isCancelled());
            server.callEvent(paper);
            if (spigot.isCancelled() || paper.isCancelled()) return;
            // The line goes out as "<Name> text" whatever format or renderer listeners set, unlike
            // Spigot and Paper.
            recipients.stream().filter(viewers::contains).forEach(r -> r.sendMessage("<" + p.getName() + "> " + text));
        }).get();
    }

    /** "menu: title", then "slot: MATERIAL xAmount name" for each filled slot. */
    private void inventory(StandInPlayer p) {
        Menu.View view = p.openView;
        p.sendMessage("menu: " + (view == null ? "none" : view.getTitle()));
        for (int slot = 0; view != null && slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);
            if (item == null || item.getItemMeta() == null) continue;
            p.sendMessage((slot + ": " + item.getType() + " x" + item.getAmount() + " " + item.getItemMeta().getDisplayName()).stripTrailing());
        }
    }

    private void status(StandInPlayer p) {
        p.sendMessage("walk speed: " + p.walkSpeed + ", fly speed: " + p.flySpeed);
        p.sendMessage("effects: " + (p.effects.isEmpty() ? "none" : String.join(", ", p.effects.keySet())));
        p.sendMessage("invulnerable: " + p.invulnerable);
        String bars = server.bars.stream().filter(b -> b.players.contains(p))
                .map(b -> b.title + " (" + String.format(Locale.ROOT, "%.2f", b.progress) + ", " + b.color + ")")
                .collect(Collectors.joining("; "));
        p.sendMessage("boss bar: " + (bars.isEmpty() ? "none" : bars));
        p.sendMessage("last title: " + p.lastTitle);
    }
}
