// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataContainer): tagged values keyed by NamespacedKey.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        // A value stored under another type gives null here; Paper throws IllegalArgumentException
        // instead.
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }

    /** Stand-in only: what a copied ItemMeta holds. */
    public PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.values.putAll(values);
        return c;
    }
}
