/* Stand-in for the Paper API: a section of a configuration, addressed by dotted paths. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Getters without a default fall back to the value the configuration's defaults hold at that path;
 * getters with a default return that default when this configuration has no fitting value.
 */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    /** True when this configuration or its defaults hold a value at the path. */
    boolean contains(String path);

    /** True only when this configuration itself holds a value at the path. */
    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** A Map value becomes a section; null removes the path. */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    /** Never null: an absent path gives an empty list. */
    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
