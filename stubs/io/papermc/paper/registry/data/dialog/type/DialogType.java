/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

/** The kind of dialog, which fixes its buttons. */
public interface DialogType {
    static ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new ConfirmationType(yesButton, noButton);
    }

    static MultiActionType.Builder multiAction(List<ActionButton> actions) {
        return new MultiActionType.Builder(actions);
    }
}
