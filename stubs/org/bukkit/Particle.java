/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit;

public enum Particle {
    DUST;

    public record DustOptions(Color color, float size) {
    }
}
