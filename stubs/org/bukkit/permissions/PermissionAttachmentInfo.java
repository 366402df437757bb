/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.permissions;

public record PermissionAttachmentInfo(String getPermission, boolean getValue) {
}
