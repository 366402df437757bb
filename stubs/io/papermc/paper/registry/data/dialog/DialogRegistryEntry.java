/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {
    DialogBase base();

    DialogType type();

    /** Collects the base and type that Dialog.create turns into a dialog. */
    final class Builder implements DialogRegistryEntry {
        private DialogBase base;
        private DialogType type;

        @Override
        public DialogBase base() {
            return base;
        }

        @Override
        public DialogType type() {
            return type;
        }

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
