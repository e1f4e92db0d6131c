/* Stand-in for the Paper API: a plug-in's plugin.yml. */
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final Map<String, Object> data;

    /**
     * A missing name, version or main is accepted here, unlike Bukkit, which throws
     * InvalidDescriptionException; the getters then return the text "null".
     */
    public PluginDescriptionFile(Reader reader) {
        Map<String, Object> loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        this.data = loaded == null ? Map.of() : loaded;
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.data = Map.of("name", name, "version", version, "main", main);
    }

    public String getName() { return String.valueOf(data.get("name")); }

    public String getVersion() { return String.valueOf(data.get("version")); }

    public String getMain() { return String.valueOf(data.get("main")); }

    public String getFullName() { return getName() + " v" + getVersion(); }

    /** "author" followed by the "authors" list. */
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (data.get("author") != null) authors.add(String.valueOf(data.get("author")));
        if (data.get("authors") instanceof List<?> list) {
            for (Object author : list) authors.add(String.valueOf(author));
        }
        return authors;
    }

    /** Command name to its keys (description, usage, aliases, permission...). */
    public Map<String, Map<String, Object>> getCommands() {
        return sections("commands");
    }

    /** Permission node to its keys (description, default, children). */
    public Map<String, Map<String, Object>> getPermissions() {
        // Bukkit returns a list of Permission objects here; this stub gives the raw map.
        return sections("permissions");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> sections(String key) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (data.get(key) instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                result.put(String.valueOf(entry.getKey()),
                        entry.getValue() instanceof Map<?, ?> values ? (Map<String, Object>) values : Map.of());
            }
        }
        return result;
    }
}
