// Stand-in for WorldGuard (com.sk89q.worldguard.protection.regions.ProtectedRegion): a cuboid region of one world.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;

public class ProtectedRegion {
    private final String id;
    private final String world;
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    /**
     * Here a region stores its world name, whereas a WorldGuard region stores none and belongs to
     * its world's region manager.
     */
    public ProtectedRegion(String id, String world, int x1, int y1, int z1, int x2, int y2, int z2) {
        this.id = id;
        this.world = world;
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public String getId() { return id; }

    boolean contains(Location loc) {
        int x = (int) Math.floor(loc.getX()), y = (int) Math.floor(loc.getY()), z = (int) Math.floor(loc.getZ());
        return world.equals(loc.getWorldName()) && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
