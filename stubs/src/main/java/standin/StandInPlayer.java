// Parte do servidor stand-in (nao e o Paper): um jogador, com UUID de servidor offline-mode.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Nothing reaches a client: messages, action bars and titles are printed to the server output with
 * the player's name, and § color codes are removed.
 */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    boolean op;
    boolean online;
    Location location;
    final Map<String, Boolean> permissions = new HashMap<>();

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location; }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, server.hasPermission(op, permission));
    }

    @Override public void sendMessage(String message) { server.print("[" + name + "] " + StandInServer.plain(message)); }
    @Override public void sendMessage(Component message) { sendMessage(StandInServer.plain(message)); }

    @Override
    public void sendActionBar(Component message) {
        server.print("[" + name + " actionbar] " + StandInServer.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        server.print("[" + name + " title] " + StandInServer.plain(title.title()) + " | " + StandInServer.plain(title.subtitle()));
    }
}
