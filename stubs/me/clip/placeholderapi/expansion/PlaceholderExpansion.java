/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package me.clip.placeholderapi.expansion;

public abstract class PlaceholderExpansion {
}
