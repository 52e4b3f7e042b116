// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
