/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

/** A block of text of the given width. */
public record PlainMessageDialogBody(Component contents, int width) implements DialogBody {
}
