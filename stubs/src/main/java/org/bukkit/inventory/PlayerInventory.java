// Stand-in for the Paper API (org.bukkit.inventory.PlayerInventory): 36 slots, the first nine the hotbar.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, Component.text("Inventory"));
    }

    public void setHeldItemSlot(int slot) { this.heldSlot = slot; }
    public ItemStack getItemInMainHand() { return getItem(heldSlot); }
}
