/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BASS, BLOCK_NOTE_BLOCK_CHIME
}
