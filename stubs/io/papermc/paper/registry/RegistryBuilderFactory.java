/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry;

/** Hands out the builder that a registry value (such as a dialog) is configured on. */
@FunctionalInterface
public interface RegistryBuilderFactory<T, B> {
    B empty();
}
