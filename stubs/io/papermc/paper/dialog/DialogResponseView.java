/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.dialog;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** The input values submitted with a dialog button press, by input key. */
public final class DialogResponseView {
    private final Map<String, ?> values;

    public DialogResponseView(Map<String, ?> values) {
        this.values = Map.copyOf(values);
    }

    public @Nullable String getText(String key) {
        return values.get(key) instanceof String s ? s : null;
    }

    public @Nullable Boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean b ? b : null;
    }

    public @Nullable Float getFloat(String key) {
        return values.get(key) instanceof Number n ? n.floatValue() : null;
    }
}
