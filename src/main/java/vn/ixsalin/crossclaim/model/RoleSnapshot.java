/*
 * One role of a claim: an upper-case id, a display name, a priority that ranks roles against each
 * other, and a capability bit mask. The four built-in roles are OWNER, CO_OWNER, MEMBER and
 * VISITOR; custom roles take priorities 1 to 79, between VISITOR and CO_OWNER.
 */
package vn.ixsalin.crossclaim.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import vn.ixsalin.crossclaim.api.Capability;

public record RoleSnapshot(String roleId, String displayName, int priority, int capsMask) {

    /** Ids of the built-in roles, which cannot be created, overwritten or deleted as custom roles. */
    public static final Set<String> SYSTEM_ROLE_IDS = Set.of("OWNER", "CO_OWNER", "MEMBER", "VISITOR");

    /** Role of a player with no membership when the claim defines no VISITOR role: no rights. */
    public static final RoleSnapshot VISITOR_EMPTY = new RoleSnapshot("VISITOR", "Visitor", 0, Capability.NONE);

    /**
     * The built-in roles every new claim starts with, highest priority first.
     */
    public static Map<String, RoleSnapshot> defaultRoles() {
        Map<String, RoleSnapshot> roles = new LinkedHashMap<>();
        roles.put("OWNER", new RoleSnapshot("OWNER", "Owner", 100, Capability.ALL));
        roles.put("CO_OWNER", new RoleSnapshot("CO_OWNER", "Co-Owner", 80, Capability.ALL));
        roles.put("MEMBER", new RoleSnapshot("MEMBER", "Member", 10, Capability.MEMBER_DEFAULT));
        roles.put("VISITOR", VISITOR_EMPTY);
        return roles;
    }

    public boolean hasCapability(Capability capability) {
        return (capsMask & capability.mask()) != 0;
    }

    public boolean isSystemRole() {
        return SYSTEM_ROLE_IDS.contains(roleId);
    }
}
