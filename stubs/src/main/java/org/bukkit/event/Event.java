// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();

    public enum Result { DENY, DEFAULT, ALLOW }
}
