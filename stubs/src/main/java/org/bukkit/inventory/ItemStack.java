// Stand-in for the Paper API (org.bukkit.inventory.ItemStack).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    /**
     * The amount is dropped here, where the server's stack keeps it.
     */
    public ItemStack(Material type, int amount) {
        this.type = type;
    }

    public Material getType() { return type; }
    public boolean hasItemMeta() { return meta != null; }

    /** A copy, as on the server: changes count once set back. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta != null ? meta.clone() : null;
        return true;
    }
}
