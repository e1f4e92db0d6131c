/* Stand-in for the Paper API: options of a file configuration. */
package org.bukkit.configuration.file;

public class FileConfigurationOptions {

    private boolean copyDefaults;
    private String header;

    public boolean copyDefaults() { return copyDefaults; }

    /** When true, keys missing here are listed and saved with the defaults' values. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public String header() { return header; }

    /** Written as comment lines at the top of the saved file. */
    public FileConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
