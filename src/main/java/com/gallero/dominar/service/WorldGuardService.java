/*
 * Looks up WorldGuard regions for mines and tests whether a player or location lies inside a
 * mine's region. A mine with a configured world resolves and matches only in that world. A mine
 * without one resolves by searching every loaded world, and then matches only in a world whose
 * region manager has a region with that id. The containment checks fail closed: a missing region,
 * world or player, or any error from the region test, gives false.
 */
package com.gallero.dominar.service;

import com.gallero.dominar.model.Mine;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class WorldGuardService {
    private final boolean debug;

    public WorldGuardService(boolean debug) {
        this.debug = debug;
    }

    public Optional<ProtectedRegion> resolveRegion(String regionId, String worldName) {
        if (regionId == null || regionId.isBlank()) return Optional.empty();
        if (worldName != null && !worldName.isBlank()) {
            World world = Bukkit.getWorld(worldName);
            // A configured world that is not loaded resolves to nothing rather than falling back
            // to a search.
            if (world == null) return Optional.empty();
            RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
            return manager == null ? Optional.empty() : Optional.ofNullable(manager.getRegion(regionId));
        }
        // No world given: search all worlds; an id found in more than one world is ambiguous
        ProtectedRegion found = null;
        for (World world : Bukkit.getWorlds()) {
            RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
            if (manager == null) continue;
            ProtectedRegion candidate = manager.getRegion(regionId);
            if (candidate != null) {
                // A second hit ends the search as empty. For example, a region "ouro" that exists
                // in two worlds resolves to nothing, so such a mine needs a world set.
                if (found != null) return Optional.empty();
                found = candidate;
            }
        }
        return Optional.ofNullable(found);
    }

    public boolean contains(Mine mine, Player player) {
        // Offline players never match.
        if (mine.getRegion() == null || player == null || !player.isOnline()) return false;
        if (mine.getWorldName() != null && !mine.getWorldName().isBlank()) {
            World configured = Bukkit.getWorld(mine.getWorldName());
            // The player must be in the configured world; a configured world that is not loaded
            // matches nobody.
            if (configured == null || player.getWorld() != configured) return false;
        }
        // For a mine without a world, this checks that the player's world holds a region with the
        // mine's id, because the region bounds alone would also match the same coordinates in
        // another world.
        if (!inRegionWorld(mine, player.getWorld())) return false;
        try {
            // The location is floored to its block position before the bounds test.
            return mine.getRegion().contains(BukkitAdapter.asBlockVector(player.getLocation()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean contains(Mine mine, Location location) {
        // Follows the same rules as the player check; a location without a world never matches.
        if (mine.getRegion() == null || location == null || location.getWorld() == null) return false;
        if (mine.getWorldName() != null && !mine.getWorldName().isBlank()) {
            World configured = Bukkit.getWorld(mine.getWorldName());
            if (configured == null || location.getWorld() != configured) return false;
        }
        if (!inRegionWorld(mine, location.getWorld())) return false;
        try {
            return mine.getRegion().contains(BukkitAdapter.asBlockVector(location));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A mine with no world name matches only in the world whose region manager holds its region.
     */
    public static boolean inRegionWorld(Mine mine, World world) {
        // Mines with a world pass here, because the callers check their world before calling.
        if (mine.getWorldName() != null && !mine.getWorldName().isBlank()) return true;
        RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        // Looks up the mine's region id in the given world's manager rather than comparing the
        // resolved region object.
        return manager != null && manager.getRegion(mine.getRegionId()) != null;
    }
}
