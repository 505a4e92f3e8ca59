/*
 * Keeps per-type waiting lists of players for random teleport and drains them on a repeating timer
 * on the server thread. joinQueue checks the queue, world, dimension locks, cooldowns, balance and
 * size limit before adding an entry; priority players go after any existing priority players but
 * ahead of everyone else. On each timer run, processNextEntries first drops timed-out entries,
 * then takes the first online player from each list and passes them to the RTP manager. start must
 * be called to schedule processing, and stop cancels the task and drops everyone queued. Queue
 * keys are lowercased type names, and each list is created on first join.
 */
package gg.privolor.wavertp.queue;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.rtp.RtpType;
import gg.privolor.wavertp.storage.PlayerData;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages RTP queues, including waiting, position tracking, timeouts, and background processing.
 */
public final class QueueManager {

    private final WaveRTP plugin;
    // Type -> List of QueueEntries
    private final Map<String, List<QueueEntry>> queues = new ConcurrentHashMap<>();
    /**
     * Null whenever no processing timer is scheduled.
     */
    private BukkitTask processorTask;

    public QueueManager(WaveRTP plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // stop also clears every queue, so calling start again, for example after a config change,
        // drops everyone who was waiting.
        stop(); // Ensure it's clean
        if (!plugin.getConfig().getBoolean("queue.enabled", true)) {
            return;
        }
        // The interval is clamped to at least one second and turned into ticks at 20 per second;
        // the default of 3 gives 60 ticks for both the first delay and the period.
        int intervalSec = Math.max(1, plugin.getConfig().getInt("queue.process-interval-seconds", 3));
        processorTask = Bukkit.getScheduler().runTaskTimer(plugin, this::processNextEntries, intervalSec * 20L, intervalSec * 20L);
    }

    public void stop() {
        if (processorTask != null) {
            processorTask.cancel();
            processorTask = null;
        }
        queues.clear();
    }

    /**
     * Add player to a queue.
     */
    public boolean joinQueue(Player player, String queueType) {
        // A null or offline player is rejected without any message.
        if (player == null || !player.isOnline()) {
            return false;
        }
        if (!plugin.getConfig().getBoolean("queue.enabled", true)) {
            plugin.getMessageManager().send(player, "world-disabled", Map.of("world", "queue"));
            return false;
        }
        // A null or blank type means "normal"; other types are lowercased, so "VIP" and "vip"
        // share one queue.
        String qKey = queueType == null || queueType.isBlank() ? "normal" : queueType.toLowerCase(Locale.ROOT);
        ConfigurationSection qSec = plugin.getConfig().getConfigurationSection("queue.queues." + qKey);
        // A queue with no config section is allowed; only an explicit enabled: false blocks
        // joining.
        if (qSec != null && !qSec.getBoolean("enabled", true)) {
            plugin.getMessageManager().send(player, "world-disabled", Map.of("world", qKey));
            return false;
        }

        // With no section, the queue key itself is used as the world name; joining "world_nether"
        // with no section targets that world.
        String targetWorldName = qSec != null ? qSec.getString("world", "world") : qKey;
        World targetWorld = Bukkit.getWorld(targetWorldName);
        if (targetWorld == null) {
            // An unknown world falls back to settings.default-world; if that is also missing, the
            // message reports the name that was first requested.
            targetWorld = Bukkit.getWorld(plugin.getConfig().getString("settings.default-world", "world"));
            if (targetWorld == null) {
                plugin.getMessageManager().send(player, "unknown-world", Map.of("world", targetWorldName));
                return false;
            }
            // The name is updated so the worlds.<name> check below reads the fallback world's
            // settings.
            targetWorldName = targetWorld.getName();
        }

        ConfigurationSection worldSec = plugin.getConfig().getConfigurationSection("worlds." + targetWorldName);
        if (worldSec != null && !worldSec.getBoolean("enabled", true)) {
            plugin.getMessageManager().send(player, "world-disabled", Map.of("world", targetWorldName));
            return false;
        }

        UUID uuid = player.getUniqueId();
        PlayerData pData = plugin.getRtpManager().getCachedPlayerData(uuid);
        // The newer "dimension-unlock.nether.enabled" key defaults to the older
        // "nether-unlock.enabled" value, which itself defaults to true. A player with no cached
        // data counts as locked.
        if (targetWorld.getEnvironment() == World.Environment.NETHER &&
                plugin.getConfig().getBoolean("dimension-unlock.nether.enabled",
                        plugin.getConfig().getBoolean("nether-unlock.enabled", true)) &&
                !player.hasPermission("wavertp.bypass.netherlock") &&
                (pData == null || !pData.isNetherUnlocked())) {
            plugin.getMessageManager().send(player, "nether-locked");
            return false;
        }
        // The end lock works like the nether lock but has no second key to fall back to.
        if (targetWorld.getEnvironment() == World.Environment.THE_END &&
                plugin.getConfig().getBoolean("dimension-unlock.the_end.enabled", true) &&
                !player.hasPermission("wavertp.bypass.endlock") &&
                (pData == null || !pData.isEndUnlocked())) {
            plugin.getMessageManager().send(player, "end-locked");
            return false;
        }
        // Cooldowns are only checked when cached data exists. The larger of the global and queue
        // cooldowns is reported: with 10 s global and 25 s queue, the player sees 25.
        if (!player.hasPermission("wavertp.bypass.cooldown") && plugin.getRtpManager().isCooldownsEnabled() && pData != null) {
            long remGlobal = pData.getRemainingCooldownSeconds("global");
            long remQueue = pData.getRemainingCooldownSeconds("queue");
            long rem = Math.max(remGlobal, remQueue);
            if (rem > 0) {
                plugin.getMessageManager().send(player, "rtp-cooldown", Map.of("seconds", String.valueOf(rem), "time", rem + "s"));
                return false;
            }
        }

        // The cost is only checked against the balance here; nothing is withdrawn in this method.
        double cost = plugin.getRtpManager().calculateCost(player, targetWorld, RtpType.QUEUE, pData);
        if (cost > 0 && !player.hasPermission("wavertp.bypass.cost") && !plugin.getVaultHook().has(player, cost)) {
            plugin.getMessageManager().send(player, "insufficient-balance",
                    Map.of("cost", plugin.getVaultHook().format(cost), "balance", plugin.getVaultHook().format(plugin.getVaultHook().getBalance(player))));
            return false;
        }

        // Check if player is already in any queue
        for (Map.Entry<String, List<QueueEntry>> entry : queues.entrySet()) {
            int pos = 1;
            for (QueueEntry qe : entry.getValue()) {
                if (qe.getPlayerId().equals(uuid)) {
                    plugin.getMessageManager().send(player, "queue-already-in", Map.of("position", String.valueOf(pos)));
                    return false;
                }
                pos++;
            }
        }

        // Register in queue list
        List<QueueEntry> queueList = queues.computeIfAbsent(qKey, k -> new CopyOnWriteArrayList<>());
        
        // Check queue size limits if configured
        int maxSize = plugin.getConfig().getInt("queue.max-queue-size", 50);
        // A max-queue-size of zero or less removes the limit. The limit applies to each queue type
        // separately.
        if (maxSize > 0 && queueList.size() >= maxSize) {
            plugin.getMessageManager().send(player, "queue-full", Map.of("type", qKey));
            return false;
        }

        boolean priority = player.hasPermission("wavertp.priority");
        QueueEntry newEntry = new QueueEntry(uuid, player.getName(), priority);

        // A normal entry goes to the end, so its position becomes the old size plus one.
        int insertIndex = queueList.size();
        // Counts the priority entries at the front and stops at the first normal one; with [P, P,
        // N, N] the new entry goes to index 2, position 3. Inserting this way keeps all priority
        // entries grouped at the front.
        if (priority) {
            // Find index to insert before non-priority players
            insertIndex = 0;
            for (QueueEntry existing : queueList) {
                if (!existing.isPriority()) {
                    break;
                }
                insertIndex++;
            }
            queueList.add(insertIndex, newEntry);
        } else {
            queueList.add(newEntry);
        }

        int position = insertIndex + 1;
        int intervalSec = Math.max(1, plugin.getConfig().getInt("queue.process-interval-seconds", 3));
        // One entry per queue is handled on each run, so the estimate is position times interval:
        // position 4 with a 3 s interval gives "12s".
        String estWait = (position * intervalSec) + "s";

        plugin.getMessageManager().send(player, "queue-joined", Map.of(
                "type", qKey,
                "position", String.valueOf(position),
                "wait", estWait,
                "cost", cost <= 0 ? "0" : plugin.getVaultHook().format(cost)
        ));
        return true;
    }

    /**
     * Remove player from any queue.
     */
    public boolean leaveQueue(Player player) {
        if (player == null) return false;
        UUID uuid = player.getUniqueId();
        boolean removed = false;
        for (List<QueueEntry> list : queues.values()) {
            // The |= operator does not short-circuit, so every list is checked, and a removal from
            // any of them counts.
            removed |= list.removeIf(e -> e.getPlayerId().equals(uuid));
        }
        if (removed) {
            plugin.getMessageManager().send(player, "queue-left");
        } else {
            plugin.getMessageManager().send(player, "queue-not-in");
        }
        return removed;
    }

    /**
     * Remove player from all queues without sending a message.
     */
    public void removePlayer(UUID uuid) {
        for (List<QueueEntry> list : queues.values()) {
            list.removeIf(e -> e.getPlayerId().equals(uuid));
        }
    }

    /**
     * Returns a 1-based position, or -1 when the queue or player is missing. queueType must not be
     * null, because it is lowercased before the lookup.
     */
    public int getQueuePosition(UUID uuid, String queueType) {
        List<QueueEntry> list = queues.get(queueType.toLowerCase(Locale.ROOT));
        if (list == null) return -1;
        int pos = 1;
        for (QueueEntry e : list) {
            if (e.getPlayerId().equals(uuid)) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    /**
     * Returns the position in the first list that holds the player; because joinQueue allows only
     * one queue per player, that is their only position.
     */
    public int getPlayerQueuePosition(UUID uuid) {
        for (List<QueueEntry> list : queues.values()) {
            int pos = 1;
            for (QueueEntry e : list) {
                if (e.getPlayerId().equals(uuid)) return pos;
                pos++;
            }
        }
        return -1;
    }

    /**
     * Returns 0 when the player is not queued; otherwise it uses the same position-times-interval
     * estimate as joinQueue.
     */
    public int getPlayerQueueWaitSeconds(UUID uuid) {
        int pos = getPlayerQueuePosition(uuid);
        if (pos <= 0) return 0;
        int intervalSec = Math.max(1, plugin.getConfig().getInt("queue.process-interval-seconds", 3));
        return (pos * intervalSec);
    }

    /**
     * Returns the size of the queue that holds the player, or 0 if they are not queued.
     */
    public int getPlayerQueueTotal(UUID uuid) {
        for (List<QueueEntry> list : queues.values()) {
            for (QueueEntry e : list) {
                if (e.getPlayerId().equals(uuid)) return list.size();
            }
        }
        return 0;
    }

    private void processNextEntries() {
        // Negative values are clamped to 0, which turns timeouts off; the default 120 becomes
        // 120000 ms.
        long timeoutMs = Math.max(0, plugin.getConfig().getInt("queue.timeout-seconds", 120)) * 1000L;
        long now = System.currentTimeMillis();

        for (Map.Entry<String, List<QueueEntry>> entry : queues.entrySet()) {
            String qKey = entry.getKey();
            List<QueueEntry> list = entry.getValue();
            if (list.isEmpty()) continue;

            // First clean up timeouts
            if (timeoutMs > 0) {
                // Online players who time out are told; offline ones are dropped without a
                // message.
                list.removeIf(qe -> {
                    if (now - qe.getJoinedTimestamp() > timeoutMs) {
                        Player timedOut = Bukkit.getPlayer(qe.getPlayerId());
                        if (timedOut != null && timedOut.isOnline()) {
                            plugin.getMessageManager().send(timedOut, "queue-timeout");
                        }
                        return true;
                    }
                    return false;
                });
            }

            if (list.isEmpty()) continue;

            // Take the first online entry, dropping offline ones
            QueueEntry target = null;
            while (!list.isEmpty() && target == null) {
                // Offline players at the front are removed without a message, so one run can drop
                // several entries before finding an online player.
                QueueEntry head = list.remove(0);
                Player p = Bukkit.getPlayer(head.getPlayerId());
                if (p != null && p.isOnline()) {
                    target = head;
                }
            }

            // At most one player per queue is teleported on each run.
            if (target != null) {
                Player p = Bukkit.getPlayer(target.getPlayerId());
                if (p != null && p.isOnline()) {
                    // Resolve the queue's target world as joinQueue does, falling back to the default world
                    String targetWorld = plugin.getConfig().getString("queue.queues." + qKey + ".world",
                            plugin.getConfig().isConfigurationSection("queue.queues." + qKey) ? "world" : qKey);
                    // A world that is missing when the entry is processed is replaced by the
                    // settings.default-world name, even if it existed when the player joined.
                    if (Bukkit.getWorld(targetWorld) == null) {
                        targetWorld = plugin.getConfig().getString("settings.default-world", "world");
                    }
                    // The lock, cooldown and cost checks from joinQueue are not repeated here; the
                    // player goes straight to initiateRtp with the QUEUE type.
                    plugin.getRtpManager().initiateRtp(p, targetWorld, RtpType.QUEUE);
                }
            }
        }
    }

    /**
     * Null or "all" clears every list and returns the combined count; any other type is
     * lowercased, and an unknown type returns 0. Cleared lists stay in the map, empty.
     */
    public int clearQueue(String queueType) {
        if (queueType == null || queueType.equalsIgnoreCase("all")) {
            int total = 0;
            for (List<QueueEntry> list : queues.values()) {
                total += list.size();
                list.clear();
            }
            return total;
        }
        List<QueueEntry> list = queues.get(queueType.toLowerCase(Locale.ROOT));
        if (list != null) {
            int size = list.size();
            list.clear();
            return size;
        }
        return 0;
    }

    /**
     * Only the map is read-only; the lists inside are the live ones and can still be changed
     * through this view.
     */
    public Map<String, List<QueueEntry>> getAllQueues() {
        return Collections.unmodifiableMap(queues);
    }
}
