/*
 * Connects the plugin to PlaceholderAPI in two directions: setup registers a nested expansion that
 * answers %wavertp_...% requests, and apply passes arbitrary text through PlaceholderAPI for an
 * online player. The expansion keeps no state of its own except a shared date formatter. For each
 * request it reads cached player data, the queue, RTP, zone, portal and party managers, the config
 * and the Vault hook at that moment, so its answers follow live plugin state. The available flag
 * set by setup decides whether apply calls PlaceholderAPI at all; it turns false if registration
 * throws.
 */
package gg.privolor.wavertp.hooks;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.party.RtpParty;
import gg.privolor.wavertp.portal.Portal;
import gg.privolor.wavertp.rtp.RtpRequest;
import gg.privolor.wavertp.storage.PlayerData;
import gg.privolor.wavertp.zone.RtpZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bridge to PlaceholderAPI. Registers an internal expansion with the
 * identifier "wavertp" supporting all built-in placeholders.
 */
public final class PlaceholderHook {

    private final WaveRTP plugin;
    /**
     * Written only by setup; true only when PlaceholderAPI is loaded and the expansion registered
     * without throwing.
     */
    private boolean available;

    public PlaceholderHook(WaveRTP plugin) {
        this.plugin = plugin;
        setup();
    }

    /**
     * Can be called again to re-check; each call that finds PlaceholderAPI builds and registers a
     * new expansion instance.
     */
    public void setup() {
        available = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        if (available) {
            try {
                // Any Throwable from building or registering the expansion leaves the hook
                // unavailable instead of escaping to the caller.
                new WaveExpansion(plugin).register();
                plugin.getLogger().info("Hooked into PlaceholderAPI and registered %wavertp_*% placeholders.");
            } catch (Throwable ignored) {
                available = false;
            }
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Resolves %placeholders% in the supplied text for the given player.
     * Returns the input unchanged when PlaceholderAPI isn't installed.
     */
    public String apply(Player player, String text) {
        // Null text comes back as null; a missing player or an unavailable hook returns the input
        // untouched.
        if (text == null || !available || player == null) return text;
        // A failure inside PlaceholderAPI falls back to the raw text, so callers still get
        // something they can send.
        try {
            return PlaceholderAPI.setPlaceholders(player, text);
        } catch (Throwable t) {
            return text;
        }
    }

    private static final class WaveExpansion extends PlaceholderExpansion {
        private final WaveRTP plugin;
        /**
         * SimpleDateFormat is not thread-safe, so its one use below is wrapped in synchronized on
         * this instance.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        WaveExpansion(WaveRTP plugin) {
            this.plugin = plugin;
        }

        @Override public @NotNull String getIdentifier() { return "wavertp"; }
        @Override public @NotNull String getAuthor() { return "Alex Example"; }
        @Override public @NotNull String getVersion() { return plugin.getDescription().getVersion(); }
        /**
         * Returning true keeps the expansion registered when PlaceholderAPI reloads its
         * expansions.
         */
        @Override public boolean persist() { return true; }

        @Override
        public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
            // An empty string is returned instead of null, which would leave the placeholder text
            // in place.
            if (player == null) return "";

            // data is null when nothing is cached for this UUID; every branch below then falls
            // back to "0", "false", "Never", "None" or a full price.
            PlayerData data = plugin.getRtpManager().getCachedPlayerData(player.getUniqueId());
            // Null when the player is offline; location, permission and op checks then use their
            // fallbacks.
            Player onlinePlayer = player.getPlayer();
            // Keys are case-insensitive and a repeated "wavertp_" prefix is stripped, so params
            // "Wavertp_Total_RTPS" resolves to "total_rtps".
            String key = params.toLowerCase(Locale.ROOT);
            if (key.startsWith("wavertp_")) key = key.substring("wavertp_".length());

            // Every key starting with cooldown_ ends here; a suffix other than queue, party or
            // formatted is passed straight through as the cooldown name, e.g. cooldown_nether asks
            // for "nether".
            if (key.startsWith("cooldown_")) {
                String subKey = key.substring("cooldown_".length());
                if (subKey.equals("queue")) {
                    return data != null ? String.valueOf(data.getRemainingCooldownSeconds("queue")) : "0";
                }
                if (subKey.equals("party")) {
                    return data != null ? String.valueOf(data.getRemainingCooldownSeconds("party")) : "0";
                }
                // Based on the global cooldown: 125 seconds gives mins 2, secs 5, shown as "2m
                // 5s"; 45 gives "45s"; 0 or less gives "Ready".
                if (subKey.equals("formatted")) {
                    long cd = (data != null ? data.getRemainingCooldownSeconds("global") : 0L);
                    if (cd <= 0) return "Ready";
                    long mins = cd / 60;
                    long secs = cd % 60;
                    return mins > 0 ? mins + "m " + secs + "s" : secs + "s";
                }
                return data != null ? String.valueOf(data.getRemainingCooldownSeconds(subKey)) : "0";
            }

            // Aliases map to economy.prices entries with built-in defaults; party prefers
            // parties.cost-per-player, then economy.prices.party, then 150. Any other suffix is
            // treated as a world name: worlds.<name>.cost, else economy.prices.<name>, else 0.
            if (key.startsWith("cost_")) {
                String subKey = key.substring("cost_".length());
                double price = switch (subKey) {
                    case "overworld", "normal" -> plugin.getConfig().getDouble("economy.prices.normal", 100.0);
                    case "nether" -> plugin.getConfig().getDouble("economy.prices.nether", 250.0);
                    case "end", "the_end" -> plugin.getConfig().getDouble("economy.prices.end", 350.0);
                    case "queue" -> plugin.getConfig().getDouble("economy.prices.queue", 75.0);
                    case "party" -> plugin.getConfig().getDouble("parties.cost-per-player",
                            plugin.getConfig().getDouble("economy.prices.party", 150.0));
                    default -> plugin.getConfig().getDouble("worlds." + subKey + ".cost",
                            plugin.getConfig().getDouble("economy.prices." + subKey, 0.0));
                };
                // Discounts apply only to online players because they need a Player: the bypass
                // permission, or op while economy.op-free-rtp is true, makes the RTP free;
                // otherwise first-rtp-free zeroes the price while the first RTP is unused or no
                // data is cached.
                if (onlinePlayer != null) {
                    if (onlinePlayer.hasPermission("wavertp.bypass.cost") ||
                        (onlinePlayer.isOp() && plugin.getConfig().getBoolean("economy.op-free-rtp", true))) {
                        price = 0.0;
                    } else {
                        if (plugin.getConfig().getBoolean("economy.first-rtp-free", true) &&
                                (data == null || !data.isFirstRtpUsed())) {
                            price = 0.0;
                        }
                    }
                }
                // A zero or negative price shows economy.free-text; a positive one goes through
                // VaultHook.format, e.g. 250.0 with default settings gives "$250".
                return (price <= 0) ? plugin.getConfig().getString("economy.free-text", "0") : plugin.getVaultHook().format(price);
            }

            // The remaining keys need an exact match after the prefix handling above.
            return switch (key) {
                // Stats
                case "total_rtps" -> data != null ? String.valueOf(data.getTotalRtpCount()) : "0";
                // A timestamp of 0 or less means no recorded RTP, so "Never" is shown.
                case "last_rtp_time" -> {
                    if (data != null && data.getLastRtpTimestamp() > 0) {
                        synchronized (dateFormat) {
                            yield dateFormat.format(new Date(data.getLastRtpTimestamp()));
                        }
                    }
                    yield "Never";
                }
                case "last_rtp_world" -> data != null && !data.getLastRtpWorld().isEmpty() ? data.getLastRtpWorld() : "None";
                // Coordinates are shown only once a timestamp exists and are truncated toward
                // zero, e.g. -12.7 becomes -12.
                case "last_rtp_x" -> data != null && data.getLastRtpTimestamp() > 0 ? String.valueOf((int) data.getLastRtpX()) : "0";
                case "last_rtp_y" -> data != null && data.getLastRtpTimestamp() > 0 ? String.valueOf((int) data.getLastRtpY()) : "0";
                case "last_rtp_z" -> data != null && data.getLastRtpTimestamp() > 0 ? String.valueOf((int) data.getLastRtpZ()) : "0";

                // Status
                case "first_rtp_used" -> data != null && data.isFirstRtpUsed() ? "true" : "false";
                // Missing data gives "false" here, whereas the cost keys treat missing data as a
                // first RTP that is still free.
                case "first_rtp_free" -> data != null && !data.isFirstRtpUsed() ? "true" : "false";
                case "nether_unlocked" -> data != null && data.isNetherUnlocked() ? "true" : "false";
                case "end_unlocked" -> data != null && data.isEndUnlocked() ? "true" : "false";
                case "nether_status" -> data != null && data.isNetherUnlocked() ? "Unlocked" : "Locked";
                case "end_status" -> data != null && data.isEndUnlocked() ? "Unlocked" : "Locked";
                case "cooldown" -> data != null ? String.valueOf(data.getRemainingCooldownSeconds("global")) : "0";
                case "cooldown_queue" -> data != null ? String.valueOf(data.getRemainingCooldownSeconds("queue")) : "0";
                case "cooldown_party" -> data != null ? String.valueOf(data.getRemainingCooldownSeconds("party")) : "0";

                // Queue & Teleporting
                case "queue_position", "position" -> {
                    // Positions of zero or below are reported as "0"; in_queue uses the same
                    // greater-than-zero test.
                    int pos = plugin.getQueueManager().getPlayerQueuePosition(player.getUniqueId());
                    yield pos > 0 ? String.valueOf(pos) : "0";
                }
                case "total" -> {
                    int tot = plugin.getQueueManager().getPlayerQueueTotal(player.getUniqueId());
                    // While the player is queued this is the queue size; otherwise it falls back
                    // to their lifetime RTP count.
                    yield tot > 0 ? String.valueOf(tot) : (data != null ? String.valueOf(data.getTotalRtpCount()) : "0");
                }
                case "queue_wait", "wait" -> {
                    int waitSec = plugin.getQueueManager().getPlayerQueueWaitSeconds(player.getUniqueId());
                    yield waitSec > 0 ? String.valueOf(waitSec) : "0";
                }
                case "in_queue" -> plugin.getQueueManager().getPlayerQueuePosition(player.getUniqueId()) > 0 ? "true" : "false";
                case "seconds" -> {
                    RtpRequest req = plugin.getRtpManager().getActiveRequest(player.getUniqueId());
                    // A running teleport countdown takes priority; without one the global cooldown
                    // is shown.
                    if (req != null) yield String.valueOf(req.getRemainingSeconds());
                    long cd = (data != null ? data.getRemainingCooldownSeconds("global") : 0L);
                    yield String.valueOf(cd);
                }
                case "countdown" -> {
                    RtpRequest req = plugin.getRtpManager().getActiveRequest(player.getUniqueId());
                    yield req != null ? String.valueOf(req.getRemainingSeconds()) : "0";
                }
                case "status" -> {
                    RtpRequest req = plugin.getRtpManager().getActiveRequest(player.getUniqueId());
                    // A request with 3 seconds left gives "Teleporting (3s)"; with no request and
                    // a cooldown of 40, "Cooldown (40s)"; otherwise "Ready".
                    if (req != null) yield "Teleporting (" + req.getRemainingSeconds() + "s)";
                    long cd = (data != null ? data.getRemainingCooldownSeconds("global") : 0L);
                    yield cd > 0 ? "Cooldown (" + cd + "s)" : "Ready";
                }
                case "is_teleporting" -> plugin.getRtpManager().hasActiveRequest(player.getUniqueId()) ? "true" : "false";

                // World & Zone
                case "world" -> onlinePlayer != null && onlinePlayer.getWorld() != null ? onlinePlayer.getWorld().getName() : "world";
                case "zone" -> {
                    RtpZone zone = onlinePlayer != null ? plugin.getZoneManager().findZoneAt(onlinePlayer.getLocation()) : null;
                    yield zone != null ? zone.getName() : "None";
                }
                case "portal" -> {
                    Portal portal = onlinePlayer != null ? plugin.getPortalManager().findPortalAt(onlinePlayer.getLocation()) : null;
                    yield portal != null ? portal.getName() : "None";
                }
                case "x" -> onlinePlayer != null ? String.valueOf(onlinePlayer.getLocation().getBlockX()) : "0";
                case "y" -> onlinePlayer != null ? String.valueOf(onlinePlayer.getLocation().getBlockY()) : "0";
                case "z" -> onlinePlayer != null ? String.valueOf(onlinePlayer.getLocation().getBlockZ()) : "0";
                case "cost" -> {
                    String worldName = onlinePlayer != null && onlinePlayer.getWorld() != null ? onlinePlayer.getWorld().getName() : "world";
                    // The -1 default separates "no world entry" from an explicit 0, so a world
                    // configured as free stays free; only a negative result falls back to
                    // economy.prices.normal.
                    double price = plugin.getConfig().getDouble("worlds." + worldName + ".cost", -1.0);
                    if (price < 0) price = plugin.getConfig().getDouble("economy.prices.normal", 100.0);
                    // Same discount rules as the cost_ keys above.
                    if (onlinePlayer != null) {
                        if (onlinePlayer.hasPermission("wavertp.bypass.cost") ||
                            (onlinePlayer.isOp() && plugin.getConfig().getBoolean("economy.op-free-rtp", true))) {
                            price = 0.0;
                        } else {
                            if (plugin.getConfig().getBoolean("economy.first-rtp-free", true) &&
                                    (data == null || !data.isFirstRtpUsed())) {
                                price = 0.0;
                            }
                        }
                    }
                    yield (price <= 0) ? plugin.getConfig().getString("economy.free-text", "0") : plugin.getVaultHook().format(price);
                }

                // Party
                case "in_party" -> plugin.getPartyManager().getParty(player.getUniqueId()) != null ? "true" : "false";
                case "party_leader", "leader" -> {
                    RtpParty party = plugin.getPartyManager().getParty(player.getUniqueId());
                    if (party == null) yield "None";
                    OfflinePlayer leader = Bukkit.getOfflinePlayer(party.getLeader());
                    // The name can be null for a UUID the server has never seen, which shows
                    // "Unknown".
                    yield leader.getName() != null ? leader.getName() : "Unknown";
                }
                case "party_members", "party_size" -> {
                    RtpParty party = plugin.getPartyManager().getParty(player.getUniqueId());
                    yield party != null ? String.valueOf(party.getSize()) : "0";
                }
                case "is_party_leader" -> {
                    RtpParty party = plugin.getPartyManager().getParty(player.getUniqueId());
                    yield (party != null && party.getLeader().equals(player.getUniqueId())) ? "true" : "false";
                }

                // Utilities
                case "player" -> player.getName() != null ? player.getName() : "Unknown";
                case "online_players" -> String.valueOf(plugin.getServer().getOnlinePlayers().size());
                case "other" -> "";

                // Portal context placeholders
                case "portal_name", "current_portal" -> {
                    Portal portal = onlinePlayer != null ? plugin.getPortalManager().findPortalAt(onlinePlayer.getLocation()) : null;
                    yield portal != null ? portal.getName() : "";
                }
                case "portal_type" -> {
                    Portal portal = onlinePlayer != null ? plugin.getPortalManager().findPortalAt(onlinePlayer.getLocation()) : null;
                    yield portal != null ? portal.getPortalType() : "";
                }
                case "portal_cost" -> {
                    Portal portal = onlinePlayer != null ? plugin.getPortalManager().findPortalAt(onlinePlayer.getLocation()) : null;
                    yield portal != null ? String.valueOf(portal.getCost()) : "0";
                }
                case "portal_cooldown" -> {
                    Portal portal = onlinePlayer != null ? plugin.getPortalManager().findPortalAt(onlinePlayer.getLocation()) : null;
                    yield portal != null ? String.valueOf(portal.getCooldownSeconds()) : "0";
                }
                case "portal_activation" -> {
                    Portal portal = onlinePlayer != null ? plugin.getPortalManager().findPortalAt(onlinePlayer.getLocation()) : null;
                    yield portal != null ? portal.getActivation().name() : "";
                }
                case "portal_particle" -> {
                    Portal portal = onlinePlayer != null ? plugin.getPortalManager().findPortalAt(onlinePlayer.getLocation()) : null;
                    yield portal != null ? portal.getParticle() : "";
                }
                case "portal_volume" -> {
                    Portal portal = onlinePlayer != null ? plugin.getPortalManager().findPortalAt(onlinePlayer.getLocation()) : null;
                    yield portal != null ? String.valueOf(portal.getRegion().volume()) : "0";
                }

                // Server statistics
                case "plugin_version" -> plugin.getDescription().getVersion();
                case "max_players" -> String.valueOf(plugin.getServer().getMaxPlayers());
                case "total_portals" -> String.valueOf(plugin.getPortalManager().getAllPortals().size());
                case "total_zones" -> String.valueOf(plugin.getZoneManager().getAllZones().size());

                // Null tells PlaceholderAPI the key is unknown, so the placeholder stays in the
                // text as written.
                default -> null;
            };
        }
    }
}
