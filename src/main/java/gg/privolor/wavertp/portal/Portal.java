/*
 * Holds one immutable portal definition: its lowercased name and type, the cuboid it occupies, the
 * world it sends players to, how it is activated, its cost, cooldown and particle name. The
 * constructor normalises the text inputs and fills defaults for missing ones, so a loader or
 * editor can pass raw or null values and still get a complete object. Changing any setting means
 * building a new instance with the old values copied over.
 */
package gg.privolor.wavertp.portal;

import gg.privolor.wavertp.util.CuboidRegion;

import java.util.Locale;

public final class Portal {
    private final String name;
    private final String portalType;
    private final String targetWorld;
    private final CuboidRegion region;
    private final Activation activation;
    private final double cost;
    private final int cooldownSeconds;
    private final String particleAnimation;

    /**
     * Kinds of player action that can fire a portal; a trigger only runs when its kind equals the
     * portal's configured activation.
     */
    public enum Activation {
        ENTER,
        INTERACT,
        SNEAK
    }

    public Portal(String name, String portalType, String targetWorld, CuboidRegion region, Activation activation,
                  double cost, int cooldownSeconds, String particleAnimation) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.portalType = portalType != null ? portalType.toLowerCase(Locale.ROOT) : "normal";
        this.region = region;
        // A null or blank target falls back by type, e.g. type "nether" gives "world_nether",
        // while a "normal" portal whose region is in world "spawn" targets "spawn".
        this.targetWorld = (targetWorld != null && !targetWorld.isBlank()) ? targetWorld : resolveDefaultTargetWorld(this.portalType, region);
        this.activation = activation != null ? activation : Activation.ENTER;
        this.cost = cost;
        this.cooldownSeconds = cooldownSeconds;
        // Stored upper-cased, so "flame" becomes "FLAME"; null or blank becomes "PORTAL".
        this.particleAnimation = (particleAnimation != null && !particleAnimation.isBlank()) ? particleAnimation.toUpperCase(Locale.ROOT) : "PORTAL";
    }

    // The animationName argument is ignored
    public Portal(String name, String portalType, String targetWorld, CuboidRegion region, Activation activation, 
           double cost, int cooldownSeconds, String animationName, String particleAnimation) {
        this(name, portalType, targetWorld, region, activation, cost, cooldownSeconds, particleAnimation);
    }

    private static String resolveDefaultTargetWorld(String portalType, CuboidRegion region) {
        if ("nether".equalsIgnoreCase(portalType)) {
            return "world_nether";
        }
        if ("end".equalsIgnoreCase(portalType) || "the_end".equalsIgnoreCase(portalType)) {
            return "world_the_end";
        }
        // Any type other than nether or end, including "normal", targets the portal's own world,
        // or "world" when there is no region.
        return (region != null) ? region.getWorldName() : "world";
    }

    public String getName() { return name; }
    public String getPortalType() { return portalType; }
    public String getTargetWorld() { return targetWorld; }
    public CuboidRegion getRegion() { return region; }
    public Activation getActivation() { return activation; }
    public double getCost() { return cost; }
    public int getCooldownSeconds() { return cooldownSeconds; }
    public String getParticle() { return particleAnimation != null ? particleAnimation : "PORTAL"; }
    public String getParticleAnimation() { return getParticle(); }
    /**
     * Returns the fixed string "particle" whatever the portal's settings are.
     */
    public String getAnimationName() { return "particle"; }
}
