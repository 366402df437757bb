/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.Nullable;

/** A slider from start to end; its value is a Float. A null initial means the middle of the range. */
public record NumberRangeDialogInput(String key, Component label, int width, float start, float end,
                                     @Nullable Float initial, @Nullable Float step) implements DialogInput {
    public static final class Builder {
        private final String key;
        private final Component label;
        private final float start;
        private final float end;
        private int width = 200;
        private Float initial;
        private Float step;

        Builder(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder initial(@Nullable Float initial) {
            this.initial = initial;
            return this;
        }

        public Builder step(@Nullable Float step) {
            this.step = step;
            return this;
        }

        public NumberRangeDialogInput build() {
            return new NumberRangeDialogInput(key, label, width, start, end, initial, step);
        }
    }
}
