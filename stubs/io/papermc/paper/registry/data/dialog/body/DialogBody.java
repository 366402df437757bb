/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

/** An element shown between a dialog's title and its inputs. */
public interface DialogBody {
    static PlainMessageDialogBody plainMessage(Component contents, int width) {
        return new PlainMessageDialogBody(contents, width);
    }
}
