/*
 * Routes each menu request to the UI surface suited to the player's client: the Paper dialog UI,
 * the Bedrock form UI or the chest inventory UI. The chest UI is always built; the other two are
 * built only when PlatformDetector reports the capability, and any error thrown while constructing
 * them leaves that surface null. Every open method asks resolveEffectiveKind for a kind, which
 * downgrades to FALLBACK_GUI when the chosen surface is missing, then dispatches on it. All
 * surfaces receive the same service instances.
 */
package vn.ixsalin.crossclaim.ui;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.hooks.VaultGateway;
import vn.ixsalin.crossclaim.service.AuditLogService;
import vn.ixsalin.crossclaim.service.ClaimService;
import vn.ixsalin.crossclaim.service.OnboardingService;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;
import vn.ixsalin.crossclaim.util.MessageManager;
import vn.ixsalin.crossclaim.util.PlayerNameCache;
import vn.ixsalin.crossclaim.visuals.BorderVisualizer;

public final class UIRouter {

    /**
     * Consulted on every open call; the router keeps no per-player cache of the detected kind.
     */
    private final PlatformDetector detector;

    /**
     * Never null, and the only surface that receives the chat input listener.
     */
    private final FallbackChestUI fallbackUI;

    /**
     * Null when the server lacks Paper dialogs or construction failed.
     */
    @Nullable
    private final PaperDialogUI dialogUI;

    /**
     * Null when Floodgate is not reported present or construction failed.
     */
    @Nullable
    private final BedrockFormUI bedrockUI;

    public UIRouter(
            PlatformDetector detector,
            ConfigManager config,
            MessageManager messages,
            FoliaScheduler scheduler,
            SpatialClaimIndex spatialIndex,
            ClaimService claimService,
            AuditLogService auditLogService,
            OnboardingService onboardingService,
            BorderVisualizer borderVisualizer,
            ChunkRadarRenderer radarRenderer,
            SelectionSessionManager selectionManager,
            ChatInputListener chatInput,
            ItemDepositInventory itemDepositInventory,
            PlayerNameCache nameCache,
            VaultGateway vaultGateway
    ) {
        this.detector = detector;

        this.fallbackUI = new FallbackChestUI(
                config, messages, scheduler, spatialIndex, claimService, auditLogService,
                onboardingService, borderVisualizer, radarRenderer, selectionManager, chatInput,
                itemDepositInventory, nameCache, vaultGateway
        );

        PaperDialogUI dialog = null;
        if (detector.isPaperDialogSupported()) {
            // Throwable is caught rather than only Exception, so a linkage error from absent
            // dialog classes also leaves the surface null instead of failing router construction.
            try {
                dialog = new PaperDialogUI(
                        config, messages, scheduler, spatialIndex, claimService,
                        auditLogService, onboardingService, borderVisualizer, radarRenderer, selectionManager,
                        itemDepositInventory, nameCache, vaultGateway
                );
            } catch (Throwable ignored) { }
        }
        this.dialogUI = dialog;

        BedrockFormUI bedrock = null;
        if (detector.isFloodgatePresent()) {
            // Same pattern for Bedrock forms: a failure leaves bedrockUI null, and those players
            // get the chest UI.
            try {
                bedrock = new BedrockFormUI(
                        config, messages, scheduler, spatialIndex, claimService,
                        auditLogService, onboardingService, borderVisualizer, radarRenderer, selectionManager,
                        itemDepositInventory, nameCache, vaultGateway
                );
            } catch (Throwable ignored) { }
        }
        this.bedrockUI = bedrock;
    }

    public FallbackChestUI getFallbackUI() {
        return fallbackUI;
    }

    /** Wires the Vault gateway into every UI surface (safe to call after construction). */
    public void setVaultGateway(VaultGateway vaultGateway) {
        // Surfaces left null at construction are skipped.
        fallbackUI.setVaultGateway(vaultGateway);
        if (dialogUI != null) dialogUI.setVaultGateway(vaultGateway);
        if (bedrockUI != null) bedrockUI.setVaultGateway(vaultGateway);
    }

    public void openHub(Player player) {
        // Each case still null-checks its surface, so a missing surface opens the chest UI
        // instead.
        switch (resolveEffectiveKind(player)) {
            case JAVA_DIALOG -> {
                if (dialogUI != null) dialogUI.openHub(player);
                else fallbackUI.openHub(player);
            }
            case BEDROCK_FORM -> {
                if (bedrockUI != null) bedrockUI.openHub(player);
                else fallbackUI.openHub(player);
            }
            case FALLBACK_GUI -> fallbackUI.openHub(player);
        }
    }

    public void openRadar(Player player) {
        switch (resolveEffectiveKind(player)) {
            case JAVA_DIALOG -> {
                if (dialogUI != null) dialogUI.openRadar(player);
                else fallbackUI.openRadar(player);
            }
            case BEDROCK_FORM -> {
                if (bedrockUI != null) bedrockUI.openRadar(player);
                else fallbackUI.openRadar(player);
            }
            case FALLBACK_GUI -> fallbackUI.openRadar(player);
        }
    }

    public void openAuditLog(Player player, UUID claimId) {
        // The audit log is opened with 0 as the third argument, whichever surface is chosen.
        switch (resolveEffectiveKind(player)) {
            case JAVA_DIALOG -> {
                if (dialogUI != null) dialogUI.openAuditLog(player, claimId, 0);
                else fallbackUI.openAuditLog(player, claimId, 0);
            }
            case BEDROCK_FORM -> {
                if (bedrockUI != null) bedrockUI.openAuditLog(player, claimId, 0);
                else fallbackUI.openAuditLog(player, claimId, 0);
            }
            case FALLBACK_GUI -> fallbackUI.openAuditLog(player, claimId, 0);
        }
    }

    public void openUpkeep(Player player, UUID claimId) {
        switch (resolveEffectiveKind(player)) {
            case JAVA_DIALOG -> {
                if (dialogUI != null) dialogUI.openUpkeep(player, claimId);
                else fallbackUI.openUpkeep(player, claimId);
            }
            case BEDROCK_FORM -> {
                if (bedrockUI != null) bedrockUI.openUpkeep(player, claimId);
                else fallbackUI.openUpkeep(player, claimId);
            }
            case FALLBACK_GUI -> fallbackUI.openUpkeep(player, claimId);
        }
    }

    public void openClaimsList(Player player) {
        switch (resolveEffectiveKind(player)) {
            case JAVA_DIALOG -> {
                if (dialogUI != null) dialogUI.openClaimsList(player);
                else fallbackUI.openClaimsList(player);
            }
            case BEDROCK_FORM -> {
                if (bedrockUI != null) bedrockUI.openClaimsList(player);
                else fallbackUI.openClaimsList(player);
            }
            case FALLBACK_GUI -> fallbackUI.openClaimsList(player);
        }
    }

    public void openOnboardingConfirm(Player player) {
        switch (resolveEffectiveKind(player)) {
            case JAVA_DIALOG -> {
                if (dialogUI != null) dialogUI.openOnboardingConfirm(player);
                else fallbackUI.openOnboardingConfirm(player);
            }
            case BEDROCK_FORM -> {
                if (bedrockUI != null) bedrockUI.openOnboardingConfirm(player);
                else fallbackUI.openOnboardingConfirm(player);
            }
            case FALLBACK_GUI -> fallbackUI.openOnboardingConfirm(player);
        }
    }

    /**
     * Downgrades a kind whose surface was never built. Example: JAVA_DIALOG with dialogUI null
     * becomes FALLBACK_GUI; a null player already yields FALLBACK_GUI from detect.
     */
    private PlatformKind resolveEffectiveKind(Player player) {
        // detect honours overrides, so an override naming a surface that was never built is also
        // downgraded here.
        PlatformKind detected = detector.detect(player);

        if (detected == PlatformKind.JAVA_DIALOG && dialogUI == null) {
            return PlatformKind.FALLBACK_GUI;
        }
        if (detected == PlatformKind.BEDROCK_FORM && bedrockUI == null) {
            return PlatformKind.FALLBACK_GUI;
        }
        return detected;
    }
}
