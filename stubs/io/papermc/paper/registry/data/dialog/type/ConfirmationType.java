/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

/** A yes/no dialog. */
public record ConfirmationType(ActionButton yesButton, ActionButton noButton) implements DialogType {
}
