/* Stand-in for Cumulus' API (not served by any registry): only what CrossClaim calls. */
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.component.ButtonComponent;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

/**
 * A form with a title, some content text and a list of buttons. A stand-in server delivers the
 * player's click with {@link #respond(int)}.
 */
public record SimpleForm(String title, String content, List<ButtonComponent> buttons,
                         Consumer<SimpleFormResponse> validResultHandler) implements Form {

    public static Builder builder() {
        return new Builder();
    }

    /** Stand-in hook: the player clicked button {@code buttonId} (0-based); runs the valid-result handler. */
    public void respond(int buttonId) {
        if (buttonId < 0 || buttonId >= buttons.size()) throw new IllegalArgumentException("no button " + buttonId);
        if (validResultHandler != null) validResultHandler.accept(new SimpleFormResponse(buttonId, buttons.get(buttonId)));
    }

    @Override
    public String toString() {
        return "SimpleForm{title=" + title + ", content=" + content + ", buttons=" + buttons + "}";
    }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private final List<ButtonComponent> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> handler;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder button(String text) {
            return button(text, null);
        }

        public Builder button(String text, FormImage image) {
            buttons.add(ButtonComponent.of(text, image));
            return this;
        }

        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        public SimpleForm build() {
            return new SimpleForm(title, content, List.copyOf(buttons), handler);
        }
    }
}
