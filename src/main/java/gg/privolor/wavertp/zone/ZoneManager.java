/*
 * Keeps the in-memory registry of RTP zones keyed by lowercased name, built from the zones
 * configuration and kept in step with it. loadZones rebuilds the map from the "zones" section.
 * createZone validates a two-corner selection, adds the zone and writes its settings back before
 * saving, and removeZone drops both the map entry and its config section. findZoneAt and getZone
 * serve lookups by location and by name, and validateNoOverlap checks a region against every
 * loaded zone.
 */
package gg.privolor.wavertp.zone;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.rtp.RtpType;
import gg.privolor.wavertp.util.CuboidRegion;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class ZoneManager {

    private final WaveRTP plugin;
    /**
     * Keyed by RtpZone.getName(), which is already lowercase, so getZone and removeZone lowercase
     * their input to match.
     */
    private final Map<String, RtpZone> zones = new ConcurrentHashMap<>();

    public ZoneManager(WaveRTP plugin) {
        this.plugin = plugin;
    }

    public void loadZones() {
        // Cleared first so zones deleted from the file are gone after a reload; a null config or
        // missing section leaves the map empty.
        zones.clear();
        FileConfiguration cfg = plugin.getConfigManager().getZones();
        if (cfg == null) return;

        ConfigurationSection sec = cfg.getConfigurationSection("zones");
        if (sec == null) return;

        // getKeys(false) yields only direct children, so each zone is one key under "zones"; a key
        // whose value is not a section is skipped.
        for (String key : sec.getKeys(false)) {
            ConfigurationSection zSec = sec.getConfigurationSection(key);
            if (zSec == null) continue;

            // Each zone loads inside its own try, so one bad entry logs a warning and the rest
            // still load.
            try {
                String dName = zSec.getString("display-name", key);
                boolean enabled = zSec.getBoolean("enabled", true);
                int priority = zSec.getInt("priority", 0);

                String world = zSec.getString("world", "world");
                ConfigurationSection bSec = zSec.getConfigurationSection("bounds");
                // A missing bounds section gives a box spanning -1000 to 1000 on X and Z and -64
                // to 320 on Y; if the section exists but a key is absent, getInt returns 0 for
                // that key.
                int minX = bSec != null ? bSec.getInt("min-x") : -1000;
                int minY = bSec != null ? bSec.getInt("min-y") : -64;
                int minZ = bSec != null ? bSec.getInt("min-z") : -1000;
                int maxX = bSec != null ? bSec.getInt("max-x") : 1000;
                int maxY = bSec != null ? bSec.getInt("max-y") : 320;
                int maxZ = bSec != null ? bSec.getInt("max-z") : 1000;

                CuboidRegion bounds = new CuboidRegion(world, minX, minY, minZ, maxX, maxY, maxZ);

                int minDist = zSec.getInt("min-distance", 200);
                int maxDist = zSec.getInt("max-distance", 3000);
                double cost = zSec.getDouble("cost", 50.0);
                int cd = zSec.getInt("cooldown", 30);

                // An absent list comes back empty and unknown names are dropped, so ["normal",
                // "bogus"] yields {NORMAL}.
                List<String> rawTypes = zSec.getStringList("allowed-types");
                Set<RtpType> types = new HashSet<>();
                for (String t : rawTypes) {
                    try {
                        types.add(RtpType.valueOf(t.toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException ignored) {
                        // Invalid type
                    }
                }
                // An empty result, from a missing list or all names invalid, falls back to NORMAL,
                // so every loaded zone allows at least one type.
                if (types.isEmpty()) {
                    types.add(RtpType.NORMAL);
                }

                // The default permission uses the lowercased key, so key Spawn gives
                // wavertp.zone.spawn.
                String perm = zSec.getString("permission", "wavertp.zone." + key.toLowerCase(Locale.ROOT));
                String particle = zSec.getString("particle", "CLOUD");
                String animation = zSec.getString("animation", "default_cloud");
                String menuTitle = zSec.getString("menu-title", "&#38BDF8Zone " + key);

                RtpZone zone = new RtpZone(key, dName, enabled, priority, bounds,
                        minDist, maxDist, cost, cd, types, perm, particle, animation, menuTitle);

                // Keys differing only in case map to the same entry, so the later one iterated
                // replaces the earlier.
                zones.put(zone.getName(), zone);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load zone '" + key + "': " + e.getMessage());
            }
        }
        plugin.getLogger().info("Loaded " + zones.size() + " RTP zones.");
    }

    /**
     * Find the highest-priority enabled zone that contains the given location.
     * Returns null if no zone contains the location.
     */
    public RtpZone findZoneAt(Location loc) {
        // A location without a world cannot be matched against any region, so it returns null
        // early.
        if (loc == null || loc.getWorld() == null) return null;
        // Among enabled zones containing loc, the highest priority wins; with zones of priority 0
        // and 10 both containing it, the 10 one is returned. Ties depend on map iteration order.
        return zones.values().stream()
                .filter(RtpZone::isEnabled)
                .filter(z -> z.getBounds().contains(loc))
                .max(Comparator.comparingInt(RtpZone::getPriority))
                .orElse(null);
    }

    /**
     * Get a zone by its name (case-insensitive).
     * Returns null if no zone with that name exists.
     */
    public RtpZone getZone(String name) {
        // A null name throws NullPointerException from toLowerCase.
        return zones.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Get all loaded zones.
     * Returns an unmodifiable collection.
     */
    public Collection<RtpZone> getAllZones() {
        // A read-only live view of the map values, so later loads, creates and removes show
        // through it.
        return Collections.unmodifiableCollection(zones.values());
    }

    /**
     * Returns false at the first zone with a different name whose bounds overlap region, disabled
     * zones included; the case-insensitive name test keeps a zone from clashing with itself.
     */
    public boolean validateNoOverlap(String name, CuboidRegion region) {
        for (RtpZone existing : zones.values()) {
            if (!existing.getName().equalsIgnoreCase(name) && existing.getBounds().overlaps(region)) {
                return false;
            }
        }
        return true;
    }

    public boolean createZone(String name, Location pos1, Location pos2, Player creator) {
        String cleanName = name.toLowerCase(Locale.ROOT);
        // The name check runs before the selection checks, so a duplicate name is reported even
        // without a selection.
        if (zones.containsKey(cleanName)) {
            plugin.getMessageManager().send(creator, "zone-exists", Map.of("zone", name));
            return false;
        }

        if (pos1 == null || pos2 == null) {
            plugin.getMessageManager().send(creator, "zone-need-selection");
            return false;
        }

        // Both corners need a non-null world with the same name; this is checked before
        // fromLocations uses them.
        if (pos1.getWorld() == null || pos2.getWorld() == null || !pos1.getWorld().getName().equals(pos2.getWorld().getName())) {
            plugin.getMessageManager().send(creator, "zone-different-worlds");
            return false;
        }

        CuboidRegion bounds = CuboidRegion.fromLocations(pos1, pos2);
        if (!validateNoOverlap(cleanName, bounds)) {
            plugin.getMessageManager().send(creator, "zone-overlap", Map.of("other", "existing zone"));
            return false;
        }

        // New zones get fixed defaults: priority 10, distance 150 to 2500, cost 50.0, cooldown 30
        // seconds, types NORMAL and ZONE.
        Set<RtpType> types = new HashSet<>();
        types.add(RtpType.NORMAL);
        types.add(RtpType.ZONE);

        RtpZone zone = new RtpZone(cleanName, name, true, 10, bounds, 150, 2500, 50.0, 30, types,
                "wavertp.zone." + cleanName, "CLOUD", "default_cloud", "&#38BDF8Zone " + name);

        zones.put(cleanName, zone);

        // Persist to the zones config
        FileConfiguration cfg = plugin.getConfigManager().getZones();
        // Settings go under zones.<lowercased name>. so the next loadZones reads back the same
        // values; particle, animation and menu-title are not written, so a reload takes loadZones'
        // defaults, with the menu title built from the lowercased key.
        String path = "zones." + cleanName + ".";
        cfg.set(path + "display-name", name);
        cfg.set(path + "enabled", true);
        cfg.set(path + "priority", 10);
        cfg.set(path + "world", bounds.getWorldName());
        cfg.set(path + "bounds.min-x", bounds.getMinX());
        cfg.set(path + "bounds.min-y", bounds.getMinY());
        cfg.set(path + "bounds.min-z", bounds.getMinZ());
        cfg.set(path + "bounds.max-x", bounds.getMaxX());
        cfg.set(path + "bounds.max-y", bounds.getMaxY());
        cfg.set(path + "bounds.max-z", bounds.getMaxZ());
        cfg.set(path + "min-distance", 150);
        cfg.set(path + "max-distance", 2500);
        cfg.set(path + "cost", 50.0);
        cfg.set(path + "cooldown", 30);
        cfg.set(path + "allowed-types", List.of("NORMAL", "ZONE"));
        cfg.set(path + "permission", "wavertp.zone." + cleanName);

        // Saved once after all sets, so the file gets the complete entry.
        plugin.getConfigManager().saveZones();

        plugin.getMessageManager().send(creator, "zone-created", Map.of("zone", name));
        return true;
    }

    public boolean removeZone(String name, CommandSender sender) {
        String cleanName = name.toLowerCase(Locale.ROOT);
        // Removing from the map doubles as the existence check; an unknown name returns false
        // without touching the config.
        RtpZone removed = zones.remove(cleanName);
        if (removed == null) {
            // A null sender removes silently; messages are sent only when one is given.
            if (sender != null) {
                plugin.getMessageManager().send(sender, "zone-not-found", Map.of("zone", name));
            }
            return false;
        }

        FileConfiguration cfg = plugin.getConfigManager().getZones();
        // Setting the section path to null deletes the whole zone entry, bounds included, before
        // it is saved.
        cfg.set("zones." + cleanName, null);
        plugin.getConfigManager().saveZones();

        if (sender != null) {
            plugin.getMessageManager().send(sender, "zone-removed", Map.of("zone", name));
        }
        return true;
    }
}
