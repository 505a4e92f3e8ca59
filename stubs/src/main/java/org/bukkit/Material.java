// Stand-in for the Paper API (org.bukkit.Material): the blocks of the stand-in terrain and the items the plug-in uses.
package org.bukkit;

import java.util.Locale;

public enum Material {
    // blocks: solid, passable
    AIR(false, true), CAVE_AIR(false, true), VOID_AIR(false, true),
    STONE(true, false), DIRT(true, false), GRASS_BLOCK(true, false), BEDROCK(true, false), SAND(true, false),
    WATER(false, true), LAVA(false, true), NETHERRACK(true, false), END_STONE(true, false), PURPUR_BLOCK(true, false),
    OBSIDIAN(true, false), FIRE(false, true), SOUL_FIRE(false, true), MAGMA_BLOCK(true, false), CACTUS(true, false),
    SWEET_BERRY_BUSH(false, true), POWDER_SNOW(false, true), COBWEB(false, true), CAMPFIRE(true, false),
    SOUL_CAMPFIRE(true, false), WITHER_ROSE(false, true), POINTED_DRIPSTONE(true, false), BAMBOO(true, false),
    BAMBOO_BLOCK(true, false), OAK_LOG(true, false), OAK_LEAVES(true, false), GLASS(true, false),
    GRAY_STAINED_GLASS_PANE(true, false), BLACK_STAINED_GLASS_PANE(true, false), LIGHT_BLUE_STAINED_GLASS_PANE(true, false),
    PLAYER_HEAD(true, false), CHEST(true, false), BEACON(true, false),
    // items
    IRON_AXE, GOLDEN_AXE, COMPASS, CLOCK, BARRIER, BOOK, MAP, ENDER_PEARL, ENDER_EYE, PAPER, ARROW, NAME_TAG,
    EMERALD, CAKE, LIME_DYE, RED_DYE, TOTEM_OF_UNDYING, FEATHER;

    private final boolean solid;
    private final boolean passable;

    Material() {
        this.solid = false;
        this.passable = true;
    }

    Material(boolean solid, boolean passable) {
        this.solid = solid;
        this.passable = passable;
    }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isSolid() { return solid; }

    /** Stand-in only: what Block.isPassable reads. */
    public boolean isPassableBlock() { return passable; }

    public static Material matchMaterial(String name) {
        // Paper strips the prefix only in lower case and removes non-word characters, but does not
        // trim; this stub trims and strips the prefix in any case.
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        n = n.replaceAll("\\s+", "_");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
