/*
 * Holds two parsed YAML message tables, the active language and bundled English, and resolves a
 * key by trying the first, then the second, then returning the key itself. One of the load methods
 * must run before lookups; until then both tables are empty and every key renders as its own name.
 * Strings found are MiniMessage markup rendered into Adventure components. Placeholders arrive
 * either as resolvers or as a string map turned into unparsed placeholders. Legacy variants
 * serialize the same components to section-sign text.
 */
package vn.ixsalin.crossclaim.util;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import vn.ixsalin.crossclaim.api.ClaimResult;

/**
 * Loads language YAML from {@code messages/<code>.yml} and renders values as
 * MiniMessage {@link Component}s with placeholder substitution.
 *
 * <p>Fallback strategy:
 * <ol>
 *   <li>Active language file (e.g. messages/vi.yml)</li>
 *   <li>Bundled English ({@code messages/en.yml})</li>
 *   <li>Key itself (makes missing keys visible in-game)</li>
 * </ol>
 */
public final class MessageManager {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    /**
     * Replaced wholesale on each load, never merged, so a reload drops keys that were removed from
     * the file.
     */
    private YamlConfiguration messages = new YamlConfiguration();
    private YamlConfiguration fallbackMessages = new YamlConfiguration();

    /** Loads from messages/<language>.yml in the data folder, else from the jar. Falls back to bundled English. */
    public void loadFromFolder(File dataFolder, String language) {
        // English is reloaded from the jar first on every call, even when the active language is
        // also en.
        loadBundledFallback();
        File file = new File(dataFolder, "messages/" + language + ".yml");
        // A file in the data folder takes precedence over the jar copy; a code found in neither
        // place yields an empty table, so every key falls through to English.
        if (file.exists()) {
            messages = YamlConfiguration.loadConfiguration(file);
        } else {
            messages = loadBundled("messages/" + language + ".yml");
        }
    }

    /** Loads straight from the plugin jar. */
    public void loadBundledOnly(String language) {
        loadBundledFallback();
        messages = loadBundled("messages/" + language + ".yml");
    }

    private void loadBundledFallback() {
        fallbackMessages = loadBundled("messages/en.yml");
    }

    private YamlConfiguration loadBundled(String resourcePath) {
        // The stream is closed by try-with-resources; any read or parse error is swallowed and an
        // empty configuration returned, leaving lookups to the next fallback.
        try (InputStream in = MessageManager.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (in != null) {
                return YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
        return new YamlConfiguration();
    }

    /** Raw key lookup with language fallback. Returns the key if unresolved. */
    public String raw(String key) {
        // A key present only in en.yml returns the English text, and an unknown key such as
        // foo.bar comes back as foo.bar.
        String val = messages.getString(key);
        if (val != null) return val;
        String fb = fallbackMessages.getString(key);
        return fb != null ? fb : key;
    }

    /**
     * Parses a raw MiniMessage string directly (no key lookup).
     * Use this for runtime strings that already contain MiniMessage markup.
     */
    public Component parse(String miniMessage) {
        // Null input renders as an empty component instead of throwing.
        return MM.deserialize(miniMessage == null ? "" : miniMessage);
    }

    /**
     * Parses a raw MiniMessage string with TagResolver placeholders.
     */
    public Component parse(String miniMessage, TagResolver... resolvers) {
        return MM.deserialize(miniMessage == null ? "" : miniMessage, resolvers);
    }

    public Component get(String key, Map<String, String> placeholders) {
        // Map placeholders go through toResolvers, so their values are inserted as literal text,
        // not markup.
        return MM.deserialize(raw(key), toResolvers(placeholders));
    }

    public Component get(String key, TagResolver... resolvers) {
        return MM.deserialize(raw(key), resolvers);
    }

    public Component getPrefixed(String key, Map<String, String> placeholders) {
        // The prefix is joined to the message as raw markup before parsing, so the same
        // placeholders apply to both parts and an unclosed tag in the prefix styles the message
        // text.
        return MM.deserialize(raw("prefix") + raw(key), toResolvers(placeholders));
    }

    public Component getPrefixed(String key) {
        return getPrefixed(key, Map.of());
    }

    /** Legacy section-sign string. */
    public String toLegacy(String key, TagResolver... resolvers) {
        return LEGACY.serialize(get(key, resolvers));
    }

    /** Legacy convenience using a Map placeholder set. */
    public String toLegacy(String key, Map<String, String> placeholders) {
        return LEGACY.serialize(get(key, placeholders));
    }

    /** Legacy conversion of a raw MiniMessage string. */
    public String parseToLegacy(String miniMessage) {
        return LEGACY.serialize(parse(miniMessage));
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // Null senders are ignored; chat messages always carry the prefix, unlike sendActionBar.
        if (sender != null) sender.sendMessage(getPrefixed(key, placeholders));
    }

    public void sendActionBar(Player player, String key, Map<String, String> placeholders) {
        // Offline players are skipped, and action bar text is sent without the prefix.
        if (player != null && player.isOnline()) player.sendActionBar(get(key, placeholders));
    }

    /**
     * Escapes MiniMessage tags in user-controlled input so they render as
     * literal text.
     */
    public String escapeMiniMessage(String input) {
        // Null input returns an empty string rather than throwing.
        return input == null ? "" : MM.escapeTags(input);
    }

    /**
     * Map keys may be written with or without angle brackets, so <player> and player both become
     * the tag player. Empty keys are skipped and null values are treated as empty.
     * Placeholder.unparsed inserts values literally, so markup inside a value is not interpreted.
     */
    private static TagResolver[] toResolvers(Map<String, String> placeholders) {
        if (placeholders == null || placeholders.isEmpty()) return new TagResolver[0];
        List<TagResolver> list = new ArrayList<>(placeholders.size());
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isEmpty()) continue;
            if (key.startsWith("<") && key.endsWith(">") && key.length() > 2) {
                key = key.substring(1, key.length() - 1);
            }
            list.add(Placeholder.unparsed(key, entry.getValue() == null ? "" : entry.getValue()));
        }
        return list.toArray(TagResolver[]::new);
    }

    /**
     * The message key the menus and /claim send for a failed claim result; INVALID_ARGUMENT maps to
     * invalid-name, and any status not listed falls back to storage-error.
     */
    public static String statusKey(ClaimResult.Status status) {
        return switch (status) {
            case ALREADY_CLAIMED -> "errors.already-claimed";
            case NOT_CLAIMED -> "errors.not-claimed";
            case NOT_OWNER_OR_NO_PERMISSION -> "errors.no-permission";
            case MAX_CLAIMS_REACHED -> "errors.max-claims-reached";
            case CHUNK_LIMIT_REACHED -> "errors.chunk-limit-reached";
            case NOT_ADJACENT -> "errors.not-adjacent";
            case AMBIGUOUS_ADJACENT_CLAIMS -> "errors.ambiguous-adjacent";
            case WOULD_DISCONNECT_CLAIM -> "errors.would-disconnect";
            case HAS_SUBZONES -> "errors.has-subzones";
            case WORLD_DISABLED -> "errors.world-disabled";
            case IN_SPAWN_PROTECTION -> "errors.in-spawn-protection";
            case CANCELLED_BY_EVENT -> "errors.cancelled-by-event";
            case INVALID_ARGUMENT -> "errors.invalid-name";
            default -> "errors.storage-error";
        };
    }
}
