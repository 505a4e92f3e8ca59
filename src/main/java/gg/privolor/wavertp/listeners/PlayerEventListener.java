/*
 * Connects Bukkit player events to the plugin's managers. On join, stored player data is loaded
 * asynchronously into the RTP manager's cache. On quit, per-player state is torn down and the
 * cached entry is saved and evicted. Movement and damage can cancel a pending random-teleport
 * request, landing ends air-RTP protection, portal travel records dimension unlocks, and entering
 * or sneaking inside a portal region triggers it. The cached PlayerData is the shared state:
 * unlocks and the quit-time save only happen once the join load has finished.
 */
package gg.privolor.wavertp.listeners;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.portal.Portal;
import gg.privolor.wavertp.rtp.RtpRequest;
import gg.privolor.wavertp.storage.PlayerData;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Consolidated listener for all player-related events.
 */
public final class PlayerEventListener implements Listener {

    /**
     * Every manager and the config are reached through the plugin on each event, so config values
     * are re-read every time a handler runs.
     */
    private final WaveRTP plugin;

    public PlayerEventListener(WaveRTP plugin) {
        this.plugin = plugin;
    }

    // === JOIN/QUIT ===

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Load player data and cache it once available
        plugin.getStorageProvider().loadPlayerData(player.getUniqueId())
                .thenAccept(plugin.getRtpManager()::cachePlayerData);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Cancel any active RTP request
        plugin.getRtpManager().cancelRequest(uuid, null);

        // Clean up queue entry
        plugin.getQueueManager().removePlayer(uuid);

        // Clean up party membership
        plugin.getPartyManager().removePlayer(uuid);

        // Clean up wand selection
        plugin.getWandManager().clearSelections(uuid);

        // Clean up air RTP protection
        plugin.getEffectManager().clearAirRtpProtection(uuid);

        // Save player data
        PlayerData data = plugin.getRtpManager().getCachedPlayerData(uuid);
        // Saving happens before eviction; if the join load never finished, nothing was cached and
        // nothing is saved.
        if (data != null) {
            plugin.getStorageProvider().savePlayerData(data);
            plugin.getRtpManager().removeCachedPlayerData(uuid);
        }
    }

    // === MOVEMENT ===

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();

        // Check for actual horizontal or vertical movement first
        if (to == null) {
            return;
        }
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        // Move events also fire for pure head rotation, where the position is unchanged, so those
        // return here before any config or manager lookups.
        boolean posMoved = dx != 0.0 || dy != 0.0 || dz != 0.0;
        if (!posMoved) {
            return; // No position change
        }

        // Purely vertical movement, such as jumping or falling straight down, never cancels a
        // request, but it still reaches the landing and portal checks.
        boolean horizontalMoved = dx != 0.0 || dz != 0.0;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // RTP Cancellation Logic
        // Either config path enables cancellation on movement
        boolean cancelOnMove = plugin.getConfig().getBoolean("settings.cancel-on-move", true)
                || plugin.getConfig().getBoolean("rtp-cancellation.cancel-on-move", false);

        // Only check if there's horizontal movement and cancellation is enabled
        if (cancelOnMove && horizontalMoved) {
            RtpRequest req = plugin.getRtpManager().getActiveRequest(uuid);
            // Only pending requests are checked; one already executing or cancelled is left alone.
            if (req != null && !req.isExecuting() && !req.isCancelled()) {
                Location orig = req.getOriginLocation();
                double threshold = plugin.getConfig().getDouble("rtp-cancellation.movement-threshold", 0.15); // Horizontal distance threshold

                // Comparing squared values avoids a square root. With threshold 0.15, thresholdSq
                // is 0.0225; being 0.1 off in x and 0.12 off in z gives 0.01 + 0.0144 = 0.0244,
                // which exceeds it and cancels.
                double thresholdSq = threshold * threshold; // Pre-compute threshold squared

                // Distance is measured from the request's origin rather than per tick, so many
                // small steps add up. A missing origin or a different world skips the check.
                if (orig != null && orig.getWorld() != null && orig.getWorld().equals(to.getWorld())) {
                    double dxOrig = to.getX() - orig.getX();
                    double dzOrig = to.getZ() - orig.getZ();
                    double dist2DSq = dxOrig * dxOrig + dzOrig * dzOrig;

                    // Only cancel if player actually moved away from origin horizontally
                    // Skip horizontal movement check if player is falling (has SLOW_FALLING effect)
                    if (dist2DSq > thresholdSq && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                        if (plugin.getConfig().getBoolean("debug.movement-cancellation", false)) {
                            plugin.getLogger().info("[Debug-Move] Cancelling RTP for " + player.getName() +
                                ": moved " + Math.sqrt(dist2DSq) + "m horizontally (threshold=" + threshold + "m)");
                        }
                        plugin.getRtpManager().cancelRequest(uuid, "rtp-cancelled-movement");
                    }
                }
            }
        }

        // Air RTP Landing Detection
        if (plugin.getEffectManager().isAirRtpProtected(uuid)) {
            // Protection ends on the first move event with the player on the ground, or on the
            // first fall damage in onEntityDamage, whichever comes first.
            if (player.isOnGround()) {
                plugin.getEffectManager().clearAirRtpProtection(uuid);
                plugin.getEffectManager().playAirLanding(player, to);
            }
        }

        // Portal Trigger Detection
        Portal portal = plugin.getPortalManager().findPortalAt(to);
        if (portal != null) {
            plugin.getPortalManager().handleTrigger(player, portal, Portal.Activation.ENTER);
        }
    }

    // === COMBAT ===

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        UUID uuid = player.getUniqueId();

        // Air RTP Protection
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            if (plugin.getEffectManager().isAirRtpProtected(uuid)) {
                event.setCancelled(true);
                plugin.getEffectManager().clearAirRtpProtection(uuid);
                plugin.getEffectManager().playAirLanding(player, player.getLocation());
                // The protected fall hit is cancelled and also does not cancel an RTP request.
                return; // Don't cancel RTP for landing damage
            }
        }

        // RTP Cancellation on Damage
        if (plugin.getConfig().getBoolean("settings.cancel-on-damage", true)) {
            if (plugin.getRtpManager().hasActiveRequest(uuid)) {
                // Any other damage, including fall damage without protection, cancels an active
                // request when the setting is on.
                plugin.getRtpManager().cancelRequest(uuid, "teleport-cancelled-damage");
            }
        }
    }

    // === DIMENSION TRACKING ===

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        Location dest = event.getTo();
        if (dest == null || dest.getWorld() == null) {
            return;
        }

        Player player = event.getPlayer();
        PlayerData data = plugin.getRtpManager().getCachedPlayerData(player.getUniqueId());
        // A player whose data has not finished loading gets no unlock recorded for this trip.
        if (data == null) {
            return;
        }

        // Check for Nether unlock
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL) {
            // The flag check makes the save and message happen once per player; later trips find
            // it already set.
            if (dest.getWorld().getEnvironment() == World.Environment.NETHER && !data.isNetherUnlocked()) {
                data.setNetherUnlocked(true);
                plugin.getStorageProvider().savePlayerData(data);
                plugin.getMessageManager().send(player, "nether-unlocked");
            }
        }

        // Check for End unlock
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.END_PORTAL) {
            if (dest.getWorld().getEnvironment() == World.Environment.THE_END && !data.isEndUnlocked()) {
                data.setEndUnlocked(true);
                plugin.getStorageProvider().savePlayerData(data);
                plugin.getMessageManager().send(player, "end-unlocked");
            }
        }
    }

    // === PORTAL INTERACTION ===

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerSneak(PlayerToggleSneakEvent event) {
        // Only the press fires a trigger; releasing sneak is ignored.
        if (!event.isSneaking()) {
            return; // Only handle sneak start
        }

        Player player = event.getPlayer();
        // The player's current location is used, since this event carries no movement.
        Portal portal = plugin.getPortalManager().findPortalAt(player.getLocation());

        if (portal != null) {
            plugin.getPortalManager().handleTrigger(player, portal, Portal.Activation.SNEAK);
        }
    }

}
