/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** A grid of buttons laid out in the given number of columns, plus an optional exit button below. */
public record MultiActionType(List<ActionButton> actions, @Nullable ActionButton exitAction, int columns) implements DialogType {
    public static final class Builder {
        private final List<ActionButton> actions;
        private ActionButton exitAction;
        private int columns = 2;

        Builder(List<ActionButton> actions) {
            this.actions = List.copyOf(actions);
        }

        public Builder columns(int columns) {
            this.columns = columns;
            return this;
        }

        public Builder exitAction(@Nullable ActionButton exitAction) {
            this.exitAction = exitAction;
            return this;
        }

        public MultiActionType build() {
            return new MultiActionType(actions, exitAction, columns);
        }
    }
}
