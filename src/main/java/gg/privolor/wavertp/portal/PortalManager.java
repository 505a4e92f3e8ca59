/*
 * Keeps the server's portals in a map keyed by lowercase name, loaded from the portals YAML and
 * mirrored to that file and to the storage provider whenever a portal is created, removed or
 * edited. Because Portal is immutable, each edit builds a replacement and puts it under the same
 * key. A repeating scheduler task reads the live map and asks the effect manager to draw each
 * portal's particles, so edits show on the next tick. Player triggers pass through an activation
 * match, a permission check and a per-player, per-portal cooldown before being routed to the RTP,
 * queue or party manager by portal type.
 */
package gg.privolor.wavertp.portal;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.rtp.RtpType;
import gg.privolor.wavertp.util.CuboidRegion;
import gg.privolor.wavertp.util.VersionCompat;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class PortalManager {
    private final WaveRTP plugin;
    /**
     * Keys are always lowercase names, so lookups with any casing find the same portal.
     */
    private final Map<String, Portal> portals = new ConcurrentHashMap<>();
    /**
     * Player UUID to portal name to the epoch millisecond at which that player may use that portal
     * again; entries are only overwritten, never removed here.
     */
    private final Map<UUID, Map<String, Long>> triggerCooldowns = new ConcurrentHashMap<>();
    /**
     * Handle of the repeating particle timer, or null when none is running.
     */
    private BukkitTask fillTask;

    public PortalManager(WaveRTP plugin) {
        this.plugin = plugin;
    }

    public void loadPortals() {
        // Clearing first makes this usable as a reload: portals deleted from the file disappear
        // from memory.
        portals.clear();
        FileConfiguration cfg = plugin.getConfigManager().getPortals();
        // With no portals file loaded, nothing is logged and the particle task is not started.
        if (cfg == null) return;
        ConfigurationSection sec = cfg.getConfigurationSection("portals");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                ConfigurationSection pSec = sec.getConfigurationSection(key);
                if (pSec == null) continue;
                // Each entry is parsed inside its own try, so one malformed portal is logged and
                // skipped without stopping the rest.
                try {
                    String type = pSec.getString("type", "normal").toLowerCase(Locale.ROOT);
                    String targetWorld = pSec.getString("target-world", null);
                    String world = pSec.getString("world", "world");
                    // Missing coordinate keys read as 0.
                    int minX = pSec.getInt("min-x"), minY = pSec.getInt("min-y"), minZ = pSec.getInt("min-z");
                    int maxX = pSec.getInt("max-x"), maxY = pSec.getInt("max-y"), maxZ = pSec.getInt("max-z");
                    CuboidRegion region = new CuboidRegion(world, minX, minY, minZ, maxX, maxY, maxZ);
                    String actStr = pSec.getString("activation", "ENTER").toUpperCase(Locale.ROOT);
                    Portal.Activation activation;
                    // An unrecognised activation name falls back to ENTER instead of dropping the
                    // portal.
                    try {
                        activation = Portal.Activation.valueOf(actStr);
                    } catch (IllegalArgumentException e) {
                        activation = Portal.Activation.ENTER;
                    }
                    double cost = pSec.getDouble("cost", -1.0);
                    int cd = pSec.getInt("cooldown", 10);
                    // The "particle" key wins; the older "particle-animation" key is only read
                    // when it is absent, and "PORTAL" when both are.
                    String particle = pSec.getString("particle", pSec.getString("particle-animation", "PORTAL"));
                    Portal portal = new Portal(key, type, targetWorld, region, activation, cost, cd, particle);
                    // Two keys differing only in case collapse to one name, and the later one
                    // replaces the earlier.
                    portals.put(portal.getName(), portal);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to load portal '" + key + "': " + e.getMessage());
                }
            }
        }
        plugin.getLogger().info("Loaded " + portals.size() + " RTP portals.");
        startParticleTask();
    }

    public void startParticleTask() {
        // Cancelling the previous timer stops repeated reloads from stacking several particle
        // loops.
        if (fillTask != null) fillTask.cancel();
        // Runs on the main server thread, first after 10 ticks and then every 4 ticks, i.e. five
        // times a second at 20 ticks per second.
        fillTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Portal portal : portals.values()) {
                plugin.getEffectManager().playPortalParticleTick(portal);
            }
        }, 10L, 4L);
    }

    public void startFillAnimationTask() {
        // Alias for the particle task
        startParticleTask();
    }

    public boolean createPortal(String name, String type, String targetWorld, Location pos1, Location pos2, Player creator) {
        String cleanName = name.toLowerCase(Locale.ROOT);
        // Duplicates are rejected before any other check, so an existing name is reported even
        // when the selection is also invalid.
        if (portals.containsKey(cleanName)) {
            plugin.getMessageManager().send(creator, "portal-exists", Map.of("portal", name));
            return false;
        }
        if (pos1 == null || pos2 == null) {
            plugin.getMessageManager().send(creator, "portal-need-selection");
            return false;
        }
        // Both corners must be in loaded worlds with the same name, since a cuboid spans one
        // world.
        if (pos1.getWorld() == null || pos2.getWorld() == null || !pos1.getWorld().getName().equals(pos2.getWorld().getName())) {
            plugin.getMessageManager().send(creator, "portal-different-worlds");
            return false;
        }
        CuboidRegion region = CuboidRegion.fromLocations(pos1, pos2);
        long maxVol = plugin.getConfig().getLong("wand.max-selection-volume", 10000L);
        // Only a strictly larger volume is refused, so with the default 10000 a selection of
        // exactly 10000 blocks passes.
        if (region.volume() > maxVol) {
            plugin.getMessageManager().send(creator, "portal-too-large", Map.of("volume", String.valueOf(region.volume()), "max", String.valueOf(maxVol)));
            return false;
        }

        // Translate and strictly validate portal type
        String rawType = (type != null) ? type.toLowerCase(Locale.ROOT) : "";
        // Aliases are folded to one stored name, e.g. "overworld" becomes "normal" and "the_end"
        // becomes "end"; anything else is rejected.
        String cleanType = switch (rawType) {
            case "normal", "overworld" -> "normal";
            case "party" -> "party";
            case "queue" -> "queue";
            case "nether" -> "nether";
            case "end", "the_end" -> "end";
            default -> null;
        };
        if (cleanType == null) {
            if (creator != null) {
                creator.sendMessage("§cInvalid portal type '§e" + type + "§c'! Supported types: §enormal§c, §bparty§c, §dqueue");
            }
            return false;
        }

        // Verify target world is not empty and loaded
        if (targetWorld == null || targetWorld.isBlank()) {
            if (creator != null) {
                creator.sendMessage("§cTarget world cannot be empty! Usage: /rtp portal create <name> <type> <world>");
            }
            return false;
        }
        // The target must be loaded right now; a world that exists on disk but is unloaded is
        // rejected.
        World destWorld = Bukkit.getWorld(targetWorld);
        if (destWorld == null) {
            if (creator != null) {
                creator.sendMessage("§cTarget world '§e" + targetWorld + "§c' does not exist or is not loaded!");
            }
            return false;
        }
        
        // Activation, cost, cooldown and particle come from the main config's portal defaults,
        // with ENTER, -1.0, 10 seconds and "PORTAL" when unset.
        String actStr = plugin.getConfig().getString("portals.settings.default-activation", "ENTER");
        Portal.Activation activation;
        try {
            activation = Portal.Activation.valueOf(actStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            activation = Portal.Activation.ENTER;
        }
        double cost = plugin.getConfig().getDouble("portals.settings.default-cost", -1.0);
        int cooldown = plugin.getConfig().getInt("portals.settings.default-cooldown", 10);
        String defaultParticle = plugin.getConfig().getString("portals.settings.particle", "PORTAL");
        Portal portal = new Portal(cleanName, cleanType, targetWorld, region, activation, cost, cooldown, defaultParticle);
        // The portal becomes live in memory first, then the same fields are written under
        // portals.<name> in the YAML in the keys loadPortals reads back.
        portals.put(cleanName, portal);
        
        FileConfiguration cfg = plugin.getConfigManager().getPortals();
        String path = "portals." + cleanName + ".";
        cfg.set(path + "type", cleanType);
        cfg.set(path + "target-world", targetWorld);
        cfg.set(path + "world", region.getWorldName());
        cfg.set(path + "min-x", region.getMinX());
        cfg.set(path + "min-y", region.getMinY());
        cfg.set(path + "min-z", region.getMinZ());
        cfg.set(path + "max-x", region.getMaxX());
        cfg.set(path + "max-y", region.getMaxY());
        cfg.set(path + "max-z", region.getMaxZ());
        cfg.set(path + "activation", activation.name());
        cfg.set(path + "cost", cost);
        cfg.set(path + "cooldown", cooldown);
        cfg.set(path + "particle", defaultParticle);
        plugin.getConfigManager().savePortals();
        
        // The storage record receives the geometry and settings but not the target world or
        // particle.
        plugin.getStorageProvider().savePortalRecord(cleanName, cleanType, region.getWorldName(), region.getMinX(), region.getMinY(), region.getMinZ(), region.getMaxX(), region.getMaxY(), region.getMaxZ(), activation.name(), cost, cooldown);
        plugin.getEffectManager().playPortalIgnitionEffect(portal);
        plugin.getMessageManager().send(creator, "portal-created-detail", Map.of("portal", name, "type", cleanType, "world", targetWorld));
        return true;
    }

    public boolean createPortal(String name, String type, Location pos1, Location pos2, Player creator) {
        // Creates the portal targeting settings.default-world, or "world" when that key is unset.
        String defaultWorld = plugin.getConfig().getString("settings.default-world", "world");
        return createPortal(name, type, defaultWorld, pos1, pos2, creator);
    }

    public boolean removePortal(String name, Player sender) {
        String cleanName = name.toLowerCase(Locale.ROOT);
        // Removing from the map first means later triggers and particle ticks no longer see the
        // portal while its blocks and records are cleared.
        Portal removed = portals.remove(cleanName);
        if (removed == null) {
            if (sender != null) plugin.getMessageManager().send(sender, "portal-not-found", Map.of("portal", name));
            return false;
        }
        clearPortalBlocks(removed);
        FileConfiguration cfg = plugin.getConfigManager().getPortals();
        // Setting the section to null deletes the whole portal entry from the YAML.
        cfg.set("portals." + cleanName, null);
        plugin.getConfigManager().savePortals();
        plugin.getStorageProvider().deletePortalRecord(cleanName);
        if (sender != null) plugin.getMessageManager().send(sender, "portal-removed", Map.of("portal", name));
        return true;
    }

    public void clearPortalBlocks(Portal portal) {
        if (portal == null) return;
        CuboidRegion reg = portal.getRegion();
        World world = Bukkit.getWorld(reg.getWorldName());
        if (world == null) return;
        // Bounds are inclusive on every axis, so min-x 0 and max-x 2 clear three columns.
        for (int x = reg.getMinX(); x <= reg.getMaxX(); x++) {
            for (int y = reg.getMinY(); y <= reg.getMaxY(); y++) {
                for (int z = reg.getMinZ(); z <= reg.getMaxZ(); z++) {
                    Block b = world.getBlockAt(x, y, z);
                    // Passing false skips physics updates, so neighbouring blocks are not updated
                    // as each block turns to air.
                    b.setType(Material.AIR, false);
                }
            }
        }
    }

    public Portal findPortalAt(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        // Linear scan returning the first containing region; for overlapping portals which one
        // wins depends on the map's unspecified iteration order.
        for (Portal p : portals.values()) {
            if (p.getRegion().contains(loc)) return p;
        }
        return null;
    }

    public void handleTrigger(Player player, Portal portal, Portal.Activation triggerType) {
        if (player == null || portal == null) return;
        // A portal only answers its own activation kind, e.g. an INTERACT portal ignores ENTER
        // triggers.
        if (portal.getActivation() != triggerType) return;

        // Permission check
        if (!player.hasPermission("wavertp.portal") && !player.hasPermission("wavertp.portal.*") && 
            !player.hasPermission("wavertp.portal." + portal.getName()) && !player.hasPermission("wavertp.admin")) {
            return;
        }

        // Per-portal cooldown check
        UUID uuid = player.getUniqueId();
        // Any one of the four permissions above admits the player; the cooldown is then checked
        // per portal, so using one portal does not block another.
        Map<String, Long> userCds = triggerCooldowns.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        long end = userCds.getOrDefault(portal.getName(), 0L);
        if (now < end) return;
        // The cooldown is set before dispatch, so it applies even if the teleport later fails;
        // e.g. cooldown 10 at now 1,000,000 sets 1,010,000 and a trigger at 1,009,999 is ignored.
        // The 1000L keeps the multiplication in long arithmetic.
        userCds.put(portal.getName(), now + portal.getCooldownSeconds() * 1000L);

        // Dispatch based on portal type
        switch (portal.getPortalType()) {
            case "nether" -> plugin.getRtpManager().initiateRtp(player, portal.getTargetWorld(), RtpType.NETHER);
            case "end" -> plugin.getRtpManager().initiateRtp(player, portal.getTargetWorld(), RtpType.END);
            case "queue" -> plugin.getQueueManager().joinQueue(player, portal.getTargetWorld());
            case "party" -> plugin.getPartyManager().handlePortalTrigger(player, portal.getTargetWorld());
            default -> plugin.getRtpManager().initiateRtp(player, portal.getTargetWorld(), RtpType.PORTAL);
        }
    }

    public boolean setPortalParticle(String name, String particleName, CommandSender sender) {
        String cleanName = name.toLowerCase(Locale.ROOT);
        Portal portal = portals.get(cleanName);
        if (portal == null) {
            if (sender != null) plugin.getMessageManager().send(sender, "portal-not-found", Map.of("portal", name));
            return false;
        }
        // The version-aware parser is tried first; a plain enum lookup on the upper-cased name is
        // the fallback, and an unknown name leaves particle null.
        Particle particle = VersionCompat.parseParticle(particleName, null);
        if (particle == null) {
            try {
                particle = Particle.valueOf(particleName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {}
        }
        if (particle == null) {
            if (sender != null) {
                sender.sendMessage("§cInvalid particle: §e" + particleName);
                sender.sendMessage("§7Example valid particles: §fPORTAL, FLAME, SOUL_FIRE_FLAME, END_ROD, DRAGON_BREATH, ENCHANTMENT_TABLE, REDSTONE");
            }
            return false;
        }

        // Create updated portal with updated particle
        Portal updated = new Portal(
                portal.getName(),
                portal.getPortalType(),
                portal.getTargetWorld(),
                portal.getRegion(),
                portal.getActivation(),
                portal.getCost(),
                portal.getCooldownSeconds(),
                particle.name()
        );
        // Replacing the map entry is enough for the running particle task to draw the new particle
        // on its next tick.
        portals.put(cleanName, updated);
        
        // Update YAML file
        FileConfiguration cfg = plugin.getConfigManager().getPortals();
        cfg.set("portals." + cleanName + ".particle", particle.name());
        // The older particle-animation and animation keys are removed so the file holds only the
        // "particle" key for this portal.
        cfg.set("portals." + cleanName + ".particle-animation", null);
        cfg.set("portals." + cleanName + ".animation", null);
        plugin.getConfigManager().savePortals();

        // Update storage record
        plugin.getStorageProvider().updatePortalParticleAnimation(cleanName, particle.name());

        // The same particle name fills both the "particle" and "anim" placeholders of the message.
        if (sender != null) plugin.getMessageManager().send(sender, "portal-particle-updated",
                Map.of("portal", name, "particle", particle.name(), "anim", particle.name()));
        return true;
    }

    public boolean setPortalParticleAnimation(String name, String animation, CommandSender sender) {
        return setPortalParticle(name, animation, sender);
    }

    public boolean setPortalCost(String name, double cost, CommandSender sender) {
        String cleanName = name.toLowerCase(Locale.ROOT);
        Portal portal = portals.get(cleanName);
        if (portal == null) {
            if (sender != null) plugin.getMessageManager().send(sender, "portal-not-found", Map.of("portal", name));
            return false;
        }
        // Only the cost changes; every other field is copied from the current portal, and the
        // value is stored as given.
        Portal updated = new Portal(
                portal.getName(),
                portal.getPortalType(),
                portal.getTargetWorld(),
                portal.getRegion(),
                portal.getActivation(),
                cost,
                portal.getCooldownSeconds(),
                portal.getParticle()
        );
        portals.put(cleanName, updated);
        FileConfiguration cfg = plugin.getConfigManager().getPortals();
        cfg.set("portals." + cleanName + ".cost", cost);
        plugin.getConfigManager().savePortals();
        plugin.getStorageProvider().updatePortalCost(cleanName, cost);
        if (sender != null) plugin.getMessageManager().send(sender, "portal-cost-updated",
                Map.of("portal", name, "cost", String.valueOf(cost)));
        return true;
    }

    /**
     * Lowercasing matches the keys used by put, so "Spawn" finds "spawn".
     */
    public Portal getPortal(String name) { return portals.get(name.toLowerCase(Locale.ROOT)); }
    /**
     * A read-only live view, so later additions and removals show through it.
     */
    public Collection<Portal> getAllPortals() { return Collections.unmodifiableCollection(portals.values()); }

    public void shutdown() {
        if (fillTask != null) {
            fillTask.cancel();
            // Clearing the handle lets a later startParticleTask start without cancelling a stale
            // task.
            fillTask = null;
        }
    }
}
