/* Stand-in for the Paper API: a configuration section held in memory (nested sections are MemorySections). */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    /** Path from the root, "" for the root itself. */
    private final String fullPath;
    /** Only the root's defaults are used. */
    protected ConfigurationSection defaults;

    /** Creates a root section. */
    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    /** Whether missing keys are taken over from the defaults (keys listing, saving). */
    protected boolean copiesDefaults() {
        return false;
    }

    private Object defaultFor(String path) {
        if (root.defaults == null) return null;
        return root.defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        if (root.copiesDefaults() && root.defaults != null) {
            ConfigurationSection defaultSection = fullPath.isEmpty()
                    ? root.defaults : root.defaults.getConfigurationSection(fullPath);
            if (defaultSection != null) keys.addAll(defaultSection.getKeys(deep));
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                for (String key : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    /** Plain nested maps of this section's values (defaults included when they are copied), for saving. */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : getKeys(false)) {
            Object value = get(key);
            result.put(key, value instanceof MemorySection section ? section.toMap() : value);
        }
        return result;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        // Ignores copyDefaults, unlike Bukkit, where isSet falls back to contains (and so to the
        // defaults) when the root copies defaults.
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultFor(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        String[] parts = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) return def;
            section = next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (section.map.get(parts[i]) instanceof MemorySection next) {
                section = next;
            } else {
                if (value == null) return;
                MemorySection next = new MemorySection(section, parts[i]);
                section.map.put(parts[i], next);
                section = next;
            }
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(last);
        } else if (value instanceof Map<?, ?> values) {
            // A Map value turns into a nested section here, unlike Bukkit, whose set stores the
            // Map as it is.
            MemorySection child = new MemorySection(section, last);
            section.map.put(last, child);
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                child.set(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            section.map.put(last, value);
        }
    }

    @Override
    public String getString(String path) {
        Object def = defaultFor(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, null) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, defaultFor(path) instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, null) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object item : list) {
            if (item instanceof String || item instanceof Number || item instanceof Boolean
                    || item instanceof Character) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section, this stub returns the defaults' own section,
        // unlike Bukkit, which creates an empty section at this path in this configuration.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
