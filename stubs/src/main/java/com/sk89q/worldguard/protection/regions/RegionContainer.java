// Stand-in da API do WorldGuard (com.sk89q.worldguard.protection.regions.RegionContainer):
// um RegionManager por mundo, pelo nome do mundo.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegionContainer {
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    public RegionManager get(World world) {
        // Never null here; WorldGuard may return null.
        return managers.computeIfAbsent(world.getName(), name -> new RegionManager());
    }
}
