// Stand-in for WorldEdit (com.sk89q.worldedit.util.Location): a position in a named world.
package com.sk89q.worldedit.util;

public class Location {
    /**
     * A plain world name, where WorldEdit's Location holds an Extent.
     */
    private final String worldName;
    private final double x;
    private final double y;
    private final double z;

    public Location(String worldName, double x, double y, double z) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String getWorldName() { return worldName; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
