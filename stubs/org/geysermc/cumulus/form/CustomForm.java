/* Stand-in for Cumulus' API (not served by any registry): only what CrossClaim calls. */
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.CustomFormResponse;

/**
 * A form of input components (input, dropdown, slider, toggle). A stand-in server delivers the
 * player's entries with {@link #respond(Object...)}.
 */
public record CustomForm(String title, List<Component> content,
                         Consumer<CustomFormResponse> validResultHandler) implements Form {

    /**
     * One component: type is input/dropdown/slider/toggle; detail is the input's placeholder, the
     * dropdown's options or the slider's [min, max, step]; defaultValue has the response's type.
     */
    public record Component(String type, String text, Object detail, Object defaultValue) {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Stand-in hook: the player submitted the form with one value per component (String, Integer
     * index, Float/number, Boolean); a missing or null value means the component's default.
     */
    public void respond(Object... values) {
        List<Object> all = new ArrayList<>(content.size());
        for (int i = 0; i < content.size(); i++) {
            Object v = i < values.length ? values[i] : null;
            all.add(v != null ? v : content.get(i).defaultValue());
        }
        if (validResultHandler != null) validResultHandler.accept(new CustomFormResponse(all));
    }

    @Override
    public String toString() {
        return "CustomForm{title=" + title + ", content=" + content + "}";
    }

    public static final class Builder {
        private String title = "";
        private final List<Component> components = new ArrayList<>();
        private Consumer<CustomFormResponse> handler;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder input(String text, String placeholder, String defaultText) {
            components.add(new Component("input", text, placeholder, defaultText));
            return this;
        }

        public Builder dropdown(String text, List<String> options, int defaultOption) {
            components.add(new Component("dropdown", text, List.copyOf(options), defaultOption));
            return this;
        }

        public Builder slider(String text, float min, float max, float step, float defaultValue) {
            components.add(new Component("slider", text, List.of(min, max, step), defaultValue));
            return this;
        }

        public Builder toggle(String text, boolean defaultValue) {
            components.add(new Component("toggle", text, null, defaultValue));
            return this;
        }

        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        public CustomForm build() {
            return new CustomForm(title, List.copyOf(components), handler);
        }
    }
}
