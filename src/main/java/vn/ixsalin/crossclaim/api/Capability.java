/*
 * Names eight permission rights, each bound to its own bit position from 0 to 7, so any set of
 * rights fits in one int built by OR-ing the masks.
 */
package vn.ixsalin.crossclaim.api;

import lombok.Getter;

/**
 * Permission capabilities, one bit per right. Role overrides are stored as a bitmask of these
 * capabilities.
 */
@Getter
public enum Capability {
    BUILD(0, "Build"),
    CONTAINERS(1, "Containers"),
    INTERACT(2, "Interact"),
    REDSTONE(3, "Redstone"),
    ENTITIES(4, "Entities"),
    PVP(5, "PvP"),
    TELEPORT(6, "Teleport"),
    MANAGE(7, "Manage");

    public static final int NONE = 0x00;
    public static final int ALL = 0xFF;
    // BUILD, CONTAINERS, INTERACT, REDSTONE, ENTITIES and TELEPORT; no PVP or MANAGE
    public static final int MEMBER_DEFAULT = 0x5F;

    private final int bit;
    private final int mask;
    private final String displayName;

    Capability(int bit, String displayName) {
        this.bit = bit;
        // Shifts one into the right's position: MANAGE at bit 7 gives 0x80, and OR-ing all eight
        // masks gives ALL.
        this.mask = 1 << bit;
        this.displayName = displayName;
    }

    /**
     * Returns the same value as the Lombok getMask getter.
     */
    public int mask() {
        return mask;
    }
}
