/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

/**
 * A dialog screen: its base (title, body, inputs) and its type (the buttons). A server shows it by
 * reading base() and type(), and delivers a button press through the button's
 * DialogAction.CustomClickAction#click.
 */
public record Dialog(DialogBase base, DialogType type) {
    public static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogRegistryEntry.Builder builder = new DialogRegistryEntry.Builder();
        value.accept(() -> builder);
        return new Dialog(builder.base(), builder.type());
    }
}
