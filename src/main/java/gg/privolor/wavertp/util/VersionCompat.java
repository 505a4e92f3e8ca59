/*
 * Turns configuration strings into Bukkit sound and particle constants, returning a
 * caller-supplied fallback instead of throwing when a name is blank or unknown. Sounds are tried
 * first as a minecraft registry key and then as a constant name, so both spellings from one input
 * can resolve.
 */
package gg.privolor.wavertp.util;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.potion.PotionEffectType;

public final class VersionCompat {

    private VersionCompat() {
        // Utility class
    }

    public static Sound parseSound(String name, Sound fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }

        String normalized = name.trim();

        // Registry lookup: underscores become dots in a minecraft: key
        try {
            // For input " ENTITY_PLAYER_LEVELUP ", trimming, lowercasing and swapping underscores
            // gives entity.player.levelup, looked up as minecraft:entity.player.levelup.
            String keyStr = normalized.toLowerCase(Locale.ROOT).replace('_', '.');
            // Input that already has a namespace skips the registry step, because
            // NamespacedKey.minecraft would add its own prefix; it can still match through valueOf
            // below.
            if (!keyStr.contains(":")) {
                NamespacedKey key = NamespacedKey.minecraft(keyStr);
                Sound found = Registry.SOUNDS.get(key);
                if (found != null) {
                    return found;
                }
            }
        } catch (Throwable ignored) {
            // Fall through to the valueOf lookup
        }

        // Constant-name lookup through reflection
        try {
            // Going through reflection means no direct call to Sound.valueOf is compiled in; an
            // unknown name throws inside invoke and is caught below, leading to the fallback.
            Method valueOf = Sound.class.getMethod("valueOf", String.class);
            Object result = valueOf.invoke(null, normalized.toUpperCase(Locale.ROOT));
            if (result instanceof Sound sound) {
                return sound;
            }
        } catch (Throwable ignored) {
            // Unknown name or valueOf unavailable
        }

        return fallback;
    }

    public static Particle parseParticle(String name, Particle fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }

        try {
            // Only IllegalArgumentException is caught, so an unknown name yields the fallback; "
            // cloud " is trimmed and uppercased to CLOUD before matching.
            return Particle.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    public static PotionEffectType slowFalling() {
        return PotionEffectType.SLOW_FALLING;
    }
}
