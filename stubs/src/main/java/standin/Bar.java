// Stand-in for the Paper server API, for running SyteRel without a server.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** A boss bar; the console's status action shows those a player sees. */
final class Bar implements BossBar {
    volatile String title;
    volatile BarColor color;
    volatile double progress = 1.0;
    final List<Player> players = new CopyOnWriteArrayList<>();

    Bar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    @Override
    public void setTitle(String title) { this.title = title; }

    @Override
    public void setColor(BarColor color) { this.color = color; }

    @Override
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0");
        this.progress = progress;
    }

    @Override
    public void addPlayer(Player player) { if (!players.contains(player)) players.add(player); }

    @Override
    public void removeAll() { players.clear(); }
}
