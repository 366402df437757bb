/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry;

import java.util.Locale;

import org.bukkit.Registry;

/** Gives access to the server's registries. */
public final class RegistryAccess {
    private static final RegistryAccess INSTANCE = new RegistryAccess();

    private RegistryAccess() {
    }

    public static RegistryAccess registryAccess() {
        return INSTANCE;
    }

    /**
     * The registries here hold enum values; each value's key is minecraft:&lt;lower-case constant
     * name&gt;, so minecraft:wind_charge finds EntityType.WIND_CHARGE. Unknown keys give null.
     */
    public <T> Registry<T> getRegistry(RegistryKey<T> key) {
        return k -> {
            if (!"minecraft".equals(k.getNamespace())) return null;
            for (T value : key.valueType().getEnumConstants()) {
                if (((Enum<?>) value).name().toLowerCase(Locale.ROOT).equals(k.getKey())) return value;
            }
            return null;
        };
    }
}
