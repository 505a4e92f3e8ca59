// Stand-in for WorldEdit (com.sk89q.worldedit.bukkit.BukkitAdapter).
package com.sk89q.worldedit.bukkit;

public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static com.sk89q.worldedit.util.Location adapt(org.bukkit.Location loc) {
        // Keeps only the world name and X, Y, Z, dropping yaw, pitch and the world object that
        // WorldEdit keeps.
        return new com.sk89q.worldedit.util.Location(loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ());
    }
}
