// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
