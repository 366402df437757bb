/*
 * Builds the Bedrock-edition form menus for claim management and sends them through the Floodgate
 * API, using Cumulus modal, simple and custom forms. The hub reads the claim under the player and
 * their chunk quota, and its buttons lead to the radar, members, sub-zones, settings, upkeep and
 * audit forms, each of which can return to the hub. Every form's answer is handed to
 * scheduler.runPlayer for that player before anything is read or changed. Claim changes go to
 * ClaimService, which returns futures; their completions are routed through the scheduler again to
 * report the result and usually reopen the form that launched them. Policy snapshots come from
 * SpatialClaimIndex, and a missing claim sends the player back to the hub.
 */
package vn.ixsalin.crossclaim.ui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.util.FormImage;
import org.geysermc.floodgate.api.FloodgateApi;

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
 * Holds no per-player state of its own; each open method builds a fresh form and captures what its
 * handler needs (coordinates, policy snapshot, index lists) in the lambda, so a handler acts on
 * the data as it was when the form was sent.
 */
public final class BedrockFormUI {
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
     * Left non-final so it can be swapped after construction; the vault deposit handler reads it
     * when the player submits, not when the form opens.
     */
    private VaultGateway vaultGateway;

    /**
     * Stores the services the forms call into; none of the arguments are checked here, and
     * vaultGateway may be null, which the deposit form turns into a "vault unavailable" message.
     */
    public BedrockFormUI(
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
     * Replacing the gateway affects any vault deposit submitted after this call, including forms
     * already on screen, because the handler reads the field at submit time.
     */
    public void setVaultGateway(VaultGateway vaultGateway) {
        this.vaultGateway = vaultGateway;
    }

    // Onboarding Claim Confirm Modal
    public void openOnboardingConfirm(Player player) {
        // A two-button modal: button1 confirms the onboarding claim and any other valid answer
        // dismisses it; a form closed without an answer does not reach the valid-result handler,
        // so neither service call runs then.
        ModalForm form = ModalForm.builder()
                .title(messages.toLegacy("onboarding.dialog-title"))
                .content(messages.toLegacy("onboarding.dialog-body"))
                .button1(messages.toLegacy("onboarding.confirm-button"))
                .button2(messages.toLegacy("onboarding.dismiss-button"))
                .validResultHandler(resp -> scheduler.runPlayer(player, () -> {
                    if (resp.clickedFirst()) {
                        onboardingService.confirmClaim(player);
                    } else {
                        onboardingService.dismiss(player);
                    }
                }))
                .build();
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }

    // Main Hub Form
    public void openHub(Player player) {
        // Chunk coordinates come from the block position by an arithmetic shift, which floors
        // toward negative infinity: block X 35 gives chunk 2, block X -1 gives chunk -1.
        Location loc = player.getLocation();
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        // A null snapshot means no claim covers this chunk, and the header then shows "Wilderness"
        // instead of a claim name.
        ClaimChunkSnapshot here = spatialIndex.getChunk(player.getWorld().getUID(), cx, cz);
        ClaimPolicySnapshot policy = here == null ? null : here.policy();
        
        int used = spatialIndex.getTotalChunksForOwner(player.getUniqueId());
        int limit = claimService.resolveChunkLimit(player.getUniqueId());
        // An unlimited quota is represented by Integer.MAX_VALUE and shown as the infinity sign,
        // e.g. 3 chunks used of an unlimited limit reads "3/∞".
        String limitStr = limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit);

        // The claim name is escaped before being embedded so any markup tags in a player-chosen
        // name are shown as text instead of being parsed.
        String header = messages.parseToLegacy(
                "<gray>Chunk (<white>" + cx + ", " + cz + "</white>): " + (policy == null ? "<gray>Wilderness" : "<green>" + messages.escapeMiniMessage(policy.name())) + "</gray>\n" +
                "Quota: <white>" + used + "/" + limitStr + "</white></gray>"
        );

        SimpleForm form = SimpleForm.builder()
                .title(messages.toLegacy("ui.hub-title"))
                .content(header)
                .button(messages.parseToLegacy("<aqua>Chunk Radar"), FormImage.of(FormImage.Type.PATH, "textures/items/compass_item.png"))
                .button(messages.parseToLegacy("<green>Members & Roles"), FormImage.of(FormImage.Type.PATH, "textures/items/name_tag.png"))
                .button(messages.parseToLegacy("<light_purple>Sub-Zones"), FormImage.of(FormImage.Type.PATH, "textures/items/blaze_rod.png"))
                .button(messages.parseToLegacy("<yellow>Claim Settings"), FormImage.of(FormImage.Type.PATH, "textures/items/comparator.png"))
                .button(messages.parseToLegacy("<gold>Upkeep & Bank"), FormImage.of(FormImage.Type.PATH, "textures/items/gold_ingot.png"))
                .button(messages.parseToLegacy("<red>Audit Log"), FormImage.of(FormImage.Type.PATH, "textures/items/book_writable.png"))
                .button(messages.parseToLegacy("<green>Toggle 3D Borders"), FormImage.of(FormImage.Type.PATH, "textures/items/ender_eye.png"))
                .validResultHandler(resp -> scheduler.runPlayer(player, () -> {
                    // Button ids follow the order the buttons were added, 0 to 6; the
                    // claim-specific entries go through requireClaim so they pick a target claim
                    // or report that none exists.
                    switch (resp.clickedButtonId()) {
                        case 0 -> openRadar(player);
                        case 1 -> requireClaim(player, p -> openMembers(player, p.claimId()));
                        case 2 -> requireClaim(player, p -> openSubZones(player, p.claimId()));
                        case 3 -> requireClaim(player, p -> openSettings(player, p.claimId()));
                        case 4 -> requireClaim(player, p -> openUpkeep(player, p.claimId()));
                        case 5 -> requireClaim(player, p -> openAuditLog(player, p.claimId(), 0));
                        case 6 -> {
                            // The toggle's return value decides whether the "shown" or "hidden"
                            // message is sent; the configured border duration is passed as the
                            // seconds placeholder either way.
                            boolean shown = borderVisualizer.toggleNearbyBorders(player);
                            messages.send(player, shown ? "claims.borders-shown" : "claims.borders-hidden",
                                    Map.of("seconds", String.valueOf(config.getBorderDurationSeconds())));
                        }
                        default -> {
                        }
                    }
                }))
                .build();
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }

    // 5x5 Radar and Cardinal Expansion
    public void openRadar(Player player) {
        // The world and chunk are captured once when the form opens, so every button acts relative
        // to the chunk shown in the map even if the player walks away before clicking.
        Location loc = player.getLocation();
        UUID worldId = loc.getWorld().getUID();
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;

        // The legend is appended after a blank line below the rendered 5x5 grid centred on the
        // player's chunk.
        String mapLegacy = radarRenderer.renderLegacy5x5(player.getUniqueId(), worldId, cx, cz, messages)
                + "\n\n" + messages.toLegacy("ui.radar-legend");

        SimpleForm form = SimpleForm.builder()
                .title(messages.toLegacy("ui.radar-title"))
                .content(mapLegacy)
                .button(messages.parseToLegacy("<green>Claim Here"))
                .button(messages.parseToLegacy("<aqua>Expand North (Z-1)"))
                .button(messages.parseToLegacy("<aqua>Expand South (Z+1)"))
                .button(messages.parseToLegacy("<aqua>Expand East (X+1)"))
                .button(messages.parseToLegacy("<aqua>Expand West (X-1)"))
                .button(messages.parseToLegacy("<red>Unclaim Here"))
                .button(messages.parseToLegacy("<gray>Back"))
                .validResultHandler(resp -> scheduler.runPlayer(player, () -> {
                    // North and south move Z by one chunk and east and west move X, matching the
                    // button labels; for a player in chunk (4, -2), "Expand North" claims (4, -3).
                    switch (resp.clickedButtonId()) {
                        case 0 -> doRadarClaim(player, worldId, cx, cz);
                        case 1 -> doRadarClaim(player, worldId, cx, cz - 1);
                        case 2 -> doRadarClaim(player, worldId, cx, cz + 1);
                        case 3 -> doRadarClaim(player, worldId, cx + 1, cz);
                        case 4 -> doRadarClaim(player, worldId, cx - 1, cz);
                        case 5 -> {
                            // Only the player's own chunk can be unclaimed from here; after the
                            // service finishes, the result is reported and the radar is rebuilt
                            // from the player's current position.
                            claimService.unclaimChunk(player.getUniqueId(), worldId, cx, cz).thenAccept(res ->
                                    scheduler.runPlayer(player, () -> {
                                        notifyResult(player, res, cx, cz, true);
                                        openRadar(player);
                                    }));
                        }
                        case 6 -> openHub(player);
                        default -> {
                        }
                    }
                }))
                .build();
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }

    /**
     * Claims one chunk for the player via the service and, once the future completes, reports the
     * outcome on the player's scheduler, briefly flashes the claim's border on success, and
     * reopens the radar.
     */
    private void doRadarClaim(Player player, UUID worldId, int cx, int cz) {
        // The last argument is passed as null; the service decides which claim the chunk joins,
        // and its result status covers cases such as non-adjacent or ambiguous neighbours.
        claimService.claimChunk(player.getUniqueId(), worldId, cx, cz, null).thenAccept(res ->
                scheduler.runPlayer(player, () -> {
                    notifyResult(player, res, cx, cz, false);
                    if (res.isSuccess() && res.claim() != null) {
                        // The policy is looked up again from the index using the returned claim
                        // id, and the flash is skipped if the index has no policy for it.
                        ClaimPolicySnapshot p = spatialIndex.getPolicy(res.claim().claimId());
                        if (p != null) {
                            borderVisualizer.flashClaim(player, p, config.getActionFlashSeconds());
                        }
                    }
                    // The radar is reopened whether the claim succeeded or not, so the player sees
                    // the updated map right after the message.
                    openRadar(player); // Reopen radar map instantly
                }));
    }

    // Members Management Form
    public void openMembers(Player player, UUID claimId) {
        // A claim that has vanished from the index since the hub was opened sends the player back
        // to the hub instead of showing an empty list.
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) {
            openHub(player);
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Names are resolved through the name cache and escaped; each member line shows the player
        // and their role id in brackets, one per entry of memberRoles.
        sb.append(messages.parseToLegacy("<gray>Owner: <white>" + messages.escapeMiniMessage(nameCache.getName(policy.ownerId())) + "\n"));
        for (Map.Entry<UUID, String> e : policy.memberRoles().entrySet()) {
            sb.append(messages.parseToLegacy("<white>• " + messages.escapeMiniMessage(nameCache.getName(e.getKey())) + " <aqua>[" + e.getValue() + "]\n"));
        }

        SimpleForm form = SimpleForm.builder()
                .title(messages.toLegacy("ui.members-title"))
                .content(sb.toString())
                .button(messages.parseToLegacy("<green>Add / Edit Member"))
                .button(messages.parseToLegacy("<aqua>Create / Edit Custom Role"))
                .button(messages.parseToLegacy("<gray>Back"))
                .validResultHandler(resp -> scheduler.runPlayer(player, () -> {
                    switch (resp.clickedButtonId()) {
                        case 0 -> openAddMemberForm(player, claimId);
                        case 1 -> openRoleEditorForm(player, claimId);
                        case 2 -> openHub(player);
                        default -> {
                        }
                    }
                }))
                .build();
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }

    /**
     * Collects the assignable roles, asks for a player name and a role, then sets or removes that
     * member through the service and reopens the member list.
     */
    private void openAddMemberForm(Player player, UUID claimId) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) return;

        List<String> roleIds = new ArrayList<>();
        for (RoleSnapshot r : policy.roles().values()) {
            // OWNER and VISITOR are left out of the dropdown; if a claim has only those two roles,
            // the dropdown holds just "REMOVE".
            if (!"OWNER".equals(r.roleId()) && !"VISITOR".equals(r.roleId())) {
                roleIds.add(r.roleId());
            }
        }
        // "REMOVE" is always the last entry and is turned into a null role below, which the
        // service receives as the request to drop the member.
        roleIds.add("REMOVE");

        CustomForm form = CustomForm.builder()
                .title(messages.toLegacy("ui.members-title"))
                .input("Player Name", "Steve", "")
                .dropdown("Role", roleIds, 0)
                .validResultHandler(resp -> scheduler.runPlayer(player, () -> {
                    String name = resp.asInput(0);
                    int idx = resp.asDropdown(1);
                    // An out-of-range dropdown index falls back to "MEMBER" instead of throwing.
                    String chosen = idx >= 0 && idx < roleIds.size() ? roleIds.get(idx) : "MEMBER";
                    // The typed name must be known to the name cache; an unknown or null name
                    // stops here with a not-found message and no service call.
                    UUID target = nameCache.getUuid(name);
                    if (target == null) {
                        messages.send(player, "errors.player-not-found", Map.of("player", name == null ? "" : name));
                        return;
                    }
                    String roleArg = "REMOVE".equals(chosen) ? null : chosen;
                    claimService.setMemberRole(player.getUniqueId(), claimId, target, roleArg).thenAccept(res ->
                            scheduler.runPlayer(player, () -> {
                                if (res.isSuccess()) {
                                    messages.send(player, roleArg == null ? "claims.member-removed" : "claims.member-updated",
                                            Map.of("player", nameCache.getName(target), "claim", policy.name(), "role", roleArg == null ? "" : roleArg));
                                } else {
                                    sendStatusError(player, res.status());
                                }
                                // The member list is reopened after both success and failure so
                                // the player sees the current roster.
                                openMembers(player, claimId);
                            }));
                }))
                .build();
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }

    /**
     * Builds a role editor whose layout is input 0 (role id), slider 1 (priority 1 to 79, default
     * 40) and then one toggle per Capability in declaration order.
     */
    private void openRoleEditorForm(Player player, UUID claimId) {
        CustomForm.Builder builder = CustomForm.builder()
                .title(messages.parseToLegacy("<aqua>Custom Role Editor"))
                .input("Role ID", "BUILDER", "")
                .slider("Priority", 1, 79, 1, 40);

        for (Capability cap : Capability.values()) {
            // Every capability starts enabled except PVP and MANAGE.
            builder.toggle(cap.getDisplayName(), cap != Capability.PVP && cap != Capability.MANAGE);
        }

        builder.validResultHandler(resp -> scheduler.runPlayer(player, () -> {
            String raw = resp.asInput(0);
            int priority = Math.round(resp.asSlider(1));
            int mask = 0;
            Capability[] caps = Capability.values();
            // Toggle indices are offset by 2 because the input and the slider come first; each
            // enabled toggle ORs its capability's bit into the mask.
            for (int i = 0; i < caps.length; i++) {
                if (resp.asToggle(2 + i)) {
                    mask |= caps[i].mask();
                }
            }
            // The stored id is the trimmed name upper-cased with spaces turned into underscores,
            // e.g. " my builder" becomes "MY_BUILDER", while the trimmed original text is passed
            // as the display name; a null input yields an empty id and name, and the service's
            // status decides what that means.
            String roleId = raw == null ? "" : raw.trim().toUpperCase().replace(' ', '_');
            claimService.saveCustomRole(player.getUniqueId(), claimId, roleId, raw == null ? roleId : raw.trim(), priority, mask)
                    .thenAccept(res -> scheduler.runPlayer(player, () -> {
                        if (res.isSuccess()) {
                            messages.send(player, "claims.role-saved", Map.of("role", roleId, "priority", String.valueOf(priority)));
                        } else {
                            sendStatusError(player, res.status());
                        }
                        openMembers(player, claimId);
                    }));
        }));
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), builder.build());
    }

    // Sub-Zones Menu Form
    public void openSubZones(Player player, UUID claimId) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) {
            openHub(player);
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Lists each sub-zone in the policy's sorted order; that same order decides the delete
        // buttons below, so the two must come from the same list.
        for (SubZoneSnapshot z : policy.sortedSubZones()) {
            sb.append(messages.parseToLegacy("<aqua>• " + messages.escapeMiniMessage(z.name()) + "\n"));
        }
        if (policy.sortedSubZones().isEmpty()) {
            sb.append(messages.parseToLegacy("<gray>No sub-zones yet."));
        }

        // Button ids are 0 for create, 1 for the wand, then one delete button per sub-zone
        // starting at id 2, then Back.
        SimpleForm.Builder form = SimpleForm.builder()
                .title(messages.toLegacy("ui.subzones-title"))
                .content(sb.toString())
                .button(messages.parseToLegacy("<green>+ Create Sub-Zone"))
                .button(messages.parseToLegacy("<aqua>Give Corner Wand"));

        for (SubZoneSnapshot z : policy.sortedSubZones()) {
            form.button(messages.parseToLegacy("<red>Delete " + messages.escapeMiniMessage(z.name())));
        }
        form.button(messages.parseToLegacy("<gray>Back"));

        form.validResultHandler(resp -> scheduler.runPlayer(player, () -> {
            int idx = resp.clickedButtonId();
            if (idx == 0) {
                openCreateSubZoneForm(player, claimId, policy.name());
            } else if (idx == 1) {
                selectionManager.giveWand(player);
            } else {
                // Delete buttons map back to sub-zones by subtracting 2; with three sub-zones Back
                // has id 5, so zIdx 3 falls outside the list and the player returns to the hub.
                int zIdx = idx - 2;
                if (zIdx >= 0 && zIdx < policy.sortedSubZones().size()) {
                    SubZoneSnapshot target = policy.sortedSubZones().get(zIdx);
                    // The delete result is not reported here; the sub-zone list is reopened either
                    // way and reflects whatever the service stored.
                    claimService.deleteSubZone(player.getUniqueId(), claimId, target.id()).thenAccept(res ->
                            scheduler.runPlayer(player, () -> openSubZones(player, claimId)));
                } else {
                    openHub(player);
                }
            }
        }));
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form.build());
    }

    /**
     * Asks for a name, a preset and a vertical range, and takes the horizontal bounds from the
     * player's corner-wand selection or, without one, from the chunk they stand in.
     */
    private void openCreateSubZoneForm(Player player, UUID claimId, String claimName) {
        List<String> presets = new ArrayList<>();
        for (SubZonePreset p : SubZonePreset.values()) {
            presets.add(p.name());
        }

        CustomForm form = CustomForm.builder()
                .title(messages.toLegacy("ui.subzones-title"))
                .input("Sub-Zone Name", "Shop", "")
                .dropdown("Preset", presets, 0)
                .slider("Min Y", -64, 320, 1, player.getWorld().getMinHeight())
                .slider("Max Y", -64, 320, 1, player.getWorld().getMaxHeight() - 1)
                .validResultHandler(resp -> scheduler.runPlayer(player, () -> {
                    String name = resp.asInput(0);
                    int pIdx = resp.asDropdown(1);
                    // A negative dropdown index is clamped to 0, so the first preset is chosen;
                    // the name round-trips through the enum's name() and valueOf.
                    SubZonePreset preset = SubZonePreset.valueOf(presets.get(Math.max(0, pIdx)));
                    int minY = Math.round(resp.asSlider(2));
                    int maxY = Math.round(resp.asSlider(3));

                    // Retrieve selection coordinates or fall back to current chunk's footprint
                    SelectionSessionManager.SelectionSession sel = selectionManager.getValidSelection(player.getUniqueId());
                    int minX, maxX, minZ, maxZ;
                    if (sel != null) {
                        // The two selected corners may be given in any order, so min and max are
                        // taken per axis; the selection's Y values are not used, the sliders
                        // decide height.
                        minX = Math.min(sel.pos1()[0], sel.pos2()[0]);
                        maxX = Math.max(sel.pos1()[0], sel.pos2()[0]);
                        minZ = Math.min(sel.pos1()[2], sel.pos2()[2]);
                        maxZ = Math.max(sel.pos1()[2], sel.pos2()[2]);
                    } else {
                        // Without a selection the zone covers the whole current chunk: chunk 2
                        // spans blocks 32 to 47 and chunk -1 spans -16 to -1.
                        int cx = player.getLocation().getBlockX() >> 4;
                        int cz = player.getLocation().getBlockZ() >> 4;
                        minX = cx << 4;
                        maxX = minX + 15;
                        minZ = cz << 4;
                        maxZ = minZ + 15;
                    }

                    // minY and maxY are passed as given by the sliders, so a Max Y below Min Y
                    // reaches the service unchanged.
                    claimService.createSubZoneBox(player.getUniqueId(), claimId, name, minX, minY, minZ, maxX, maxY, maxZ, preset)
                            .thenAccept(res -> scheduler.runPlayer(player, () -> {
                                if (res.isSuccess()) {
                                    messages.send(player, "claims.subzone-created", Map.of("subzone", name == null ? "" : name, "claim", claimName));
                                } else {
                                    sendStatusError(player, res.status());
                                }
                                openSubZones(player, claimId);
                            }));
                }))
                .build();
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }

    // Toggles Menu Form
    public void openSettings(Player player, UUID claimId) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) {
            openHub(player);
            return;
        }

        // Layout is input 0 for the claim name, toggles 1 to n for each ClaimFlag in declaration
        // order, then one final "Set Claim Home Here" toggle at index n + 1.
        CustomForm.Builder builder = CustomForm.builder()
                .title(messages.toLegacy("ui.settings-title"))
                .input("Claim Name", policy.name(), policy.name());

        ClaimFlag[] flags = ClaimFlag.values();
        for (ClaimFlag f : flags) {
            // Each flag toggle starts from the claim's current bitmask, so an untouched toggle
            // reads back the same value it was opened with.
            builder.toggle(f.getDisplayName(), (policy.flagsMask() & f.mask()) != 0);
        }
        builder.toggle("Set Claim Home Here", false);

        builder.validResultHandler(resp -> scheduler.runPlayer(player, () -> {
            // A rename or flag change the service refuses is reported to the player.
            Consumer<ClaimResult> report = res -> {
                if (!res.isSuccess()) scheduler.runPlayer(player, () -> sendStatusError(player, res.status()));
            };
            String newName = resp.asInput(0);
            // A rename is only requested for a non-blank name that differs from the snapshot's
            // name.
            if (newName != null && !newName.isBlank() && !newName.equals(policy.name())) {
                claimService.renameClaim(player.getUniqueId(), claimId, newName).thenAccept(report);
            }

            // Each flag is compared against the snapshot taken when the form opened, and setFlag
            // is called only for flags the player changed.
            for (int i = 0; i < flags.length; i++) {
                boolean want = resp.asToggle(1 + i);
                boolean had = (policy.flagsMask() & flags[i].mask()) != 0;
                if (want != had) {
                    claimService.setFlag(player.getUniqueId(), claimId, flags[i], want).thenAccept(report);
                }
            }

            // The home toggle always starts off; when switched on, the player's exact position and
            // facing at submit time become the claim spawn, and a confirmation or the failure is
            // sent once the service answers.
            if (resp.asToggle(1 + flags.length)) {
                Location l = player.getLocation();
                claimService.setClaimSpawn(player.getUniqueId(), claimId, new ClaimSpawn(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()))
                        .thenAccept(res -> scheduler.runPlayer(player, () -> {
                            if (res.isSuccess()) messages.send(player, "claims.home-set", Map.of("claim", policy.name()));
                            else sendStatusError(player, res.status());
                        }));
            }
        }));
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), builder.build());
    }

    // Upkeep & Bank Dashboard Form
    public void openUpkeep(Player player, UUID claimId) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) {
            openHub(player);
            return;
        }

        // Cycle cost is derived from the number of chunks in the claim.
        long cost = claimService.calculateCycleCost(policy.chunks().size());
        ConfigManager.UpkeepMode mode = config.getUpkeepMode();
        // In ECONOMY and HYBRID mode the balance is kept in hundredths and shown with two
        // decimals, e.g. 1250 shows as "12.50"; in other modes the raw number is shown.
        String balStr = mode == ConfigManager.UpkeepMode.ECONOMY || mode == ConfigManager.UpkeepMode.HYBRID
                ? String.format("%.2f", policy.upkeepBalance() / 100.0)
                : String.valueOf(policy.upkeepBalance());

        SimpleForm.Builder form = SimpleForm.builder()
                .title(messages.toLegacy("ui.upkeep-title"))
                .content(messages.parseToLegacy(
                        "<gray>Mode: <white>" + mode.name() + "\n" +
                        "Balance: <white>" + balStr + "\n" +
                        "Cycle Cost: <white>" + cost + "\n" +
                        "State: " + (policy.isInGrace() ? "<gold>GRACE" : "<green>ACTIVE")
                ));

        // ITEM mode shows only item deposit, ECONOMY only the vault button, HYBRID both, and any
        // other mode just Back, so button ids shift with the mode.
        if (mode == ConfigManager.UpkeepMode.ITEM || mode == ConfigManager.UpkeepMode.HYBRID) {
            form.button(messages.parseToLegacy("<green>Deposit Items"));
        }
        if (mode == ConfigManager.UpkeepMode.ECONOMY || mode == ConfigManager.UpkeepMode.HYBRID) {
            form.button(messages.parseToLegacy("<gold>Deposit Vault Currency"));
        }
        form.button(messages.parseToLegacy("<gray>Back"));

        form.validResultHandler(resp -> scheduler.runPlayer(player, () -> {
            // Because ids vary with the mode, the handler picks the action by the clicked button's
            // text; anything that is neither the items nor the vault button returns to the hub.
            String btnText = resp.clickedButton().text();
            if (btnText.contains("Items")) {
                itemDepositInventory.open(player, claimId, policy.name());
            } else if (btnText.contains("Vault")) {
                openVaultDepositForm(player, claimId, policy.name());
            } else {
                openHub(player);
            }
        }));
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form.build());
    }

    /**
     * Asks for an amount in major currency units, withdraws it from the player's Vault account,
     * and credits the claim's upkeep balance in hundredths.
     */
    private void openVaultDepositForm(Player player, UUID claimId, String claimName) {
        CustomForm form = CustomForm.builder()
                .title(messages.toLegacy("ui.upkeep-title"))
                .input("Amount", "100", "100")
                .validResultHandler(resp -> scheduler.runPlayer(player, () -> {
                    // Availability is checked at submit time, so a gateway installed or removed
                    // after the form opened is taken into account.
                    if (vaultGateway == null || !vaultGateway.isAvailable()) {
                        messages.send(player, "errors.vault-unavailable");
                        return;
                    }
                    double major;
                    try {
                        // Any parse failure, including a null input, is reported as an invalid
                        // number and nothing is withdrawn.
                        major = Double.parseDouble(resp.asInput(0));
                    } catch (Exception ex) {
                        messages.send(player, "errors.invalid-number");
                        return;
                    }
                    // Zero or negative amounts are turned away before the withdrawal is attempted;
                    // a failed withdrawal reports insufficient funds for the typed amount.
                    if (major <= 0 || !vaultGateway.withdraw(player.getUniqueId(), major)) {
                        messages.send(player, "errors.insufficient-funds", Map.of("amount", String.valueOf(major)));
                        return;
                    }
                    // Converts to hundredths after the withdrawal succeeded: 2.5 becomes 250.
                    long minor = Math.round(major * 100.0);
                    claimService.depositUpkeepPoints(player.getUniqueId(), claimId, minor).thenAccept(res ->
                            scheduler.runPlayer(player, () -> {
                                // The success message shows the deposited amount and the new
                                // balance converted back to major units; a refused deposit pays
                                // the withdrawn amount back and reports why. The upkeep dashboard
                                // is reopened regardless of the outcome.
                                if (res.isSuccess() && res.claim() != null) {
                                    messages.send(player, "upkeep.deposited-economy", Map.of(
                                            "amount", vaultGateway.format(major),
                                            "claim", claimName,
                                            "balance", vaultGateway.format(res.claim().upkeepBalance() / 100.0)
                                    ));
                                } else {
                                    vaultGateway.deposit(player.getUniqueId(), major);
                                    sendStatusError(player, res.status());
                                }
                                openUpkeep(player, claimId);
                            }));
                }))
                .build();
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }

    // Audit Log Paginator Form
    public void openAuditLog(Player player, UUID claimId, int page) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) {
            openHub(player);
            return;
        }

        List<AuditEntry> all = auditLogService.getRecentEntries(claimId);
        // Pages hold 15 entries: 31 entries give ceil(31/15) = 3 pages, and an empty log still
        // counts as one page.
        int perPage = 15;
        int totalPages = Math.max(1, (int) Math.ceil((double) all.size() / perPage));
        // The requested page is clamped into range, so page 5 of 3 shows the last page (index 2,
        // entries 30 to 30) and a negative page shows the first.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        int from = safePage * perPage;
        int to = Math.min(all.size(), from + perPage);
        // A new formatter is built per call; entry times are rendered as month-day and hour-minute
        // in the JVM's default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm");

        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            AuditEntry e = all.get(i);
            sb.append(messages.parseToLegacy(
                    "<gray>[" + fmt.format(new Date(e.createdAt())) + "] <white>" + messages.escapeMiniMessage(e.actorName()) + " <yellow>" + e.action() + " <gray>" + messages.escapeMiniMessage(e.detail()) + "\n"
            ));
        }
        if (all.isEmpty()) {
            sb.append(messages.parseToLegacy("<gray>No audit entries."));
        }

        SimpleForm.Builder form = SimpleForm.builder()
                .title(messages.toLegacy("ui.audit-title") + " (" + (safePage + 1) + "/" + totalPages + ")")
                .content(sb.toString());

        // Prev and Next are only added when such a page exists, so the handler identifies them by
        // text rather than by id.
        if (safePage > 0) form.button("Prev Page");
        if (safePage + 1 < totalPages) form.button("Next Page");
        form.button("Back");

        form.validResultHandler(resp -> scheduler.runPlayer(player, () -> {
            String txt = resp.clickedButton().text();
            if ("Prev Page".equals(txt)) {
                // Paging reopens this method with the clamped page plus or minus one, rebuilding
                // the content from a fresh fetch of recent entries.
                openAuditLog(player, claimId, safePage - 1);
            } else if ("Next Page".equals(txt)) {
                openAuditLog(player, claimId, safePage + 1);
            } else {
                openHub(player);
            }
        }));
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form.build());
    }

    public void openClaimsList(Player player) {
        List<ClaimPolicySnapshot> owned = spatialIndex.getOwnedClaims(player.getUniqueId());
        // The header shows the owned-claim count against the configured per-player maximum.
        SimpleForm.Builder form = SimpleForm.builder()
                .title(messages.toLegacy("ui.list-title"))
                .content("Claims: " + owned.size() + "/" + config.getMaxClaimsPerPlayer());

        // One button per owned claim in the list's order, labelled with its chunk count, followed
        // by Back.
        for (ClaimPolicySnapshot c : owned) {
            form.button(c.name() + " (" + c.chunks().size() + ")");
        }
        form.button("Back");

        form.validResultHandler(resp -> scheduler.runPlayer(player, () -> {
            int idx = resp.clickedButtonId();
            // A valid index opens that claim's settings; Back, whose id equals the list size,
            // returns to the hub.
            if (idx >= 0 && idx < owned.size()) {
                openSettings(player, owned.get(idx).claimId());
            } else {
                openHub(player);
            }
        }));
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form.build());
    }

    /**
     * Picks the claim a hub action applies to: the claim at the player's block position if any,
     * otherwise the first claim in the owned list, otherwise a wilderness error and the consumer
     * is not called.
     */
    private void requireClaim(Player player, Consumer<ClaimPolicySnapshot> consumer) {
        Location l = player.getLocation();
        ClaimChunkSnapshot chunk = spatialIndex.getClaimAt(l.getWorld().getUID(), l.getBlockX(), l.getBlockZ());
        ClaimPolicySnapshot target = chunk != null ? chunk.policy() : null;
        if (target == null) {
            List<ClaimPolicySnapshot> owned = spatialIndex.getOwnedClaims(player.getUniqueId());
            // Falling back to the first owned claim lets a player manage a claim while standing
            // elsewhere; which claim that is depends on the order getOwnedClaims returns.
            target = owned.isEmpty() ? null : owned.get(0);
        }
        if (target == null) {
            messages.send(player, "errors.wilderness-only");
        } else {
            consumer.accept(target);
        }
    }

    /**
     * Reports a claim or unclaim outcome: success needs both the success flag and a claim in the
     * result, and anything else goes to the status error mapper.
     */
    private void notifyResult(Player player, ClaimResult res, int cx, int cz, boolean unclaim) {
        if (res.isSuccess() && res.claim() != null) {
            if (unclaim) {
                // An unclaim whose detail is "CLAIM_DELETED" uses the deleted message instead of
                // the plain unclaimed one.
                messages.send(player, "CLAIM_DELETED".equals(res.detail()) ? "claims.deleted" : "claims.unclaimed",
                        Map.of("claim", res.claim().name(), "x", String.valueOf(cx), "z", String.valueOf(cz)));
            } else {
                // Quota figures are read after the claim so they include the new chunk, and are
                // looked up for the claim's owner, not the clicking player.
                int used = spatialIndex.getTotalChunksForOwner(res.claim().ownerId());
                int limit = claimService.resolveChunkLimit(res.claim().ownerId());
                // A claim with exactly one chunk is reported as newly created; larger ones as
                // expanded.
                messages.send(player, res.claim().chunkCount() == 1 ? "claims.created" : "claims.expanded",
                        Map.of("claim", res.claim().name(), "x", String.valueOf(cx), "z", String.valueOf(cz),
                                "used", String.valueOf(used), "limit", limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit)));
            }
        } else {
            sendStatusError(player, res.status());
        }
    }

    /**
     * Maps each failure status to a message key, with any status not listed falling back to the
     * storage error message.
     */
    private void sendStatusError(Player player, ClaimResult.Status status) {
        String key = MessageManager.statusKey(status);
        // The same owner, limit and used placeholders are supplied for every key, filled from the
        // config and the clicking player's chunk total.
        messages.send(player, key, Map.of("owner", "another player", "limit", String.valueOf(config.getMaxClaimsPerPlayer()),
                "used", String.valueOf(spatialIndex.getTotalChunksForOwner(player.getUniqueId()))));
    }
}
