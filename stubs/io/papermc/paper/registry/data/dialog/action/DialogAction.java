/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

/** What a dialog button does when pressed. */
public interface DialogAction {
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    /** Runs a callback in the plug-in, limited by the options' use count and lifetime. */
    final class CustomClickAction implements DialogAction {
        private final DialogActionCallback callback;
        private final ClickCallback.Options options;
        private final Instant expires;
        private final AtomicInteger used = new AtomicInteger();

        private CustomClickAction(DialogActionCallback callback, ClickCallback.Options options) {
            this.callback = callback;
            this.options = options;
            this.expires = Instant.now().plus(options.lifetime());
        }

        public ClickCallback.Options options() {
            return options;
        }

        /**
         * How a server delivers a press: inputValues maps each input key to its submitted value
         * (String for text and single-option ids, Float for number ranges, Boolean for toggles),
         * and audience is the clicking player. Returns false, without running the callback, when
         * the callback has expired or used up its uses.
         */
        public boolean click(Map<String, ?> inputValues, Audience audience) {
            if (Instant.now().isAfter(expires)) return false;
            int uses = options.uses();
            if (uses != ClickCallback.UNLIMITED_USES && used.incrementAndGet() > uses) return false;
            callback.accept(new DialogResponseView(inputValues), audience);
            return true;
        }
    }
}
