// Stand-in for the Paper API (org.bukkit.inventory.meta.ItemMeta).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private int customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public List<Component> lore() { return lore; }
    public void lore(List<Component> lore) { this.lore = lore != null ? new ArrayList<>(lore) : null; }
    public void setCustomModelData(Integer data) { this.customModelData = data != null ? data : 0; }

    /**
     * ignoreLevelRestriction is ignored here, and re-adding at a new level returns false. The
     * server refuses an out-of-range level without the flag and returns true whenever the level
     * changes.
     */
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return enchants.put(ench, level) == null;
    }

    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
