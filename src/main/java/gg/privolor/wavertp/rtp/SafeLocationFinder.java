/*
 * Searches a world for a random spot a player can stand on, without blocking, and returns a future
 * that completes with that location or with null. findSafeLocation turns the configured attempt
 * count into 2 to 4 rounds of 8 coordinates each, and attemptBatchSearch loads each coordinate's
 * chunk asynchronously, then tests its columns on the main server thread. The first safe result
 * wins through a shared AtomicBoolean; a batch with no safe spot, or one still unresolved after 60
 * ticks, starts the next round with one fewer remaining. Column tests pick a Y search by world
 * environment, use isSafeSpot and isTreeFoliage to judge ground, feet and head blocks, and reject
 * spots the WorldGuard hook blocks.
 */
package gg.privolor.wavertp.rtp;

import gg.privolor.wavertp.WaveRTP;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;

public final class SafeLocationFinder {

    /**
     * Rejected by isSafeSpot wherever they appear as ground, feet or head block.
     */
    private static final Set<Material> DANGEROUS_BLOCKS = EnumSet.of(
            Material.LAVA, Material.FIRE, Material.SOUL_FIRE, Material.MAGMA_BLOCK,
            Material.CACTUS, Material.SWEET_BERRY_BUSH, Material.POWDER_SNOW,
            Material.COBWEB, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
            Material.WITHER_ROSE, Material.POINTED_DRIPSTONE,
            Material.VOID_AIR, Material.BEDROCK
    );
    
    private final WaveRTP plugin;

    public SafeLocationFinder(WaveRTP plugin) {
        this.plugin = plugin;
    }

    public CompletableFuture<Location> findSafeLocation(World world,
                                                        int centerX,
                                                        int centerZ,
                                                        int minDist,
                                                        int maxDist,
                                                        boolean respectBorder,
                                                        boolean allowWater,
                                                        int minY,
                                                        int maxY) {
        // The short form passes maxDist as both rangeX and rangeZ; equal ranges make
        // pickRandomCoords use the circular ring rather than the rectangle.
        return findSafeLocation(world, centerX, centerZ, minDist, maxDist, maxDist, maxDist, respectBorder, allowWater, minY, maxY);
    }
    
    public CompletableFuture<Location> findSafeLocation(World world,
                                                        int centerX,
                                                        int centerZ,
                                                        int minDist,
                                                        int maxDist,
                                                        int rangeX,
                                                        int rangeZ,
                                                        boolean respectBorder,
                                                        boolean allowWater,
                                                        int minY,
                                                        int maxY) {
        // A missing world gives the same null result as a failed search, so callers handle a
        // single "no location" outcome.
        if (world == null) {
            return CompletableFuture.completedFuture(null);
        }

        // Use batching to run multiple chunk searches in parallel
        int maxAttempts = Math.max(16, plugin.getConfig().getInt("settings.max-search-attempts", 25));
        int batchSize = 8;
        // Worked values: the default 25 gives (25 + 7) / 8 = 4 rounds; the floor of 16 gives (16 +
        // 7) / 8 = 3 rounds. The outer clamp keeps any setting between 2 and 4 rounds, so at most
        // 32 coordinates are tried.
        int maxRounds = Math.max(2, Math.min(4, (maxAttempts + batchSize - 1) / batchSize));
        
        return attemptBatchSearch(world, centerX, centerZ, minDist, maxDist, rangeX, rangeZ, respectBorder, allowWater, minY, maxY, maxRounds, batchSize);
    }
    
    private CompletableFuture<Location> attemptBatchSearch(World world,
                                                           int centerX, int centerZ,
                                                           int minDist, int maxDist,
                                                           int rangeX, int rangeZ,
                                                           boolean respectBorder,
                                                           boolean allowWater,
                                                           int minY, int maxY,
                                                           int remainingRounds,
                                                           int batchSize) {
        
        // Ends the recursion: once the rounds are used up, the search completes with null.
        if (remainingRounds <= 0) {
            return CompletableFuture.completedFuture(null);
        }

        // 1. Generate Coordinates (using Chunky if available for Filter)
        boolean onlyGenerated = plugin.getChunkyHook().isChunkyEnabled();
        boolean allowGenerate = !onlyGenerated; // If Chunky is hooked, we don't generate.

        List<int[]> batchCoords = new ArrayList<>(batchSize);
        for (int i = 0; i < batchSize; i++) {
            // Each slot makes up to 20 random picks; without Chunky filtering the first pick is
            // taken, with it only a pick whose chunk the hook reports as generated.
            int[] coords = null;
            int tries = 0;
            // Try to find a valid coordinate (e.g. generated chunk) without blocking too much
            while (tries++ < 20) {
                 int[] candidate = pickRandomCoords(world, centerX, centerZ, minDist, maxDist, rangeX, rangeZ, respectBorder);
                 // An arithmetic shift by 4 is floor division by 16, so negative block coordinates
                 // map correctly, e.g. block -1 lies in chunk -1 and block -17 in chunk -2.
                 int testCx = candidate[0] >> 4;
                 int testCz = candidate[1] >> 4;
                 
                 if (!onlyGenerated || plugin.getChunkyHook().isChunkGenerated(world, testCx, testCz)) {
                     coords = candidate;
                     break;
                 }
            }
            
            if (coords == null && onlyGenerated) {
                // If we can't find a random generated chunk, favor existing loaded chunks
                Chunk[] loaded = world.getLoadedChunks();
                if (loaded.length > 0) {
                    // Pick a random loaded chunk
                     Chunk randomLoaded = loaded[ThreadLocalRandom.current().nextInt(loaded.length)];
                     // Pick random coords within it
                     int x = (randomLoaded.getX() << 4) + ThreadLocalRandom.current().nextInt(16);
                     // Shifting the chunk coordinate left by 4 gives the chunk's lowest block
                     // coordinate, and adding 0..15 lands inside it, e.g. chunk -3 gives -48..-33.
                     // These picks ignore the distance range and the border.
                     int z = (randomLoaded.getZ() << 4) + ThreadLocalRandom.current().nextInt(16);
                     coords = new int[]{x, z};
                } else {
                    // No loaded chunks at all: fall back to pure random
                     coords = pickRandomCoords(world, centerX, centerZ, minDist, maxDist, rangeX, rangeZ, respectBorder);
                     
                     // If we are falling back to random, we MUST allow generation or it will fail
                     allowGenerate = true; 
                }
            }
            
            if (coords != null) batchCoords.add(coords);
        }
        
        if (batchCoords.isEmpty()) {
            return attemptBatchSearch(world, centerX, centerZ, minDist, maxDist, rangeX, rangeZ, respectBorder, allowWater, minY, maxY, remainingRounds - 1, batchSize);
        }

        // 2. Process Batch Concurrently
        CompletableFuture<Location> resultFuture = new CompletableFuture<>();
        // Only the first of a winning evaluation, the last miss of the batch, or the timeout flips
        // this flag; each of them checks it with compareAndSet, so resultFuture is completed by
        // one path only.
        AtomicBoolean resolved = new AtomicBoolean(false);
        // Counts evaluations that have not yet missed; only misses decrement it, so it reaches 0
        // only when every coordinate in the batch failed.
        AtomicInteger pending = new AtomicInteger(batchCoords.size());
        
        // Paper: generate = true creates the chunk if missing, generate = false returns null if missing
        boolean gen = allowGenerate || !onlyGenerated;

        // Timeout safety for the whole batch
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
             // Fires after 60 ticks (3 seconds at 20 ticks per second) and is never cancelled;
             // after a win or an exhausted batch the compareAndSet fails and it does nothing. The
             // next round's outcome, a location or null, completes this round's future, and an
             // exception from that round is passed on as null.
             if (resolved.compareAndSet(false, true)) {
                 // Timed out waiting for batch, try next round
                 attemptBatchSearch(world, centerX, centerZ, minDist, maxDist, rangeX, rangeZ, respectBorder, allowWater, minY, maxY, remainingRounds - 1, batchSize)
                    .whenComplete((nextLoc, nextEx) -> resultFuture.complete(nextLoc));
             }
        }, 60L); // 3 second timeout for the batch

        for (int[] coords : batchCoords) {
            final int targetX = coords[0];
            final int targetZ = coords[1];
            // Chunk coordinates of the target block, found by the same shift as above.
            final int cx = targetX >> 4;
            final int cz = targetZ >> 4;
            
            // If the chunk load fails, whenComplete gets a null chunk; the evaluation then counts
            // that slot as a miss.
            loadChunkUniversal(world, cx, cz, gen).whenComplete((chunk, ex) -> {
                // Late chunks that finish after the batch is settled return here without touching
                // pending, which no longer matters once the batch is resolved.
                if (resolved.get()) return; // Already found one, or batch resolved
                
                // Run the evaluation on Main Thread to ensure safety with Bukkit API
                Runnable evaluate = () -> {
                    // Checked again because a task scheduled onto the main thread runs later, and
                    // another slot may have won in between.
                    if (resolved.get()) return;

                    Location safe = null;
                    if (chunk != null) {
                         // Any error while testing a column is swallowed and the slot counts as a
                         // miss; it is logged only when debug.rtp is enabled.
                         try {
                             safe = evaluateChunkColumn(world, chunk, targetX, targetZ, allowWater, minY, maxY);
                         } catch (Throwable t) {
                             if (plugin.getConfig().getBoolean("debug.rtp", false)) {
                                 plugin.getLogger().warning("[Debug-RTP] Error evaluating chunk (" + cx + "," + cz + "): " + t.getMessage());
                             }
                         }
                    }
                    
                    if (safe != null) {
                        // Found a winner!
                        if (resolved.compareAndSet(false, true)) {
                            resultFuture.complete(safe);
                        }
                    } else {
                        // No winner yet. Check if batch is finished.
                        if (pending.decrementAndGet() == 0) {
                             if (resolved.compareAndSet(false, true)) {
                                 // Batch exhausted without success, go next round
                                 attemptBatchSearch(world, centerX, centerZ, minDist, maxDist, rangeX, rangeZ, respectBorder, allowWater, minY, maxY, remainingRounds - 1, batchSize)
                                    .whenComplete((nextLoc, nextEx) -> resultFuture.complete(nextLoc));
                             }
                        }
                    }
                };
                
                // The callback runs on whichever thread completed the chunk future; block and
                // world reads are moved onto the main thread.
                if (Bukkit.isPrimaryThread()) {
                    evaluate.run();
                } else {
                    Bukkit.getScheduler().runTask(plugin, evaluate);
                }
            });
        }
        
        return resultFuture;
    }

    /**
     * Asks the server for the chunk asynchronously, generating it only when asked. If that call
     * throws any Throwable, including a linkage error, it loads the chunk synchronously on the
     * main thread instead.
     */
    private CompletableFuture<Chunk> loadChunkUniversal(World world, int cx, int cz, boolean generate) {
        try {
            return world.getChunkAtAsync(cx, cz, generate);
        } catch (Throwable t) {
            CompletableFuture<Chunk> fallback = new CompletableFuture<>();
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    // Without generation, only chunks that already exist are loaded; otherwise,
                    // and on any error, the fallback completes with null rather than failing.
                    if (generate || world.isChunkGenerated(cx, cz)) {
                        fallback.complete(world.getChunkAt(cx, cz));
                    } else {
                        fallback.complete(null);
                    }
                } catch (Throwable inner) {
                    fallback.complete(null);
                }
            });
            return fallback;
        }
    }

    private int[] pickRandomCoords(World world,
                                   int centerX,
                                   int centerZ,
                                   int minDist,
                                   int maxDist,
                                   int rangeX,
                                   int rangeZ,
                                   boolean respectBorder) {
        // A range of 0 or less falls back to maxDist on that axis.
        int rx = rangeX > 0 ? rangeX : maxDist;
        int rz = rangeZ > 0 ? rangeZ : maxDist;
        
        // Use circular distance if range is equal, or bounding box if range differs
        int safeMin = Math.max(0, minDist);
        // Keeps the ring at least 10 blocks wide: with minDist 500 and both ranges 300, safeMax
        // becomes 510 and picked radii lie between 500 and 510.
        int safeMax = Math.max(safeMin + 10, Math.max(rx, rz)); // Ensure range has width
        
        int x, z;
        
        // The rectangle is used only when both ranges are positive and differ; every other case
        // uses the ring.
        if (rangeX > 0 && rangeZ > 0 && rangeX != rangeZ) {
            // Rectangular bounds (independent X/Z)
            int tries = 0;
            do {
                // nextInt(-rx, rx + 1) covers -rx..rx inclusive. The loop retries up to 10 times
                // while the point lies inside the minimum radius, using long products so squared
                // distances cannot overflow; after the 10th try the last point is kept, even if it
                // is too close.
                x = centerX + ThreadLocalRandom.current().nextInt(-rx, rx + 1);
                z = centerZ + ThreadLocalRandom.current().nextInt(-rz, rz + 1);
            } while (++tries < 10 && safeMin > 0 && ((long)(x - centerX) * (x - centerX) + (long)(z - centerZ) * (z - centerZ)) < ((long)safeMin * safeMin));
        } else {
            // Circular bounds (Best for "Ring" random)
            double angle = ThreadLocalRandom.current().nextDouble() * 2 * Math.PI;
            // The radius is drawn uniformly between safeMin and safeMax, not uniformly by area, so
            // per block the inner edge of the ring is picked more often than the outer edge.
            double dist = safeMin + ThreadLocalRandom.current().nextDouble() * (safeMax - safeMin);
            x = centerX + (int) Math.round(Math.cos(angle) * dist);
            z = centerZ + (int) Math.round(Math.sin(angle) * dist);
        }

        if (respectBorder) {
            WorldBorder border = world.getWorldBorder();
            Location borderCenter = border.getCenter();
            // Keeps points 8 blocks inside the border. For a border of size 48 or less, halfSize
            // is 16 or less and no clamping is done.
            double halfSize = border.getSize() / 2.0 - 8.0;
            if (halfSize > 16.0) {
                double minBX = borderCenter.getX() - halfSize;
                double maxBX = borderCenter.getX() + halfSize;
                double minBZ = borderCenter.getZ() - halfSize;
                double maxBZ = borderCenter.getZ() + halfSize;
                // Clamps each axis separately into the inset square; the int cast truncates toward
                // zero.
                x = (int) Math.max(minBX, Math.min(maxBX, x));
                z = (int) Math.max(minBZ, Math.min(maxBZ, z));
            }
        }
        
        return new int[]{x, z};
    }

    private Location evaluateChunkColumn(World world,
                                         Chunk chunk,
                                         int x,
                                         int z,
                                         boolean allowWater,
                                         int minY,
                                         int maxY) {
        // Masking with 15 gives the position inside the chunk, also for negatives: block -1 is
        // local 15.
        int localX = x & 15;
        int localZ = z & 15;

        Location candidate;
        if (world.getEnvironment() == World.Environment.NETHER) {
            candidate = findNetherSafeY(world, chunk, localX, localZ, allowWater, minY, maxY);
        } else if (world.getEnvironment() == World.Environment.THE_END) {
            candidate = findEndSafeY(world, chunk, localX, localZ, minY, maxY);
        } else {
            candidate = findOverworldSafeY(world, chunk, localX, localZ, allowWater, minY, maxY);
        }

        if (candidate == null) {
            return null;
        }

        // Checked only after a safe spot is found; a blocked spot rejects the whole chunk without
        // trying its other sample columns.
        if (plugin.getWorldGuardHook().isLocationBlocked(candidate)) {
            return null;
        }

        return candidate;
    }

    private Location findOverworldSafeY(World world, Chunk chunk, int localX, int localZ, boolean allowWater, int minY, int maxY) {
        int baseX = chunk.getX() << 4;
        int baseZ = chunk.getZ() << 4;
        int worldMax = world.getMaxHeight() - 1;
        int worldMin = world.getMinHeight();

        // Test multiple points in the chunk to avoid single-column anomalies (like tree tops)
        int[][] offsets = { 
            { localX, localZ }, 
            { 4, 4 }, { 12, 4 }, { 4, 12 }, { 12, 12 },
            { 8, 8 } 
        };

        // Tries the target column first, then five fixed columns spread over the chunk; the first
        // safe spot in that order is returned.
        for (int[] off : offsets) {
            int lx = off[0];
            int lz = off[1];
            int wx = baseX + lx;
            int wz = baseZ + lz;

            int highestY = world.getHighestBlockYAt(wx, wz);
            // Skips columns whose highest block is at the world floor or right at the top, which
            // leave no ground or no headroom.
            if (highestY <= worldMin || highestY >= worldMax - 1) continue;

            // Check Highest Y first (most likely spawn point)
            int yLimit = Math.min(highestY, Math.min(maxY, worldMax - 2));
            // yLimit caps the highest block at maxY and at worldMax - 2, leaving room for feet and
            // head. If yLimit is below minY, the surface check is skipped, and the deep scan below
            // does not run either, because scanEnd is at least minY.
            if (yLimit > worldMin && yLimit >= minY) {
                // Quick check of immediate surface
                Block topGround = chunk.getBlock(lx, yLimit, lz);
                // If top is leaves/log, deep scan immediately
                if (!isTreeFoliage(topGround.getType())) {
                     Block feet = chunk.getBlock(lx, yLimit + 1, lz);
                     Block head = chunk.getBlock(lx, yLimit + 2, lz);
                     if (isSafeSpot(topGround, feet, head, allowWater)) {
                          return new Location(world, wx + 0.5, yLimit + 1.0, wz + 0.5);
                     }
                }
            }

            // Scan downwards in this column, up to 25 blocks deep
            int scanEnd = Math.max(Math.max(worldMin + 2, minY), yLimit - 25);
            // Looks at most 25 blocks below yLimit, never below worldMin + 2 or minY. Example with
            // a world floor of -64: yLimit 70 and minY 60 give scanEnd 60, so Y 69 down to 60 is
            // scanned.
            for (int y = yLimit - 1; y >= scanEnd; y--) {
                if (y + 2 > worldMax) continue;
                
                Block ground = chunk.getBlock(lx, y, lz);
                if (isTreeFoliage(ground.getType())) continue; // Skip leaves/wood during deep scan

                Block feet = chunk.getBlock(lx, y + 1, lz);
                Block head = chunk.getBlock(lx, y + 2, lz);

                if (isSafeSpot(ground, feet, head, allowWater)) {
                    return new Location(world, wx + 0.5, y + 1.0, wz + 0.5);
                }
            }
        }
        return null; // Give up this chunk
    }

    private Location findNetherSafeY(World world, Chunk chunk, int localX, int localZ, boolean allowWater, int minY, int maxY) {
        // The Nether search ignores the heightmap and scans a fixed window from the top down. With
        // a world floor of 0, a height of 256 and minY/maxY of -64/320, the window is Y 118 down
        // to 32.
        int low = Math.max(world.getMinHeight() + 2, Math.max(32, minY));
        int high = Math.min(Math.min(118, world.getMaxHeight() - 3), maxY);
        
        int baseX = chunk.getX() << 4;
        int baseZ = chunk.getZ() << 4;

        int[][] offsets = {
            { localX, localZ },
            { 4, 4 }, { 12, 4 }, { 4, 12 }, { 12, 12 }, { 8, 8 }
        };

        for (int[] off : offsets) {
            int lx = off[0];
            int lz = off[1];
            // The first safe Y from the top is returned, so the highest safe spot in the window
            // wins for each column.
            for (int y = high; y >= low; y--) {
                 Block ground = chunk.getBlock(lx, y, lz);
                 // Skip tree blocks
                 if (isTreeFoliage(ground.getType())) continue;

                 Block feet = chunk.getBlock(lx, y + 1, lz);
                 Block head = chunk.getBlock(lx, y + 2, lz);

                if (isSafeSpot(ground, feet, head, allowWater)) {
                    return new Location(world, baseX + lx + 0.5, y + 1.0, baseZ + lz + 0.5);
                }
            }
        }
        return null;
    }

    private Location findEndSafeY(World world, Chunk chunk, int localX, int localZ, int minY, int maxY) {
         int baseX = chunk.getX() << 4;
         int baseZ = chunk.getZ() << 4;
         
         int[][] points = {
             { localX, localZ },
             { 2, 2 }, { 6, 6 }, { 10, 10 }, { 14, 14 },
             { 2, 14 }, { 14, 2 }, { 8, 8 }
         };
         
         for(int[] p : points) {
             int lx = p[0];
             int lz = p[1];
             int wx = baseX + lx;
             int wz = baseZ + lz;
             
             int highestY = world.getHighestBlockYAt(wx, wz);
             // Only the topmost block of each sample point is checked, and only within minY..maxY;
             // there is no downward scan. Water ground is never accepted here.
             if (highestY > world.getMinHeight() && highestY < world.getMaxHeight() - 2 && highestY >= minY && highestY <= maxY) {
                  Block ground = chunk.getBlock(lx, highestY, lz);
                  // Any solid block passes this test, not only the two named ones; isSafeSpot then
                  // applies the full ground, feet and head rules.
                  if (ground.getType() == Material.END_STONE || ground.getType() == Material.PURPUR_BLOCK || ground.getType().isSolid()) {
                      Block feet = chunk.getBlock(lx, highestY + 1, lz);
                      Block head = chunk.getBlock(lx, highestY + 2, lz);
                      if (isSafeSpot(ground, feet, head, false)) {
                          return new Location(world, wx + 0.5, highestY + 1.0, wz + 0.5);
                      }
                  }
             }
         }
         return null;
    }

    /**
     * Decides whether a player fits with feet in the feet block and head in the head block while
     * standing on the ground block; the Y search methods use it to accept or reject each spot they
     * find.
     */
    public boolean isSafeSpot(Block ground, Block feet, Block head, boolean allowWater) {
        Material groundType = ground.getType();
        Material feetType = feet.getType();
        Material headType = head.getType();

        if (isTreeFoliage(groundType)) return false;

        // 1. Ground must be solid (or water if allowed)
        if (groundType.isAir() || !groundType.isSolid()) {
            // Non-solid ground, air included, passes only when it is water and allowWater is set.
            if (!allowWater || groundType != Material.WATER) return false;
        }

        // 2. Feet and Head must be passable/air
        if (!feet.isPassable() || feetType.isSolid()) return false;
        if (!head.isPassable() || headType.isSolid()) return false;

        // 3. Excludes
        if (DANGEROUS_BLOCKS.contains(groundType)) return false;
        if (DANGEROUS_BLOCKS.contains(feetType)) return false; 
        if (DANGEROUS_BLOCKS.contains(headType)) return false;
        
        // 4. Specifics
        if (!allowWater && (groundType == Material.WATER || feetType == Material.WATER || headType == Material.WATER)) return false;
        if (groundType == Material.BEDROCK) return false;
        
        return true;
    }

    public boolean isTreeFoliage(Material mat) {
        if (mat == null) return false;
        // Matches by name so every wood and fungus variant counts, such as OAK_LEAVES,
        // STRIPPED_BIRCH_WOOD and CRIMSON_STEM; a null material counts as not foliage.
        String name = mat.name().toUpperCase(Locale.ROOT);
        return name.endsWith("_LEAVES") || 
               name.endsWith("_LOG") || 
               name.endsWith("_WOOD") || 
               name.endsWith("_STEM") || 
               name.endsWith("_HYPHAE") ||
               name.contains("MUSHROOM_BLOCK") ||
               name.contains("MUSHROOM_STEM") ||
               mat == Material.BAMBOO || mat == Material.BAMBOO_BLOCK;
    }

    /**
     * Lifts a safe spot for an air drop. It starts dropHeight blocks above the ground spot, capped
     * at world height - 3, and scans down for the first Y where feet and head are both passable.
     * Example: a spot at Y 64 with dropHeight 50 scans Y 114 down to 67. If no such Y exists, or
     * the world is null, the spot is returned unchanged; otherwise the result keeps the X, Z, yaw
     * and pitch and sits 0.1 above the block.
     */
    public Location computeAirDropLocation(Location safeGround, int dropHeight) {
        World world = safeGround.getWorld();
        if (world == null) return safeGround;

        int targetY = Math.min(world.getMaxHeight() - 3, safeGround.getBlockY() + dropHeight);
        // The loop stops above groundY + 2, so the lowest height it can choose is three blocks
        // above the spot.
        for (int y = targetY; y > safeGround.getBlockY() + 2; y--) {
             Block feet = world.getBlockAt(safeGround.getBlockX(), y, safeGround.getBlockZ());
             Block head = world.getBlockAt(safeGround.getBlockX(), y + 1, safeGround.getBlockZ());
             if (feet.isPassable() && head.isPassable()) {
                 return new Location(world, safeGround.getX(), y + 0.1, safeGround.getZ(), safeGround.getYaw(), safeGround.getPitch());
             }
        }
        return safeGround;
    }
}
