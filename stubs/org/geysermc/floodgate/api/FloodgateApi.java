/* Stand-in for Floodgate's API (not served by any registry): only what CrossClaim calls. */
package org.geysermc.floodgate.api;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.geysermc.cumulus.form.Form;

/**
 * Floodgate's view of Bedrock players. A stand-in server marks a player as Bedrock with
 * {@link #addBedrockPlayer}, reads the forms sent with {@link #getSentForms} and answers one
 * through the form's own {@code respond(...)} method.
 */
public class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    /** One form sent to one player, in send order. */
    public record SentForm(UUID player, Form form) {
    }

    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();
    private final List<SentForm> sentForms = new CopyOnWriteArrayList<>();

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return uuid != null && bedrockPlayers.contains(uuid);
    }

    /** Stand-in helper: marks a player UUID as a Bedrock (Floodgate) player. */
    public void addBedrockPlayer(UUID uuid) {
        bedrockPlayers.add(uuid);
    }

    /** Records and prints the form; false (nothing sent) when the player is not a Bedrock player. */
    public boolean sendForm(UUID uuid, Form form) {
        if (!isFloodgatePlayer(uuid)) return false;
        sentForms.add(new SentForm(uuid, form));
        System.out.println("[Floodgate] form to " + uuid + ": " + form);
        return true;
    }

    /** Stand-in helper: every form sent so far. */
    public List<SentForm> getSentForms() {
        return sentForms;
    }
}
