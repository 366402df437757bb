/*
 * Builds and shows the Paper dialog screens a player uses to manage land claims: an onboarding
 * confirmation, a hub, and screens for the chunk radar, members and roles, sub-zones, settings,
 * upkeep, the audit log and owned claims. Each screen reads the claim state from the spatial index
 * when it opens and renders it as MiniMessage text, inputs and buttons. Button callbacks hop onto
 * the player's scheduler context and call the claim service. When the service's future completes,
 * they hop back again to report the result and reopen a screen with fresh data. Screens link to
 * each other only through these callbacks, and the hub picks its target claim at click time
 * through resolveContextClaim.
 */
package vn.ixsalin.crossclaim.ui;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.api.Capability;
import vn.ixsalin.crossclaim.api.ClaimFlag;
import vn.ixsalin.crossclaim.api.ClaimResult;
import vn.ixsalin.crossclaim.api.SubZonePreset;
import vn.ixsalin.crossclaim.hooks.VaultGateway;
import vn.ixsalin.crossclaim.model.AuditEntry;
import vn.ixsalin.crossclaim.model.ClaimChunkSnapshot;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.model.ClaimSpawn;
import vn.ixsalin.crossclaim.model.RoleSnapshot;
import vn.ixsalin.crossclaim.model.SubZoneSnapshot;
import vn.ixsalin.crossclaim.service.AuditLogService;
import vn.ixsalin.crossclaim.service.ClaimService;
import vn.ixsalin.crossclaim.service.OnboardingService;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;
import vn.ixsalin.crossclaim.util.MessageManager;
import vn.ixsalin.crossclaim.util.PlayerNameCache;
import vn.ixsalin.crossclaim.visuals.BorderVisualizer;

/**
 * Paper Dialog screens for claim management (confirmation and multi-action dialogs).
 */
public final class PaperDialogUI {
    /**
     * Used by every button in this class. Each click callback can fire at most once and expires
     * after five minutes. A dialog left open too long, or a button already used, stops responding,
     * and the screens rebuild themselves after an action so the player gets fresh callbacks.
     */
    private static final ClickCallback.Options CB_OPTS = ClickCallback.Options.builder()
            .uses(1)
            .lifetime(Duration.ofMinutes(5))
            .build();

    /**
     * Collaborators are injected once by the constructor and never reassigned; vaultGateway is the
     * only field that can change afterwards.
     */
    private final ConfigManager config;
    private final MessageManager messages;
    private final FoliaScheduler scheduler;
    private final SpatialClaimIndex spatialIndex;
    private final ClaimService claimService;
    private final AuditLogService auditLogService;
    private final OnboardingService onboardingService;
    private final BorderVisualizer borderVisualizer;
    private final ChunkRadarRenderer radarRenderer;
    private final SelectionSessionManager selectionManager;
    private final ItemDepositInventory itemDepositInventory;
    private final PlayerNameCache nameCache;
    /**
     * Not final, so setVaultGateway can attach or replace it after construction. The deposit
     * callback reads this field when clicked, not when the dialog is built, and treats null as
     * "economy unavailable".
     */
    private VaultGateway vaultGateway;

    public PaperDialogUI(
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
            ItemDepositInventory itemDepositInventory,
            PlayerNameCache nameCache,
            VaultGateway vaultGateway
    ) {
        this.config = config;
        this.messages = messages;
        this.scheduler = scheduler;
        this.spatialIndex = spatialIndex;
        this.claimService = claimService;
        this.auditLogService = auditLogService;
        this.onboardingService = onboardingService;
        this.borderVisualizer = borderVisualizer;
        this.radarRenderer = radarRenderer;
        this.selectionManager = selectionManager;
        this.itemDepositInventory = itemDepositInventory;
        this.nameCache = nameCache;
        this.vaultGateway = vaultGateway;
    }

    /**
     * Replacing the gateway takes effect on the next deposit click, including clicks in upkeep
     * dialogs that are already open.
     */
    public void setVaultGateway(VaultGateway vaultGateway) {
        this.vaultGateway = vaultGateway;
    }

    // =========================================================================
    // CONFIRMATION DIALOG: ONBOARDING CONFIRM
    // =========================================================================
    public void openOnboardingConfirm(Player player) {
        // Both buttons defer their work through scheduler.runPlayer, so onboardingService is
        // called on the player's scheduled context rather than directly inside the click handler.
        // What confirming or dismissing does is left to the onboarding service.
        ActionButton yesBtn = ActionButton.builder(messages.get("onboarding.confirm-button"))
                .width(160)
                .action(DialogAction.customClick((view, audience) -> scheduler.runPlayer(player, () -> onboardingService.confirmClaim(player)), CB_OPTS))
                .build();

        ActionButton noBtn = ActionButton.builder(messages.get("onboarding.dismiss-button"))
                .width(120)
                .action(DialogAction.customClick((view, audience) -> scheduler.runPlayer(player, () -> onboardingService.dismiss(player)), CB_OPTS))
                .build();

        // Escape closes the prompt without firing either button. pause(false) tells the client not
        // to pause the game while the dialog is shown.
        DialogBase base = DialogBase.builder(messages.get("onboarding.dialog-title"))
                .canCloseWithEscape(true)
                .pause(false)
                .body(List.of(DialogBody.plainMessage(messages.get("onboarding.dialog-body"), 280)))
                .build();

        // The confirmation type takes exactly two buttons, yes then no.
        player.showDialog(Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.confirmation(yesBtn, noBtn))));
    }

    // =========================================================================
    // MULTI-ACTION DIALOG: MAIN CLAIM WORKSTATION (HUB)
    // =========================================================================
    public void openHub(Player player) {
        // Chunk coordinates are the block coordinates shifted right by 4, which divides by 16
        // rounding toward negative infinity. Block X 31 gives chunk 1 and block X -1 gives chunk
        // -1, not 0.
        Location loc = player.getLocation();
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        // Null here means the chunk is unclaimed. Policy then stays null, and that switches the
        // status text to Wilderness and the upkeep text to a dash.
        ClaimChunkSnapshot here = spatialIndex.getChunk(player.getWorld().getUID(), cx, cz);
        ClaimPolicySnapshot policy = here == null ? null : here.policy();

        // Quota counts chunks across all of the player's claims and compares them with the limit
        // resolved by the claim service. Integer.MAX_VALUE stands for no cap and prints as ∞, so
        // the hub shows "7/∞" rather than "7/2147483647".
        int used = spatialIndex.getTotalChunksForOwner(player.getUniqueId());
        int limit = claimService.resolveChunkLimit(player.getUniqueId());
        String limitStr = limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit);

        // Claim and owner names are escaped before being embedded, so a name containing
        // MiniMessage tags is shown literally instead of restyling the body.
        String claimStatus = policy == null
                ? "<gray>Wilderness</gray>"
                : "<green>" + messages.escapeMiniMessage(policy.name()) + "</green> <gray>(Owner: "
                + messages.escapeMiniMessage(nameCache.getName(policy.ownerId())) + ")</gray>";

        // Only a claimed chunk reports an upkeep state: GRACE when the policy is in its grace
        // period, otherwise ACTIVE.
        String upkeepState = policy == null
                ? "-"
                : (policy.isInGrace() ? "<gold>GRACE</gold>" : "<green>ACTIVE</green>");

        // Eight buttons, laid out two per row by the multi-action type built at the end.
        List<ActionButton> buttons = new ArrayList<>();

        // 1. Radar
        buttons.add(btn("<aqua>Chunk Radar</aqua>", 150, v -> openRadar(player)));

        // 2. Members
        buttons.add(btn("<green>Members & Roles</green>", 150, v -> {
            // The target claim is resolved when the button is clicked, not when the hub opened, so
            // walking after opening the hub changes which claim is managed. A player in wilderness
            // who owns no claims gets an error message and no screen.
            ClaimPolicySnapshot target = resolveContextClaim(player);
            if (target != null) openMembers(player, target.claimId());
            else messages.send(player, "errors.wilderness-only");
        }));

        // 3. Sub-Zones
        buttons.add(btn("<light_purple>Sub-Zones</light_purple>", 150, v -> {
            // Same click-time resolution as the members button. The sub-zone, settings, upkeep and
            // audit buttons differ only in the screen they open for the resolved claim.
            ClaimPolicySnapshot target = resolveContextClaim(player);
            if (target != null) openSubZones(player, target.claimId());
            else messages.send(player, "errors.wilderness-only");
        }));

        // 4. Settings
        buttons.add(btn("<yellow>Claim Settings</yellow>", 150, v -> {
            ClaimPolicySnapshot target = resolveContextClaim(player);
            if (target != null) openSettings(player, target.claimId());
            else messages.send(player, "errors.wilderness-only");
        }));

        // 5. Upkeep
        buttons.add(btn("<gold>Upkeep & Bank</gold>", 150, v -> {
            ClaimPolicySnapshot target = resolveContextClaim(player);
            if (target != null) openUpkeep(player, target.claimId());
            else messages.send(player, "errors.wilderness-only");
        }));

        // 6. Audit Log
        buttons.add(btn("<red>Audit Log</red>", 150, v -> {
            ClaimPolicySnapshot target = resolveContextClaim(player);
            // The audit log always opens on the first page, index 0; openAuditLog clamps later
            // page requests itself.
            if (target != null) openAuditLog(player, target.claimId(), 0);
            else messages.send(player, "errors.wilderness-only");
        }));

        // 7. Borders
        buttons.add(btn("<green>Toggle 3D Borders</green>", 150, v -> {
            // toggleNearbyBorders returns the new visibility. The "shown" message tells the player
            // how many seconds the configured border display lasts.
            boolean shown = borderVisualizer.toggleNearbyBorders(player);
            if (shown) messages.send(player, "claims.borders-shown", Map.of("seconds", String.valueOf(config.getBorderDurationSeconds())));
            else messages.send(player, "claims.borders-hidden");
        }));

        // 8. My Claims
        buttons.add(btn("<white>My Claims (" + spatialIndex.getClaimCountForOwner(player.getUniqueId()) + ")</white>", 150, v -> openClaimsList(player)));

        // Example body for unclaimed land: "Chunk (3, -2): Wilderness", then "Quota: 5/10 •
        // Upkeep: -". The text is built as one MiniMessage string and parsed once into a
        // component.
        DialogBase base = DialogBase.builder(messages.get("ui.hub-title"))
                .canCloseWithEscape(true)
                .pause(false)
                .body(List.of(DialogBody.plainMessage(messages.parse(
                        "<gray>Chunk (<white>" + cx + ", " + cz + "</white>): " + claimStatus +
                        "\nQuota: <white>" + used + "/" + limitStr + "</white> • Upkeep: " + upkeepState + "</gray>"
                ), 300)))
                .build();

        // The close button has no action. As the exit action it only dismisses the dialog.
        ActionButton close = ActionButton.builder(messages.parse("<gray>Close</gray>"))
                .width(120)
                .build();

        // Two columns pair the eight buttons into four rows, and the close button sits below them
        // as the exit action.
        player.showDialog(Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(buttons)
                        .columns(2)
                        .exitAction(close)
                        .build())));
    }

    // =========================================================================
    // DIALOG: RADAR MAP
    // =========================================================================
    public void openRadar(Player player) {
        // The world and centre chunk are captured once when the radar opens. Every button below
        // acts on these captured values, so "Claim Here" targets the chunk the player stood in at
        // open time even if they have since walked away.
        Location loc = player.getLocation();
        UUID worldId = loc.getWorld().getUID();
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;

        // The renderer builds the map string from the viewer, world and centre chunk. The legend
        // is fetched raw and concatenated with it, so both are parsed together in a single
        // MiniMessage parse below.
        String mapStr = radarRenderer.renderMiniMessage5x5(player.getUniqueId(), worldId, cx, cz);
        String legend = messages.raw("ui.radar-legend");

        List<ActionButton> buttons = new ArrayList<>();
        // The claim buttons differ only in chunk offset: north is Z-1, south Z+1, west X-1, east
        // X+1. For a centre of (4, 7), East requests chunk (5, 7) and North requests (4, 6).
        // Adjacency and limits are left to the claim service.
        buttons.add(btn("<green>Claim Here</green>", 140, v -> doRadarClaim(player, worldId, cx, cz)));
        buttons.add(btn("<aqua>Expand North (Z-1)</aqua>", 140, v -> doRadarClaim(player, worldId, cx, cz - 1)));
        buttons.add(btn("<aqua>Expand South (Z+1)</aqua>", 140, v -> doRadarClaim(player, worldId, cx, cz + 1)));
        buttons.add(btn("<aqua>Expand West (X-1)</aqua>", 140, v -> doRadarClaim(player, worldId, cx - 1, cz)));
        buttons.add(btn("<aqua>Expand East (X+1)</aqua>", 140, v -> doRadarClaim(player, worldId, cx + 1, cz)));
        // Unclaiming completes asynchronously. The result handler hops back to the player's
        // scheduler, reports the outcome with unclaim set to true, then reopens the radar so the
        // map reflects the change.
        buttons.add(btn("<red>Unclaim Here</red>", 140, v ->
                claimService.unclaimChunk(player.getUniqueId(), worldId, cx, cz).thenAccept(res ->
                        scheduler.runPlayer(player, () -> {
                            notifyResult(player, res, cx, cz, true);
                            openRadar(player);
                        }))));
        // Borders are shown for the configured duration, then the radar is rebuilt so the player
        // stays on this screen with a fresh set of single-use buttons.
        buttons.add(btn("<yellow>Show 3D Borders</yellow>", 140, v -> {
            borderVisualizer.showNearbyBorders(player, config.getBorderDurationSeconds());
            openRadar(player);
        }));
        // Navigation only; the hub recomputes the chunk and quota from the player's current
        // position.
        buttons.add(btn("<gray>Back to Hub</gray>", 140, v -> openHub(player)));

        DialogBase base = DialogBase.builder(messages.get("ui.radar-title"))
                .canCloseWithEscape(true)
                .pause(false)
                .body(List.of(DialogBody.plainMessage(messages.parse(
                        mapStr + "\n\n" + legend + "\n<gray>Center: (<white>" + cx + ", " + cz + "</white>)</gray>"
                ), 300)))
                .build();

        ActionButton close = ActionButton.builder(messages.parse("<gray>Close</gray>")).width(120).build();

        player.showDialog(Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(buttons).columns(2).exitAction(close).build())));
    }

    /**
     * Shared path for all five claim buttons; the last argument to claimChunk is passed as null.
     * After the future completes, the result is reported on the player's scheduler, the claim's
     * border is flashed on success, and the radar is reopened whether or not the claim succeeded.
     */
    private void doRadarClaim(Player player, UUID worldId, int cx, int cz) {
        claimService.claimChunk(player.getUniqueId(), worldId, cx, cz, null).thenAccept(res ->
                scheduler.runPlayer(player, () -> {
                    notifyResult(player, res, cx, cz, false);
                    if (res.isSuccess() && res.claim() != null) {
                        // The policy is fetched again from the index by the returned claim id
                        // rather than taken from the result. The flash is skipped if the index has
                        // no policy for that id.
                        ClaimPolicySnapshot p = spatialIndex.getPolicy(res.claim().claimId());
                        if (p != null) borderVisualizer.flashClaim(player, p, config.getActionFlashSeconds());
                    }
                    openRadar(player);
                }));
    }

    // =========================================================================
    // DIALOG: MEMBER & ROLES MANAGEMENT
    // =========================================================================
    public void openMembers(Player player, UUID claimId) {
        // If the index no longer holds this claim, the player is sent to the hub instead. Every
        // per-claim screen below starts with this same guard.
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) { openHub(player); return; }

        // The summary shows the owner, each member with their role id, and the role ids with their
        // count against the configured maximum, for example "Roles (3/8)". Member names and role
        // ids are escaped; the joined role list is not.
        StringBuilder summary = new StringBuilder();
        summary.append("<gray>Owner: <white>").append(messages.escapeMiniMessage(nameCache.getName(policy.ownerId())))
               .append("</white>\nMembers (<white>").append(policy.memberRoles().size()).append("</white>):</gray>\n");
        
        if (policy.memberRoles().isEmpty()) {
            summary.append("<dark_gray>No members added yet.</dark_gray>\n");
        } else {
            for (Map.Entry<UUID, String> e : policy.memberRoles().entrySet()) {
                summary.append("<white>• ").append(messages.escapeMiniMessage(nameCache.getName(e.getKey())))
                       .append("</white> <aqua>[").append(messages.escapeMiniMessage(e.getValue())).append("]</aqua>\n");
            }
        }

        summary.append("\n<gray>Roles (<white>").append(policy.roles().size()).append("/")
               .append(config.getMaxRolesPerClaim()).append("</white>): ");
        summary.append(String.join(", ", policy.roles().keySet())).append("</gray>");

        // Dropdown of available roles
        List<SingleOptionDialogInput.OptionEntry> roleOptions = new ArrayList<>();
        // OWNER and VISITOR are left out of the dropdown, so they can't be assigned from this
        // screen. The first remaining role in the map's iteration order becomes the preselected
        // option.
        boolean first = true;
        for (RoleSnapshot r : policy.roles().values()) {
            if (!"OWNER".equals(r.roleId()) && !"VISITOR".equals(r.roleId())) {
                roleOptions.add(SingleOptionDialogInput.OptionEntry.create(
                        r.roleId(),
                        Component.text(r.displayName() + " (p" + r.priority() + ")"),
                        first
                ));
                // Clearing the flag after the first kept role leaves exactly one preselected role.
                // If the claim only has OWNER and VISITOR, the dropdown holds just the REMOVE
                // entry, and it is not marked initial.
                first = false;
            }
        }
        // REMOVE is a sentinel option id. The apply callback turns it into a null role argument
        // and reports member-removed instead of member-updated.
        roleOptions.add(SingleOptionDialogInput.OptionEntry.create("REMOVE", Component.text("Remove Member"), false));

        // The keys "player" and "role" are the names the apply callback reads back from the
        // response view. Names longer than 32 characters can't be typed.
        List<DialogInput> inputs = List.of(
                DialogInput.text("player", Component.text("Player Name")).width(200).maxLength(32).build(),
                DialogInput.singleOption("role", Component.text("Role"), roleOptions).width(200).build()
        );

        List<ActionButton> buttons = new ArrayList<>();
        buttons.add(ActionButton.builder(messages.parse("<green>Apply Member Role</green>")).width(160)
                .action(DialogAction.customClick((view, audience) -> scheduler.runPlayer(player, () -> {
                    // Both inputs are read as text. For the dropdown, what comes back is the
                    // selected option's id, such as a role id or REMOVE.
                    String targetName = view.getText("player");
                    String roleChoice = view.getText("role");
                    // Names are resolved through the name cache. An unknown or empty name sends
                    // player-not-found and reopens the screen without calling the claim service.
                    UUID targetId = nameCache.getUuid(targetName);
                    if (targetId == null) { messages.send(player, "errors.player-not-found", Map.of("player", targetName == null ? "" : targetName)); openMembers(player, claimId); return; }
                    String roleArg = "REMOVE".equals(roleChoice) ? null : roleChoice;
                    claimService.setMemberRole(player.getUniqueId(), claimId, targetId, roleArg).thenAccept(res ->
                            scheduler.runPlayer(player, () -> {
                                if (res.isSuccess()) {
                                    // The claim name in the message comes from the policy captured
                                    // when this screen was built, not from the service result.
                                    messages.send(player, (roleArg == null ? "claims.member-removed" : "claims.member-updated"),
                                            Map.of("player", nameCache.getName(targetId), "claim", policy.name(), "role", roleArg == null ? "" : roleArg));
                                } else { sendStatusError(player, res.status()); }
                                // The screen is reopened after both success and failure, so the
                                // member list is rebuilt from the index as it stands after the
                                // call.
                                openMembers(player, claimId);
                            }));
                }), CB_OPTS)).build());

        buttons.add(btn("<aqua>Create / Edit Custom Role</aqua>", 160, v -> openRoleEditor(player, claimId)));
        buttons.add(btn("<gray>Back to Hub</gray>", 140, v -> openHub(player)));

        DialogBase base = DialogBase.builder(messages.get("ui.members-title"))
                .canCloseWithEscape(true)
                .pause(false)
                .body(List.of(DialogBody.plainMessage(messages.parse(summary.toString()), 320)))
                .inputs(inputs)
                .build();

        ActionButton close = ActionButton.builder(messages.parse("<gray>Close</gray>")).width(120).build();
        player.showDialog(Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(buttons).columns(2).exitAction(close).build())));
    }

    /**
     * Builds a form for one custom role: an id, a priority slider from 1 to 79 that starts at 40,
     * and one toggle per Capability. Save and delete both share the id field, and both return the
     * player to the members screen once the service answers.
     */
    public void openRoleEditor(Player player, UUID claimId) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) { openHub(player); return; }

        List<DialogInput> inputs = new ArrayList<>();
        // Delete uses only this field and ignores the priority and capability toggles.
        inputs.add(DialogInput.text("roleName", Component.text("Custom Role ID (e.g. BUILDER)")).width(200).maxLength(24).build());
        inputs.add(DialogInput.numberRange("priority", Component.text("Priority (1-79)"), 1f, 79f).initial(40f).step(1f).width(200).build());

        // Toggles are keyed "cap_" plus the enum name so the save callback can find them again.
        // Every capability starts enabled except PVP and MANAGE.
        for (Capability cap : Capability.values()) {
            inputs.add(DialogInput.bool("cap_" + cap.name(), Component.text(cap.getDisplayName()))
                    .initial(cap != Capability.PVP && cap != Capability.MANAGE)
                    .build());
        }

        List<ActionButton> buttons = new ArrayList<>();
        buttons.add(ActionButton.builder(messages.parse("<green>Save Custom Role</green>")).width(150)
                .action(DialogAction.customClick((view, audience) -> scheduler.runPlayer(player, () -> {
                    String rawName = view.getText("roleName");
                    Float pFloat = view.getFloat("priority");
                    // The slider value is rounded to the nearest int, so 39.6 becomes 40. A
                    // missing value falls back to the same default of 40.
                    int priority = pFloat == null ? 40 : Math.round(pFloat);
                    int mask = 0;
                    // The capability bitmask is built by OR-ing the mask of each capability whose
                    // toggle reads true. A toggle that is absent or false contributes nothing, so
                    // unchecking everything gives a mask of 0.
                    for (Capability cap : Capability.values()) if (Boolean.TRUE.equals(view.getBoolean("cap_" + cap.name()))) mask |= cap.mask();
                    // The role id is normalised by trimming, upper-casing and replacing spaces
                    // with underscores, so " stone builder " becomes STONE_BUILDER. The display
                    // name keeps the trimmed original spelling. A null field gives an empty id,
                    // and the claim service decides whether that is accepted.
                    String roleId = rawName == null ? "" : rawName.trim().toUpperCase().replace(' ', '_');
                    claimService.saveCustomRole(player.getUniqueId(), claimId, roleId, rawName == null ? roleId : rawName.trim(), priority, mask)
                            .thenAccept(res -> scheduler.runPlayer(player, () -> {
                                if (res.isSuccess()) messages.send(player, "claims.role-saved", Map.of("role", roleId, "priority", String.valueOf(priority)));
                                else sendStatusError(player, res.status());
                                openMembers(player, claimId);
                            }));
                }), CB_OPTS)).build());

        buttons.add(ActionButton.builder(messages.parse("<red>Delete Role (by ID)</red>")).width(150)
                .action(DialogAction.customClick((view, audience) -> scheduler.runPlayer(player, () -> {
                    String rawName = view.getText("roleName");
                    // Uses the same normalisation as save, so typing the name used when the role
                    // was created finds the same id.
                    String roleId = rawName == null ? "" : rawName.trim().toUpperCase().replace(' ', '_');
                    claimService.deleteCustomRole(player.getUniqueId(), claimId, roleId)
                            .thenAccept(res -> scheduler.runPlayer(player, () -> {
                                if (res.isSuccess()) messages.send(player, "claims.role-deleted", Map.of("role", roleId));
                                else sendStatusError(player, res.status());
                                openMembers(player, claimId);
                            }));
                }), CB_OPTS)).build());

        buttons.add(btn("<gray>Back</gray>", 140, v -> openMembers(player, claimId)));

        DialogBase base = DialogBase.builder(messages.parse("<aqua><bold>Custom Role Editor</bold></aqua>"))
                .canCloseWithEscape(true)
                .pause(false)
                .body(List.of(DialogBody.plainMessage(messages.parse("<gray>Configure a custom role (max " + config.getMaxRolesPerClaim() + " total roles per claim).</gray>"), 300)))
                .inputs(inputs)
                .build();

        ActionButton close = ActionButton.builder(messages.parse("<gray>Close</gray>")).width(120).build();
        player.showDialog(Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(buttons).columns(2).exitAction(close).build())));
    }

    // =========================================================================
    // DIALOG: SUB-ZONES & SELECTION ZONES
    // =========================================================================
    public void openSubZones(Player player, UUID claimId) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) { openHub(player); return; }

        // Null means there is no usable wand selection; the body then says the current chunk will
        // be used. pos1 and pos2 are read as x, y, z arrays here and in the create callback.
        SelectionSessionManager.SelectionSession sel = selectionManager.getValidSelection(player.getUniqueId());
        String selText = sel == null
                ? "<yellow>No wand selection active (uses current chunk if creating without wand).</yellow>"
                : "<green>Selection: (" + sel.pos1()[0] + "," + sel.pos1()[1] + "," + sel.pos1()[2] + ")"
                  + " → (" + sel.pos2()[0] + "," + sel.pos2()[1] + "," + sel.pos2()[2] + ")</green>";

        // Each sub-zone is listed with its min and max block corners, in the order sortedSubZones
        // returns them.
        StringBuilder list = new StringBuilder(selText).append("\n<gray>Sub-Zones:</gray>\n");
        if (policy.sortedSubZones().isEmpty()) {
            list.append("<dark_gray>None created yet.</dark_gray>");
        } else {
            for (SubZoneSnapshot z : policy.sortedSubZones()) {
                list.append("<aqua>• ").append(messages.escapeMiniMessage(z.name())).append("</aqua> <gray>(")
                    .append(z.minX()).append(",").append(z.minY()).append(",").append(z.minZ()).append("..")
                    .append(z.maxX()).append(",").append(z.maxY()).append(",").append(z.maxZ()).append(")</gray>\n");
            }
        }

        List<SingleOptionDialogInput.OptionEntry> presetOpts = new ArrayList<>();
        // The first preset is preselected, following the same pattern as the role dropdown.
        boolean first = true;
        for (SubZonePreset p : SubZonePreset.values()) {
            presetOpts.add(SingleOptionDialogInput.OptionEntry.create(p.name(), Component.text(p.getDisplayName()), first));
            first = false;
        }

        // The Y defaults come from the selection's two corners in low-to-high order, so corners at
        // y 70 and y 64 give 64 and 70. Without a selection, they span the world from its min
        // height to getMaxHeight() - 1, because the max height is exclusive.
        int defaultMinY = sel != null ? Math.min(sel.pos1()[1], sel.pos2()[1]) : player.getWorld().getMinHeight();
        int defaultMaxY = sel != null ? Math.max(sel.pos1()[1], sel.pos2()[1]) : player.getWorld().getMaxHeight() - 1;

        // The Y sliders are fixed to -64..320 whatever the world's height. The create callback
        // reads them back by the keys "minY" and "maxY".
        List<DialogInput> inputs = List.of(
                DialogInput.text("name", Component.text("Sub-Zone Name")).width(200).maxLength(48).build(),
                DialogInput.singleOption("preset", Component.text("Preset"), presetOpts).width(200).build(),
                DialogInput.numberRange("minY", Component.text("Min Y"), -64f, 320f).initial((float) defaultMinY).step(1f).width(200).build(),
                DialogInput.numberRange("maxY", Component.text("Max Y"), -64f, 320f).initial((float) defaultMaxY).step(1f).width(200).build()
        );

        List<ActionButton> buttons = new ArrayList<>();
        buttons.add(ActionButton.builder(messages.parse("<green>Create Sub-Zone</green>")).width(150)
                .action(DialogAction.customClick((view, audience) -> scheduler.runPlayer(player, () -> {
                    String zoneName = view.getText("name");
                    String presetName = view.getText("preset");
                    // The option id is the preset's enum name, so valueOf maps it back to the
                    // constant.
                    SubZonePreset preset = SubZonePreset.valueOf(presetName);
                    int minY = Math.round(view.getFloat("minY"));
                    int maxY = Math.round(view.getFloat("maxY"));

                    // The selection is read again at click time, so a wand selection made after
                    // the screen opened still counts for X and Z. Y always comes from the sliders.
                    SelectionSessionManager.SelectionSession activeSel = selectionManager.getValidSelection(player.getUniqueId());
                    int minX, maxX, minZ, maxZ;
                    if (activeSel != null) {
                        // Corners may be picked in any order; min and max normalise them into an
                        // ordered box.
                        minX = Math.min(activeSel.pos1()[0], activeSel.pos2()[0]); maxX = Math.max(activeSel.pos1()[0], activeSel.pos2()[0]);
                        minZ = Math.min(activeSel.pos1()[2], activeSel.pos2()[2]); maxZ = Math.max(activeSel.pos1()[2], activeSel.pos2()[2]);
                    } else {
                        // Without a selection, the box is the full 16x16 column of the chunk the
                        // player stands in at click time. Chunk 3 gives X 48..63, and chunk -1
                        // gives X -16..-1.
                        int cx = player.getLocation().getBlockX() >> 4;
                        int cz = player.getLocation().getBlockZ() >> 4;
                        minX = cx << 4; maxX = minX + 15; minZ = cz << 4; maxZ = minZ + 15;
                    }

                    claimService.createSubZoneBox(player.getUniqueId(), claimId, zoneName, minX, minY, minZ, maxX, maxY, maxZ, preset)
                            .thenAccept(res -> scheduler.runPlayer(player, () -> {
                                if (res.isSuccess()) {
                                    messages.send(player, "claims.subzone-created", Map.of("subzone", zoneName == null ? "" : zoneName, "claim", policy.name()));
                                    // On success, the box just created is outlined using the same
                                    // coordinates that were sent to the service.
                                    borderVisualizer.showSubZoneBox(player, minX, minY, minZ, maxX, maxY, maxZ, 15);
                                } else sendStatusError(player, res.status());
                                // Reopened after success or failure, so the list and the delete
                                // buttons reflect the index after the call.
                                openSubZones(player, claimId);
                            }));
                }), CB_OPTS)).build());

        // Handing out the wand does not reopen the dialog. The player makes a selection in the
        // world and comes back, and the create callback picks it up.
        buttons.add(btn("<aqua>Give Corner Wand</aqua>", 150, v -> selectionManager.giveWand(player)));

        // One delete button per sub-zone, each bound to the id of the zone captured here, so the
        // button count grows with the number of zones.
        for (SubZoneSnapshot zone : policy.sortedSubZones()) {
            buttons.add(btn("<red>Delete: " + messages.escapeMiniMessage(zone.name()) + "</red>", 150, v ->
                    claimService.deleteSubZone(player.getUniqueId(), claimId, zone.id()).thenAccept(res ->
                            scheduler.runPlayer(player, () -> {
                                if (res.isSuccess()) messages.send(player, "claims.subzone-deleted", Map.of("subzone", zone.name()));
                                else sendStatusError(player, res.status());
                                openSubZones(player, claimId);
                            }))));
        }

        buttons.add(btn("<gray>Back to Hub</gray>", 150, v -> openHub(player)));

        DialogBase base = DialogBase.builder(messages.get("ui.subzones-title"))
                .canCloseWithEscape(true)
                .pause(false)
                .body(List.of(DialogBody.plainMessage(messages.parse(list.toString()), 320)))
                .inputs(inputs)
                .build();

        ActionButton close = ActionButton.builder(messages.parse("<gray>Close</gray>")).width(120).build();
        player.showDialog(Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(buttons).columns(2).exitAction(close).build())));
    }

    // =========================================================================
    // DIALOG: CLAIM SETTINGS & FLAGS
    // =========================================================================
    public void openSettings(Player player, UUID claimId) {
        // Every control on this screen is prefilled from this snapshot, and the save callback also
        // compares against it.
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) { openHub(player); return; }

        List<DialogInput> inputs = new ArrayList<>();
        // The name field is prefilled with the current name. Each flag's toggle starts on when
        // that flag's bit is set in the policy's flagsMask.
        inputs.add(DialogInput.text("claimName", Component.text("Claim Name")).width(220).initial(policy.name()).maxLength(48).build());

        for (ClaimFlag flag : ClaimFlag.values()) {
            boolean enabled = (policy.flagsMask() & flag.mask()) != 0L;
            inputs.add(DialogInput.bool("flag_" + flag.name(), Component.text(flag.getDisplayName())).initial(enabled).build());
        }

        List<ActionButton> buttons = new ArrayList<>();
        buttons.add(ActionButton.builder(messages.parse("<green>Save Settings</green>")).width(150)
                .action(DialogAction.customClick((view, audience) -> scheduler.runPlayer(player, () -> {
                    String newName = view.getText("claimName");
                    List<CompletableFuture<ClaimResult>> calls = new ArrayList<>();
                    // A rename is sent only when the field is non-blank and differs from the name
                    // captured at open time. Clearing the field keeps the existing name.
                    if (newName != null && !newName.isBlank() && !newName.equals(policy.name())) {
                        calls.add(claimService.renameClaim(player.getUniqueId(), claimId, newName));
                    }
                    // Only flags whose toggle differs from the snapshot taken at open time are
                    // sent to the service; unchanged flags produce no call at all.
                    for (ClaimFlag flag : ClaimFlag.values()) {
                        boolean want = Boolean.TRUE.equals(view.getBoolean("flag_" + flag.name()));
                        boolean had = (policy.flagsMask() & flag.mask()) != 0L;
                        if (want != had) calls.add(claimService.setFlag(player.getUniqueId(), claimId, flag, want));
                    }
                    // Once the rename and flag calls have all completed, each failure is reported
                    // and the screen is reopened with the resulting state.
                    CompletableFuture.allOf(calls.toArray(CompletableFuture[]::new)).thenRun(() -> scheduler.runPlayer(player, () -> {
                        calls.stream().map(CompletableFuture::join).filter(res -> !res.isSuccess()).forEach(res -> sendStatusError(player, res.status()));
                        openSettings(player, claimId);
                    }));
                }), CB_OPTS)).build());

        buttons.add(btn("<aqua>Set Home Here</aqua>", 150, v -> {
            // The home is the player's exact position and facing at click time, not a
            // block-aligned spot.
            Location l = player.getLocation();
            claimService.setClaimSpawn(player.getUniqueId(), claimId, new ClaimSpawn(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()))
                    .thenAccept(res -> scheduler.runPlayer(player, () -> {
                        if (res.isSuccess()) messages.send(player, "claims.home-set", Map.of("claim", policy.name()));
                        else sendStatusError(player, res.status());
                        openSettings(player, claimId);
                    }));
        }));

        buttons.add(btn("<gray>Back to Hub</gray>", 150, v -> openHub(player)));

        DialogBase base = DialogBase.builder(messages.get("ui.settings-title"))
                .canCloseWithEscape(true)
                .pause(false)
                .body(List.of(DialogBody.plainMessage(messages.parse("<gray>Configure flags and name for <white>" + messages.escapeMiniMessage(policy.name()) + "</white>.</gray>"), 300)))
                .inputs(inputs)
                .build();

        ActionButton close = ActionButton.builder(messages.parse("<gray>Close</gray>")).width(120).build();
        player.showDialog(Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(buttons).columns(2).exitAction(close).build())));
    }

    // =========================================================================
    // DIALOG: UPKEEP & DEPOSITS
    // =========================================================================
    public void openUpkeep(Player player, UUID claimId) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) { openHub(player); return; }

        // The cycle cost is computed from the claim's chunk count alone.
        long cost = claimService.calculateCycleCost(policy.chunks().size());
        ConfigManager.UpkeepMode mode = config.getUpkeepMode();
        // In ECONOMY and HYBRID mode, balance and cost are held in hundredths and printed with two
        // decimals, so 12345 shows as 123.45. ITEM and ACTIVITY print the raw number.
        boolean hundredths = mode == ConfigManager.UpkeepMode.ECONOMY || mode == ConfigManager.UpkeepMode.HYBRID;
        String balText = hundredths ? String.format("%.2f", policy.upkeepBalance() / 100.0) : String.valueOf(policy.upkeepBalance());
        String costText = hundredths ? String.format("%.2f", cost / 100.0) : String.valueOf(cost);

        List<DialogInput> inputs = new ArrayList<>();
        // The deposit slider runs from 1 to 10000 in steps of 10 and exists only in the two modes
        // that can take money.
        if (mode == ConfigManager.UpkeepMode.ECONOMY || mode == ConfigManager.UpkeepMode.HYBRID) {
            inputs.add(DialogInput.numberRange("depositAmount", Component.text("Deposit Amount"), 1f, 10000f).initial(100f).step(10f).width(220).build());
        }

        List<ActionButton> buttons = new ArrayList<>();
        // ITEM mode offers only the item chest, ECONOMY only the vault deposit, and HYBRID both;
        // any other mode leaves just the Back button.
        if (mode == ConfigManager.UpkeepMode.ITEM) {
            buttons.add(btn("<green>Open Item Deposit Chest</green>", 180, v -> itemDepositInventory.open(player, claimId, policy.name())));
        } else if (mode == ConfigManager.UpkeepMode.ECONOMY || mode == ConfigManager.UpkeepMode.HYBRID) {
            buttons.add(ActionButton.builder(messages.parse("<green>Deposit Vault Funds</green>")).width(180)
                    .action(DialogAction.customClick((view, audience) -> scheduler.runPlayer(player, () -> {
                        // The gateway is checked at click time. If it is missing or unavailable,
                        // an error is sent and the dialog is not reopened.
                        if (vaultGateway == null || !vaultGateway.isAvailable()) {
                            messages.send(player, "errors.vault-unavailable");
                            return;
                        }
                        Float amt = view.getFloat("depositAmount");
                        // The slider value is rounded to a whole major unit, so 149.6 becomes
                        // 150.0. A zero amount or a refused withdrawal stops here, before anything
                        // is credited to the claim.
                        double major = amt == null ? 0.0 : Math.round(amt);
                        // Because of short-circuiting, withdraw is attempted only for positive
                        // amounts.
                        if (major <= 0.0 || !vaultGateway.withdraw(player.getUniqueId(), major)) {
                            messages.send(player, "errors.insufficient-funds", Map.of("amount", String.valueOf(major)));
                            return;
                        }
                        // The withdrawn amount is converted to hundredths for the claim balance,
                        // so 150.0 becomes 15000.
                        long minor = Math.round(major * 100.0);
                        claimService.depositUpkeepPoints(player.getUniqueId(), claimId, minor).thenAccept(res ->
                                scheduler.runPlayer(player, () -> {
                                    // A message is sent on success with a claim in the result;
                                    // otherwise the withdrawn amount is paid back and the failure
                                    // reported. The upkeep screen is reopened in every case.
                                    if (res.isSuccess() && res.claim() != null) {
                                        messages.send(player, "upkeep.deposited-economy",
                                                Map.of("amount", vaultGateway.format(major), "claim", policy.name(), "balance", vaultGateway.format(res.claim().upkeepBalance() / 100.0)));
                                    } else {
                                        vaultGateway.deposit(player.getUniqueId(), major);
                                        sendStatusError(player, res.status());
                                    }
                                    openUpkeep(player, claimId);
                                }));
                    }), CB_OPTS)).build());
            // HYBRID adds the item chest after the vault deposit button.
            if (mode == ConfigManager.UpkeepMode.HYBRID) {
                buttons.add(btn("<aqua>Open Item Deposit Chest</aqua>", 180, v -> itemDepositInventory.open(player, claimId, policy.name())));
            }
        }

        buttons.add(btn("<gray>Back to Hub</gray>", 150, v -> openHub(player)));

        // Example body line: "Cycle Cost: 2.50 • Balance: 123.45". When the claim is in grace, the
        // state line also shows the policy's grace reason.
        DialogBase base = DialogBase.builder(messages.get("ui.upkeep-title"))
                .canCloseWithEscape(true)
                .pause(false)
                .body(List.of(DialogBody.plainMessage(messages.parse(
                        "<gray>Claim: <white>" + messages.escapeMiniMessage(policy.name()) + "</white>\n" +
                        "Mode: <white>" + mode.name() + "</white> • Chunks: <white>" + policy.chunks().size() + "</white> (Free: " + config.getFreeStarterChunks() + ")\n" +
                        "Cycle Cost: <white>" + costText + "</white> • Balance: <white>" + balText + "</white>\n" +
                        "State: " + (policy.isInGrace() ? "<gold>GRACE (" + policy.graceReason() + ")</gold>" : "<green>ACTIVE</green>") +
                        "</gray>"
                ), 320)))
                .inputs(inputs)
                .build();

        ActionButton close = ActionButton.builder(messages.parse("<gray>Close</gray>")).width(120).build();
        // One column, so the deposit and chest buttons each span the full width.
        player.showDialog(Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(buttons).columns(1).exitAction(close).build())));
    }

    // =========================================================================
    // DIALOG: AUDIT LOG PAGES
    // =========================================================================
    public void openAuditLog(Player player, UUID claimId, int page) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) { openHub(player); return; }

        // All recent entries for the claim are fetched and then paged in memory, 15 per page.
        List<AuditEntry> all = auditLogService.getRecentEntries(claimId);
        int perPage = 15;
        // The page count is at least 1, so an empty log still shows "Page 1/1". For 31 entries,
        // ceil(31 / 15) gives 3 pages.
        int totalPages = Math.max(1, (int) Math.ceil((double) all.size() / perPage));
        // The requested page is clamped into 0..totalPages-1. A request for page 5 with 3 pages
        // shows index 2, and a negative request shows index 0.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        // Rows run from `from` inclusive to `to` exclusive. For 31 entries on the last page, from
        // is 30 and to is 31, so one row is shown.
        int from = safePage * perPage;
        int to = Math.min(all.size(), from + perPage);

        // A new formatter is created on each call, so no instance is shared between threads. It
        // formats in the JVM's default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm");
        StringBuilder body = new StringBuilder();
        body.append("<gray>Page <white>").append(safePage + 1).append("/").append(totalPages)
            .append("</white> • Latest events for <white>").append(messages.escapeMiniMessage(policy.name())).append("</white>:</gray>\n");

        if (all.isEmpty()) {
            body.append("<dark_gray>No audit entries recorded yet.</dark_gray>");
        } else {
            for (int i = from; i < to; i++) {
                AuditEntry e = all.get(i);
                // createdAt is passed to Date as epoch milliseconds. The actor name and detail are
                // escaped; the action is appended as is.
                body.append("<dark_gray>[").append(fmt.format(new Date(e.createdAt()))).append("]</dark_gray> <white>")
                    .append(messages.escapeMiniMessage(e.actorName())).append("</white> <yellow>").append(e.action())
                    .append("</yellow> <gray>").append(messages.escapeMiniMessage(e.detail())).append(" (")
                    .append(e.x()).append(",").append(e.y()).append(",").append(e.z()).append(")</gray>\n");
            }
        }

        List<ActionButton> buttons = new ArrayList<>();
        // Prev and Next appear only when a page exists in that direction. Each captures safePage,
        // so the page it opens is relative to the page actually shown.
        if (safePage > 0) buttons.add(btn("<aqua>Prev Page</aqua>", 130, v -> openAuditLog(player, claimId, safePage - 1)));
        if (safePage + 1 < totalPages) buttons.add(btn("<aqua>Next Page</aqua>", 130, v -> openAuditLog(player, claimId, safePage + 1)));
        buttons.add(btn("<gray>Back to Hub</gray>", 130, v -> openHub(player)));

        DialogBase base = DialogBase.builder(messages.get("ui.audit-title"))
                .canCloseWithEscape(true)
                .pause(false)
                .body(List.of(DialogBody.plainMessage(messages.parse(body.toString()), 360)))
                .build();

        ActionButton close = ActionButton.builder(messages.parse("<gray>Close</gray>")).width(120).build();
        // Three columns let Prev, Next and Back share one row.
        player.showDialog(Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(buttons).columns(3).exitAction(close).build())));
    }

    // =========================================================================
    // DIALOG: MY CLAIMS List
    // =========================================================================
    public void openClaimsList(Player player) {
        // Each owned claim becomes a button labelled with its name and chunk count that opens that
        // claim's settings; Back is always the last button.
        List<ClaimPolicySnapshot> owned = spatialIndex.getOwnedClaims(player.getUniqueId());
        List<ActionButton> buttons = new ArrayList<>();
        for (ClaimPolicySnapshot c : owned) {
            buttons.add(btn("<green>" + messages.escapeMiniMessage(c.name()) + "</green> <gray>(" + c.chunks().size() + ")</gray>", 160, v -> openSettings(player, c.claimId())));
        }
        buttons.add(btn("<gray>Back to Hub</gray>", 160, v -> openHub(player)));

        // The body compares the number of owned claims with the configured per-player maximum, for
        // example "Owned claims: 2/3".
        DialogBase base = DialogBase.builder(messages.get("ui.list-title"))
                .canCloseWithEscape(true)
                .pause(false)
                .body(List.of(DialogBody.plainMessage(messages.parse("<gray>Owned claims: <white>" + owned.size() + "/" + config.getMaxClaimsPerPlayer() + "</white></gray>"), 280)))
                .build();

        ActionButton close = ActionButton.builder(messages.parse("<gray>Close</gray>")).width(120).build();
        player.showDialog(Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(buttons).columns(2).exitAction(close).build())));
    }

    /**
     * Prefers the claim covering the block the player stands on; unlike getChunk, getClaimAt takes
     * block coordinates. Failing that, it returns the first owned claim in the order the index
     * lists them. It returns null only when the player is in wilderness and owns nothing.
     */
    @Nullable
    private ClaimPolicySnapshot resolveContextClaim(Player player) {
        Location l = player.getLocation();
        ClaimChunkSnapshot chunk = spatialIndex.getClaimAt(l.getWorld().getUID(), l.getBlockX(), l.getBlockZ());
        if (chunk != null && chunk.policy() != null) return chunk.policy();
        List<ClaimPolicySnapshot> owned = spatialIndex.getOwnedClaims(player.getUniqueId());
        return owned.isEmpty() ? null : owned.get(0);
    }

    /**
     * Shared button factory. It parses the label and sets the width, then wraps the click so
     * onClick runs through the scheduler for the player taken from the clicking audience, with the
     * single-use options. onClick receives only the response view, so each caller captures its own
     * player.
     */
    private ActionButton btn(String miniMsg, int width, Consumer<DialogResponseView> onClick) {
        return ActionButton.builder(messages.parse(miniMsg))
                .width(width)
                .action(DialogAction.customClick((view, audience) -> scheduler.runPlayer(playerFrom(audience), () -> onClick.accept(view)), CB_OPTS))
                .build();
    }

    /**
     * Returns the audience as a Player when it is one, otherwise null.
     */
    @Nullable
    private static Player playerFrom(Object audience) {
        return audience instanceof Player p ? p : null;
    }

    /**
     * Chooses the outcome message for radar actions. A successful unclaim with detail
     * CLAIM_DELETED sends claims.deleted; any other successful unclaim sends claims.unclaimed. A
     * successful claim recomputes the owner's quota for the message. A failure, or a success with
     * no claim in the result, goes to sendStatusError.
     */
    private void notifyResult(Player player, ClaimResult res, int cx, int cz, boolean unclaim) {
        if (res.isSuccess() && res.claim() != null) {
            if (unclaim) {
                if ("CLAIM_DELETED".equals(res.detail())) messages.send(player, "claims.deleted", Map.of("claim", res.claim().name()));
                else messages.send(player, "claims.unclaimed", Map.of("claim", res.claim().name(), "x", String.valueOf(cx), "z", String.valueOf(cz)));
            } else {
                int used = spatialIndex.getTotalChunksForOwner(res.claim().ownerId());
                int limit = claimService.resolveChunkLimit(res.claim().ownerId());
                String limitStr = limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit);
                // A chunk count of 1 after claiming selects "created" and any larger count selects
                // "expanded". Claiming a first chunk sends claims.created, and adding a third
                // sends claims.expanded.
                messages.send(player, (res.claim().chunkCount() == 1 ? "claims.created" : "claims.expanded"),
                        Map.of("claim", res.claim().name(), "x", String.valueOf(cx), "z", String.valueOf(cz), "used", String.valueOf(used), "limit", limitStr));
            }
        } else sendStatusError(player, res.status());
    }

    /**
     * Maps each listed failure status to its message key; INVALID_ARGUMENT maps to invalid-name,
     * and any unlisted status falls back to storage-error.
     */
    private void sendStatusError(Player player, ClaimResult.Status status) {
        String key = MessageManager.statusKey(status);
        // The same placeholders are sent whatever the key: a fixed owner text, the per-player
        // claim maximum as the limit, and the player's total chunk count as used. Each message
        // template picks the ones it needs.
        messages.send(player, key, Map.of("owner", "another player", "limit", String.valueOf(config.getMaxClaimsPerPlayer()), "used", String.valueOf(spatialIndex.getTotalChunksForOwner(player.getUniqueId()))));
    }
}
