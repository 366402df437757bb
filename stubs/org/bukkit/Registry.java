/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit;

/** Looks up a registry's values by key; null when none has that key. */
@FunctionalInterface
public interface Registry<T> {
    T get(NamespacedKey key);
}
