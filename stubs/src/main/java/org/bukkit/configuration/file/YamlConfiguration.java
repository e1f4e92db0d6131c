/* Stand-in for the Paper API: a configuration read and written as YAML with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    @Override
    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setSplitLines(false);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dumper), dumper);
        Map<String, Object> values = toMap();
        StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1)) {
                out.append("# ").append(line).append('\n');
            }
            out.append('\n');
        }
        if (!values.isEmpty()) out.append(yaml.dump(values));
        return out.toString();
    }

    /** Replaces this configuration's values with the parsed document. */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            // SnakeYAML's load drops comments, so a header in the text is not read back into
            // options() here, unlike Bukkit, which keeps it as the header.
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (data == null) return;
        if (!(data instanceof Map<?, ?> map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /** A missing or unreadable file gives an empty configuration (the error is printed). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            // Printed to standard error here, where Bukkit logs the failure at SEVERE through the
            // server's logger.
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }
}
