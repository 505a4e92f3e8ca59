// Stand-in for the Paper API (org.bukkit.entity.HumanEntity).
package org.bukkit.entity;

public interface HumanEntity extends Entity {
    String getName();
}
