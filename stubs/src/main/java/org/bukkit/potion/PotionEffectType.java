// Stand-in for the Paper API (org.bukkit.potion.PotionEffectType).
package org.bukkit.potion;

public final class PotionEffectType {
    /**
     * Only this one type exists here, unlike Paper's full set.
     */
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("SLOW_FALLING");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
