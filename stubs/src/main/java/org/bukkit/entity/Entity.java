// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    Location getLocation();
    void setInvulnerable(boolean flag);
}
