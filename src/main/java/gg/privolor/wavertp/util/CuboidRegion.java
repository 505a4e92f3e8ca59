/*
 * Stores an axis-aligned block box keyed by world name. Min and max are sorted once in the
 * constructor, so every later check can assume min ≤ max. contains tests one location against the
 * box and overlaps tests two boxes; both first require the same world name. volume gives the block
 * count.
 */
package gg.privolor.wavertp.util;

import org.bukkit.Location;

/**
 * A box of blocks in one world, by world name. Bounds are inclusive block coordinates, so a region
 * from 0 to 2 on each axis holds 27 blocks.
 */
public final class CuboidRegion {

    private final String worldName;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;

    /**
     * The corners may be given in any order; each axis is sorted into min and max.
     */
    public CuboidRegion(String worldName, int x1, int y1, int z1, int x2, int y2, int z2) {
        this.worldName = worldName;
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /**
     * The box spanning two selected blocks, in the world of the first.
     */
    public static CuboidRegion fromLocations(Location pos1, Location pos2) {
        // Only pos1's world is read, so the box belongs to that world even when pos2 lies in
        // another. A null world on pos1 throws here.
        return new CuboidRegion(pos1.getWorld().getName(),
                pos1.getBlockX(), pos1.getBlockY(), pos1.getBlockZ(),
                pos2.getBlockX(), pos2.getBlockY(), pos2.getBlockZ());
    }

    public String getWorldName() { return worldName; }
    public int getMinX() { return minX; }
    public int getMinY() { return minY; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxY() { return maxY; }
    public int getMaxZ() { return maxZ; }

    /**
     * Counted in long, so a large selection cannot overflow.
     */
    public long volume() {
        // Each side adds 1 because the bounds are inclusive, and the cast to long comes before the
        // first multiply. For example, x 0..9, y 60..64 and z -5..4 give 10 × 5 × 10 = 500.
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /**
     * True when the location's block lies inside the box, in a world of the same name.
     */
    public boolean contains(Location loc) {
        // Worlds are compared by name, not by object, so a world reloaded under the same name
        // still matches. A null location or world counts as outside.
        if (loc == null || loc.getWorld() == null || !loc.getWorld().getName().equals(worldName)) return false;
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        // Block coordinates are floored, so x = -0.5 is block -1 and lies outside a box whose minX
        // is 0.
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * True when the two boxes share at least one block.
     */
    public boolean overlaps(CuboidRegion other) {
        // Two inclusive ranges meet when each starts no later than the other ends. Boxes with maxX
        // 5 and minX 5 share that layer and overlap; maxX 5 and minX 6 do not.
        return worldName.equals(other.worldName)
                && minX <= other.maxX && maxX >= other.minX
                && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }
}
