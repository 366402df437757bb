/*
 * Names the audit action text written for protection denials.
 */
package vn.ixsalin.crossclaim.model;

import vn.ixsalin.crossclaim.api.Capability;

public final class AuditAction {

    private AuditAction() {}

    /**
     * Action text for a denied capability, e.g. BUILD gives "DENY_BUILD".
     */
    public static String fromDeniedCapability(Capability capability) {
        return "DENY_" + capability.name();
    }
}
