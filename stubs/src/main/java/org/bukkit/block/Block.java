// Stand-in for the Paper API (org.bukkit.block.Block): a view of one position in a stand-in world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.getType(x, y, z); }
    public boolean isPassable() { return getType().isPassableBlock(); }

    public void setType(Material type) { world.setType(x, y, z, type); }

    /**
     * Neither overload applies physics here, whereas Paper's setType applies physics unless
     * applyPhysics is false.
     */
    public void setType(Material type, boolean applyPhysics) { world.setType(x, y, z, type); }
}
