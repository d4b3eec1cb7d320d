// Stand-in da API do WorldEdit (com.sk89q.worldedit.world.World).
package com.sk89q.worldedit.world;

public interface World {
    String getName();
}
