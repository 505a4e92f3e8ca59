/*
 * Drives the particle and sound effects for random teleports, portals and wand selections, and
 * keeps a per-player window of fall protection after an air teleport. Departure and arrival
 * effects read a typed section under effects.<normal|party|queue>. When that section is absent
 * they use a cloud-particle section instead. They then either spawn once or run a repeating
 * scheduler task. The falling effect repeats until the player lands or loses protection, which
 * ties it to the expiry map filled by applyAirRtpProtection. Every scheduled task goes into one
 * shared set so shutdown can cancel them all.
 */
package gg.privolor.wavertp.effects;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.portal.Portal;
import gg.privolor.wavertp.rtp.RtpType;
import gg.privolor.wavertp.util.CuboidRegion;
import gg.privolor.wavertp.util.VersionCompat;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;

public final class EffectManager {

    private final WaveRTP plugin;
    /**
     * Concurrent set of every scheduled effect task. Timed tasks take themselves out when they
     * end. Cancelled warmup tasks are pruned when the next warmup starts. shutdown cancels
     * whatever is left.
     */
    private final Set<BukkitTask> activeEffectTasks = ConcurrentHashMap.newKeySet();

    // Air RTP Fall Damage protection map: UUID -> protection expiration time (ms)
    private final Map<UUID, Long> airRtpProtectedUntil = new ConcurrentHashMap<>();

    public EffectManager(WaveRTP plugin) {
        this.plugin = plugin;
    }

    /**
     * Maps a teleport type to its config key. PARTY goes to "party" and QUEUE to "queue". Null and
     * every other type go to "normal", so a PARTY departure reads effects.party.going.
     */
    private String resolveEffectSectionKey(RtpType type) {
        if (type == null) return "normal";
        return switch (type) {
            case PARTY -> "party";
            case QUEUE -> "queue";
            default -> "normal";
        };
    }

    /**
     * The animation hook gets the departure first when it is detected. Built-in effects run only
     * if the hook allows them. A missing typed section falls back to
     * animations.cloud-particles.departure. A section that exists but is disabled plays nothing,
     * with no fallback.
     */
    public void playGoingEffect(Player player, Location origin, RtpType type) {
        if (origin == null || origin.getWorld() == null) return;

        // Integration with AnimationCore
        if (plugin.getAnimationCoreHook().isEnabledAndDetected()) {
            plugin.getAnimationCoreHook().playDeparture(player);
        }

        if (!plugin.getAnimationCoreHook().shouldUseBuiltinEffects()) {
            return;
        }

        String typeKey = resolveEffectSectionKey(type);
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("effects." + typeKey + ".going");

        if (sec == null) {
            // Fall back to the cloud-particle config path when no typed section exists
            playCloudEffect("animations.cloud-particles.departure", origin, null);
            return;
        }

        if (!sec.getBoolean("enabled", true)) return;

        playPatternedEffect(origin, sec, true);
    }

    public void playFallingEffect(Player player, Location startLoc, RtpType type) {
        // The player must be online because the timer below follows the player's live location
        // rather than startLoc, which only places the opening sound.
        if (player == null || !player.isOnline() || startLoc == null || startLoc.getWorld() == null) return;

        String typeKey = resolveEffectSectionKey(type);
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("effects." + typeKey + ".falling");
        if (sec == null || !sec.getBoolean("enabled", true)) return;

        Particle particle = VersionCompat.parseParticle(sec.getString("particle", "CLOUD"), Particle.CLOUD);
        String pattern = sec.getString("pattern", "trail").toLowerCase(Locale.ROOT);
        // Durations are floored at 10 ticks, and density is floored at 1 so no pattern loops zero
        // times. Density reads "density" first, then "amount", then 8.
        int durationTicks = Math.max(10, sec.getInt("duration-ticks", 160));
        int density = Math.max(1, sec.getInt("density", sec.getInt("amount", 8)));
        double speed = sec.getDouble("speed", 0.03);
        double radius = sec.getDouble("radius", 0.6);
        Color color = parseColor(sec.getString("color", ""));

        playConfiguredSound(startLoc, sec);

        // The timer fires every 3 ticks, so the tick budget becomes a run count. The default 160
        // ticks gives 160 / 3 = 53 runs, and the task stops on the 54th call, about 160 ticks
        // later.
        final int maxRuns = Math.max(1, durationTicks / 3);
        // Single-element arrays let the lambda change its counter and reach its own task, because
        // captured locals must be effectively final.
        final int[] tick = {0};

        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            tick[0]++;

            // Stop timer if player landed, lost air protection or the duration ran out
            if (!player.isOnline() || player.isOnGround() || !isAirRtpProtected(player.getUniqueId()) || tick[0] > maxRuns) {
                if (holder[0] != null) {
                    holder[0].cancel();
                    activeEffectTasks.remove(holder[0]);
                }
                return;
            }

            Location loc = player.getLocation();
            World world = loc.getWorld();
            if (world == null) return;

            switch (pattern) {
                case "meteor" -> {
                    spawnConfiguredParticle(world, particle, loc.clone().add(0, 0.3, 0), density, 0.25, 0.25, 0.25, speed, color);
                    world.spawnParticle(Particle.FLAME, loc.clone().add(0, 0.5, 0), Math.max(1, density / 2), 0.2, 0.2, 0.2, 0.02);
                }
                case "stream" -> {
                    // The angle advances 0.6 radians per run. The two points sit π apart, on
                    // opposite sides of the player, and together they trace a rotating pair around
                    // the fall.
                    double angle = tick[0] * 0.6;
                    for (int i = 0; i < 2; i++) {
                        double a = angle + i * Math.PI;
                        Location pLoc = loc.clone().add(Math.cos(a) * radius, 0.4, Math.sin(a) * radius);
                        spawnConfiguredParticle(world, particle, pLoc, Math.max(1, density / 2), 0.05, 0.1, 0.05, speed, color);
                    }
                }
                case "descent" -> {
                    // Drops particles downwards
                    for (int i = 0; i < density; i++) {
                        // Spreads density points evenly around a circle just below the player's
                        // feet. With density 8 the points are 45° apart.
                        double a = 2 * Math.PI * i / density;
                        Location pLoc = loc.clone().add(Math.cos(a) * radius, -0.2, Math.sin(a) * radius);
                        spawnConfiguredParticle(world, particle, pLoc, 1, 0, -0.05, 0, speed, color);
                    }
                }
                default -> {
                    // Trail-like cloud
                    spawnConfiguredParticle(world, particle, loc.clone().add(0, 0.2, 0), density, radius * 0.5, 0.2, radius * 0.5, speed, color);
                }
            }
        }, 1L, 3L);

        // Tracked so shutdown can cancel the trail mid-fall. The task removes itself once any stop
        // condition holds.
        activeEffectTasks.add(holder[0]);
    }

    /**
     * Mirrors playGoingEffect for arrival. The hook plays first, built-in effects may be
     * suppressed, and a missing section uses animations.cloud-particles.arrival.
     */
    public void playArrivalEffect(Player player, Location dest, RtpType type) {
        if (dest == null || dest.getWorld() == null) return;

        // Integration with AnimationCore
        if (plugin.getAnimationCoreHook().isEnabledAndDetected()) {
            plugin.getAnimationCoreHook().playArrival(player);
        }

        if (!plugin.getAnimationCoreHook().shouldUseBuiltinEffects()) {
            return;
        }

        String typeKey = resolveEffectSectionKey(type);
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("effects." + typeKey + ".arrival");

        if (sec == null) {
            // Fall back to the cloud-particle config path when no typed section exists
            playCloudEffect("animations.cloud-particles.arrival", dest, null);
            return;
        }

        if (!sec.getBoolean("enabled", true)) return;

        playPatternedEffect(dest, sec, false);
    }

    // Overloads that ignore the custom particle and use the NORMAL effect sections
    public void playDeparture(Player player, Location origin, String customParticle) {
        playGoingEffect(player, origin, RtpType.NORMAL);
    }

    public void playArrival(Player player, Location dest, String customParticle) {
        playArrivalEffect(player, dest, RtpType.NORMAL);
    }

    public void playAirLanding(Player player, Location loc) {
        // Uses only the air-landing cloud section. The animation hook and the typed effect
        // sections are not consulted here.
        if (loc == null || loc.getWorld() == null) return;
        playCloudEffect("animations.cloud-particles.air-landing", loc, null);
    }

    private void playPatternedEffect(Location center, ConfigurationSection sec, boolean isGoing) {
        World world = center.getWorld();
        if (world == null) return;

        Particle particle = VersionCompat.parseParticle(sec.getString("particle", "CLOUD"), Particle.CLOUD);
        // The default pattern depends on direction: departures spiral and arrivals burst. Any
        // unrecognised name reaches the timer's random-scatter branch.
        String pattern = sec.getString("pattern", isGoing ? "spiral" : "burst").toLowerCase(Locale.ROOT);
        // Duration is floored at 2 ticks so the timer gets at least one step. Density reads
        // "density", then "amount", then 20.
        int durationTicks = Math.max(2, sec.getInt("duration-ticks", 20));
        int density = Math.max(1, sec.getInt("density", sec.getInt("amount", 20)));
        double speed = sec.getDouble("speed", 0.04);
        double radius = sec.getDouble("radius", 1.2);
        double height = sec.getDouble("height", 2.0);
        Color color = parseColor(sec.getString("color", ""));

        playConfiguredSound(center, sec);

        // Burst is a single spawn one block above the center. Its spread is half the radius
        // sideways and 30% of the height vertically, and no task is scheduled.
        if (pattern.equals("burst")) {
            spawnConfiguredParticle(world, particle, center.clone().add(0, 1, 0), density, radius * 0.5, height * 0.3, radius * 0.5, speed, color);
            return;
        }

        if (pattern.equals("sphere")) {
            for (int i = 0; i < density; i++) {
                // Places density points on a sphere using a golden-angle spiral. phi spaces the
                // points evenly in height and theta turns each one by a fixed irrational step, so
                // none line up. With density 20 and radius 1.2, point 0 gets cos(phi) = 0.95 and
                // sits at y = 1.2·0.95 + 1 = 2.14.
                double phi = Math.acos(1 - 2 * (i + 0.5) / density);
                double theta = Math.PI * (1 + Math.sqrt(5)) * i;
                double x = radius * Math.sin(phi) * Math.cos(theta);
                double y = radius * Math.cos(phi) + 1.0;
                double z = radius * Math.sin(phi) * Math.sin(theta);
                spawnConfiguredParticle(world, particle, center.clone().add(x, y, z), 1, 0, 0, 0, speed, color);
            }
            return;
        }

        int interval = 2;
        // Each run is one step, every 2 ticks. The default 20 ticks gives 10 steps with progress
        // 0, 0.1, … 0.9, and the eleventh run cancels the task.
        int totalSteps = Math.max(1, durationTicks / interval);
        final int[] step = {0};

        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (step[0] >= totalSteps) {
                if (holder[0] != null) {
                    holder[0].cancel();
                    activeEffectTasks.remove(holder[0]);
                }
                return;
            }

            // Progress is read before the increment, so it starts at 0 and never reaches 1.
            double progress = (double) step[0] / totalSteps;
            step[0]++;

            switch (pattern) {
                case "spiral" -> {
                    // Two full turns (4π) over the effect. The ring of points rises from the
                    // ground toward the configured height. Default density 20 gives 6 points per
                    // step.
                    int pts = Math.max(4, density / 3);
                    for (int i = 0; i < pts; i++) {
                        double angle = progress * Math.PI * 4 + (i * Math.PI * 2 / pts);
                        double y = progress * height;
                        Location p = center.clone().add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                        spawnConfiguredParticle(world, particle, p, 1, 0, 0, 0, speed, color);
                    }
                }
                case "vortex" -> {
                    int pts = Math.max(4, density / 2);
                    // Three turns while the radius shrinks linearly toward 40% of its value. With
                    // radius 1.2, the last step (progress 0.9) uses 1.2·(1 − 0.54) = 0.552.
                    double r = radius * (1 - progress * 0.6);
                    for (int i = 0; i < pts; i++) {
                        double angle = progress * Math.PI * 6 + (i * Math.PI * 2 / pts);
                        double y = progress * height;
                        Location p = center.clone().add(Math.cos(angle) * r, y, Math.sin(angle) * r);
                        spawnConfiguredParticle(world, particle, p, 1, 0, 0, 0, speed, color);
                    }
                }
                case "ring", "expanding-ring", "shockwave" -> {
                    // A plain ring keeps the full radius. The expanding variants grow from 20% to
                    // nearly 150% of it: radius 1.2 gives 0.24 at the first step and 1.644 at
                    // progress 0.9.
                    double r = pattern.equals("ring") ? radius : radius * (0.2 + progress * 1.3);
                    int pts = Math.max(8, density);
                    for (int i = 0; i < pts; i++) {
                        double angle = (Math.PI * 2 * i) / pts;
                        Location p = center.clone().add(Math.cos(angle) * r, 0.25, Math.sin(angle) * r);
                        spawnConfiguredParticle(world, particle, p, 1, 0, 0, 0, speed, color);
                    }
                }
                case "beam" -> {
                    // About three points per block of height. The default height 2.0 gives 6
                    // points at y = 0, 0.33, … 1.67, redrawn each step.
                    int pts = Math.max(4, (int) (height * 3));
                    for (int i = 0; i < pts; i++) {
                        double y = height * i / pts;
                        Location p = center.clone().add(0, y, 0);
                        spawnConfiguredParticle(world, particle, p, 2, 0.15, 0.05, 0.15, speed, color);
                    }
                }
                default -> {
                    // Random scatter around the center
                    int pts = Math.max(4, density / 2);
                    for (int i = 0; i < pts; i++) {
                        // Math.random gives a new placement each step. The radius stays between
                        // 50% and 100% of the configured value, so points avoid the very center.
                        double angle = Math.random() * Math.PI * 2;
                        double r = radius * (0.5 + Math.random() * 0.5);
                        double y = Math.random() * height;
                        Location p = center.clone().add(Math.cos(angle) * r, y, Math.sin(angle) * r);
                        spawnConfiguredParticle(world, particle, p, 1, 0, 0, 0, speed, color);
                    }
                }
            }
        }, 0L, interval);

        activeEffectTasks.add(holder[0]);
    }

    private void spawnConfiguredParticle(World world, Particle particle, Location loc, int count, double offX, double offY, double offZ, double speed, Color color) {
        // Dust particles need DustOptions data. A configured color is used at size 1.3; without
        // one, dust falls back to aqua at size 1.2. Non-dust particles ignore the color.
        if (color != null && particle.getDataType() == Particle.DustOptions.class) {
            world.spawnParticle(particle, loc, count, offX, offY, offZ, speed, new Particle.DustOptions(color, 1.3f));
        } else if (particle.getDataType() == Particle.DustOptions.class) {
            world.spawnParticle(particle, loc, count, offX, offY, offZ, speed, new Particle.DustOptions(Color.AQUA, 1.2f));
        } else {
            world.spawnParticle(particle, loc, count, offX, offY, offZ, speed);
        }
    }

    private void playConfiguredSound(Location loc, ConfigurationSection sec) {
        String soundName = sec.getString("sound", "");
        // An empty or blank sound name means silence. parseSound is given null as its default, so
        // a name it cannot resolve also plays nothing.
        if (soundName == null || soundName.isBlank()) return;

        Sound sound = VersionCompat.parseSound(soundName, null);
        if (sound != null && loc.getWorld() != null) {
            float vol = (float) sec.getDouble("sound-volume", 1.0);
            float pitch = (float) sec.getDouble("sound-pitch", 1.0);
            loc.getWorld().playSound(loc, sound, vol, pitch);
        }
    }

    /**
     * Accepts "#RRGGBB" hex or "r,g,b" decimals, such as "#FF8800" or "255, 136, 0". Any other
     * shape returns null, including two or four comma parts. Exceptions from parsing or from
     * Color.fromRGB are swallowed and also give null, meaning untinted.
     */
    private Color parseColor(String hexOrRgb) {
        if (hexOrRgb == null || hexOrRgb.isBlank()) return null;
        String clean = hexOrRgb.trim();
        try {
            if (clean.startsWith("#")) {
                return Color.fromRGB(Integer.parseInt(clean.substring(1), 16));
            } else if (clean.contains(",")) {
                String[] parts = clean.split(",");
                if (parts.length == 3) {
                    return Color.fromRGB(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Draws one frame of a portal's idle particle ring. The caller repeats it; the method keeps no
     * state between calls.
     */
    public void playPortalParticleTick(Portal portal) {
        if (portal == null) return;
        CuboidRegion region = portal.getRegion();
        if (region == null) return;

        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) return;

        // Region bounds are block coordinates, so adding 1 reaches the far face of the last block.
        // X 10..12 becomes 10..13 with center 11.5.
        double minX = region.getMinX(), maxX = region.getMaxX() + 1.0;
        double minY = region.getMinY(), maxY = region.getMaxY() + 1.0;
        double minZ = region.getMinZ(), maxZ = region.getMaxZ() + 1.0;

        double centerX = (minX + maxX) / 2.0;
        double centerY = (minY + maxY) / 2.0;
        double centerZ = (minZ + maxZ) / 2.0;

        Location center = new Location(world, centerX, centerY, centerZ);

        // Performance check: If no players are near the portal (48 block radius), skip spawning
        boolean nearby = false;
        // Comparing squared distance against 48² = 2304 avoids a square root. world.getPlayers
        // keeps the check to one world, where distanceSquared is valid.
        for (Player p : world.getPlayers()) {
            if (p.getLocation().distanceSquared(center) <= 48 * 48) {
                nearby = true;
                break;
            }
        }
        if (!nearby) return;

        Particle particle = VersionCompat.parseParticle(portal.getParticle(), Particle.PORTAL);
        // The portal settings section is optional. Each value falls back to the same default when
        // the portals config or its settings section is missing.
        ConfigurationSection pCfg = plugin.getConfigManager().getPortals() != null
                ? plugin.getConfigManager().getPortals().getConfigurationSection("settings")
                : null;

        int density = pCfg != null ? Math.max(1, pCfg.getInt("particle-density", 8)) : 8;
        double speed = pCfg != null ? pCfg.getDouble("particle-speed", 0.05) : 0.05;
        double radius = pCfg != null ? pCfg.getDouble("particle-radius", 1.1) : 1.1;
        double height = pCfg != null ? pCfg.getDouble("particle-height", 0.0) : 0.0;

        long now = System.currentTimeMillis();
        // Ties rotation to the wall clock, one full turn every 2000 ms, so successive stateless
        // calls show a turning ring.
        double baseAngle = (now % 2000L) / 2000.0 * Math.PI * 2.0;

        // A positive particle-height overrides the span. Otherwise the ring climbs the region's
        // full height. For Y 64..66 and density 8, span is 3 and particle 4 sits at y = 64 + 0.5·3
        // = 65.5.
        double spanY = height > 0.0 ? height : (maxY - minY);
        for (int i = 0; i < density; i++) {
            double angle = baseAngle + i * (Math.PI * 2.0 / density);
            double px = centerX + Math.cos(angle) * radius;
            double pz = centerZ + Math.sin(angle) * radius;
            double py = minY + ((double) i / density) * spanY;
            spawnConfiguredParticle(world, particle, new Location(world, px, py, pz), 1, 0.05, 0.05, 0.05, speed, null);
        }
    }

    public void playPortalIgnitionEffect(Portal portal) {
        if (portal == null) return;
        CuboidRegion region = portal.getRegion();
        if (region == null) return;

        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) return;

        // Same center as the particle tick: block maxima plus one, halved with the minima.
        double centerX = (region.getMinX() + region.getMaxX() + 1.0) / 2.0;
        double centerY = (region.getMinY() + region.getMaxY() + 1.0) / 2.0;
        double centerZ = (region.getMinZ() + region.getMaxZ() + 1.0) / 2.0;
        Location center = new Location(world, centerX, centerY, centerZ);

        Particle particle = VersionCompat.parseParticle(portal.getParticle(), Particle.PORTAL);
        world.playSound(center, Sound.BLOCK_PORTAL_TRIGGER, 0.8f, 1.2f);

        // A one-shot outline of the whole region at 0.4-block spacing, with no nearby-player check
        // and no task.
        drawBoundingBoxOutline(world, particle,
                region.getMinX(), region.getMinY(), region.getMinZ(),
                region.getMaxX() + 1.0, region.getMaxY() + 1.0, region.getMaxZ() + 1.0, 0.4);
    }

    public void playWandSelectionAnimation(Player player, Location p1, Location p2) {
        if (player == null || p1 == null || p2 == null || p1.getWorld() == null) return;

        // As with departure, the hook plays first and can suppress the built-in outline.
        if (plugin.getAnimationCoreHook().isEnabledAndDetected()) {
            plugin.getAnimationCoreHook().playWandSelection(player);
        }

        if (!plugin.getAnimationCoreHook().shouldUseBuiltinEffects()) {
            return;
        }

        World world = p1.getWorld();
        World.Environment env = world.getEnvironment();

        Particle edgeParticle;
        Particle cornerParticle;
        Sound sound;
        float pitch;

        // The dimension picks the theme. Nether uses fire, the End uses portal and dragon breath,
        // and every other environment uses the default set.
        switch (env) {
            case NETHER -> {
                edgeParticle = Particle.FLAME;
                cornerParticle = Particle.LAVA;
                sound = Sound.BLOCK_FIRE_AMBIENT;
                pitch = 1.2f;
            }
            case THE_END -> {
                edgeParticle = Particle.PORTAL;
                cornerParticle = Particle.DRAGON_BREATH;
                sound = Sound.BLOCK_PORTAL_TRAVEL;
                pitch = 1.4f;
            }
            default -> {
                edgeParticle = Particle.VILLAGER_HAPPY;
                cornerParticle = Particle.END_ROD;
                sound = Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
                pitch = 1.5f;
            }
        }

        // Block coordinates of either corner in any order become a box whose maxima are one past
        // the larger block, so the outline wraps both blocks fully.
        double minX = Math.min(p1.getBlockX(), p2.getBlockX());
        double minY = Math.min(p1.getBlockY(), p2.getBlockY());
        double minZ = Math.min(p1.getBlockZ(), p2.getBlockZ());
        double maxX = Math.max(p1.getBlockX(), p2.getBlockX()) + 1.0;
        double maxY = Math.max(p1.getBlockY(), p2.getBlockY()) + 1.0;
        double maxZ = Math.max(p1.getBlockZ(), p2.getBlockZ()) + 1.0;

        world.playSound(player.getLocation(), sound, 0.7f, pitch);

        // Ten redraws 4 ticks apart (0 to 36). Each task is tracked, and a second task removes it
        // one interval after it runs. A player who goes offline skips the remaining frames.
        for (int i = 0; i < 10; i++) {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                drawBoundingBoxOutline(world, edgeParticle, minX, minY, minZ, maxX, maxY, maxZ, 0.5);
                // Corner particles mark only the min and max corners, the two opposite points of
                // the selection.
                world.spawnParticle(cornerParticle, minX, minY, minZ, 2, 0.05, 0.05, 0.05, 0.01);
                world.spawnParticle(cornerParticle, maxX, maxY, maxZ, 2, 0.05, 0.05, 0.05, 0.01);
            }, i * 4L);
            activeEffectTasks.add(task);
            Bukkit.getScheduler().runTaskLater(plugin, () -> activeEffectTasks.remove(task), (i + 1) * 4L);
        }
    }

    public void playSingleBlockSelectionEffect(Player player, Location loc, boolean isPos1) {
        if (player == null || loc == null || loc.getWorld() == null) return;

        World world = loc.getWorld();
        // Pos1 gets a happy-villager outline and a higher pling. Pos2 gets a red dust outline and
        // a bell.
        Particle particle = isPos1 ? Particle.VILLAGER_HAPPY : Particle.REDSTONE;
        Sound sound = isPos1 ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_BELL;
        world.playSound(loc, sound, 0.8f, isPos1 ? 1.5f : 1.2f);

        double bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();

        // Three redraws 3 ticks apart (0, 3, 6), tracked and later removed like the wand
        // animation.
        for (int i = 0; i < 3; i++) {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (isPos1) {
                    drawBoundingBoxOutline(world, particle, bx, by, bz, bx + 1.0, by + 1.0, bz + 1.0, 0.35);
                } else {
                    Particle.DustOptions dust = new Particle.DustOptions(
                            Color.fromRGB(220, 50, 50), 1.2f);
                    // The red outline uses the dust variant because drawBoundingBoxOutline passes
                    // no color, which would turn REDSTONE aqua.
                    drawBoundingBoxDust(world, bx, by, bz, bx + 1.0, by + 1.0, bz + 1.0, 0.35, dust);
                }
            }, i * 3L);
            activeEffectTasks.add(task);
            Bukkit.getScheduler().runTaskLater(plugin, () -> activeEffectTasks.remove(task), (i + 1) * 3L);
        }
    }

    /**
     * Draws the 12 box edges. Each loop walks one axis and places the four edges parallel to it.
     * Step must be positive or a loop never ends. A one-block cube at step 0.35 hits 0, 0.35, 0.7
     * per loop, 36 particles in all.
     */
    private void drawBoundingBoxOutline(World world, Particle p,
                                        double minX, double minY, double minZ,
                                        double maxX, double maxY, double maxZ, double step) {

        for (double x = minX; x <= maxX; x += step) {
            spawnConfiguredParticle(world, p, new Location(world, x, minY, minZ), 1, 0, 0, 0, 0, null);
            spawnConfiguredParticle(world, p, new Location(world, x, maxY, minZ), 1, 0, 0, 0, 0, null);
            spawnConfiguredParticle(world, p, new Location(world, x, minY, maxZ), 1, 0, 0, 0, 0, null);
            spawnConfiguredParticle(world, p, new Location(world, x, maxY, maxZ), 1, 0, 0, 0, 0, null);
        }
        for (double y = minY; y <= maxY; y += step) {
            spawnConfiguredParticle(world, p, new Location(world, minX, y, minZ), 1, 0, 0, 0, 0, null);
            spawnConfiguredParticle(world, p, new Location(world, maxX, y, minZ), 1, 0, 0, 0, 0, null);
            spawnConfiguredParticle(world, p, new Location(world, minX, y, maxZ), 1, 0, 0, 0, 0, null);
            spawnConfiguredParticle(world, p, new Location(world, maxX, y, maxZ), 1, 0, 0, 0, 0, null);
        }
        for (double z = minZ; z <= maxZ; z += step) {
            spawnConfiguredParticle(world, p, new Location(world, minX, minY, z), 1, 0, 0, 0, 0, null);
            spawnConfiguredParticle(world, p, new Location(world, maxX, minY, z), 1, 0, 0, 0, 0, null);
            spawnConfiguredParticle(world, p, new Location(world, minX, maxY, z), 1, 0, 0, 0, 0, null);
            spawnConfiguredParticle(world, p, new Location(world, maxX, maxY, z), 1, 0, 0, 0, 0, null);
        }
    }

    /**
     * Same edge walk as drawBoundingBoxOutline, but every point is REDSTONE with the given
     * DustOptions, so the caller controls the color and size.
     */
    private void drawBoundingBoxDust(World world, double minX, double minY, double minZ,
                                     double maxX, double maxY, double maxZ, double step,
                                     Particle.DustOptions dust) {
        for (double x = minX; x <= maxX; x += step) {
            world.spawnParticle(Particle.REDSTONE, x, minY, minZ, 1, dust);
            world.spawnParticle(Particle.REDSTONE, x, maxY, minZ, 1, dust);
            world.spawnParticle(Particle.REDSTONE, x, minY, maxZ, 1, dust);
            world.spawnParticle(Particle.REDSTONE, x, maxY, maxZ, 1, dust);
        }
        for (double y = minY; y <= maxY; y += step) {
            world.spawnParticle(Particle.REDSTONE, minX, y, minZ, 1, dust);
            world.spawnParticle(Particle.REDSTONE, maxX, y, minZ, 1, dust);
            world.spawnParticle(Particle.REDSTONE, minX, y, maxZ, 1, dust);
            world.spawnParticle(Particle.REDSTONE, maxX, y, maxZ, 1, dust);
        }
        for (double z = minZ; z <= maxZ; z += step) {
            world.spawnParticle(Particle.REDSTONE, minX, minY, z, 1, dust);
            world.spawnParticle(Particle.REDSTONE, maxX, minY, z, 1, dust);
            world.spawnParticle(Particle.REDSTONE, minX, maxY, z, 1, dust);
            world.spawnParticle(Particle.REDSTONE, maxX, maxY, z, 1, dust);
        }
    }

    /**
     * Returns the repeating task so the caller can cancel it when the warmup ends. It spawns every
     * 5 ticks from the first tick, and null means the player was absent or offline.
     */
    public BukkitTask startWarmupCloudAnimation(Player player) {
        if (player == null || !player.isOnline()) return null;
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) return;
            Location loc = player.getLocation().add(0, 0.1, 0);
            World world = loc.getWorld();
            if (world == null) return;

            world.spawnParticle(Particle.CLOUD, loc, 4, 0.35, 0.1, 0.35, 0.01);
            // loc.add changes loc in place, so END_ROD appears 0.6 blocks above the feet: 0.1 from
            // the first add plus 0.5.
            world.spawnParticle(Particle.END_ROD, loc.add(0, 0.5, 0), 1, 0.2, 0.3, 0.2, 0.01);
        }, 0L, 5L);
        // Warmups that their callers have cancelled since are dropped here.
        activeEffectTasks.removeIf(BukkitTask::isCancelled);
        activeEffectTasks.add(task);
        return task;
    }

    private void playCloudEffect(String path, Location loc, String customParticle) {
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection(path);
        if (sec == null) return;
        if (!sec.getBoolean("enabled", true)) return;

        World world = loc.getWorld();
        if (world == null) return;

        // A non-empty custom particle overrides the section's own. Every caller in this class
        // passes null, so the section value or CLOUD is used.
        String pName = (customParticle != null && !customParticle.isEmpty()) ? customParticle : sec.getString("particle", "CLOUD");
        Particle particle = VersionCompat.parseParticle(pName, Particle.CLOUD);

        // Each value reads its primary key, then an alternate key, then a default:
        // "count"/"amount" 30, "offset-*"/"spread-*" 0.6.
        int count = sec.getInt("count", sec.getInt("amount", 30));
        double offX = sec.getDouble("offset-x", sec.getDouble("spread-x", 0.6));
        double offY = sec.getDouble("offset-y", sec.getDouble("spread-y", 0.6));
        double offZ = sec.getDouble("offset-z", sec.getDouble("spread-z", 0.6));
        double speed = sec.getDouble("speed", 0.05);

        spawnConfiguredParticle(world, particle, loc, count, offX, offY, offZ, speed, null);
        playConfiguredSound(loc, sec);
    }

    // ── Air RTP Fall Damage Protection Handling ─────────────────────────────

    public void applyAirRtpProtection(Player player) {
        // Slow falling lasts seconds × 20 ticks. The default 12 s is 240 ticks at amplifier 0,
        // with the ambient flag off, particles hidden and the icon shown.
        if (player == null || !player.isOnline()) return;
        int slowFallingSec = Math.max(1, plugin.getConfig().getInt("air-rtp.slow-falling-seconds", 12));
        player.addPotionEffect(new PotionEffect(VersionCompat.slowFalling(), slowFallingSec * 20, 0, false, false, true));

        if (plugin.getConfig().getBoolean("air-rtp.prevent-fall-damage", true)) {
            // The protection window is at least as long as slow falling. The defaults give max(12,
            // 25) = 25 s, stored as now + 25000 ms. Calling again replaces the earlier expiry.
            int timeoutSec = Math.max(slowFallingSec, plugin.getConfig().getInt("air-rtp.protection-timeout-seconds", 25));
            airRtpProtectedUntil.put(player.getUniqueId(), System.currentTimeMillis() + (timeoutSec * 1000L));
        }
    }

    public boolean isAirRtpProtected(UUID uuid) {
        // Expired entries are removed lazily on lookup. At exactly the expiry millisecond the
        // player still counts as protected, because the comparison is strict.
        Long until = airRtpProtectedUntil.get(uuid);
        if (until == null) return false;
        if (System.currentTimeMillis() > until) {
            airRtpProtectedUntil.remove(uuid);
            return false;
        }
        return true;
    }

    public void clearAirRtpProtection(UUID uuid) {
        airRtpProtectedUntil.remove(uuid);
    }

    /**
     * Cancels every tracked task, including warmup tasks already handed to callers, then drops all
     * protection entries.
     */
    public void shutdown() {
        for (BukkitTask task : activeEffectTasks) {
            task.cancel();
        }
        activeEffectTasks.clear();
        airRtpProtectedUntil.clear();
    }
}
