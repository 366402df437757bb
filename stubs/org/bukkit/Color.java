/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit;

public record Color(int red, int green, int blue) {
    public static final Color RED = new Color(255, 0, 0);

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue);
    }
}
