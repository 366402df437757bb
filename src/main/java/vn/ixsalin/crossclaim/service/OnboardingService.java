/*
 * Decides whether a player with no claims should be offered a first claim on the chunk they stand
 * in, and carries that offer through to creation. Placing a trigger block and running the onboard
 * command both run the same eligibility check. Placement then either hands the player to the
 * optional confirm-prompt consumer or sends chat text. The command uses that consumer when it is
 * set and otherwise claims at once. Confirming re-checks eligibility, writes a byte flag to the
 * player's persistent data, and requests an asynchronous claim whose result is reported through
 * the player's scheduler. Dismissing writes the same flag, after which the check refuses that
 * player.
 */
package vn.ixsalin.crossclaim.service;

import java.util.Map;
import java.util.function.Consumer;

import lombok.Setter;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.ui.PlatformDetector;
import vn.ixsalin.crossclaim.ui.PlatformKind;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;
import vn.ixsalin.crossclaim.util.MessageManager;
import vn.ixsalin.crossclaim.visuals.BorderVisualizer;

/**
 * Onboarding flow — turns a first-time trigger block into a
 * "claim this chunk?" prompt.
 *
 * <p>Three-step flow:
 * <ol>
 *   <li>{@link #onTriggerBlockPlaced} validates first-claim preconditions.</li>
 *   <li>If preconditions hold and no confirm dialog is opened, the service
 *       sends a chat prompt (plus an actionbar hint for Java dialog
 *       clients). The PDC flag is NOT set here, so the prompt repeats
 *       until the player confirms or dismisses.</li>
 *   <li>{@link #confirmClaim} sets the PDC onboarded flag (so the prompt
 *       never re-fires for this player) and triggers
 *       {@link ClaimService#createClaim}.</li>
 * </ol>
 *
 * <p>Bedrock players get a confirm dialog wired by
 * {@link #setConfirmPromptOpener}.
 */
public final class OnboardingService {

    /**
     * Player PersistentDataContainer key set on confirm or dismiss. Once
     * set, {@link #checkPreconditions(Player)} refuses for that player.
     */
    public static final NamespacedKey ONBOARDED_KEY =
            new NamespacedKey("crossclaim", "onboarded");

    private final ConfigManager config;
    private final MessageManager messages;
    private final SpatialClaimIndex spatialIndex;
    private final ClaimService claimService;
    private final PlatformDetector platformDetector;
    private final BorderVisualizer borderVisualizer;
    private final FoliaScheduler scheduler;

    /** Opens the confirm dialog; when unset, the command path claims directly. */
    @Setter
    private @Nullable Consumer<Player> confirmPromptOpener;

    public OnboardingService(ConfigManager config, MessageManager messages,
                             SpatialClaimIndex spatialIndex, ClaimService claimService,
                             PlatformDetector platformDetector,
                             BorderVisualizer borderVisualizer,
                             FoliaScheduler scheduler) {
        this.config = config;
        this.messages = messages;
        this.spatialIndex = spatialIndex;
        this.claimService = claimService;
        this.platformDetector = platformDetector;
        this.borderVisualizer = borderVisualizer;
        this.scheduler = scheduler;
    }

    // ─────────────────────────────── entry points ───────────────────────────────

    /**
     * Called when a trigger block is placed. The {@code material} is not
     * used for gating — that lives in {@link #checkPreconditions(Player)}.
     */
    public void onTriggerBlockPlaced(Player player, Material material) {
        // Both config switches must be on. Unlike the command handler, this path also honours the
        // first-container-or-bed switch, and it stays silent when it refuses.
        if (!config.isOnboardingEnabled() || !config.isPromptOnFirstContainerOrBed()) {
            return;
        }
        if (!checkPreconditions(player)) {
            return;
        }
        // Bedrock clients get the dialog only when an opener is set; without one they fall through
        // to the chat prompt. Java dialog clients get an actionbar hint in addition to the chat
        // line, and other kinds get the chat line alone.
        PlatformKind kind = platformDetector.detect(player);
        if (kind == PlatformKind.BEDROCK_FORM && confirmPromptOpener != null) {
            confirmPromptOpener.accept(player);
            return;
        }
        if (kind == PlatformKind.JAVA_DIALOG) {
            messages.sendActionBar(player, "onboarding.actionbar-hint", Map.of());
        }
        player.sendMessage(messages.getPrefixed("onboarding.chat-prompt", Map.of()));
    }

    /**
     * Onboard command handler. Re-validates preconditions and dispatches
     * to either the confirm dialog or the direct {@link #confirmClaim} path.
     */
    public void handleOnboardCommand(Player player) {
        if (!config.isOnboardingEnabled() || !checkPreconditions(player)) {
            // Generic failure message, no specific reason.
            messages.send(player, "onboarding.preconditions-failed");
            return;
        }
        // When an opener is set, it is used for every platform here, not only Bedrock.
        if (confirmPromptOpener != null) {
            confirmPromptOpener.accept(player);
            return;
        }
        confirmClaim(player);
    }

    /**
     * The actual claim creation. Sets the PDC onboarded flag before
     * creating the claim so the prompt doesn't repeat.
     */
    public void confirmClaim(Player player) {
        // A null or offline player is ignored without any message.
        if (player == null || !player.isOnline()) {
            return;
        }
        // Re-validate; state may have changed between prompt and confirm.
        if (!checkPreconditions(player)) {
            messages.send(player, "onboarding.preconditions-failed");
            return;
        }
        // The flag is written before the claim request is sent, so it stays set whatever the
        // creation result. A second confirm arriving meanwhile fails the onboarded check.
        markOnboarded(player);
        Location loc = player.getLocation();
        // An arithmetic shift by 4 is floor division by 16, so negative coordinates also map
        // correctly: block x 35 gives chunk 2, and block x -1 gives chunk -1.
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        // Names longer than 48 characters are cut to their first 48. A 16-character player name
        // plus "'s Claim" gives 24 characters, which is left as is.
        String claimName = player.getName() + "'s Claim";
        if (claimName.length() > 48) {
            claimName = claimName.substring(0, 48);
        }
        claimService.createClaim(player.getUniqueId(), claimName,
                        loc.getWorld().getUID(), cx, cz)
                .thenAccept(result -> scheduler.runPlayer(player, () -> {
                    if (result.isSuccess() && result.claim() != null) {
                        int used = spatialIndex.getTotalChunksForOwner(player.getUniqueId());
                        int limit = claimService.resolveChunkLimit(player.getUniqueId());
                        // An unbounded limit, stored as Integer.MAX_VALUE, is shown as the
                        // infinity sign instead of the raw number.
                        String limitStr = (limit == Integer.MAX_VALUE) ? "∞" : String.valueOf(limit);
                        messages.send(player, "onboarding.claimed-success",
                                Map.of("claim", result.claim().name(),
                                        "used", String.valueOf(used),
                                        "limit", limitStr));
                        // Flash the new border, looked up by the new claim's id.
                        var policy = spatialIndex.getPolicy(result.claim().claimId());
                        // A missing policy only skips the border flash; the success message has
                        // already gone out and the sound still plays.
                        if (policy != null) {
                            borderVisualizer.flashClaim(player, policy,
                                    config.getOnboardingBorderFlashSeconds());
                        }
                        // Audio confirm.
                        player.playSound(player.getLocation(),
                                Sound.BLOCK_NOTE_BLOCK_CHIME, 1.0f, 1.15f);
                    } else {
                        // Both a failed result and a success carrying no claim are reported with
                        // the generic storage error key.
                        messages.send(player, "errors.storage-error");
                    }
                }));
    }

    /**
     * Sets the PDC onboarded flag without creating a claim.
     */
    public void dismiss(Player player) {
        // Unlike confirmClaim, this marks an offline player too; only the message is skipped.
        if (player == null) {
            return;
        }
        markOnboarded(player);
        if (player.isOnline()) {
            messages.send(player, "onboarding.dismissed");
        }
    }

    // ─────────────────────────────── gating ───────────────────────────────

    /**
     * Returns true iff every precondition for being prompted / eligible
     * to confirm holds right now.
     */
    public boolean checkPreconditions(Player player) {
        if (player == null || !player.isOnline()) {
            return false;
        }
        Location loc = player.getLocation();
        World world = loc.getWorld();
        if (world == null) {
            return false;
        }
        // World blacklist.
        if (config.isWorldDisabled(world.getName())) {
            return false;
        }
        // Spawn-protection radius — block onboarding inside it.
        int spawnRadius = config.getSpawnProtectionRadius();
        // A radius of zero or less turns this check off. The zone is a square that includes its
        // edge: with radius 16 and spawn at x 0, z 0, a player at x 16, z -10 is refused, while
        // one at x 17 is allowed.
        if (spawnRadius > 0) {
            Location spawn = world.getSpawnLocation();
            int dx = Math.abs(loc.getBlockX() - spawn.getBlockX());
            int dz = Math.abs(loc.getBlockZ() - spawn.getBlockZ());
            if (dx <= spawnRadius && dz <= spawnRadius) {
                return false;
            }
        }
        // Already owns at least one claim.
        if (spatialIndex.getClaimCountForOwner(player.getUniqueId()) > 0) {
            return false;
        }
        // Already onboarded — single-shot only.
        Byte onboarded = player.getPersistentDataContainer()
                .get(ONBOARDED_KEY, PersistentDataType.BYTE);
        // Only a stored value of exactly 1 counts as onboarded; an absent key or any other byte
        // leaves the player eligible.
        if (onboarded != null && onboarded == (byte) 1) {
            return false;
        }
        // The player's current chunk must be unclaimed.
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        // The player is eligible only when the index has no entry for the chunk they stand in,
        // found with the same shift that confirmClaim uses for the new claim.
        return spatialIndex.getChunk(world.getUID(), cx, cz) == null;
    }

    /**
     * Stores byte 1, the exact value that checkPreconditions tests for.
     */
    private static void markOnboarded(Player player) {
        player.getPersistentDataContainer().set(ONBOARDED_KEY,
                PersistentDataType.BYTE, (byte) 1);
    }
}
