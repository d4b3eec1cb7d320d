// Stand-in da API do Paper (org.bukkit.entity.Player).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Declares only name, world and location, far fewer members than Paper's Player.
 */
public interface Player extends OfflinePlayer, CommandSender {
    String getName();
    World getWorld();
    Location getLocation();
}
