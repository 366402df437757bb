/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.entity;

public class LeashHitch extends Hanging {
}
