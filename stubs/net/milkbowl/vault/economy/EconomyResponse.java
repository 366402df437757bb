/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package net.milkbowl.vault.economy;

public class EconomyResponse {
}
