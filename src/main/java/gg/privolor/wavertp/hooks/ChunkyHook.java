/*
 * Decides whether a teleport target chunk passes the pregenerated-only rule. setup records whether
 * Chunky is installed and tries to resolve its API object by reflection. isChunkyEnabled combines
 * that presence with three config flags, and isChunkGenerated uses it to accept or reject a chunk
 * without generating it.
 */
package gg.privolor.wavertp.hooks;

import gg.privolor.wavertp.WaveRTP;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Checks whether chunks are already generated when Chunky-based checks are enabled.
 */
public final class ChunkyHook {

    private final WaveRTP plugin;
    private boolean chunkyAvailable;
    private Object chunkyApi;
    private Method isGeneratedMethod;

    public ChunkyHook(WaveRTP plugin) {
        this.plugin = plugin;
        setup();
    }

    public void setup() {
        this.chunkyAvailable = Bukkit.getPluginManager().getPlugin("Chunky") != null;
        this.chunkyApi = null;
        this.isGeneratedMethod = null;

        if (!chunkyAvailable) {
            return;
        }

        // Reflection avoids a compile-time dependency on Chunky. Any failure, including a missing
        // class, is caught and only logged at info level, leaving chunkyApi null.
        try {
            Class<?> providerClass = Class.forName("org.popcraft.chunky.ChunkyProvider");
            Method getMethod = providerClass.getMethod("get");
            this.chunkyApi = getMethod.invoke(null);
            if (chunkyApi != null) {
                plugin.getLogger().info("Hooked into Chunky API for pregenerated chunk checks.");
            }
        } catch (Throwable t) {
            // Chunky is present but its API could not be resolved.
            plugin.getLogger().info("Chunky plugin detected. Using Chunky/Paper pregeneration verification.");
        }
    }

    /**
     * force-check runs the check without Chunky. With Chunky missing and force-check false, this
     * returns false whatever the other flags say.
     */
    public boolean isChunkyEnabled() {
        return (chunkyAvailable || plugin.getConfig().getBoolean("chunky.force-check", false))
                && plugin.getConfig().getBoolean("chunky.enabled", true)
                && plugin.getConfig().getBoolean("chunky.only-generated-chunks", true);
    }

    public boolean isChunkGenerated(World world, int chunkX, int chunkZ) {
        // When the check is off, every chunk passes.
        if (!isChunkyEnabled()) {
            return true;
        }
        if (world == null) {
            return false;
        }

        // Loaded chunks count as generated; otherwise ask the world without generating the chunk.
        try {
            if (world.isChunkLoaded(chunkX, chunkZ)) {
                return true;
            }
            return world.isChunkGenerated(chunkX, chunkZ);
        } catch (Throwable ignored) {
            // A failing world query counts as generated, so errors never block a teleport.
            return true;
        }
    }
}
