/*
 * Runs random-teleport requests for players. initiateRtp checks the world, dimension unlocks, zone
 * permissions, cooldowns and balance, then starts an asynchronous safe-location search through
 * SafeLocationFinder. Once the search is done it either teleports at once or runs a one-second
 * countdown first. activeRequests holds one request per player UUID and marks that player as
 * teleporting until the request ends; playerDataCache holds the PlayerData read by the cooldown,
 * cost and arrival code. executeTeleport charges the cost, sets cooldowns and plays effects, then
 * teleportSafe moves the player, and a refund undoes the charge and cooldown if the move fails.
 * Per-world ranges are read from config once and cached by lowercase world name until invalidated.
 */
package gg.privolor.wavertp.rtp;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.portal.Portal;
import gg.privolor.wavertp.storage.PlayerData;
import gg.privolor.wavertp.zone.RtpZone;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Callbacks from the search and teleport futures are moved onto the Bukkit main thread with
 * runTask before they message or teleport players, because a future may complete on another
 * thread.
 */
public final class RtpManager {

    private final WaveRTP plugin;
    private final SafeLocationFinder locationFinder;
    /**
     * Entries are created lazily with computeIfAbsent in initiateRtp, executeTeleport and
     * finishArrival, so later steps always get a PlayerData. The dimension-lock checks use plain
     * get, so a player with no entry yet counts as locked there.
     */
    private final Map<UUID, PlayerData> playerDataCache = new ConcurrentHashMap<>();
    /**
     * A key being present is what makes hasActiveRequest true and triggers "already-teleporting".
     * Entries are removed on cancel, on teleport, on a failed search and on shutdown.
     */
    private final Map<UUID, RtpRequest> activeRequests = new ConcurrentHashMap<>();

    public RtpManager(WaveRTP plugin) {
        this.plugin = plugin;
        this.locationFinder = new SafeLocationFinder(plugin);
    }

    public SafeLocationFinder getLocationFinder() {
        return locationFinder;
    }

    public PlayerData getCachedPlayerData(UUID uuid) {
        return playerDataCache.get(uuid);
    }

    /**
     * A null argument is ignored; a second call for the same UUID replaces the earlier entry.
     */
    public void cachePlayerData(PlayerData data) {
        if (data != null) {
            playerDataCache.put(data.getUuid(), data);
        }
    }

    public void removeCachedPlayerData(UUID uuid) {
        playerDataCache.remove(uuid);
    }

    public boolean hasActiveRequest(UUID uuid) {
        return activeRequests.containsKey(uuid);
    }

    public RtpRequest getActiveRequest(UUID uuid) {
        return activeRequests.get(uuid);
    }

    /**
     * The request is taken out of the map first, so a new request can start at once. The cancelled
     * flag makes pending search callbacks and the countdown timer return without teleporting. A
     * null reasonKey cancels silently, which is how the countdown timer calls it.
     */
    public void cancelRequest(UUID uuid, String reasonKey) {
        RtpRequest req = activeRequests.remove(uuid);
        if (req != null) {
            req.setCancelled(true);
            req.cancelTask();
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline() && reasonKey != null) {
                plugin.getMessageManager().send(p, reasonKey);
            }
        }
    }

    /**
     * Shorthand with no custom particle and no explicit zone, so the zone is looked up from the
     * player's location.
     */
    public void initiateRtp(Player player, String worldName, RtpType type) {
        initiateRtp(player, worldName, type, null, null);
    }

    public void initiateRtp(Player player, String worldName, RtpType type, String customParticle) {
        initiateRtp(player, worldName, type, customParticle, null);
    }

    /**
     * A null zone returns without any message. The zone supplies the world name, the ZONE type and
     * the particle, and passing it explicitly skips the findZoneAt lookup.
     */
    public void initiateZoneRtp(Player player, RtpZone zone) {
        if (zone == null) return;
        initiateRtp(player, zone.getBounds().getWorldName(), RtpType.ZONE, zone.getParticle(), zone);
    }

    /**
     * The checks run in a fixed order and each failure sends one message and returns. Nothing is
     * charged or recorded here: the balance is only compared with has, and the withdrawal and
     * cooldown happen later in executeTeleport.
     */
    public void initiateRtp(Player player, String worldName, RtpType type, String customParticle, RtpZone explicitZone) {
        if (player == null || !player.isOnline()) return;
        UUID uuid = player.getUniqueId();

        // Check for active request
        if (hasActiveRequest(uuid)) {
            // Only one request per player may exist, whether it is counting down or still
            // searching.
            plugin.getMessageManager().send(player, "already-teleporting");
            return;
        }

        // Resolve target world
        World world = resolveWorld(worldName, player);
        // resolveWorld falls back to the player's world, so null is rare. String.valueOf keeps
        // Map.of from failing when worldName itself is null.
        if (world == null) {
            plugin.getMessageManager().send(player, "unknown-world", Map.of("world", String.valueOf(worldName)));
            return;
        }

        // Check if world is enabled in config
        ConfigurationSection worldSec = plugin.getConfig().getConfigurationSection("worlds." + world.getName());
        // A world with no config section counts as enabled, and so does a section without an
        // "enabled" key.
        if (worldSec != null && !worldSec.getBoolean("enabled", true)) {
            plugin.getMessageManager().send(player, "world-disabled", Map.of("world", world.getName()));
            return;
        }

        // Dimension unlock checks for Nether and End
        if (world.getEnvironment() == World.Environment.NETHER) {
            // The unlock is required if either key is true. Both default to true, so the lock is
            // off only when both keys are set to false.
            boolean reqUnlock = plugin.getConfig().getBoolean("dimension-unlock.nether.enabled", true) ||
                                plugin.getConfig().getBoolean("nether-unlock.enabled", true);
            if (reqUnlock && !player.hasPermission("wavertp.bypass.netherlock")) {
                // A player with no cached data is treated as not having unlocked the dimension.
                PlayerData data = playerDataCache.get(uuid);
                if (data == null || !data.isNetherUnlocked()) {
                    plugin.getMessageManager().send(player, "nether-locked");
                    return;
                }
            }
        }
        if (world.getEnvironment() == World.Environment.THE_END) {
            boolean reqUnlock = plugin.getConfig().getBoolean("dimension-unlock.the_end.enabled", true);
            if (reqUnlock && !player.hasPermission("wavertp.bypass.endlock")) {
                PlayerData data = playerDataCache.get(uuid);
                if (data == null || !data.isEndUnlocked()) {
                    plugin.getMessageManager().send(player, "end-locked");
                    return;
                }
            }
        }

        // Check if player is inside a zone with its own settings
        RtpZone currentZone = explicitZone != null ? explicitZone : plugin.getZoneManager().findZoneAt(player.getLocation());
        boolean hasZonePerm = false;
        if (currentZone != null) {
            // Any one of the four permissions applies the zone's settings. Without one, a player
            // standing in a zone gets the world's cooldown, cost and range.
            hasZonePerm = player.hasPermission("wavertp.zone") ||
                          player.hasPermission("wavertp.zone.*") ||
                          player.hasPermission("wavertp.zone." + currentZone.getName()) ||
                          player.hasPermission("wavertp.admin");
            if (plugin.getConfig().getBoolean("debug.zones", false)) {
                plugin.getLogger().info("[Debug-Zone] Player=" + player.getName() +
                    " in Zone=" + currentZone.getName() + " Enabled=" + currentZone.isEnabled() + " Perm=" + hasZonePerm);
            }
        }

        // Check cooldown (skip if bypass or cooldowns globally disabled)
        boolean bypassCd = player.hasPermission("wavertp.bypass.cooldown") || !isCooldownsEnabled();
        // Created here if absent, so the cooldown lookups below never see null.
        PlayerData pData = playerDataCache.computeIfAbsent(uuid, PlayerData::new);

        String typeKey = type.name().toLowerCase(Locale.ROOT);
        // NORMAL requests are keyed by lowercase world name and all other types by type name.
        // Example: NORMAL in "World_Nether" gives "world_nether"; PORTAL gives "portal".
        String cooldownKey = (type == RtpType.NORMAL) ? world.getName().toLowerCase(Locale.ROOT) : typeKey;

        // If inside active zone with custom settings, use zone-specific cooldown key
        if (currentZone != null && hasZonePerm && currentZone.getCooldown() > 0) {
            cooldownKey = "zone_" + currentZone.getName();
        }

        if (!bypassCd) {
            long remainingGlobal = pData.getRemainingCooldownSeconds("global");
            long remainingType = pData.getRemainingCooldownSeconds(cooldownKey);
            // Both the shared "global" cooldown and the specific one must have expired. Example:
            // global 3s and specific 40s leaves 40 seconds.
            long remaining = Math.max(remainingGlobal, remainingType);

            if (remaining > 0) {
                plugin.getMessageManager().send(player, "rtp-cooldown", 
                    Map.of("seconds", String.valueOf(remaining), 
                           "time", remaining + "s"));
                return;
            }
        }

        // Calculate cost
        double cost = calculateCost(player, world, type, pData);
        // A zone cost of zero or more replaces the computed cost, so a zone cost of 0 makes the
        // teleport free. A negative zone cost keeps the computed value.
        if (currentZone != null && hasZonePerm && currentZone.getCost() >= 0) {
            cost = currentZone.getCost();
        }
        if (cost > 0 && !player.hasPermission("wavertp.bypass.cost")) {
            // This only checks the balance. Money is withdrawn in executeTeleport, after the
            // countdown, where the withdrawal is checked again.
            if (!plugin.getVaultHook().has(player, cost)) {
                String formattedCost = plugin.getVaultHook().format(cost);
                String balance = plugin.getVaultHook().format(plugin.getVaultHook().getBalance(player));
                plugin.getMessageManager().send(player, "insufficient-balance", 
                    Map.of("cost", formattedCost, "balance", balance));
                return;
            }
        }

        // Calculate destination coordinates and checks
        WorldRange wr = getWorldRange(world.getName());
        int minDistance = wr.getMinDistance();
        int maxDistance = wr.getMaxDistance();
        int rangeX = wr.getRangeX();
        int rangeZ = wr.getRangeZ();
        int centerX = wr.getCenterX();
        int centerZ = wr.getCenterZ();

        // Zone settings make a square search range equal to maxDistance, centered on the middle of
        // the zone bounds. Example: minX -100 and maxX 300 give centerX 100. Integer division
        // truncates toward zero, so -101 and 0 give -50.
        if (currentZone != null && hasZonePerm) {
            minDistance = currentZone.getMinDistance();
            maxDistance = currentZone.getMaxDistance();
            rangeX = maxDistance;
            rangeZ = maxDistance;
            centerX = (currentZone.getBounds().getMinX() + currentZone.getBounds().getMaxX()) / 2;
            centerZ = (currentZone.getBounds().getMinZ() + currentZone.getBounds().getMaxZ()) / 2;
        }

        // The world border is respected by default, including worlds with no section. Water is
        // allowed only when the section enables it.
        boolean respectBorder = worldSec == null || worldSec.getBoolean("respect-world-border", true);
        boolean allowWater = worldSec != null && worldSec.getBoolean("allow-water", false);
        // Without a section, or without the key, the world's own height limits are used.
        int minY = worldSec != null ? worldSec.getInt("min-y", world.getMinHeight()) : world.getMinHeight();
        int maxY = worldSec != null ? worldSec.getInt("max-y", world.getMaxHeight()) : world.getMaxHeight();
        // Air drops happen only in overworld-type worlds, and only when both the global switch and
        // the per-world key allow them; both default to true.
        boolean airRtp = world.getEnvironment() == World.Environment.NORMAL &&
                         plugin.getConfig().getBoolean("air-rtp.enabled", true) &&
                         (worldSec == null || worldSec.getBoolean("air-rtp", true));

        int cooldownSeconds = getCooldownSeconds(worldSec, type);
        // Uses the same condition as the zone cooldown key, so the key and its duration always
        // come from the same source.
        if (currentZone != null && hasZonePerm && currentZone.getCooldown() > 0) {
            cooldownSeconds = currentZone.getCooldown();
        }
        int configuredCountdown = plugin.getConfig().getInt("settings.countdown-seconds", 5);
        // Portal teleports take their countdown from the portals config, falling back to the main
        // config value.
        if (type == RtpType.PORTAL && plugin.getConfigManager().getPortals() != null) {
            configuredCountdown = plugin.getConfigManager().getPortals().getInt("settings.countdown-seconds", configuredCountdown);
        }
        // Players who skip cooldowns also skip the countdown. A negative configured value is
        // clamped to 0.
        int countdownSec = bypassCd ? 0 : Math.max(0, configuredCountdown);

        if (countdownSec <= 0) {
            // Instant teleport
            plugin.getMessageManager().send(player, "rtp-start", Map.of("world", world.getName(), "seconds", "0"));
            sendCooldownTitle(player, 0, world.getName(), true);
            
            // The request is registered before the search starts, so further attempts during the
            // search are rejected as already teleporting.
            RtpRequest req = new RtpRequest(player, null, type, cost, cooldownSeconds, cooldownKey, airRtp, customParticle, 0);
            activeRequests.put(uuid, req);

            CompletableFuture<Location> locFuture = locationFinder.findSafeLocation(
                world, centerX, centerZ, minDistance, maxDistance, rangeX, rangeZ, respectBorder, allowWater, minY, maxY);
            req.setTargetLocationFuture(locFuture);
            
            locFuture.whenComplete((safeLoc, ex) -> Bukkit.getScheduler().runTask(plugin, () -> {
                // Removed whatever the outcome, so a failed search doesn't leave the player stuck
                // as already teleporting. A newer request of the player stays.
                activeRequests.remove(uuid, req);
                // A cancel through cancelRequest or shutdown ends here silently, because
                // cancelRequest already sent any message.
                if (!player.isOnline() || req.isCancelled()) return;

                if (ex != null || safeLoc == null) {
                    plugin.getMessageManager().send(player, "teleport-failed");
                    return;
                }
                req.setTargetLocation(safeLoc);
                executeTeleport(player, req);
            }));
            return;
        }

        // Start countdown requests
        RtpRequest req = new RtpRequest(player, null, type, cost, cooldownSeconds, cooldownKey, airRtp, customParticle, countdownSec);
        activeRequests.put(uuid, req);

        // Search destination coordinates asynchronously
        CompletableFuture<Location> locFuture = locationFinder.findSafeLocation(
            world, centerX, centerZ, minDistance, maxDistance, rangeX, rangeZ, respectBorder, allowWater, minY, maxY);
        req.setTargetLocationFuture(locFuture);

        // Store location when asynchronous task completes
        locFuture.whenComplete((loc, ex) -> {
            if (loc != null) {
                req.setTargetLocation(loc);
            }
        });

        // Start the countdown task
        plugin.getMessageManager().send(player, "rtp-start", Map.of("world", world.getName(), "seconds", String.valueOf(countdownSec)));
        sendCooldownTitle(player, countdownSec, world.getName(), true);
        
        startCountdownTask(player, req, world);
    }

    /**
     * isStart picks the "titles.cooldown-start" keys, otherwise the "titles.countdown" keys. Only
     * the start title shows "..." for zero or fewer seconds. The default countdown subtitle puts
     * the number after "00:0", so 5 shows as "00:05".
     */
    private void sendCooldownTitle(Player player, int seconds, String worldName, boolean isStart) {
        if (player == null || !player.isOnline()) return;
        
        String secDisplay = seconds <= 0 ? "..." : String.valueOf(seconds);
        
        if (isStart) {
            String title = plugin.getConfigManager().getMessages().getString("titles.cooldown-start.title", "&#D946EF&l%seconds%").replace("%seconds%", secDisplay);
            String subtitle = plugin.getConfigManager().getMessages().getString("titles.cooldown-start.subtitle", "&fFinding safe location in &#D946EF%world%&f...").replace("%seconds%", secDisplay).replace("%world%", worldName);
            int fadeIn = plugin.getConfigManager().getMessages().getInt("titles.cooldown-start.fade-in", 2);
            int stay = plugin.getConfigManager().getMessages().getInt("titles.cooldown-start.stay", 22);
            int fadeOut = plugin.getConfigManager().getMessages().getInt("titles.cooldown-start.fade-out", 5);
            plugin.getMessageManager().sendTitle(player, title, subtitle, fadeIn, stay, fadeOut);
        } else {
            String title = plugin.getConfigManager().getMessages().getString("titles.countdown.title", "&#D946EF&l%seconds%").replace("%seconds%", String.valueOf(seconds));
            String subtitle = plugin.getConfigManager().getMessages().getString("titles.countdown.subtitle", "&fTeleporting in &#D946EF00:0%seconds%").replace("%seconds%", String.valueOf(seconds)).replace("%world%", worldName);
            
            int fadeIn = plugin.getConfigManager().getMessages().getInt("titles.countdown.fade-in", 0);
            int stay = plugin.getConfigManager().getMessages().getInt("titles.countdown.stay", 20);
            int fadeOut = plugin.getConfigManager().getMessages().getInt("titles.countdown.fade-out", 3);
            plugin.getMessageManager().sendTitle(player, title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    /**
     * The warm-up animation task is stored on the request. The timer first fires after 20 ticks
     * and then every 20 ticks, so each run is one second of countdown.
     */
    private void startCountdownTask(Player player, RtpRequest req, World world) {
        // Start the warm-up cloud animation
        req.setAnimationTask(plugin.getEffectManager().startWarmupCloudAnimation(player));

        req.setTask(Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // If the player is offline or the request is cancelled, cancelRequest is called with
            // no reason, which removes the request and stops this timer without a message.
            if (!player.isOnline() || req.isCancelled()) {
                cancelRequest(req.getPlayerId(), null);
                return;
            }

            // The counter is decremented before it is read. Example: a 5-second countdown shows 4,
            // 3, 2, 1 on the following ticks and teleports on the fifth; the 5 was already shown
            // by the start title.
            req.decrementSeconds();
            int rem = req.getRemainingSeconds();
            if (rem <= 0) {
                // Stops the timer first so it cannot fire again while the teleport or the wait for
                // the search is under way.
                req.cancelTask();
                
                // Let's check if it was cancelled
                if (req.isCancelled()) {
                    activeRequests.remove(req.getPlayerId());
                    return;
                }

                // The location was already found during the countdown, so the teleport happens
                // now.
                if (req.getTargetLocation() != null) {
                    activeRequests.remove(req.getPlayerId());
                    executeTeleport(player, req);
                } else {
                    // Not found yet. Let's show locating message
                    plugin.getMessageManager().sendActionBar(player, "teleport-locating", Map.of("world", world.getName()));
                    
                    // The request stays in the map while waiting, so the player still counts as
                    // teleporting until the search finishes.
                    CompletableFuture<Location> future = req.getTargetLocationFuture();
                    if (future != null) {
                        future.whenComplete((safeLoc, ex) -> Bukkit.getScheduler().runTask(plugin, () -> {
                            // The two-argument remove deletes only this request, not a newer one
                            // the player may have started.
                            activeRequests.remove(req.getPlayerId(), req);
                            if (!player.isOnline() || req.isCancelled()) return;

                            if (ex != null || safeLoc == null) {
                                plugin.getMessageManager().send(player, "teleport-failed");
                                return;
                            }
                            req.setTargetLocation(safeLoc);
                            executeTeleport(player, req);
                        }));
                    } else {
                        // Without a search future there is nothing to wait for, so the request
                        // ends as failed.
                        activeRequests.remove(req.getPlayerId());
                        plugin.getMessageManager().send(player, "teleport-failed");
                    }
                }
            } else {
                // Countdown tick
                Map<String, String> tickMap = Map.of("seconds", String.valueOf(rem), "world", world.getName());
                plugin.getMessageManager().sendActionBar(player, "countdown-tick", tickMap);
                
                // Show title for the last five seconds
                if (rem <= 5) {
                    sendCooldownTitle(player, rem, world.getName(), false);
                }
            }
        }, 20L, 20L));
    }

    /**
     * Marks the request as executing, stops its task and removes it from the map before any money
     * moves. After that it withdraws, sets the cooldown, plays the departure effect and runs the
     * teleport, after the animation delay if one is set.
     */
    public void executeTeleport(Player player, RtpRequest req) {
        if (req == null || req.isCancelled() || !player.isOnline()) return;
        UUID uuid = player.getUniqueId();
        req.setExecuting(true);
        req.cancelTask();
        activeRequests.remove(uuid);

        PlayerData data = playerDataCache.computeIfAbsent(uuid, PlayerData::new);

        // Withdraw Economy
        double cost = req.getCost();
        if (cost > 0 && !player.hasPermission("wavertp.bypass.cost")) {
            // The balance may have dropped since the check in initiateRtp. If the withdrawal
            // fails, the method returns before any cooldown is set or teleport is tried.
            if (!plugin.getVaultHook().withdraw(player, cost)) {
                String formattedCost = plugin.getVaultHook().format(cost);
                String balance = plugin.getVaultHook().format(plugin.getVaultHook().getBalance(player));
                plugin.getMessageManager().send(player, "insufficient-balance", 
                    Map.of("cost", formattedCost, "balance", balance));
                return;
            }
            plugin.getMessageManager().send(player, "rtp-cost", Map.of("cost", plugin.getVaultHook().format(cost)));
        } else if (cost == 0 && plugin.getConfig().getBoolean("economy.first-rtp-free", true) && !data.isFirstRtpUsed()) {
            plugin.getMessageManager().send(player, "first-rtp-free");
            data.setFirstRtpUsed(true);
        }

        // Set cooldown
        if (!player.hasPermission("wavertp.bypass.cooldown") && isCooldownsEnabled() && req.getCooldownSeconds() > 0) {
            // The same expiry goes under "global" and the specific key. Example: 30 seconds gives
            // now plus 30000 ms on both.
            long expireAt = System.currentTimeMillis() + req.getCooldownSeconds() * 1000L;
            data.setCooldownEnd("global", expireAt);
            data.setCooldownEnd(req.getCooldownKey(), expireAt);
        }

        // Play pre-teleport visual effects (particles + animations)
        Location origin = player.getLocation().clone();
        plugin.getEffectManager().playGoingEffect(player, origin, req.getRtpType());

        // The delay is in server ticks. A positive value schedules the teleport later; otherwise
        // it runs inline.
        int animDelay = plugin.getAnimationCoreHook().getPreTeleportDelayTicks();

        // A teleport that fails gives back the money and the cooldown taken above.
        Runnable refund = () -> {
            if (cost > 0 && !player.hasPermission("wavertp.bypass.cost")) plugin.getVaultHook().deposit(player, cost);
            data.setCooldownEnd("global", 0L);
            data.setCooldownEnd(req.getCooldownKey(), 0L);
        };
        
        Runnable doTeleport = () -> {
            // Checked again because the player may leave or the request may be cancelled during
            // the animation delay.
            if (!player.isOnline() || req.isCancelled()) return;
            Location dest = req.getTargetLocation();
            if (dest == null) {
                plugin.getMessageManager().send(player, "teleport-failed");
                return;
            }

            if (req.isAirRtp()) {
                // The drop height is at least 10 blocks. Example: a configured 5 becomes 10; the
                // default is 60.
                int dropHeight = Math.max(10, plugin.getConfig().getInt("air-rtp.height", 60));
                Location airLoc = locationFinder.computeAirDropLocation(dest, dropHeight);

                // After an air drop the player gets fall protection and the falling effect, and
                // the arrival stats record the raised drop point rather than the ground spot.
                teleportSafe(player, airLoc, () -> {
                    plugin.getEffectManager().applyAirRtpProtection(player);
                    plugin.getEffectManager().playFallingEffect(player, airLoc, req.getRtpType());
                    finishArrival(player, airLoc, req);
                }, refund);
            } else {
                teleportSafe(player, dest, () -> {
                    finishArrival(player, dest, req);
                }, refund);
            }
        };

        if (animDelay > 0) {
            Bukkit.getScheduler().runTaskLater(plugin, doTeleport, animDelay);
        } else {
            doTeleport.run();
        }
    }

    /**
     * Tries the asynchronous teleport first. If it throws or reports failure, a synchronous
     * teleport is tried on the main thread, and only if that also fails are the failure message
     * and onFailure run. onSuccess and onFailure always run on the main thread.
     */
    public void teleportSafe(Player player, Location target, Runnable onSuccess, Runnable onFailure) {
        try {
            player.teleportAsync(target).whenComplete((success, ex) -> Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;
                // Boolean.TRUE.equals treats a null result the same as false.
                if (ex != null || !Boolean.TRUE.equals(success)) {
                    if (player.teleport(target)) {
                        onSuccess.run();
                    } else {
                        plugin.getMessageManager().send(player, "teleport-failed");
                        onFailure.run();
                    }
                } else {
                    onSuccess.run();
                }
            }));
        } catch (Throwable t) {
            // Fall back to a synchronous teleport if the async teleport fails
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;
                if (player.teleport(target)) {
                    onSuccess.run();
                } else {
                    plugin.getMessageManager().send(player, "teleport-failed");
                    onFailure.run();
                }
            });
        }
    }

    /**
     * Updates the player's count, time, world and coordinates, then saves the data on every
     * successful arrival before the effects and success message.
     */
    private void finishArrival(Player player, Location dest, RtpRequest req) {
        // Update RTP stats
        PlayerData data = playerDataCache.computeIfAbsent(player.getUniqueId(), PlayerData::new);
        data.incrementTotalRtpCount();
        data.setLastRtpTimestamp(System.currentTimeMillis());
        // A location without a world records an empty world name instead of failing.
        data.setLastRtpWorld(dest.getWorld() != null ? dest.getWorld().getName() : "");
        data.setLastRtpX(dest.getX());
        data.setLastRtpY(dest.getY());
        data.setLastRtpZ(dest.getZ());

        // Persist player data
        plugin.getStorageProvider().savePlayerData(data);

        // Play arrival effects
        plugin.getEffectManager().playArrivalEffect(player, dest, req.getRtpType());

        // Send success message
        String costStr = req.getCost() <= 0 ? "0" : plugin.getVaultHook().format(req.getCost());
        Map<String, String> placeholders = Map.of(
            "x", String.valueOf(dest.getBlockX()),
            "y", String.valueOf(dest.getBlockY()),
            "z", String.valueOf(dest.getBlockZ()),
            "world", dest.getWorld() != null ? dest.getWorld().getName() : "",
            "cost", costStr
        );
        plugin.getMessageManager().send(player, "rtp-success", placeholders);
    }

    /**
     * The rules are checked in order and the first match gives the price. Example: an OP with
     * "economy.op-free-rtp" left at its default pays 0 before any price is read.
     */
    public double calculateCost(Player player, World world, RtpType type, PlayerData data) {
        // 1. Bypass Permission
        if (player.hasPermission("wavertp.bypass.cost")) return 0;
        // 2. OP Free RTP
        if (player.isOp() && plugin.getConfig().getBoolean("economy.op-free-rtp", true)) return 0;
        // 3. First-RTP free types check
        if (player.hasPermission("wavertp.bypass.first") || 
                (plugin.getConfig().getBoolean("economy.first-rtp-free", true) && (data == null || !data.isFirstRtpUsed()))) {
            List<String> freeTypes = plugin.getConfig().getStringList("first-rtp.applicable-types");
            String typeKey = type.name().toLowerCase(Locale.ROOT);
            if (freeTypes.isEmpty() || freeTypes.contains(typeKey) || freeTypes.contains("all")) {
                return 0;
            }
        }
        // 4. Portal-specific cost
        if (type == RtpType.PORTAL) {
            // Uses the portal at the player's location; a negative portal cost means no override.
            Portal p = plugin.getPortalManager().findPortalAt(player.getLocation());
            if (p != null && p.getCost() >= 0) {
                return p.getCost();
            }
        }
        // 5. World Override
        ConfigurationSection worldSec = plugin.getConfig().getConfigurationSection("worlds." + world.getName());
        // The world cost applies only when the key exists and is zero or more.
        if (worldSec != null && worldSec.contains("cost")) {
            double worldCost = worldSec.getDouble("cost");
            if (worldCost >= 0) return worldCost;
        }
        // 6. Normal Pricing
        String typeKey = switch (type) {
            case NETHER -> "nether";
            case END -> "end";
            case QUEUE -> "queue";
            case PARTY -> "party";
            case PORTAL -> "portal";
            case ZONE -> "zone";
            // Types not listed are priced by the world: "nether" for a Nether world, "end" for an
            // End world, and "normal" otherwise.
            default -> world.getEnvironment() == World.Environment.NETHER ? "nether"
                    : world.getEnvironment() == World.Environment.THE_END ? "end" : "normal";
        };
        // With no price configured for the key, the result is 0, so the teleport is free.
        return plugin.getConfig().getDouble("economy.prices." + typeKey, 0);
    }

    public boolean isCooldownsEnabled() {
        return plugin.getConfig().getBoolean("cooldowns.enabled", true);
    }

    /**
     * Disabled cooldowns give 0. QUEUE, PARTY, ZONE and PORTAL have fixed keys. Every other type
     * uses the world section's "cooldown" if set, then "cooldowns.normal", then
     * "settings.cooldown-seconds", then 10. Example: QUEUE reads "cooldowns.queue", else
     * "queue.cooldown-seconds", else 10.
     */
    public int getCooldownSeconds(ConfigurationSection worldSec, RtpType type) {
        if (!isCooldownsEnabled()) return 0;
        if (type == RtpType.QUEUE) {
            return plugin.getConfig().getInt("cooldowns.queue", plugin.getConfig().getInt("queue.cooldown-seconds", 10));
        }
        if (type == RtpType.PARTY) {
            return plugin.getConfig().getInt("cooldowns.party", plugin.getConfig().getInt("parties.cooldown-seconds", 10));
        }
        if (type == RtpType.ZONE) {
            return plugin.getConfig().getInt("cooldowns.zone", 10);
        }
        if (type == RtpType.PORTAL) {
            return plugin.getConfig().getInt("cooldowns.portal", 10);
        }
        if (worldSec != null && worldSec.contains("cooldown")) {
            return worldSec.getInt("cooldown");
        }
        return plugin.getConfig().getInt("cooldowns.normal", plugin.getConfig().getInt("settings.cooldown-seconds", 10));
    }

    /**
     * A blank or unloaded name falls back to the player's current world, and only then to the
     * configured default world, which can itself be unloaded and give null.
     */
    private World resolveWorld(String worldName, Player player) {
        if (worldName != null && !worldName.isBlank()) {
            World w = Bukkit.getWorld(worldName);
            if (w != null) return w;
        }
        if (player.getWorld() != null) return player.getWorld();
        String def = plugin.getConfig().getString("settings.default-world", "world");
        return Bukkit.getWorld(def);
    }

    /**
     * Cancels every pending request without messaging players, so later search callbacks return
     * early. It also empties the range cache so the next lookup reads config again.
     */
    public void shutdown() {
        for (RtpRequest req : activeRequests.values()) {
            req.setCancelled(true);
            req.cancelTask();
        }
        activeRequests.clear();
        worldRangeCache.clear();
    }

    /**
     * Holds a world's search settings once read from config, so later requests reuse them.
     */
    public static class WorldRange {
        private final int minDistance;
        private final int maxDistance;
        private final int rangeX;
        private final int rangeZ;
        private final int centerX;
        private final int centerZ;

        public WorldRange(int minDistance, int maxDistance, int rangeX, int rangeZ, int centerX, int centerZ) {
            this.minDistance = minDistance;
            this.maxDistance = maxDistance;
            this.rangeX = rangeX;
            this.rangeZ = rangeZ;
            this.centerX = centerX;
            this.centerZ = centerZ;
        }

        public int getMinDistance() { return minDistance; }
        public int getMaxDistance() { return maxDistance; }
        public int getRangeX() { return rangeX; }
        public int getRangeZ() { return rangeZ; }
        public int getCenterX() { return centerX; }
        public int getCenterZ() { return centerZ; }
    }

    /**
     * Keyed by lowercase world name, so "World" and "world" share one entry.
     */
    private final Map<String, WorldRange> worldRangeCache = new ConcurrentHashMap<>();

    /**
     * Returns the cached entry if present. Otherwise it reads the section under the exact name,
     * then the lowercase one. Defaults are min 250, max 5000, center 0,0 and ranges equal to max.
     * The result stays cached until invalidateWorldRange is called, so config edits show only
     * after that.
     */
    public WorldRange getWorldRange(String worldName) {
        if (worldName == null) {
            worldName = plugin.getConfig().getString("settings.default-world", "world");
        }
        String cleanName = worldName.toLowerCase(Locale.ROOT);
        WorldRange cached = worldRangeCache.get(cleanName);
        if (cached != null) return cached;

        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("worlds." + worldName);
        if (sec == null) {
            sec = plugin.getConfig().getConfigurationSection("worlds." + cleanName);
        }

        int cx = sec != null ? sec.getInt("center-x", 0) : 0;
        int cz = sec != null ? sec.getInt("center-z", 0) : 0;
        int minDist = sec != null ? sec.getInt("min-distance", 250) : 250;
        int maxDist = sec != null ? sec.getInt("max-distance", 5000) : 5000;
        int rx = sec != null ? sec.getInt("range-x", maxDist) : maxDist;
        int rz = sec != null ? sec.getInt("range-z", maxDist) : maxDist;

        // A "range" string replaces both ranges and sets max to the larger one. Example:
        // "3000x2000" gives rangeX 3000, rangeZ 2000 and max 3000, and min stays as configured.
        if (sec != null && sec.isSet("range")) {
            int[] parsed = parseRangeString(sec.getString("range"));
            if (parsed != null) {
                rx = parsed[0];
                rz = parsed[1];
                maxDist = Math.max(rx, rz);
                if (parsed.length > 2 && parsed[2] > 0) {
                    minDist = parsed[2];
                }
            }
        }

        WorldRange wr = new WorldRange(minDist, maxDist, rx, rz, cx, cz);
        worldRangeCache.put(cleanName, wr);
        return wr;
    }

    /**
     * A null name clears every cached world instead of one entry.
     */
    public void invalidateWorldRange(String worldName) {
        if (worldName != null) {
            worldRangeCache.remove(worldName.toLowerCase(Locale.ROOT));
        } else {
            worldRangeCache.clear();
        }
    }

    /**
     * Tries "AxB" first, then whitespace-separated values, then one value used for both axes, and
     * always returns absolute values. Example: "-500 800" gives {500, 800} and "1000" gives {1000,
     * 1000}. "10x" splits into one part, falls through to whitespace parsing, fails on "10x" and
     * returns null, as any non-numeric input does.
     */
    public static int[] parseRangeString(String input) {
        if (input == null || input.isBlank()) return null;
        String clean = input.trim().toLowerCase(Locale.ROOT);
        try {
            if (clean.contains("x")) {
                String[] parts = clean.split("x");
                if (parts.length >= 2) {
                    int val1 = Integer.parseInt(parts[0].trim());
                    int val2 = Integer.parseInt(parts[1].trim());
                    return new int[]{Math.abs(val1), Math.abs(val2)};
                }
            }
            String[] tokens = clean.split("\\s+");
            if (tokens.length >= 2) {
                int val1 = Integer.parseInt(tokens[0].trim());
                int val2 = Integer.parseInt(tokens[1].trim());
                return new int[]{Math.abs(val1), Math.abs(val2)};
            } else if (tokens.length == 1) {
                int val = Integer.parseInt(tokens[0].trim());
                return new int[]{Math.abs(val), Math.abs(val)};
            }
        } catch (NumberFormatException ignored) {}
        return null;
    }
}
