// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);
    void setColor(BarColor color);
    void setProgress(double progress);
    void addPlayer(Player player);
    void removeAll();
}
