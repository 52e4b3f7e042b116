// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() { return getClass().getSimpleName(); }

    public final boolean isAsynchronous() { return async; }

    public abstract HandlerList getHandlers();

    public enum Result { DENY, DEFAULT, ALLOW }
}
