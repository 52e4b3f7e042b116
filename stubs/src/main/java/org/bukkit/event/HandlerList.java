// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The handlers of one event class in priority order (registration order within one). */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private volatile List<RegisteredListener> handlers = List.of();

    public HandlerList() { ALL.add(this); }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> list = new ArrayList<>(handlers);
        list.add(listener);
        list.sort(Comparator.comparing(RegisteredListener::getPriority));
        handlers = list;
    }

    public synchronized void unregister(Plugin plugin) {
        // A null plugin removes every handler here; Bukkit's removes none.
        handlers = handlers.stream().filter(l -> plugin != null && l.getPlugin() != plugin).toList();
    }

    public RegisteredListener[] getRegisteredListeners() { return handlers.toArray(new RegisteredListener[0]); }

    public static void unregisterAll(Plugin plugin) { ALL.forEach(list -> list.unregister(plugin)); }

    public static void unregisterAll() { unregisterAll(null); }
}
