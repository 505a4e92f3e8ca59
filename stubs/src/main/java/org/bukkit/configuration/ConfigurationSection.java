// Stand-in for the Paper API (org.bukkit.configuration.ConfigurationSection): a section of nested values with
// dotted paths; getters without a default fall back to the root's defaults, as on the server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /** The root's defaults; only a FileConfiguration has them. */
    protected ConfigurationSection getDefaultsRoot() {
        return root != this ? root.getDefaultsRoot() : null;
    }

    private Object getDefault(String p) {
        ConfigurationSection defs = root.getDefaultsRoot();
        return defs == null ? null : defs.get(path.isEmpty() ? p : path + "." + p, null);
    }

    public Object get(String p) {
        return get(p, getDefault(p));
    }

    /**
     * An empty path gives the default here, whereas the server returns the section itself.
     */
    public Object get(String p, Object def) {
        ConfigurationSection sec = this;
        String[] parts = p.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = sec.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection s)) return def;
            sec = s;
        }
        Object v = sec.map.get(parts[parts.length - 1]);
        return v != null ? v : def;
    }

    public void set(String p, Object value) {
        ConfigurationSection sec = this;
        String[] parts = p.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = sec.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = sec.newChild(parts[i]);
                sec.map.put(parts[i], next);
            }
            sec = (ConfigurationSection) next;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            sec.map.remove(last);
        } else if (value instanceof ConfigurationSection other) {
            sec.map.put(last, sec.copyOf(last, other.map));
        } else if (value instanceof Map<?, ?> m) {
            sec.map.put(last, sec.copyOf(last, m));
        } else {
            sec.map.put(last, value);
        }
    }

    private ConfigurationSection newChild(String key) {
        return new ConfigurationSection(root, path.isEmpty() ? key : path + "." + key);
    }

    private ConfigurationSection copyOf(String key, Map<?, ?> values) {
        ConfigurationSection child = newChild(key);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            child.set(String.valueOf(e.getKey()), e.getValue());
        }
        return child;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    public boolean contains(String p) { return get(p) != null; }

    public boolean contains(String p, boolean ignoreDefault) { return (ignoreDefault ? get(p, null) : get(p)) != null; }

    public boolean isSet(String p) { return get(p, null) != null; }

    public boolean isConfigurationSection(String p) { return get(p) instanceof ConfigurationSection; }

    public boolean isList(String p) { return get(p) instanceof List; }

    public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p);
        return v instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String p) {
        Object v = get(p);
        return v != null ? v.toString() : null;
    }

    public String getString(String p, String def) {
        Object v = get(p, def);
        return v != null ? v.toString() : def;
    }

    public int getInt(String p) { return getInt(p, get(p) instanceof Number n ? n.intValue() : 0); }

    /**
     * A numeric string such as " 7 " parses to 7 here, where the server returns the default for
     * anything that is not a Number. A Long of 3000000000 goes through double and saturates to
     * 2147483647, instead of wrapping as the server's intValue does.
     */
    public int getInt(String p, int def) { return (int) toDouble(get(p, null), def); }

    /**
     * Numeric strings parse here as well, where the server returns the default.
     */
    public long getLong(String p, long def) {
        Object v = get(p, null);
        return v instanceof Number n ? n.longValue() : (long) toDouble(v, def);
    }

    public double getDouble(String p) { return getDouble(p, get(p) instanceof Number n ? n.doubleValue() : 0.0); }

    /**
     * A numeric string is parsed here, where the server would return the default.
     */
    public double getDouble(String p, double def) { return toDouble(get(p, null), def); }

    public boolean getBoolean(String p) { return get(p) instanceof Boolean b && b; }

    public boolean getBoolean(String p, boolean def) { return get(p, null) instanceof Boolean b ? b : def; }

    private static double toDouble(Object v, double def) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        if (get(p) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
            }
        }
        return out;
    }

    /** Plain nested maps and lists, as written to YAML. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof ConfigurationSection s ? s.toMap() : e.getValue());
        }
        return out;
    }
}
