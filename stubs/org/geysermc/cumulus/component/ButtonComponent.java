/* Stand-in for Cumulus' API (not served by any registry): only what CrossClaim calls. */
package org.geysermc.cumulus.component;

import org.geysermc.cumulus.util.FormImage;

/** A button of a simple form; image may be null. */
public record ButtonComponent(String text, FormImage image) {

    public static ButtonComponent of(String text, FormImage image) {
        return new ButtonComponent(text, image);
    }
}
