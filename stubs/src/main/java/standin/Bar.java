// Stand-in of a Minecraft server (none is served by any registry we reach), for running the plugin here.
package standin;

import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** A boss bar: its holders are shown the title when they get it and when it goes. */
final class Bar implements BossBar {
    private final StandInServer server;
    private final CopyOnWriteArrayList<Player> players = new CopyOnWriteArrayList<>();
    private final String title;

    Bar(StandInServer server, String title) {
        this.server = server;
        this.title = title;
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
    }

    @Override
    public void addPlayer(Player player) {
        if (players.addIfAbsent(player)) {
            server.show(player.getName(), "bossbar", title);
        }
    }

    @Override
    public void removeAll() {
        for (Player player : players) {
            players.remove(player);
            server.show(player.getName(), "bossbar removed", title);
        }
    }
}
