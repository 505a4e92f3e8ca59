// Stand-in for the Paper API (org.bukkit.event.entity.EntityDamageEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageEvent extends CancellableEvent {
    public enum DamageCause {
        CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING,
        BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, MAGIC, STARVATION, POISON, WITHER, FALLING_BLOCK, FLY_INTO_WALL,
        HOT_FLOOR, CRAMMING, FREEZE, CUSTOM
    }

    private final Entity entity;
    private final DamageCause cause;

    /**
     * The damage argument is dropped, where the server's event keeps it for getDamage.
     */
    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
}
