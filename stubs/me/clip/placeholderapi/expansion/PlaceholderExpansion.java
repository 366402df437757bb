/* Stand-in for PlaceholderAPI's API (not served by any registry): only what CrossClaim calls. */
package me.clip.placeholderapi.expansion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * A placeholder expansion answering {@code %identifier_params%}. {@link #register()} records it in
 * a static registry; a stand-in server expands text with {@link #setPlaceholders}.
 */
public abstract class PlaceholderExpansion {

    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** Answers one placeholder; null means not recognised. By default asks onPlaceholderRequest for online players. */
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player == null ? null : player.getPlayer();
        return online == null ? null : onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Registers under the lower-cased identifier; false if that identifier is already taken. */
    public boolean register() {
        return REGISTERED.putIfAbsent(getIdentifier().toLowerCase(), this) == null;
    }

    public boolean unregister() {
        return REGISTERED.remove(getIdentifier().toLowerCase(), this);
    }

    /**
     * Stand-in helper (PlaceholderAPI.setPlaceholders in the real plug-in): replaces each
     * {@code %identifier_params%} of a registered expansion with its answer; unknown ones stay as written.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion exp = REGISTERED.get(m.group(1).toLowerCase());
            String value = exp == null ? null : exp.onRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
