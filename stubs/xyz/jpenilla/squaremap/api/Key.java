/* Stand-in for squaremap's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api;

import java.util.regex.Pattern;

/** A registry key made of letters, digits, '.', '_' and '-'. */
public record Key(String key) {

    private static final Pattern VALID = Pattern.compile("[a-zA-Z0-9._-]+");

    public Key {
        if (!VALID.matcher(key).matches()) throw new IllegalArgumentException("invalid key: " + key);
    }

    public static Key of(String key) {
        return new Key(key);
    }
}
