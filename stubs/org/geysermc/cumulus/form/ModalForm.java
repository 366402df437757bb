/* Stand-in for Cumulus' API (not served by any registry): only what CrossClaim calls. */
package org.geysermc.cumulus.form;

import java.util.function.Consumer;

import org.geysermc.cumulus.response.ModalFormResponse;

/**
 * A yes/no form with a title, content text and two buttons. A stand-in server delivers the
 * player's choice with {@link #respond(boolean)}.
 */
public record ModalForm(String title, String content, String button1, String button2,
                        Consumer<ModalFormResponse> validResultHandler) implements Form {

    public static Builder builder() {
        return new Builder();
    }

    /** Stand-in hook: the player clicked button1 (true) or button2 (false); runs the valid-result handler. */
    public void respond(boolean clickedFirst) {
        if (validResultHandler != null) {
            validResultHandler.accept(new ModalFormResponse(clickedFirst ? 0 : 1, clickedFirst ? button1 : button2));
        }
    }

    @Override
    public String toString() {
        return "ModalForm{title=" + title + ", content=" + content + ", button1=" + button1 + ", button2=" + button2 + "}";
    }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private String button1 = "";
        private String button2 = "";
        private Consumer<ModalFormResponse> handler;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder button1(String text) {
            this.button1 = text;
            return this;
        }

        public Builder button2(String text) {
            this.button2 = text;
            return this;
        }

        public Builder validResultHandler(Consumer<ModalFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        public ModalForm build() {
            return new ModalForm(title, content, button1, button2, handler);
        }
    }
}
