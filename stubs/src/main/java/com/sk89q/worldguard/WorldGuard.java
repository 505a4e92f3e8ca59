// Stand-in for WorldGuard (com.sk89q.worldguard.WorldGuard): one instance holding the regions defined from the console.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

public final class WorldGuard {
    /**
     * Not final, so reset can replace it, unlike WorldGuard's fixed instance.
     */
    private static WorldGuard instance = new WorldGuard();

    private final WorldGuardPlatform platform = new WorldGuardPlatform();

    public static WorldGuard getInstance() { return instance; }

    /** Stand-in only: a new server starts with no regions. */
    public static void reset() { instance = new WorldGuard(); }

    public WorldGuardPlatform getPlatform() { return platform; }
}
