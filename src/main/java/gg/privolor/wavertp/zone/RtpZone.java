/*
 * Holds the settings of one random-teleport zone: its cuboid bounds, priority, enabled flag,
 * distance range, cost, cooldown, allowed teleport types, permission and display strings. Every
 * field is final and set once in the constructor, then only read through getters, so changing a
 * zone's settings means building a new RtpZone.
 */
package gg.privolor.wavertp.zone;

import gg.privolor.wavertp.rtp.RtpType;
import gg.privolor.wavertp.util.CuboidRegion;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public final class RtpZone {

    /**
     * Always lowercase, matching the ZoneManager map key so name lookups there can ignore case.
     */
    private final String name;
    private final String displayName;
    private final boolean enabled;
    /**
     * Higher values win when several enabled zones contain the same location, as
     * ZoneManager.findZoneAt selects the maximum.
     */
    private final int priority;
    private final CuboidRegion bounds;
    private final int minDistance;
    private final int maxDistance;
    private final double cost;
    private final int cooldownSeconds;
    /**
     * Never null: a null argument becomes an empty immutable set, while a non-null set is kept by
     * reference, so later changes to it by the caller stay visible here.
     */
    private final Set<RtpType> allowedTypes;
    private final String permission;
    private final String particle;
    private final String animation;
    private final String menuTitle;

    public RtpZone(String name, String displayName, boolean enabled, int priority,
                   CuboidRegion bounds, int minDistance, int maxDistance, double cost,
                   int cooldownSeconds, Set<RtpType> allowedTypes,
                   String permission, String particle, String animation, String menuTitle) {
        // Lowercasing throws NullPointerException on a null name, so a name is required;
        // displayName keeps the caller's casing.
        this.name = name.toLowerCase(Locale.ROOT);
        this.displayName = displayName;
        this.enabled = enabled;
        this.priority = priority;
        this.bounds = bounds;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.cost = cost;
        this.cooldownSeconds = cooldownSeconds;
        this.allowedTypes = allowedTypes != null ? allowedTypes : Collections.emptySet();
        this.permission = permission;
        this.particle = particle;
        this.animation = animation;
        this.menuTitle = menuTitle;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPriority() {
        return priority;
    }

    public CuboidRegion getBounds() {
        return bounds;
    }

    public int getMinDistance() {
        return minDistance;
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public double getCost() {
        return cost;
    }

    public int getCooldownSeconds() {
        return cooldownSeconds;
    }

    /**
     * Returns the same stored seconds as getCooldownSeconds.
     */
    public int getCooldown() {
        return cooldownSeconds;
    }

    public Set<RtpType> getAllowedTypes() {
        return allowedTypes;
    }

    public String getPermission() {
        return permission;
    }

    public String getParticle() {
        return particle;
    }

    public String getAnimation() {
        return animation;
    }

    public String getMenuTitle() {
        return menuTitle;
    }
}
