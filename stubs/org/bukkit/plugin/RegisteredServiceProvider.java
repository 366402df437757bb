/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> getService, T getProvider, Plugin getPlugin,
                                           ServicePriority getPriority) {
}
