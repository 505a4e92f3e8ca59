// Stand-in for the Paper API (org.bukkit.Chunk).
package org.bukkit;

import org.bukkit.block.Block;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }

    public Block getBlock(int localX, int y, int localZ) {
        // No range check on local coordinates, unlike Paper.
        return world.getBlockAt((x << 4) + localX, y, (z << 4) + localZ);
    }
}
