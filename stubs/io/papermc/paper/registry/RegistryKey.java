/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry;

import org.bukkit.entity.EntityType;

/** Names a server registry and the type of its values. */
public record RegistryKey<T>(String name, Class<T> valueType) {
    public static final RegistryKey<EntityType> ENTITY_TYPE = new RegistryKey<>("entity_type", EntityType.class);
}
