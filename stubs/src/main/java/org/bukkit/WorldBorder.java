// Stand-in for the Paper API (org.bukkit.WorldBorder): centred on 0,0 at the vanilla size.
package org.bukkit;

public class WorldBorder {
    /**
     * The centre has a null world here, whereas Paper's centre is in the border's world.
     */
    public Location getCenter() { return new Location(null, 0, 0, 0); }
    public double getSize() { return 59999968.0; }
}
