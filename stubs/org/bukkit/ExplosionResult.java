/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit;

public enum ExplosionResult {
    KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
}
