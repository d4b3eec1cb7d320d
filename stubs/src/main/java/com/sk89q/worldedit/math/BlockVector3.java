// Stand-in da API do WorldEdit (com.sk89q.worldedit.math.BlockVector3).
package com.sk89q.worldedit.math;

/**
 * Lacks WorldEdit's coordinate-based equals, so equal points compare unequal.
 */
public final class BlockVector3 {
    private final int x;
    private final int y;
    private final int z;

    private BlockVector3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockVector3 at(int x, int y, int z) { return new BlockVector3(x, y, z); }

    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
}
