// Stand-in for the Paper server API, for running SyteRel without a server.
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** Paper's chat event; the host keeps the message text itself. */
public final class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final Set<Audience> viewers;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers) {
        // Ignores async. Paper passes it on, so isAsynchronous() reports it.
        super(player);
        this.viewers = viewers;
    }

    public Set<Audience> viewers() { return viewers; }
}
