/* Stand-in for Cumulus' API (not served by any registry): only what CrossClaim calls. */
package org.geysermc.cumulus.response;

import org.geysermc.cumulus.component.ButtonComponent;

/** The button a player clicked on a simple form. */
public record SimpleFormResponse(int clickedButtonId, ButtonComponent clickedButton) {
}
