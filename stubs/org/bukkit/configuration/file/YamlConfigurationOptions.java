/* Stand-in for the host server's API (not served by any registry): only what CrossClaim and its bStats library call. */
package org.bukkit.configuration.file;

/** How a YamlConfiguration is saved: whether defaults are copied in, and the comment on top. */
public class YamlConfigurationOptions {
    boolean copyDefaults;
    String header;

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
