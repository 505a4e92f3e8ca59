// Stand-in for WorldGuard (com.sk89q.worldguard.protection.ApplicableRegionSet).
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Iterator;
import java.util.List;

/**
 * Offers only size and iteration; WorldGuard's set also answers flag queries such as testState.
 */
public class ApplicableRegionSet implements Iterable<ProtectedRegion> {
    private final List<ProtectedRegion> regions;

    public ApplicableRegionSet(List<ProtectedRegion> regions) {
        this.regions = regions;
    }

    public int size() { return regions.size(); }

    @Override
    public Iterator<ProtectedRegion> iterator() { return regions.iterator(); }
}
