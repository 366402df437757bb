/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/** A checkbox; its value is a Boolean. */
public record BooleanDialogInput(String key, Component label, boolean initial) implements DialogInput {
    public static final class Builder {
        private final String key;
        private final Component label;
        private boolean initial;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(boolean initial) {
            this.initial = initial;
            return this;
        }

        public BooleanDialogInput build() {
            return new BooleanDialogInput(key, label, initial);
        }
    }
}
