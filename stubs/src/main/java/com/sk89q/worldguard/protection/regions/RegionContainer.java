// Stand-in for WorldGuard (com.sk89q.worldguard.protection.regions.RegionContainer): the defined regions.
package com.sk89q.worldguard.protection.regions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegionContainer {
    /**
     * One list serves all worlds, whereas WorldGuard keeps one region manager per world.
     */
    private final List<ProtectedRegion> regions = new CopyOnWriteArrayList<>();

    public RegionQuery createQuery() { return new RegionQuery(regions); }

    /** Stand-in only: a region defined from the console, replacing one of the same id. */
    public void addRegion(ProtectedRegion region) {
        regions.removeIf(r -> r.getId().equals(region.getId()));
        regions.add(region);
    }
}
