/*
 * Detects an external animation plugin installed under either of two plugin names and gates
 * console-command animations on that detection plus the animation_core config flag. Departure,
 * arrival and wand-selection calls read command templates from config, fill in the player's name
 * and UUID, and run them as the console. getPreTeleportDelayTicks lets callers wait for the
 * departure animation before teleporting. Config is reread on every call, but detection only
 * changes when setup runs again.
 */
package gg.privolor.wavertp.hooks;

import gg.privolor.wavertp.WaveRTP;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class AnimationCoreHook {

    private final WaveRTP plugin;
    private boolean detected;
    private String detectedName;

    public AnimationCoreHook(WaveRTP plugin) {
        this.plugin = plugin;
        setup();
    }

    /**
     * Both fields are reset first so that a repeated call does not keep a stale detection; if both
     * plugins are installed, the first name checked wins.
     */
    public void setup() {
        this.detected = false;
        this.detectedName = null;

        if (Bukkit.getPluginManager().getPlugin("AnimationCore") != null) {
            this.detected = true;
            this.detectedName = "AnimationCore";
        } else if (Bukkit.getPluginManager().getPlugin("AnimationsCore") != null) {
            this.detected = true;
            this.detectedName = "AnimationsCore";
        }

        if (detected) {
            plugin.getLogger().info("Detected " + detectedName + " on server.");
        }
    }

    public boolean isAnimationCoreEnabled() {
        return plugin.getConfig().getBoolean("animation_core", false);
    }

    public boolean isEnabledAndDetected() {
        return isAnimationCoreEnabled() && detected;
    }

    /**
     * This is exactly the negation of isEnabledAndDetected, so built-in effects and external
     * commands are never both selected.
     */
    public boolean shouldUseBuiltinEffects() {
        return !isAnimationCoreEnabled() || !detected;
    }

    /**
     * Returns 0 when no departure command would play. For example, with a departure command set
     * and the delay key absent, it returns 10; a configured -3 is clamped to 0.
     */
    public int getPreTeleportDelayTicks() {
        if (!isEnabledAndDetected()) return 0;
        String departure = plugin.getConfig().getString("animations.animationcore.departure-command", "");
        if (departure == null || departure.isBlank()) {
            return 0;
        }
        return Math.max(0, plugin.getConfig().getInt("animations.animationcore.pre-teleport-delay-ticks", 10));
    }

    public void playDeparture(Player player) {
        if (!isEnabledAndDetected() || player == null || !player.isOnline()) return;
        String cmd = plugin.getConfig().getString("animations.animationcore.departure-command", "");
        dispatchCommand(player, cmd);
    }

    public void playArrival(Player player) {
        if (!isEnabledAndDetected() || player == null || !player.isOnline()) return;
        String cmd = plugin.getConfig().getString("animations.animationcore.arrival-command", "");
        if (cmd == null || cmd.isBlank()) return;

        // A delay of 0 dispatches at once on the calling thread instead of scheduling a task.
        int delay = Math.max(0, plugin.getConfig().getInt("animations.animationcore.post-teleport-delay-ticks", 5));
        if (delay == 0) {
            dispatchCommand(player, cmd);
            return;
        }
        // dispatchCommand checks isOnline again, so a player who logs out during the delay gets no
        // command.
        Bukkit.getScheduler().runTaskLater(plugin, () -> dispatchCommand(player, cmd), delay);
    }

    public void playWandSelection(Player player) {
        if (!isEnabledAndDetected() || player == null || !player.isOnline()) return;
        String cmd = plugin.getConfig().getString("animations.animationcore.wand-select-command", "");
        dispatchCommand(player, cmd);
    }

    /**
     * Placeholders are replaced literally: "anim play %player%" for a player named Steve becomes
     * "anim play Steve". It runs as the console, so the player needs no permission for the
     * command.
     */
    private void dispatchCommand(Player player, String raw) {
        if (raw == null || raw.isBlank() || !player.isOnline()) return;
        String parsed = raw
                .replace("%player%", player.getName())
                .replace("%uuid%", player.getUniqueId().toString());
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
    }
}
