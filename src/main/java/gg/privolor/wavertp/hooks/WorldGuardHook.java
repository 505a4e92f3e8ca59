package gg.privolor.wavertp.hooks;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import gg.privolor.wavertp.WaveRTP;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * Bridge to WorldGuard. Detects whether WorldGuard is installed and exposes
 * a safe region check for teleport destinations.
 *
 * <p>WorldGuard's API classes are resolved lazily inside {@link WorldGuardBridge}
 * so they are never loaded when the plugin is absent — {@link #isLocationBlocked}
 * delegates to it only after confirming the Bukkit-level dependency is present.
 */
public final class WorldGuardHook {

    private final WaveRTP plugin;
    private boolean available;

    public WorldGuardHook(WaveRTP plugin) {
        this.plugin = plugin;
        setup();
    }

    public void setup() {
        available = Bukkit.getPluginManager().getPlugin("WorldGuard") != null;
        if (available) {
            plugin.getLogger().info("Hooked into WorldGuard for region safety checks.");
        }
    }

    public boolean isAvailable() {
        // Requires both the plugin presence found at setup and the settings.worldguard.enabled
        // config value, which is read on every call.
        return available && plugin.getConfig().getBoolean("settings.worldguard.enabled", true);
    }

    /**
     * Returns true if the supplied location falls inside a WorldGuard region
     * that should be blocked from random teleport. Controlled by the settings:
     * deny-protected-regions and blocked-regions under settings.worldguard.
     */
    public boolean isLocationBlocked(Location loc) {
        // Fails open: a missing world, a disabled hook or any WorldGuard error leaves the location
        // allowed.
        if (!isAvailable() || loc == null || loc.getWorld() == null) return false;
        try {
            boolean denyProtected = plugin.getConfig().getBoolean("settings.worldguard.deny-protected-regions", true);
            List<String> blockedRegions = plugin.getConfig().getStringList("settings.worldguard.blocked-regions");
            return WorldGuardBridge.isBlocked(loc, denyProtected, blockedRegions);
        } catch (Throwable t) {
            // Any WorldGuard error counts as not blocked.
            return false;
        }
    }

    /**
     * Holds the actual WorldGuard / WorldEdit calls so their classes are only
     * loaded (and linked) when WorldGuard is present and the plugin reaches
     * here after a successful {@link #isAvailable()} check.
     */
    private static final class WorldGuardBridge {

        static boolean isBlocked(Location loc, boolean denyProtected, List<String> blockedIds) {
            WorldGuard wg = WorldGuard.getInstance();
            RegionContainer container = wg.getPlatform().getRegionContainer();
            RegionQuery query = container.createQuery();
            com.sk89q.worldedit.util.Location weLoc = BukkitAdapter.adapt(loc);
            ApplicableRegionSet set = query.getApplicableRegions(weLoc);
            // A location outside every region is never blocked, whatever the blocked list holds.
            if (set.size() == 0) return false;

            // When deny-protected-regions is on, the blocked-regions list is ignored, because any
            // region at the location blocks it.
            if (denyProtected) {
                // Any region at all blocks the location.
                return true;
            }
            for (ProtectedRegion region : set) {
                // Region IDs are matched with exact, case-sensitive String equality against the
                // configured list.
                if (blockedIds.contains(region.getId())) return true;
            }
            return false;
        }
    }
}
