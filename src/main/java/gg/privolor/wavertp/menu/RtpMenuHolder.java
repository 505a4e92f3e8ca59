/*
 * Marks an inventory as one of these menus and keeps the menu id plus, for each slot, the action
 * string and sound name recorded while building it.
 */
package gg.privolor.wavertp.menu;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class RtpMenuHolder implements InventoryHolder {

    private final String menuId;
    private final Map<Integer, String> slotActions = new HashMap<>();
    private final Map<Integer, String> slotSounds = new HashMap<>();
    private Inventory inventory;

    public RtpMenuHolder(String menuId) {
        this.menuId = menuId;
    }

    public String getMenuId() {
        return menuId;
    }

    /**
     * A null action or sound leaves any existing entry for that slot unchanged.
     */
    public void setAction(int slot, String action, String sound) {
        if (action != null) {
            slotActions.put(slot, action);
        }
        if (sound != null) {
            slotSounds.put(slot, sound);
        }
    }

    public String getAction(int slot) {
        return slotActions.get(slot);
    }

    public String getSound(int slot) {
        return slotSounds.get(slot);
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        // Returns null until setInventory has been called.
        return inventory;
    }
}
