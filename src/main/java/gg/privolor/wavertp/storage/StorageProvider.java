package gg.privolor.wavertp.storage;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Persistence backend for player data, portals, zones and dimension locks. Every operation returns
 * a future, so the load or write may still be running when the method returns; callers should
 * chain on the future rather than assume completion.
 */
public interface StorageProvider {
    void init();

    void shutdown();

    CompletableFuture<PlayerData> loadPlayerData(UUID uuid);

    CompletableFuture<Void> savePlayerData(PlayerData data);

    /**
     * The portal box is given by two corner points, x1/y1/z1 and x2/y2/z2.
     */
    CompletableFuture<Void> savePortalRecord(String name, String world, String linkedZone,
                                             int x1, int y1, int z1, int x2, int y2, int z2,
                                             String materialName, double cost, int cooldown);

    CompletableFuture<Void> deletePortalRecord(String name);

    // Updates
    CompletableFuture<Void> updatePortalAnimation(String name, String animationId);
    CompletableFuture<Void> updatePortalParticleAnimation(String name, String particleAnimationId);
    CompletableFuture<Void> updatePortalCost(String name, double cost);

    // Zones
    CompletableFuture<Void> saveZoneRecord(String name, String displayName, int priority, boolean enabled,
                                           int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                                           int minDist, int maxDist, double cost, int cooldown);
    CompletableFuture<Void> deleteZoneRecord(String name);

    // Dimension locks
    CompletableFuture<Void> setDimensionLockAll(String dimensionId, boolean locked);
}
