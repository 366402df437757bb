/*
 * Builds the claim plugin's chest menus and sends clicks on them to handlers bound per slot. Each
 * open method creates a new ClaimGuiHolder, creates an inventory owned by it, fills it with glass
 * panes, places labelled items, binds a lambda to each button slot and opens the inventory for the
 * player. onClick finds the holder behind the top inventory and runs the lambda for the clicked
 * slot. Most lambdas either open another menu or call a ClaimService method and pass the future's
 * callback to scheduler.runPlayer, which reports the outcome and rebuilds the menu from fresh
 * SpatialClaimIndex snapshots. Claim data is read when a menu is built, so an open menu shows the
 * state at that moment.
 */
package vn.ixsalin.crossclaim.ui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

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
 * Built-in chest GUI menu system with full interactive claim navigation.
 */
public final class FallbackChestUI implements Listener {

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
    private final ChatInputListener chatInput;
    private final ItemDepositInventory itemDepositInventory;
    private final PlayerNameCache nameCache;
    /**
     * Not final, so setVaultGateway can replace it after construction. The currency deposit prompt
     * checks it for null and availability each time an amount is submitted, not when the menu is
     * drawn.
     */
    private VaultGateway vaultGateway;

    public FallbackChestUI(
            ConfigManager config, MessageManager messages, FoliaScheduler scheduler,
            SpatialClaimIndex spatialIndex, ClaimService claimService,
            AuditLogService auditLogService, OnboardingService onboardingService,
            BorderVisualizer borderVisualizer, ChunkRadarRenderer radarRenderer,
            SelectionSessionManager selectionManager, ChatInputListener chatInput,
            ItemDepositInventory itemDepositInventory, PlayerNameCache nameCache,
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
        this.chatInput = chatInput;
        this.itemDepositInventory = itemDepositInventory;
        this.nameCache = nameCache;
        this.vaultGateway = vaultGateway;
    }

    public void setVaultGateway(VaultGateway vaultGateway) {
        this.vaultGateway = vaultGateway;
    }

    // ── Holder ────────────────────────────────────────────────────────────────

    public static final class ClaimGuiHolder implements InventoryHolder {
        /**
         * Maps a top-inventory slot index to its click handler. Slots with no entry, such as
         * filler glass, do nothing when clicked. Binding the same slot twice keeps only the later
         * handler. Each open method uses a new holder, so bindings never carry over from one
         * screen to the next.
         */
        private final Map<Integer, BiConsumer<Player, ClickType>> actions = new HashMap<>();
        private Inventory inventory;

        /**
         * Called right after Bukkit.createInventory, because the holder has to exist before the
         * inventory can be created with it. getInventory returns null until this runs.
         */
        void setInventory(Inventory inv) { this.inventory = inv; }
        void bind(int slot, BiConsumer<Player, ClickType> handler) { actions.put(slot, handler); }

        /**
         * onClick passes the menu slot index here. A slot with no handler is ignored rather than
         * treated as an error.
         */
        void handle(int slot, Player player, ClickType click) {
            BiConsumer<Player, ClickType> handler = actions.get(slot);
            if (handler != null) handler.accept(player, click);
        }

        @Override public Inventory getInventory() { return inventory; }
    }

    // ── Onboarding ────────────────────────────────────────────────────────────

    public void openOnboardingConfirm(Player player) {
        // A one-row menu: slot 2 confirms the free claim and slot 6 dismisses the prompt. Both
        // handlers close the inventory before calling OnboardingService.
        ClaimGuiHolder holder = new ClaimGuiHolder();
        Inventory inv = Bukkit.createInventory(holder, 9, messages.get("onboarding.dialog-title"));
        holder.setInventory(inv);

        fillGlass(inv, Material.GRAY_STAINED_GLASS_PANE);
        inv.setItem(2, item(Material.LIME_WOOL, "<green><bold>Claim This Chunk (Free)</bold></green>",
                List.of("<gray>Protects your chests, builds & mobs</gray>")));
        holder.bind(2, (p, c) -> { p.closeInventory(); onboardingService.confirmClaim(p); });
        inv.setItem(6, item(Material.RED_WOOL, "<gray>Dismiss</gray>",
                List.of("<gray>Don't ask again for first chest/bed</gray>")));
        holder.bind(6, (p, c) -> { p.closeInventory(); onboardingService.dismiss(p); });
        player.openInventory(inv);
    }

    // ── Hub ───────────────────────────────────────────────────────────────────

    public void openHub(Player player) {
        ClaimGuiHolder holder = new ClaimGuiHolder();
        Inventory inv = Bukkit.createInventory(holder, 27, messages.get("ui.hub-title"));
        holder.setInventory(inv);
        fillGlass(inv, Material.BLACK_STAINED_GLASS_PANE);

        Location loc = player.getLocation();
        // Shifting right by 4 floor-divides block coordinates by 16, so negative positions map
        // correctly: block X -1 gives chunk -1, and block X 31 gives chunk 1.
        int cx = loc.getBlockX() >> 4, cz = loc.getBlockZ() >> 4;
        // A null snapshot means the chunk is unclaimed. The status item then shows Wilderness in
        // place of a claim name.
        ClaimChunkSnapshot here = spatialIndex.getChunk(player.getWorld().getUID(), cx, cz);
        ClaimPolicySnapshot policy = here == null ? null : here.policy();
        int used = spatialIndex.getTotalChunksForOwner(player.getUniqueId());
        int limit = claimService.resolveChunkLimit(player.getUniqueId());
        // A limit of Integer.MAX_VALUE is treated as unlimited and printed as ∞. For example, 5
        // chunks used with no cap shows as 5/∞ on the quota line.
        String limitStr = limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit);

        inv.setItem(4, item(Material.GRASS_BLOCK, "<green><bold>Territory Status</bold></green>", List.of(
                "<gray>Chunk: <white>(" + cx + ", " + cz + ")</white></gray>",
                "<gray>Claim: " + (policy == null ? "<gray>Wilderness" : "<green>" + messages.escapeMiniMessage(policy.name())) + "</gray>",
                "<gray>Quota: <white>" + used + "/" + limitStr + "</white></gray>"
        )));

        inv.setItem(10, item(Material.COMPASS, "<aqua><bold>Chunk Radar</bold></aqua>",
                List.of("<gray>7×5 interactive map: LMB claim, RMB unclaim</gray>")));
        holder.bind(10, (p, c) -> openRadar(p));

        inv.setItem(11, item(Material.PLAYER_HEAD, "<green><bold>Members & Roles</bold></green>",
                List.of("<gray>Trust friends & edit custom roles</gray>")));
        // Every claim-specific button goes through requireClaim. It picks the claim at the
        // player's position, or else the player's first owned claim, and sends
        // errors.wilderness-only when neither exists.
        holder.bind(11, (p, c) -> requireClaim(p, cl -> openMembers(p, cl.claimId(), 0)));

        inv.setItem(12, item(Material.BLAZE_ROD, "<light_purple><bold>Sub-Zones</bold></light_purple>",
                List.of("<gray>Create 3D inner zones & presets</gray>")));
        holder.bind(12, (p, c) -> requireClaim(p, cl -> openSubZones(p, cl.claimId())));

        inv.setItem(13, item(Material.COMPARATOR, "<yellow><bold>Claim Settings</bold></yellow>",
                List.of("<gray>Flags, name & claim home</gray>")));
        holder.bind(13, (p, c) -> requireClaim(p, cl -> openSettings(p, cl.claimId())));

        inv.setItem(14, item(Material.GOLD_INGOT, "<gold><bold>Upkeep & Bank</bold></gold>",
                List.of("<gray>Balance, cycle cost & deposits</gray>")));
        holder.bind(14, (p, c) -> requireClaim(p, cl -> openUpkeep(p, cl.claimId())));

        inv.setItem(15, item(Material.WRITABLE_BOOK, "<red><bold>Audit Log</bold></red>",
                List.of("<gray>View denied grief attempts</gray>")));
        holder.bind(15, (p, c) -> requireClaim(p, cl -> openAuditLog(p, cl.claimId(), 0)));

        inv.setItem(16, item(Material.ENDER_EYE, "<green><bold>Toggle 3D Borders</bold></green>",
                List.of("<gray>Show/hide borders for claims within 8 chunks</gray>")));
        // Closes the menu first so the player can see the borders. The message quotes the
        // configured border duration whether the toggle turned borders on or off.
        holder.bind(16, (p, c) -> {
            p.closeInventory();
            boolean shown = borderVisualizer.toggleNearbyBorders(p);
            messages.send(p, shown ? "claims.borders-shown" : "claims.borders-hidden",
                    Map.of("seconds", String.valueOf(config.getBorderDurationSeconds())));
        });

        // The claim count in the label is read when the hub is built and is not refreshed while
        // the menu stays open.
        inv.setItem(22, item(Material.MAP, "<white>My Claims (" + spatialIndex.getClaimCountForOwner(player.getUniqueId()) + ")</white>",
                List.of("<gray>List and jump to settings</gray>")));
        holder.bind(22, (p, c) -> openClaimsList(p));

        player.openInventory(inv);
    }

    // ── Radar ─────────────────────────────────────────────────────────────────

    public void openRadar(Player player) {
        ClaimGuiHolder holder = new ClaimGuiHolder();
        Inventory inv = Bukkit.createInventory(holder, 54, messages.get("ui.radar-title"));
        holder.setInventory(inv);
        fillGlass(inv, Material.GRAY_STAINED_GLASS_PANE);

        Location loc = player.getLocation();
        UUID worldId = loc.getWorld().getUID();
        // The radar is centred on the chunk the player stands in when it is built. The world ID is
        // captured once here, so later clicks act in that world.
        int centerCx = loc.getBlockX() >> 4, centerCz = loc.getBlockZ() >> 4;
        // Radii 3 and 2 give a grid 7 chunks wide and 5 deep, 35 cells in all. The loop below
        // reads them in row-major order, so the list has to hold at least 35 cells in that order.
        List<ChunkRadarRenderer.RadarCell> cells = radarRenderer.buildGrid(player.getUniqueId(), worldId, centerCx, centerCz, 3, 2);

        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 7; col++) {
                ChunkRadarRenderer.RadarCell cell = cells.get(row * 7 + col);
                // Places the grid in columns 1 to 7 of the first five rows, leaving columns 0 and
                // 8 and the bottom row as glass. For example, row 0 col 0 lands in slot 1, and row
                // 4 col 6 lands in slot 43.
                int slot = row * 9 + 1 + col;
                // Yellow marks the centre chunk only when it is owned or wild. A trusted, foreign
                // or grace centre keeps its relation colour, and the diamond in the title is then
                // the only centre marker.
                Material mat = switch (cell.relation()) {
                    case OWN     -> cell.isCenter() ? Material.YELLOW_STAINED_GLASS_PANE : Material.LIME_STAINED_GLASS_PANE;
                    case TRUSTED -> Material.LIGHT_BLUE_STAINED_GLASS_PANE;
                    case FOREIGN -> Material.RED_STAINED_GLASS_PANE;
                    case GRACE   -> Material.ORANGE_STAINED_GLASS_PANE;
                    case WILD    -> cell.isCenter() ? Material.YELLOW_STAINED_GLASS_PANE : Material.WHITE_STAINED_GLASS_PANE;
                };
                String title = (cell.isCenter() ? "<yellow>◆ " : "") + "<white>(" + cell.chunkX() + ", " + cell.chunkZ() + ")</white>";
                List<String> lore = new ArrayList<>();
                // A non-null claim name marks a claimed cell. The unclaim hint is shown whatever
                // the relation is, and no relation check is made before calling unclaimChunk.
                if (cell.claimName() != null) {
                    lore.add("<gray>Claim: <white>" + messages.escapeMiniMessage(cell.claimName()) + "</white></gray>");
                    lore.add("<gray>Owner: <white>" + messages.escapeMiniMessage(cell.ownerName()) + "</white></gray>");
                    if (cell.hasSubZones()) lore.add("<light_purple>Contains Sub-Zones</light_purple>");
                    lore.add("<red>Right-Click: Unclaim</red>");
                } else {
                    lore.add("<gray>Wilderness</gray>");
                    lore.add("<green>Left-Click: Claim Chunk</green>");
                }
                inv.setItem(slot, item(mat, title, lore));
                // Copies the cell coordinates into final locals so each slot's lambda acts on its
                // own chunk, not on the last cell of the loop.
                final int targetCx = cell.chunkX(), targetCz = cell.chunkZ();
                holder.bind(slot, (p, click) -> {
                    // Right-click unclaims. Every other click type, including shift-left and
                    // middle clicks, tries to claim.
                    if (click.isRightClick()) {
                        // The future's callback is run through scheduler.runPlayer before it
                        // touches the player or opens an inventory. The radar is then rebuilt so
                        // its colours match the new state.
                        claimService.unclaimChunk(p.getUniqueId(), worldId, targetCx, targetCz)
                                .thenAccept(res -> scheduler.runPlayer(p, () -> { notifyResult(p, res, targetCx, targetCz, true); openRadar(p); }));
                    } else {
                        claimService.claimChunk(p.getUniqueId(), worldId, targetCx, targetCz, null)
                                .thenAccept(res -> scheduler.runPlayer(p, () -> {
                                    notifyResult(p, res, targetCx, targetCz, false);
                                    // After a successful claim, the claim's policy is looked up
                                    // fresh in the index to flash its border. A missing policy
                                    // only skips the flash; the radar still reopens.
                                    if (res.isSuccess() && res.claim() != null) {
                                        ClaimPolicySnapshot pol = spatialIndex.getPolicy(res.claim().claimId());
                                        if (pol != null) borderVisualizer.flashClaim(p, pol, config.getActionFlashSeconds());
                                    }
                                    openRadar(p);
                                }));
                    }
                });
            }
        }
        // The bottom-row controls sit in slots 45, 49 and 53, outside the 7 by 5 map, so they
        // never clash with grid slots.
        inv.setItem(45, item(Material.ARROW, "<gray>Back to Hub</gray>", List.of()));
        holder.bind(45, (p, c) -> openHub(p));
        inv.setItem(49, item(Material.ENDER_EYE, "<green>Show 3D Borders</green>", List.of()));
        // Shows borders for the configured duration and closes the menu so they can be seen. This
        // differs from the hub's toggle, which can also hide them.
        holder.bind(49, (p, c) -> { borderVisualizer.showNearbyBorders(p, config.getBorderDurationSeconds()); p.closeInventory(); });
        inv.setItem(53, item(Material.SUNFLOWER, "<aqua>Refresh</aqua>", List.of()));
        holder.bind(53, (p, c) -> openRadar(p));

        player.openInventory(inv);
    }

    // ── Members ───────────────────────────────────────────────────────────────

    public void openMembers(Player player, UUID claimId, int page) {
        // If the claim is no longer in the index, the method falls back to the hub instead of
        // building a menu for a missing claim.
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) { openHub(player); return; }
        ClaimGuiHolder holder = new ClaimGuiHolder();
        Inventory inv = Bukkit.createInventory(holder, 54, messages.get("ui.members-title"));
        holder.setInventory(inv);
        // Only row 5 is filled with glass, leaving slots 0 to 44 free for member heads.
        fillRow(inv, 5, Material.GRAY_STAINED_GLASS_PANE);

        // Heads appear in the iteration order of memberRoles, so which members land on which page
        // depends on that map.
        List<Map.Entry<UUID, String>> entries = new ArrayList<>(policy.memberRoles().entrySet());
        // Pages hold 45 heads, and the requested page is clamped into range. With 100 members
        // there are 3 pages, and a request for page 5 shows page index 2 with entries 90 to 99 in
        // slots 0 to 9. With no members there is still one empty page.
        int perPage = 45, totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / perPage));
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        int from = safePage * perPage, to = Math.min(entries.size(), from + perPage);

        for (int i = from; i < to; i++) {
            Map.Entry<UUID, String> e = entries.get(i);
            int slot = i - from;
            String memberName = nameCache.getName(e.getKey());
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            // A null meta leaves a plain, unnamed head in the slot, and its click handler is still
            // bound.
            if (meta != null) {
                meta.setOwningPlayer(Bukkit.getOfflinePlayer(e.getKey()));
                meta.displayName(messages.parse("<white>" + messages.escapeMiniMessage(memberName) + "</white>"));
                meta.lore(List.of(
                        messages.parse("<gray>Role: <aqua>" + e.getValue() + "</aqua></gray>"),
                        messages.parse("<green>Left-Click: Cycle Role</green>"),
                        messages.parse("<red>Right-Click: Untrust</red>")
                ));
                head.setItemMeta(meta);
            }
            inv.setItem(slot, head);
            final UUID targetId = e.getKey();
            final String currentRole = e.getValue();
            // safePage is captured so the rebuilt menu returns to the same page. If a removal
            // shrinks the list, openMembers clamps the page again.
            holder.bind(slot, (p, click) -> {
                if (click.isRightClick()) {
                    // Right-click sends a null role, the action the lore labels Untrust. The
                    // result status is not reported; the menu is only rebuilt.
                    claimService.setMemberRole(p.getUniqueId(), claimId, targetId, null)
                            .thenAccept(res -> scheduler.runPlayer(p, () -> openMembers(p, claimId, safePage)));
                } else {
                    // policy and currentRole come from when the menu was built, so the next role
                    // is computed from that snapshot rather than from the live claim.
                    String nextRole = nextAssignableRole(policy, currentRole);
                    claimService.setMemberRole(p.getUniqueId(), claimId, targetId, nextRole)
                            .thenAccept(res -> scheduler.runPlayer(p, () -> openMembers(p, claimId, safePage)));
                }
            });
        }
        inv.setItem(45, item(Material.ARROW, "<gray>Back to Hub</gray>", List.of()));
        holder.bind(45, (p, c) -> openHub(p));
        inv.setItem(47, item(Material.EMERALD, "<green>+ Add Member (Chat)</green>", List.of("<gray>Type player name in chat</gray>")));
        // The typed name is resolved only through the name cache. An unknown name sends
        // errors.player-not-found and returns without reopening the menu.
        holder.bind(47, (p, c) -> chatInput.prompt(p, "Enter player name to trust:", input -> {
            UUID target = nameCache.getUuid(input);
            if (target == null) { messages.send(p, "errors.player-not-found", Map.of("player", input)); return; }
            // A newly trusted player always starts with the MEMBER role. Failures are mapped by
            // sendStatusError, and the menu reopens on the same page either way.
            claimService.setMemberRole(p.getUniqueId(), claimId, target, "MEMBER").thenAccept(res -> scheduler.runPlayer(p, () -> {
                if (res.isSuccess()) messages.send(p, "claims.member-updated", Map.of("player", nameCache.getName(target), "claim", policy.name(), "role", "MEMBER"));
                else sendStatusError(p, res.status());
                openMembers(p, claimId, safePage);
            }));
        }));
        inv.setItem(51, item(Material.ANVIL, "<aqua>Custom Roles</aqua>", List.of("<gray>Manage custom claim roles</gray>")));
        holder.bind(51, (p, c) -> openRoleEditor(p, claimId));
        // Prev and Next appear only when a page exists in that direction, so their handlers never
        // pass a page out of range.
        if (safePage > 0) {
            inv.setItem(48, item(Material.PAPER, "<aqua>Prev Page</aqua>", List.of()));
            holder.bind(48, (p, c) -> openMembers(p, claimId, safePage - 1));
        }
        if (safePage + 1 < totalPages) {
            inv.setItem(50, item(Material.PAPER, "<aqua>Next Page</aqua>", List.of()));
            holder.bind(50, (p, c) -> openMembers(p, claimId, safePage + 1));
        }
        player.openInventory(inv);
    }

    /**
     * Cycles through the claim's roles other than OWNER and VISITOR, in the iteration order of
     * policy.roles(). A role not in that list has index -1 and gets the first entry, and the last
     * entry wraps around. For example, with [MEMBER, BUILDER], MEMBER gives BUILDER and BUILDER
     * gives MEMBER. If no assignable role exists, it returns MEMBER.
     */
    private static String nextAssignableRole(ClaimPolicySnapshot policy, String current) {
        List<String> ids = new ArrayList<>();
        for (RoleSnapshot r : policy.roles().values()) {
            if (!"OWNER".equals(r.roleId()) && !"VISITOR".equals(r.roleId())) ids.add(r.roleId());
        }
        if (ids.isEmpty()) return "MEMBER";
        int idx = ids.indexOf(current);
        return ids.get((idx + 1) % ids.size());
    }

    // ── Role Editor ───────────────────────────────────────────────────────────

    public void openRoleEditor(Player player, UUID claimId) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) { openHub(player); return; }
        ClaimGuiHolder holder = new ClaimGuiHolder();
        // The title is parsed inline, unlike the other menus, which take their titles from message
        // keys.
        Inventory inv = Bukkit.createInventory(holder, 27, messages.parse("<aqua><bold>Custom Roles</bold></aqua>"));
        holder.setInventory(inv);
        fillGlass(inv, Material.GRAY_STAINED_GLASS_PANE);
        // Shows at most seven roles, in slots 10 to 16 and in the iteration order of
        // policy.roles(). Any further roles are left off the menu.
        int slot = 10;
        for (RoleSnapshot r : policy.roles().values()) {
            if (slot > 16) break;
            List<String> lore = new ArrayList<>();
            lore.add("<gray>Priority: <white>" + r.priority() + "</white></gray>");
            // The capability mask is shown as raw hex, for example 0x5f for the default mask given
            // to roles created below.
            lore.add("<gray>Mask: <white>0x" + Integer.toHexString(r.capsMask()) + "</white></gray>");
            if (!r.isSystemRole()) lore.add("<red>Right-Click: Delete Role</red>");
            inv.setItem(slot, item(r.isSystemRole() ? Material.NAME_TAG : Material.ENCHANTED_BOOK, "<aqua>" + r.roleId() + "</aqua>", lore));
            // System roles get no handler, so clicking them does nothing. A custom role is deleted
            // on right-click only; a left-click has no effect.
            if (!r.isSystemRole()) {
                final String rid = r.roleId();
                holder.bind(slot, (p, click) -> {
                    if (click.isRightClick()) claimService.deleteCustomRole(p.getUniqueId(), claimId, rid).thenAccept(res -> scheduler.runPlayer(p, () -> openRoleEditor(p, claimId)));
                });
            }
            slot++;
        }
        inv.setItem(18, item(Material.ARROW, "<gray>Back</gray>", List.of()));
        holder.bind(18, (p, c) -> openMembers(p, claimId, 0));
        inv.setItem(22, item(Material.LIME_DYE, "<green>+ Create Role (Chat)</green>", List.of("<gray>Format: <white>NAME PRIORITY</white> (e.g. BUILDER 60)</gray>")));
        // Input such as "builder 60" splits on whitespace into an ID, upper-cased to BUILDER, and
        // a priority of 60, while the word as typed becomes the display name. Tokens after the
        // second are ignored.
        holder.bind(22, (p, c) -> chatInput.prompt(p, "Enter: <ROLE_ID> <PRIORITY 1-79>", input -> {
            String[] parts = input.trim().split("\\s+");
            // Fewer than two tokens, for example a name with no priority, is rejected before any
            // parsing.
            if (parts.length < 2) { messages.send(p, "errors.invalid-name"); return; }
            int prio;
            // A priority that is not an integer, such as "60.5" or "high", sends
            // errors.invalid-number and stops.
            try { prio = Integer.parseInt(parts[1]); } catch (NumberFormatException ex) { messages.send(p, "errors.invalid-number"); return; }
            String rid = parts[0].toUpperCase();
            // Every role created here gets the fixed capability mask MEMBER_DEFAULT. The priority
            // is passed on as parsed.
            claimService.saveCustomRole(p.getUniqueId(), claimId, rid, parts[0], prio, Capability.MEMBER_DEFAULT).thenAccept(res -> scheduler.runPlayer(p, () -> {
                if (res.isSuccess()) messages.send(p, "claims.role-saved", Map.of("role", rid, "priority", String.valueOf(prio)));
                else sendStatusError(p, res.status());
                openRoleEditor(p, claimId);
            }));
        }));
        player.openInventory(inv);
    }

    // ── Sub-Zones ─────────────────────────────────────────────────────────────

    public void openSubZones(Player player, UUID claimId) {
        // As in the other claim menus, a claim missing from the index sends the player back to the
        // hub.
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) { openHub(player); return; }
        ClaimGuiHolder holder = new ClaimGuiHolder();
        Inventory inv = Bukkit.createInventory(holder, 45, messages.get("ui.subzones-title"));
        holder.setInventory(inv);
        // Row 4 is the control row, so up to 36 zones fit in slots 0 to 35. Zones after the 36th
        // in sortedSubZones order are not listed.
        fillRow(inv, 4, Material.GRAY_STAINED_GLASS_PANE);
        List<SubZoneSnapshot> zones = policy.sortedSubZones();
        for (int i = 0; i < Math.min(36, zones.size()); i++) {
            SubZoneSnapshot z = zones.get(i);
            inv.setItem(i, item(Material.ENDER_CHEST, "<aqua>" + messages.escapeMiniMessage(z.name()) + "</aqua>", List.of(
                    "<gray>Bounds: <white>(" + z.minX() + "," + z.minY() + "," + z.minZ() + ") → (" + z.maxX() + "," + z.maxY() + "," + z.maxZ() + ")</white></gray>",
                    "<yellow>Left-Click: Preview 3D Box</yellow>", "<red>Right-Click: Delete</red>"
            )));
            // Each handler captures its own zone snapshot, so delete and preview act on the zone
            // shown in that slot.
            holder.bind(i, (p, click) -> {
                if (click.isRightClick()) claimService.deleteSubZone(p.getUniqueId(), claimId, z.id()).thenAccept(res -> scheduler.runPlayer(p, () -> openSubZones(p, claimId)));
                else {
                    // Left-click previews the zone's box, with 15 passed as the duration argument,
                    // then closes the menu so the box is visible.
                    borderVisualizer.showSubZoneBox(p, z.minX(), z.minY(), z.minZ(), z.maxX(), z.maxY(), z.maxZ(), 15);
                    p.closeInventory();
                }
            });
        }
        inv.setItem(36, item(Material.ARROW, "<gray>Back to Hub</gray>", List.of()));
        holder.bind(36, (p, c) -> openHub(p));
        inv.setItem(38, item(Material.BLAZE_ROD, "<aqua>Give Corner Wand</aqua>", List.of()));
        holder.bind(38, (p, c) -> { p.closeInventory(); selectionManager.giveWand(p); });
        // Preset buttons take consecutive slots from 40, in enum declaration order. The 45-slot
        // menu has room for five of them, in slots 40 to 44.
        int slot = 40;
        for (SubZonePreset preset : SubZonePreset.values()) {
            inv.setItem(slot, item(Material.NETHER_STAR, "<green>Create: " + preset.getDisplayName() + "</green>", List.of("<gray>Uses wand selection (or current chunk)</gray>")));
            holder.bind(slot, (p, c) -> chatInput.prompt(p, "Enter name for " + preset.getDisplayName() + " sub-zone:", name -> {
                // The selection is read when the name is submitted, not when the button was
                // clicked, so it uses whatever wand corners are set at that moment.
                SelectionSessionManager.SelectionSession sel = selectionManager.getValidSelection(p.getUniqueId());
                int minX, minY, minZ, maxX, maxY, maxZ;
                if (sel != null) {
                    // Corners are normalised per axis, so either wand point may be the larger one.
                    // For example, pos1 (10,64,5) and pos2 (2,70,9) give min (2,64,5) and max
                    // (10,70,9).
                    minX = Math.min(sel.pos1()[0], sel.pos2()[0]); minY = Math.min(sel.pos1()[1], sel.pos2()[1]); minZ = Math.min(sel.pos1()[2], sel.pos2()[2]);
                    maxX = Math.max(sel.pos1()[0], sel.pos2()[0]); maxY = Math.max(sel.pos1()[1], sel.pos2()[1]); maxZ = Math.max(sel.pos1()[2], sel.pos2()[2]);
                } else {
                    // With no valid selection, the zone covers the player's current chunk over the
                    // full world height. Chunk 3 spans X 48 to 63 and chunk -1 spans -16 to -1. Y
                    // runs to getMaxHeight minus 1 because that maximum is exclusive.
                    int cx = p.getLocation().getBlockX() >> 4, cz = p.getLocation().getBlockZ() >> 4;
                    minX = cx << 4; maxX = minX + 15; minZ = cz << 4; maxZ = minZ + 15;
                    minY = p.getWorld().getMinHeight(); maxY = p.getWorld().getMaxHeight() - 1;
                }
                claimService.createSubZoneBox(p.getUniqueId(), claimId, name, minX, minY, minZ, maxX, maxY, maxZ, preset)
                        .thenAccept(res -> scheduler.runPlayer(p, () -> {
                            // The success message uses the claim name from when the menu was
                            // opened, not a fresh lookup.
                            if (res.isSuccess()) messages.send(p, "claims.subzone-created", Map.of("subzone", name, "claim", policy.name()));
                            else sendStatusError(p, res.status());
                            openSubZones(p, claimId);
                        }));
            }));
            slot++;
        }
        player.openInventory(inv);
    }

    // ── Settings ──────────────────────────────────────────────────────────────

    public void openSettings(Player player, UUID claimId) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) { openHub(player); return; }
        ClaimGuiHolder holder = new ClaimGuiHolder();
        Inventory inv = Bukkit.createInventory(holder, 27, messages.get("ui.settings-title"));
        holder.setInventory(inv);
        fillGlass(inv, Material.GRAY_STAINED_GLASS_PANE);

        // One toggle per ClaimFlag, from slot 1 in declaration order. A flag counts as on when its
        // mask bit is set in flagsMask.
        ClaimFlag[] flags = ClaimFlag.values();
        for (int i = 0; i < flags.length; i++) {
            ClaimFlag f = flags[i];
            boolean on = (policy.flagsMask() & f.mask()) != 0;
            int slot = 1 + i;
            inv.setItem(slot, item(on ? Material.LIME_DYE : Material.GRAY_DYE, (on ? "<green>" : "<red>") + f.getDisplayName(),
                    List.of("<gray>State: " + (on ? "<green>ON" : "<red>OFF") + "</gray>", "<yellow>Click to toggle</yellow>")));
            // The target state, !on, is fixed when the menu is built. The rebuilt menu reads the
            // updated mask from the index, and the result status is not reported.
            holder.bind(slot, (p, c) -> claimService.setFlag(p.getUniqueId(), claimId, f, !on).thenAccept(res -> scheduler.runPlayer(p, () -> openSettings(p, claimId))));
        }
        inv.setItem(18, item(Material.ARROW, "<gray>Back to Hub</gray>", List.of()));
        holder.bind(18, (p, c) -> openHub(p));

        inv.setItem(21, item(Material.NAME_TAG, "<yellow>Rename Claim</yellow>", List.of("<gray>Current: <white>" + messages.escapeMiniMessage(policy.name()) + "</white></gray>")));
        // The renamed message echoes the name as typed, not as stored.
        holder.bind(21, (p, c) -> chatInput.prompt(p, "Enter new claim name:", newName -> claimService.renameClaim(p.getUniqueId(), claimId, newName).thenAccept(res -> scheduler.runPlayer(p, () -> {
            if (res.isSuccess()) messages.send(p, "claims.renamed", Map.of("claim", newName)); else sendStatusError(p, res.status());
            openSettings(p, claimId);
        }))));

        inv.setItem(23, item(Material.RED_BED, "<aqua>Set Claim Home Here</aqua>", List.of()));
        holder.bind(23, (p, c) -> {
            Location l = p.getLocation();
            // Stores the player's exact position and facing at click time. ClaimSpawn is built
            // from coordinates and rotation only; no world is passed.
            claimService.setClaimSpawn(p.getUniqueId(), claimId, new ClaimSpawn(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch())).thenAccept(res -> scheduler.runPlayer(p, () -> {
                if (res.isSuccess()) messages.send(p, "claims.home-set", Map.of("claim", policy.name()));
                else sendStatusError(p, res.status());
                openSettings(p, claimId);
            }));
        });
        player.openInventory(inv);
    }

    // ── Upkeep ────────────────────────────────────────────────────────────────

    public void openUpkeep(Player player, UUID claimId) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) { openHub(player); return; }
        ClaimGuiHolder holder = new ClaimGuiHolder();
        Inventory inv = Bukkit.createInventory(holder, 27, messages.get("ui.upkeep-title"));
        holder.setInventory(inv);
        fillGlass(inv, Material.GRAY_STAINED_GLASS_PANE);

        ConfigManager.UpkeepMode mode = config.getUpkeepMode();
        // The cycle cost depends only on the claim's chunk count when the menu is built.
        long cost = claimService.calculateCycleCost(policy.chunks().size());
        // In ECONOMY and HYBRID mode the balance is kept in hundredths and shown with two
        // decimals, so 1250 shows as 12.50. ITEM and ACTIVITY show the raw number.
        String bal = mode == ConfigManager.UpkeepMode.ECONOMY || mode == ConfigManager.UpkeepMode.HYBRID ? String.format("%.2f", policy.upkeepBalance() / 100.0) : String.valueOf(policy.upkeepBalance());

        inv.setItem(13, item(Material.PAPER, "<gold><bold>Upkeep Overview</bold></gold>", List.of(
                "<gray>Mode: <white>" + mode.name() + "</white></gray>",
                "<gray>Chunks: <white>" + policy.chunks().size() + "</white> (Free: " + config.getFreeStarterChunks() + ")</gray>",
                "<gray>Cycle Cost: <white>" + cost + "</white></gray>",
                "<gray>Balance: <white>" + bal + "</white></gray>",
                "<gray>State: " + (policy.isInGrace() ? "<gold>GRACE</gold>" : "<green>ACTIVE</green>") + "</gray>"
        )));

        // ITEM and HYBRID offer item deposits, and ECONOMY and HYBRID offer currency, so HYBRID
        // shows both buttons.
        if (mode == ConfigManager.UpkeepMode.ITEM || mode == ConfigManager.UpkeepMode.HYBRID) {
            inv.setItem(11, item(Material.CHEST, "<green>Deposit Upkeep Items</green>", List.of()));
            holder.bind(11, (p, c) -> itemDepositInventory.open(p, claimId, policy.name()));
        }
        if (mode == ConfigManager.UpkeepMode.ECONOMY || mode == ConfigManager.UpkeepMode.HYBRID) {
            inv.setItem(15, item(Material.GOLD_INGOT, "<gold>Deposit Vault Currency</gold>", List.of()));
            holder.bind(15, (p, c) -> chatInput.prompt(p, "Enter currency amount to deposit:", text -> {
                // Vault availability is checked when the amount arrives, so a gateway attached or
                // lost after the menu opened is seen here.
                if (vaultGateway == null || !vaultGateway.isAvailable()) { 
                    messages.send(p, "errors.vault-unavailable"); 
                    return; 
                }
                double major;
                // The amount is parsed as a decimal. Text that is not a number sends
                // errors.invalid-number before any money moves.
                try { major = Double.parseDouble(text); } catch (NumberFormatException ex) { messages.send(p, "errors.invalid-number"); return; }
                // A zero or negative amount, or a failed withdrawal, sends insufficient-funds with
                // the typed text. The withdrawal happens before the deposit request is made.
                if (major <= 0 || !vaultGateway.withdraw(p.getUniqueId(), major)) { messages.send(p, "errors.insufficient-funds", Map.of("amount", text)); return; }
                // Converts the amount to hundredths, rounding half up, so 12.5 becomes 1250
                // points.
                claimService.depositUpkeepPoints(p.getUniqueId(), claimId, Math.round(major * 100.0)).thenAccept(res -> scheduler.runPlayer(p, () -> {
                    // A successful deposit that returns a claim sends a message; any other outcome
                    // pays the withdrawn amount back and reports why. The menu is rebuilt in every
                    // case.
                    if (res.isSuccess() && res.claim() != null) messages.send(p, "upkeep.deposited-economy", Map.of("amount", vaultGateway.format(major), "claim", policy.name(), "balance", vaultGateway.format(res.claim().upkeepBalance() / 100.0)));
                    else { vaultGateway.deposit(p.getUniqueId(), major); sendStatusError(p, res.status()); }
                    openUpkeep(p, claimId);
                }));
            }));
        }
        inv.setItem(18, item(Material.ARROW, "<gray>Back to Hub</gray>", List.of()));
        holder.bind(18, (p, c) -> openHub(p));
        player.openInventory(inv);
    }

    // ── Audit Log ─────────────────────────────────────────────────────────────

    public void openAuditLog(Player player, UUID claimId, int page) {
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy == null) { openHub(player); return; }
        ClaimGuiHolder holder = new ClaimGuiHolder();
        Inventory inv = Bukkit.createInventory(holder, 54, messages.get("ui.audit-title"));
        holder.setInventory(inv);
        fillRow(inv, 5, Material.GRAY_STAINED_GLASS_PANE);

        // Pagination mirrors openMembers: 45 entries per page, the page clamped into range, and
        // Prev and Next in slots 48 and 50.
        List<AuditEntry> all = auditLogService.getRecentEntries(claimId);
        int perPage = 45, totalPages = Math.max(1, (int) Math.ceil((double) all.size() / perPage));
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        int from = safePage * perPage, to = Math.min(all.size(), from + perPage);
        // A new formatter is made on each call. Times use the JVM default time zone and show
        // month, day, hour and minute, with no year.
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm");

        for (int i = from; i < to; i++) {
            AuditEntry e = all.get(i);
            // createdAt is passed to Date as epoch milliseconds. Actor name and detail are escaped
            // before MiniMessage parsing, while the action is inserted as is.
            inv.setItem(i - from, item(Material.PAPER, "<yellow>" + e.action() + "</yellow> <gray>by <white>" + messages.escapeMiniMessage(e.actorName()) + "</white></gray>", List.of(
                    "<gray>Detail: <white>" + messages.escapeMiniMessage(e.detail()) + "</white></gray>",
                    "<gray>Coords: <white>" + e.x() + ", " + e.y() + ", " + e.z() + "</white></gray>",
                    "<gray>Time: <white>" + fmt.format(new Date(e.createdAt())) + "</white></gray>"
            )));
        }
        inv.setItem(45, item(Material.ARROW, "<gray>Back to Hub</gray>", List.of()));
        holder.bind(45, (p, c) -> openHub(p));
        if (safePage > 0) { inv.setItem(48, item(Material.PAPER, "<aqua>Prev Page</aqua>", List.of())); holder.bind(48, (p, c) -> openAuditLog(p, claimId, safePage - 1)); }
        if (safePage + 1 < totalPages) { inv.setItem(50, item(Material.PAPER, "<aqua>Next Page</aqua>", List.of())); holder.bind(50, (p, c) -> openAuditLog(p, claimId, safePage + 1)); }
        player.openInventory(inv);
    }

    // ── Claims List ───────────────────────────────────────────────────────────

    public void openClaimsList(Player player) {
        List<ClaimPolicySnapshot> owned = spatialIndex.getOwnedClaims(player.getUniqueId());
        ClaimGuiHolder holder = new ClaimGuiHolder();
        Inventory inv = Bukkit.createInventory(holder, 27, messages.get("ui.list-title"));
        holder.setInventory(inv);
        fillGlass(inv, Material.GRAY_STAINED_GLASS_PANE);

        // Shows at most the first 18 owned claims, in slots 0 to 17, leaving the last row for the
        // back button.
        for (int i = 0; i < Math.min(18, owned.size()); i++) {
            ClaimPolicySnapshot c = owned.get(i);
            inv.setItem(i, item(Material.GRASS_BLOCK, "<green>" + messages.escapeMiniMessage(c.name()) + "</green>", List.of(
                    "<gray>Chunks: <white>" + c.chunks().size() + "</white></gray>",
                    "<yellow>Click to open Settings</yellow>"
            )));
            // Captures each claim's ID, so the click opens settings for that claim even if the
            // player has moved elsewhere.
            holder.bind(i, (p, click) -> openSettings(p, c.claimId()));
        }
        inv.setItem(18, item(Material.ARROW, "<gray>Back to Hub</gray>", List.of()));
        holder.bind(18, (p, c) -> openHub(p));
        player.openInventory(inv);
    }

    // ── Events ────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        // Recognises the plugin's menus by the holder of the top inventory. Any other inventory is
        // left to other listeners.
        if (!(event.getInventory().getHolder() instanceof ClaimGuiHolder holder)) return;
        // Cancels every click while such a menu is open, including clicks in the player's own
        // inventory. This stops items being taken from the menu or shift-clicked into it.
        event.setCancelled(true);
        // Only clicks in the top inventory run a handler. event.getSlot is then the same menu slot
        // index that was used in bind.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) return;
        if (event.getWhoClicked() instanceof Player player) {
            holder.handle(event.getSlot(), player, event.getClick());
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled outright, since a drag can place items across menu slots and is not
        // delivered to onClick.
        if (event.getInventory().getHolder() instanceof ClaimGuiHolder) event.setCancelled(true);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void requireClaim(Player player, Consumer<ClaimPolicySnapshot> consumer) {
        // getClaimAt takes block coordinates, unlike the chunk coordinates passed to getChunk in
        // openHub.
        Location l = player.getLocation();
        ClaimChunkSnapshot chunk = spatialIndex.getClaimAt(l.getWorld().getUID(), l.getBlockX(), l.getBlockZ());
        // The claim at the player's position is used whoever owns it. Only when there is none does
        // the method fall back to the first entry of getOwnedClaims.
        ClaimPolicySnapshot target = chunk != null ? chunk.policy() : null;
        if (target == null) {
            List<ClaimPolicySnapshot> owned = spatialIndex.getOwnedClaims(player.getUniqueId());
            target = owned.isEmpty() ? null : owned.get(0);
        }
        if (target == null) messages.send(player, "errors.wilderness-only");
        else consumer.accept(target);
    }

    /**
     * Builds a display item from MiniMessage strings parsed by MessageManager. A null or empty
     * lore list leaves the lore unset, and a null meta returns the bare stack.
     */
    private ItemStack item(Material mat, String nameMini, List<String> loreMini) {
        ItemStack stack = new ItemStack(mat);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(messages.parse(nameMini));
            if (loreMini != null && !loreMini.isEmpty()) {
                List<Component> lore = new ArrayList<>(loreMini.size());
                for (String line : loreMini) lore.add(messages.parse(line));
                meta.lore(lore);
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private void fillGlass(Inventory inv, Material mat) {
        // A single space as the name gives the pane a blank tooltip. The open methods call this
        // before placing buttons, so later setItem calls overwrite the glass.
        ItemStack glass = item(mat, " ", List.of());
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, glass);
    }

    /**
     * Fills one 9-slot row; row 5 covers slots 45 to 53. The size check stops the loop at the end
     * of the inventory when the row is partly or wholly past it.
     */
    private void fillRow(Inventory inv, int row, Material mat) {
        ItemStack glass = item(mat, " ", List.of());
        int start = row * 9;
        for (int i = start; i < start + 9 && i < inv.getSize(); i++) inv.setItem(i, glass);
    }

    /**
     * Reports the outcome of a radar claim or unclaim. An unclaim picks claims.deleted when the
     * result detail is CLAIM_DELETED and claims.unclaimed otherwise. A claim picks claims.created
     * when the claim has exactly one chunk and claims.expanded otherwise. A failure, or a success
     * without a claim, goes to sendStatusError.
     */
    private void notifyResult(Player player, ClaimResult res, int cx, int cz, boolean unclaim) {
        if (res.isSuccess() && res.claim() != null) {
            if (unclaim) messages.send(player, "CLAIM_DELETED".equals(res.detail()) ? "claims.deleted" : "claims.unclaimed", Map.of("claim", res.claim().name(), "x", String.valueOf(cx), "z", String.valueOf(cz)));
            else {
                // Quota figures are for the claim's owner, not the clicking player. They are read
                // when the callback runs, after the claim request has completed.
                int used = spatialIndex.getTotalChunksForOwner(res.claim().ownerId()), limit = claimService.resolveChunkLimit(res.claim().ownerId());
                messages.send(player, res.claim().chunkCount() == 1 ? "claims.created" : "claims.expanded",
                        Map.of("claim", res.claim().name(), "x", String.valueOf(cx), "z", String.valueOf(cz), "used", String.valueOf(used), "limit", limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit)));
            }
        } else sendStatusError(player, res.status());
    }

    private void sendStatusError(Player player, ClaimResult.Status status) {
        // Maps each failure status to a message key. Any status not listed falls back to
        // errors.storage-error, and INVALID_ARGUMENT reuses errors.invalid-name.
        String key = MessageManager.statusKey(status);
        // Every key gets the same placeholders: a fixed owner text, the per-player claim cap from
        // config, and the player's total chunk count.
        messages.send(player, key, Map.of("owner", "another player", "limit", String.valueOf(config.getMaxClaimsPerPlayer()), "used", String.valueOf(spatialIndex.getTotalChunksForOwner(player.getUniqueId()))));
    }
}
