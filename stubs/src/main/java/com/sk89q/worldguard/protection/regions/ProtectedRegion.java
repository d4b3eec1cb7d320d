// Stand-in da API do WorldGuard (com.sk89q.worldguard.protection.regions.ProtectedRegion).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

import java.util.Locale;

public abstract class ProtectedRegion {
    private final String id;

    protected ProtectedRegion(String id) {
        // No id check here; WorldGuard rejects invalid ids.
        this.id = id.toLowerCase(Locale.ROOT);
    }

    public String getId() { return id; }

    public abstract boolean contains(BlockVector3 point);
}
