// Stand-in da API do Paper (org.bukkit.Server): so os membros que o plug-in e o servidor stand-in usam.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    World getWorld(String name);
    List<World> getWorlds();
    PluginCommand getPluginCommand(String name);
    int broadcast(Component message);
}
