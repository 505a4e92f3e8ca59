// Stand-in for WorldGuard (com.sk89q.worldguard.protection.regions.RegionQuery).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

import java.util.ArrayList;
import java.util.List;

public class RegionQuery {
    private final List<ProtectedRegion> regions;

    RegionQuery(List<ProtectedRegion> regions) {
        this.regions = regions;
    }

    /** The regions that hold the location. */
    public ApplicableRegionSet getApplicableRegions(Location loc) {
        // Scans the whole list on each call; WorldGuard's query caches results.
        List<ProtectedRegion> hits = new ArrayList<>();
        for (ProtectedRegion r : regions) {
            if (r.contains(loc)) hits.add(r);
        }
        return new ApplicableRegionSet(hits);
    }
}
