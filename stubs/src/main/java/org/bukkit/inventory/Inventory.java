// Stand-in for the Paper API (org.bukkit.inventory.Inventory): a titled row of slots.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : null; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    /** Stand-in only: the title the server shows. */
    public Component title() { return title; }

    /** Puts each item in the first empty slot; what does not fit is returned. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        // Never stacks onto a similar item already held, as the server does; each item takes a
        // whole empty slot.
        HashMap<Integer, ItemStack> left = new HashMap<>();
        outer:
        for (int i = 0; i < add.length; i++) {
            for (int s = 0; s < items.length; s++) {
                if (items[s] == null) {
                    items[s] = add[i];
                    continue outer;
                }
            }
            left.put(i, add[i]);
        }
        return left;
    }
}
