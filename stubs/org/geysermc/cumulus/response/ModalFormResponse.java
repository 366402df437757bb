/* Stand-in for Cumulus' API (not served by any registry): only what CrossClaim calls. */
package org.geysermc.cumulus.response;

/** The button (0 = first, 1 = second) a player clicked on a modal form. */
public record ModalFormResponse(int clickedButtonId, String clickedButtonText) {

    public boolean clickedFirst() {
        return clickedButtonId == 0;
    }
}
