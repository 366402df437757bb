/*
 * Lists fixed sub-zone templates, each giving optional capability masks for the VISITOR and MEMBER
 * roles plus flag bits to set and to clear; toRoleOverrides turns the two masks into a role map.
 */
package vn.ixsalin.crossclaim.api;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

import org.jetbrains.annotations.Nullable;

/**
 * Ready-made sub-zone templates.
 */
@Getter
public enum SubZonePreset {

    /**
     * Visitors get BUILD (0x01) and INTERACT (0x04), which is 0x05; the null member mask leaves
     * members without an override.
     */
    PUBLIC_FARM(
        "Public Farm",
        Capability.BUILD.mask() | Capability.INTERACT.mask(),
        null,
        0L,
        0L),
    SHOP_STALL(
        "Shop Stall",
        Capability.INTERACT.mask() | Capability.CONTAINERS.mask(),
        null,
        0L,
        0L),
    /**
     * Both visitors and members are limited to PVP (0x20), and the PVP_GLOBAL flag bit (0x80) is
     * set.
     */
    PVP_ARENA(
        "PvP Arena",
        Capability.PVP.mask(),
        Capability.PVP.mask(),
        ClaimFlag.PVP_GLOBAL.mask(),
        0L),
    /**
     * Zero is not null: both roles get an override that grants no rights.
     */
    PRIVATE_VAULT(
        "Private Vault",
        0,
        0,
        0L,
        0L);

    private final String displayName;
    /**
     * Null means the preset sets no override for that role, while 0 means an override with no
     * rights; all four presets clear no flags.
     */
    @Nullable
    private final Integer visitorOverrideMask;
    @Nullable
    private final Integer memberOverrideMask;
    private final long flagsSetMask;
    private final long flagsClearMask;

    SubZonePreset(
        String displayName,
        @Nullable Integer visitorOverrideMask,
        @Nullable Integer memberOverrideMask,
        long flagsSetMask,
        long flagsClearMask
    ) {
        this.displayName = displayName;
        this.visitorOverrideMask = visitorOverrideMask;
        this.memberOverrideMask = memberOverrideMask;
        this.flagsSetMask = flagsSetMask;
        this.flagsClearMask = flagsClearMask;
    }

    /**
     * Role overrides as {@code roleId -> capabilityMask}, containing only the roles this preset sets.
     */
    public Map<String, Integer> toRoleOverrides() {
        // Only roles whose mask is non-null are added, so SHOP_STALL yields just VISITOR mapped to
        // 0x06 (CONTAINERS 0x02 plus INTERACT 0x04).
        Map<String, Integer> overrides = new LinkedHashMap<>();
        if (visitorOverrideMask != null) {
            overrides.put("VISITOR", visitorOverrideMask);
        }
        if (memberOverrideMask != null) {
            overrides.put("MEMBER", memberOverrideMask);
        }
        // Map.copyOf returns an unmodifiable map, so callers cannot add or change entries.
        return Map.copyOf(overrides);
    }
}
