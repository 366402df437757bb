/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

/** A drop-down; its value is the id (a String) of the chosen entry. */
public record SingleOptionDialogInput(String key, Component label, int width, List<OptionEntry> entries) implements DialogInput {
    /** One choice; initial marks the preselected one. */
    public record OptionEntry(String id, Component display, boolean initial) {
        public static OptionEntry create(String id, Component display, boolean initial) {
            return new OptionEntry(id, display, initial);
        }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private final List<OptionEntry> entries;
        private int width = 200;

        Builder(String key, Component label, List<OptionEntry> entries) {
            this.key = key;
            this.label = label;
            this.entries = List.copyOf(entries);
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public SingleOptionDialogInput build() {
            return new SingleOptionDialogInput(key, label, width, entries);
        }
    }
}
