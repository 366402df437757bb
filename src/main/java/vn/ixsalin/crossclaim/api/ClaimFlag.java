/*
 * Lists the environment flags a claim can carry, each with a bit position, a default state and a
 * label; a claim's flags live in one long where a set bit means the flag is on.
 */
package vn.ixsalin.crossclaim.api;

import lombok.Getter;

/**
 * Claim flags, environment booleans stored as {@code 1L << bit} in a {@code long} mask.
 */
@Getter
public enum ClaimFlag {
    EXPLOSIONS(0, false, "Explosions"),
    MOB_GRIEFING(1, false, "Mob Griefing"),
    FIRE_SPREAD(2, false, "Fire Spread"),
    LIQUID_FLOW_OUTSIDE(3, false, "Outside Liquid Flow"),
    LEAF_DECAY(4, true, "Leaf Decay"),
    ENTER_TITLE(5, true, "Enter/Leave Title"),
    PISTON_CROSS_BORDER(6, false, "Cross-Border Pistons"),
    PVP_GLOBAL(7, false, "Global PvP");

    /**
     * Combines the two flags constructed with defaultEnabled true: LEAF_DECAY at bit 4 (0x10) and
     * ENTER_TITLE at bit 5 (0x20) give 0x30.
     */
    public static final long DEFAULT_MASK = LEAF_DECAY.mask() | ENTER_TITLE.mask();

    private final int bit;
    private final long mask;
    private final boolean defaultEnabled;
    private final String displayName;

    ClaimFlag(int bit, boolean defaultEnabled, String displayName) {
        this.bit = bit;
        // Shifting 1L keeps the result a long; an int shift would wrap for bit positions above 31.
        this.mask = 1L << bit;
        this.defaultEnabled = defaultEnabled;
        this.displayName = displayName;
    }

    public long mask() {
        return mask;
    }
}
