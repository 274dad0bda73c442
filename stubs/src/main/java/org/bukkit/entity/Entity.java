// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

public interface Entity extends Metadatable, CommandSender {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
}
