// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
}
