/* Stand-in for Cumulus' API (not served by any registry): only what CrossClaim calls. */
package org.geysermc.cumulus.util;

/** An image shown on a form button: a resource-pack path or a URL. */
public record FormImage(Type type, String data) {

    public enum Type { PATH, URL }

    public static FormImage of(Type type, String data) {
        return new FormImage(type, data);
    }
}
