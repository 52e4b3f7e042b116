// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Nothing here disallows a login, so the result stays ALLOWED. */
public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    /**
     * Drops all three arguments, which Bukkit's keeps.
     */
    public AsyncPlayerPreLoginEvent(String name, InetAddress ipAddress, UUID uniqueId) {}

    public Result getLoginResult() { return Result.ALLOWED; }
    public String getKickMessage() { return ""; }

    public enum Result { ALLOWED }
}
