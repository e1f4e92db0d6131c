/* Stand-in for the Paper API: options of a YAML configuration. */
package org.bukkit.configuration.file;

public class YamlConfigurationOptions extends FileConfigurationOptions {

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions header(String value) {
        super.header(value);
        return this;
    }
}
