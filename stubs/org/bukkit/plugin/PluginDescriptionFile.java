/* Stand-in for the host server's API (not served by any registry): only what CrossClaim and its bStats library call. */
package org.bukkit.plugin;

/** A plug-in's name and version from its plugin.yml. */
public record PluginDescriptionFile(String getName, String getVersion) {
}
