// Stand-in for the Paper API (org.bukkit.enchantments.Enchantment), with the 1.20 field names.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Enchantment implements Keyed {
    public static final Enchantment DURABILITY = new Enchantment("DURABILITY", "unbreaking");
    public static final Enchantment DAMAGE_ALL = new Enchantment("DAMAGE_ALL", "sharpness");
    public static final Enchantment PROTECTION_ENVIRONMENTAL = new Enchantment("PROTECTION_ENVIRONMENTAL", "protection");
    public static final Enchantment ARROW_INFINITE = new Enchantment("ARROW_INFINITE", "infinity");

    /**
     * values() holds only these four, and getByName gives null for any other name, where the
     * server lists every registered enchantment.
     */
    private static final Enchantment[] VALUES = {DURABILITY, DAMAGE_ALL, PROTECTION_ENVIRONMENTAL, ARROW_INFINITE};

    private final String name;
    private final NamespacedKey key;

    private Enchantment(String name, String key) {
        this.name = name;
        this.key = NamespacedKey.minecraft(key);
    }

    public static Enchantment[] values() { return VALUES.clone(); }

    public static Enchantment getByName(String name) {
        for (Enchantment e : VALUES) {
            if (e.name.equals(name)) return e;
        }
        return null;
    }

    public String getName() { return name; }

    @Override
    public NamespacedKey getKey() { return key; }
}
