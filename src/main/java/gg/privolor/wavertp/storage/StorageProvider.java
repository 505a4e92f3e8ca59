/*
 * Declares the persistence contract for player data, portal records, zone records and dimension
 * lock flags. Apart from init and shutdown, every operation returns a CompletableFuture, so
 * callers get results or completion asynchronously rather than as a direct return value. Portals
 * and zones are identified by their name string across save, delete and update calls.
 */
package gg.privolor.wavertp.storage;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface StorageProvider {
    void init();

    void shutdown();

    CompletableFuture<PlayerData> loadPlayerData(UUID uuid);

    CompletableFuture<Void> savePlayerData(PlayerData data);

    /**
     * The portal box runs from minX/minY/minZ to maxX/maxY/maxZ.
     */
    CompletableFuture<Void> savePortalRecord(String name, String type, String world,
                                             int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                                             String activation, double cost, int cooldown);

    /**
     * Deletes by name alone, so the name must match the one given to savePortalRecord.
     */
    CompletableFuture<Void> deletePortalRecord(String name);

    // Updates
    CompletableFuture<Void> updatePortalAnimation(String name, String animationId);
    /**
     * Kept separate from updatePortalAnimation; the particle animation and the other animation are
     * stored under distinct ids.
     */
    CompletableFuture<Void> updatePortalParticleAnimation(String name, String particleAnimationId);
    CompletableFuture<Void> updatePortalCost(String name, double cost);

    // Zones
    CompletableFuture<Void> saveZoneRecord(String name, String world, int priority, boolean enabled,
                                           int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                                           int minDist, int maxDist, double cost, int cooldown);
    /**
     * Zones are removed by the same name string passed to saveZoneRecord.
     */
    CompletableFuture<Void> deleteZoneRecord(String name);

    // Dimension locks
    CompletableFuture<Void> setDimensionLockAll(String dimensionId, boolean unlocked);
}
