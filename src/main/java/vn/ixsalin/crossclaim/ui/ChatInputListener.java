/*
 * Captures one line of chat from a player as input for a UI action. prompt closes the player's
 * inventory, sends the prompt message and stores a callback plus a delayed timeout task per player
 * UUID. The next chat message from that player is swallowed and passed to the callback on the
 * player's thread. Typing "cancel", the timeout firing or the player quitting ends the prompt
 * without calling the callback. A player has at most one pending prompt; a new prompt replaces the
 * old one.
 */
package vn.ixsalin.crossclaim.ui;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import vn.ixsalin.crossclaim.util.FoliaScheduler;
import vn.ixsalin.crossclaim.util.MessageManager;

public final class ChatInputListener implements Listener {

    private static final PlainTextComponentSerializer PLAIN =
            PlainTextComponentSerializer.plainText();
    private static final long TIMEOUT_SECONDS = 30L;

    /**
     * Pairs the input callback with the timeout task so either can be cancelled when the other
     * path wins.
     */
    private record PendingPrompt(Consumer<String> onInput, ScheduledTask timeoutTask) {}

    private final FoliaScheduler scheduler;
    private final MessageManager messages;
    /**
     * Shared by the async chat thread, the timeout task and the quit handler. Each path claims the
     * entry with remove, so only the first one acts on a given prompt.
     */
    private final ConcurrentHashMap<UUID, PendingPrompt> pending = new ConcurrentHashMap<>();

    public ChatInputListener(FoliaScheduler scheduler, MessageManager messages) {
        this.scheduler = scheduler;
        this.messages = messages;
    }

    public void prompt(Player player, String promptText, Consumer<String> onInput) {
        if (player == null || !player.isOnline()) return;
        UUID pid = player.getUniqueId();

        // Drops any earlier prompt and its timeout, so the previous callback is never invoked.
        cancelPrompt(pid);
        player.closeInventory();
        messages.send(player, "ui.chat-prompt", Map.of("prompt", promptText));

        ScheduledTask timeout =
                scheduler.runAsyncDelayed(
                        () -> {
                            // If chat already removed the entry, this returns null and the timeout
                            // message is skipped.
                            PendingPrompt removed = pending.remove(pid);
                            if (removed != null && player.isOnline()) {
                                scheduler.runPlayer(
                                        player,
                                        () -> messages.send(player, "ui.chat-timeout"));
                            }
                        },
                        TIMEOUT_SECONDS);

        // The entry is stored after the timeout is scheduled so that the record can hold the task
        // handle for later cancellation.
        pending.put(pid, new PendingPrompt(onInput, timeout));
    }

    /**
     * Runs at the lowest priority, which is before other handlers, so the message is cancelled
     * before later handlers see it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        PendingPrompt active = pending.remove(player.getUniqueId());
        if (active == null) return;

        // Cancelling the event keeps the typed answer out of public chat.
        event.setCancelled(true);
        if (active.timeoutTask() != null) {
            try {
                active.timeoutTask().cancel();
            } catch (Throwable ignored) {
            }
        }

        String text = PLAIN.serialize(event.message()).trim();
        // The text is trimmed and compared ignoring case, so " Cancel " also aborts, and the
        // callback is not run.
        if ("cancel".equalsIgnoreCase(text)) {
            scheduler.runPlayer(player, () -> messages.send(player, "ui.chat-cancelled"));
            return;
        }

        // The chat event arrives off the main thread, so the callback is handed to the player's
        // scheduler instead of running here.
        scheduler.runPlayer(player, () -> active.onInput().accept(text));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        cancelPrompt(event.getPlayer().getUniqueId());
    }

    private void cancelPrompt(UUID pid) {
        PendingPrompt prev = pending.remove(pid);
        if (prev != null && prev.timeoutTask() != null) {
            try {
                prev.timeoutTask().cancel();
            } catch (Throwable ignored) {
            }
        }
    }
}
