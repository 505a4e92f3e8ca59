// Stand-in for the Paper API (org.bukkit.potion.PotionEffect).
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;

    /**
     * Amplifier, ambient, particles and icon are dropped here; Paper keeps them on the effect.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
}
