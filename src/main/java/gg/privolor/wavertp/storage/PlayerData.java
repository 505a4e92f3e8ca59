/*
 * Holds one player's random-teleport state in memory: two dimension unlock flags, a teleport
 * count, the time and position of the last teleport, and cooldown end times keyed by name.
 * SQLiteStorage.loadPlayerData builds and fills it and savePlayerData reads every field back, so a
 * new field needs a matching column and statement there.
 */
package gg.privolor.wavertp.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayerData {

    private final UUID uuid;
    private boolean firstRtpUsed;
    private boolean netherUnlocked;
    private boolean endUnlocked;
    private int totalRtpCount;
    private long lastRtpTimestamp;
    /**
     * Kept non-null: the extended constructor and the setter turn null into the empty string,
     * which savePlayerData writes into a NOT NULL column.
     */
    private String lastRtpWorld = "";
    private double lastRtpX = 0.0D;
    private double lastRtpY = 0.0D;
    private double lastRtpZ = 0.0D;

    /**
     * Cooldown end times in epoch milliseconds by lowercase key; a concurrent map, so a save on
     * another thread can iterate it while it is being written.
     */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    public PlayerData(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Leaves the last location at an empty world name and zero coordinates.
     */
    public PlayerData(UUID uuid,
                      boolean firstRtpUsed,
                      boolean netherUnlocked,
                      boolean endUnlocked,
                      int totalRtpCount,
                      long lastRtpTimestamp) {
        this.uuid = uuid;
        this.firstRtpUsed = firstRtpUsed;
        this.netherUnlocked = netherUnlocked;
        this.endUnlocked = endUnlocked;
        this.totalRtpCount = totalRtpCount;
        this.lastRtpTimestamp = lastRtpTimestamp;
    }

    /**
     * Extended constructor including last RTP location.
     */
    public PlayerData(UUID uuid,
                      boolean firstRtpUsed,
                      boolean netherUnlocked,
                      boolean endUnlocked,
                      int totalRtpCount,
                      long lastRtpTimestamp,
                      String lastRtpWorld,
                      double lastRtpX,
                      double lastRtpY,
                      double lastRtpZ) {
        this.uuid = uuid;
        this.firstRtpUsed = firstRtpUsed;
        this.netherUnlocked = netherUnlocked;
        this.endUnlocked = endUnlocked;
        this.totalRtpCount = totalRtpCount;
        this.lastRtpTimestamp = lastRtpTimestamp;
        this.lastRtpWorld = lastRtpWorld != null ? lastRtpWorld : "";
        this.lastRtpX = lastRtpX;
        this.lastRtpY = lastRtpY;
        this.lastRtpZ = lastRtpZ;
    }

    public String getLastRtpWorld() {
        return lastRtpWorld != null ? lastRtpWorld : "";
    }

    public void setLastRtpWorld(String lastRtpWorld) {
        this.lastRtpWorld = lastRtpWorld != null ? lastRtpWorld : "";
    }

    public double getLastRtpX() {
        return lastRtpX;
    }

    public void setLastRtpX(double lastRtpX) {
        this.lastRtpX = lastRtpX;
    }

    public double getLastRtpY() {
        return lastRtpY;
    }

    public void setLastRtpY(double lastRtpY) {
        this.lastRtpY = lastRtpY;
    }

    public double getLastRtpZ() {
        return lastRtpZ;
    }

    public void setLastRtpZ(double lastRtpZ) {
        this.lastRtpZ = lastRtpZ;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isFirstRtpUsed() {
        return firstRtpUsed;
    }

    public void setFirstRtpUsed(boolean firstRtpUsed) {
        this.firstRtpUsed = firstRtpUsed;
    }

    public boolean isNetherUnlocked() {
        return netherUnlocked;
    }

    public void setNetherUnlocked(boolean netherUnlocked) {
        this.netherUnlocked = netherUnlocked;
    }

    public boolean isEndUnlocked() {
        return endUnlocked;
    }

    public void setEndUnlocked(boolean endUnlocked) {
        this.endUnlocked = endUnlocked;
    }

    public int getTotalRtpCount() {
        return totalRtpCount;
    }

    public void setTotalRtpCount(int totalRtpCount) {
        this.totalRtpCount = totalRtpCount;
    }

    public void incrementTotalRtpCount() {
        this.totalRtpCount++;
    }

    public long getLastRtpTimestamp() {
        return lastRtpTimestamp;
    }

    public void setLastRtpTimestamp(long lastRtpTimestamp) {
        this.lastRtpTimestamp = lastRtpTimestamp;
    }

    /**
     * Returns the live map, not a copy: writes through it skip the lowercasing done by
     * setCooldownEnd, and savePlayerData iterates this same map.
     */
    public Map<String, Long> getCooldowns() {
        return cooldowns;
    }

    /**
     * Looks up the lowercased key, so "Nether" and "nether" share one entry; a missing key gives
     * 0, which is before any current time and so reads as no cooldown. A null key throws
     * NullPointerException.
     */
    public long getCooldownEnd(String key) {
        return cooldowns.getOrDefault(key.toLowerCase(), 0L);
    }

    public void setCooldownEnd(String key, long timestampMillis) {
        cooldowns.put(key.toLowerCase(), timestampMillis);
    }

    /**
     * Rounds up to whole seconds: with 1500 ms left, 1.5 becomes 2, and with 1 ms left it still
     * reports 1, so a running cooldown never shows as 0. An end at or before now returns 0.
     */
    public long getRemainingCooldownSeconds(String key) {
        long end = getCooldownEnd(key);
        long now = System.currentTimeMillis();
        if (end <= now) return 0L;
        return (long) Math.ceil((end - now) / 1000.0D);
    }
}
