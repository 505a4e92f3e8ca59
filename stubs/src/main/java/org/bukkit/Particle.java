// Stand-in for the Paper API (org.bukkit.Particle), with the 1.20 names.
package org.bukkit;

public enum Particle {
    CLOUD, FLAME, SOUL_FIRE_FLAME, PORTAL, REVERSE_PORTAL, END_ROD, VILLAGER_HAPPY, REDSTONE(DustOptions.class), LAVA,
    DRAGON_BREATH, ENCHANTMENT_TABLE, SPELL_WITCH, TOTEM, FIREWORKS_SPARK, SMOKE_NORMAL, EXPLOSION_NORMAL,
    SNOWFLAKE, CRIT, WAX_ON, GLOW, ELECTRIC_SPARK, SONIC_BOOM, SCULK_SOUL, CHERRY_LEAVES;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() { return dataType; }

    public static class DustOptions {
        /**
         * Color and size are dropped here, whereas Paper's DustOptions keeps them and has getters
         * for them.
         */
        public DustOptions(Color color, float size) {
        }
    }
}
