/*
 * Keeps a thread-safe, two-way map between player UUIDs and display names, so names can be shown
 * without a live lookup. put fills both maps and lower-cases the name key, which makes getUuid
 * case-insensitive. getName falls back to a short UUID prefix when nothing is cached.
 */
package vn.ixsalin.crossclaim.util;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Fast in-memory UUID<->name cache for fallback name rendering.
 */
public final class PlayerNameCache {

    private static final UUID SERVER_ADMIN_UUID = new UUID(0L, 0L);

    private final ConcurrentHashMap<UUID, String> uuidToName = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, UUID> nameToUuid = new ConcurrentHashMap<>();

    public PlayerNameCache() {
        // Seeded only in the UUID-to-name map, so getUuid("Server") stays null unless put is also
        // called with that name.
        this.uuidToName.put(SERVER_ADMIN_UUID, "Server");
    }

    public void put(final UUID uuid, final String name) {
        if (uuid == null || name == null || name.isBlank()) {
            return;
        }
        this.uuidToName.put(uuid, name);
        this.nameToUuid.put(name.toLowerCase(Locale.ROOT), uuid);
    }

    public String getName(final UUID uuid) {
        if (uuid == null) {
            return "Unknown";
        }

        final String cached = this.uuidToName.get(uuid);
        if (cached != null) {
            return cached;
        }

        // Compact fallback: the first eight characters of the UUID.
        return uuid.toString().substring(0, 8);
    }

    public @Nullable UUID getUuid(final String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // Uses the same Locale.ROOT lower-casing as put, so "Steve" and "STEVE" resolve to the
        // same UUID.
        return this.nameToUuid.get(name.toLowerCase(Locale.ROOT));
    }
}
