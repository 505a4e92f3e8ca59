// Stand-in for the Paper API (org.bukkit.Registry): the sound and enchantment registries.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> {
    Registry<Sound> SOUNDS = key -> find(Sound.values(), key);
    Registry<Enchantment> ENCHANTMENT = key -> find(Enchantment.values(), key);

    T get(NamespacedKey key);

    private static <T extends Keyed> T find(T[] values, NamespacedKey key) {
        for (T t : values) {
            if (t.getKey().equals(key)) return t;
        }
        return null;
    }
}
