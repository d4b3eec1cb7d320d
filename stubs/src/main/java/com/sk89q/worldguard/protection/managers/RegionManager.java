// Stand-in da API do WorldGuard (com.sk89q.worldguard.protection.managers.RegionManager):
// ids de regiao sem diferenca de maiusculas, como no WorldGuard.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    public ProtectedRegion getRegion(String id) {
        return regions.get(id.toLowerCase(Locale.ROOT));
    }

    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }
}
