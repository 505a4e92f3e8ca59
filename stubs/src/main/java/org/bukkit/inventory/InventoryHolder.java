// Stand-in for the Paper API (org.bukkit.inventory.InventoryHolder).
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

public interface InventoryHolder {
    @NotNull Inventory getInventory();
}
