// Stand-in for the Paper API (org.bukkit.World): terrain computed from the coordinates, block changes kept.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final Environment environment;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Pos, Material> changed = new HashMap<>();
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    private final WorldBorder border = new WorldBorder();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        this.minHeight = environment == Environment.NORMAL ? -64 : 0;
        this.maxHeight = environment == Environment.NORMAL ? 320 : 256;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public int getMinHeight() { return minHeight; }
    public int getMaxHeight() { return maxHeight; }
    public WorldBorder getWorldBorder() { return border; }

    /** The same for every run: a hash of the column or chunk picks water, lava and islands. */
    private static int hash(int a, int b) {
        int h = a * 73856093 ^ b * 19349663;
        h ^= h >>> 13;
        return (h * 0x5bd1e995) >>> 1;
    }

    private Material generate(int x, int y, int z) {
        switch (environment) {
            case NETHER -> {
                if (y == 0 || y == 127) return Material.BEDROCK;
                if (y > 127 || (y >= 40 && y < 60)) return Material.AIR;
                if (y == 39 && hash(x >> 4, z >> 4) % 3 == 1) return Material.LAVA;
                return Material.NETHERRACK;
            }
            case THE_END -> {
                boolean island = (x >> 4 == 0 && z >> 4 == 0) || hash(x >> 4, z >> 4) % 4 != 0;
                return island && y >= 50 && y <= 60 ? Material.END_STONE : Material.AIR;
            }
            default -> {
                if (y == minHeight) return Material.BEDROCK;
                if (y < 61) return Material.STONE;
                if (y < 63) return Material.DIRT;
                if (y == 63) return hash(x, z) % 8 == 3 ? Material.WATER : Material.GRASS_BLOCK;
                return Material.AIR;
            }
        }
    }

    public synchronized Material getType(int x, int y, int z) {
        if (y < minHeight || y >= maxHeight) return Material.VOID_AIR;
        Material m = changed.get(new Pos(x, y, z));
        return m != null ? m : generate(x, y, z);
    }

    public synchronized void setType(int x, int y, int z, Material type) {
        changed.put(new Pos(x, y, z), type);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = maxHeight - 1; y > minHeight; y--) {
            if (!getType(x, y, z).isAir()) return y;
        }
        return minHeight;
    }

    private static long chunkKey(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xffffffffL); }

    public Chunk getChunkAt(int cx, int cz) {
        loadedChunks.add(chunkKey(cx, cz));
        return new Chunk(this, cx, cz);
    }

    /** Chunks load at once here, so the future is already complete; null for a missing chunk not to be generated. */
    public CompletableFuture<Chunk> getChunkAtAsync(int cx, int cz, boolean generate) {
        if (!generate && !isChunkGenerated(cx, cz)) return CompletableFuture.completedFuture(null);
        return CompletableFuture.completedFuture(getChunkAt(cx, cz));
    }

    /** A chunk counts as generated once it has been loaded. */
    public boolean isChunkGenerated(int cx, int cz) { return loadedChunks.contains(chunkKey(cx, cz)); }

    /**
     * Nothing unloads a chunk here, so every chunk ever fetched stays loaded, whereas Paper
     * unloads chunks.
     */
    public boolean isChunkLoaded(int cx, int cz) { return isChunkGenerated(cx, cz); }

    public Chunk[] getLoadedChunks() {
        List<Chunk> list = new ArrayList<>();
        for (long key : loadedChunks) list.add(new Chunk(this, (int) (key >> 32), (int) key));
        return list.toArray(new Chunk[0]);
    }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld() == this) list.add(p);
        }
        return list;
    }

    public void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz, double extra) {
        spawnParticle(particle, loc.getX(), loc.getY(), loc.getZ(), count, ox, oy, oz, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz, double extra, T data) {
        spawnParticle(particle, loc.getX(), loc.getY(), loc.getZ(), count, ox, oy, oz, extra, data);
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz, double extra) {
        spawnParticle(particle, x, y, z, count, ox, oy, oz, extra, null);
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, T data) {
        spawnParticle(particle, x, y, z, count, 0, 0, 0, 1, data);
    }

    /** Like the server, a particle that takes data refuses to spawn without it. */
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz, double extra, T data) {
        if (particle.getDataType() != Void.class && (data == null || !particle.getDataType().isInstance(data))) {
            throw new IllegalArgumentException("Particle " + particle + " needs data of type " + particle.getDataType().getSimpleName());
        }
        // Nothing reaches any player here; the server only adds the count, raised to at least 1,
        // to the tally that printEffects reports.
        Bukkit.getServer().countParticle(particle, count);
    }

    public void playSound(Location loc, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored, and the sound is only recorded for printEffects,
        // whereas Paper plays it to nearby players.
        Bukkit.getServer().countSound(sound);
    }
}
