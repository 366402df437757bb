/*
 * Handles the player command /claim and its tab completion. With no argument it opens the hub
 * through UIRouter; otherwise onCommand lowercases the first argument and sends it to one branch
 * of a switch. Claiming, unclaiming, sub-zone creation and currency deposits call the same
 * ClaimService methods as the menus and report with the same message keys, their replies posted
 * back to the player's own context through the scheduler. The remaining subcommands hand the
 * player to a collaborator: border toggle, selection wand, auto-claim, onboarding, the item
 * deposit chest, or one of the screens UIRouter opens. Every subcommand needs a player.
 */
package vn.ixsalin.crossclaim.commands;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import vn.ixsalin.crossclaim.api.ClaimResult;
import vn.ixsalin.crossclaim.hooks.VaultGateway;
import vn.ixsalin.crossclaim.model.ClaimChunkSnapshot;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.protection.ClaimMovementListener;
import vn.ixsalin.crossclaim.service.ClaimService;
import vn.ixsalin.crossclaim.service.OnboardingService;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.ui.ItemDepositInventory;
import vn.ixsalin.crossclaim.ui.SelectionSessionManager;
import vn.ixsalin.crossclaim.ui.UIRouter;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;
import vn.ixsalin.crossclaim.util.MessageManager;
import vn.ixsalin.crossclaim.util.PlayerNameCache;
import vn.ixsalin.crossclaim.visuals.BorderVisualizer;

public final class ClaimCommand implements CommandExecutor, TabCompleter {

    /**
     * First-argument completions; each name here has a case in the onCommand switch and appears in
     * the help line.
     */
    private static final List<String> SUBS = List.of(
            "claim", "unclaim", "auto", "onboard", "borders", "wand", "subzone", "deposit",
            "radar", "list", "upkeep", "audit");

    private final ConfigManager config;
    private final MessageManager messages;
    private final FoliaScheduler scheduler;
    private final SpatialClaimIndex spatialIndex;
    private final ClaimService claimService;
    private final OnboardingService onboardingService;
    private final BorderVisualizer borderVisualizer;
    private final SelectionSessionManager selectionManager;
    private final ItemDepositInventory itemDepositInventory;
    private final ClaimMovementListener movementListener;
    private final UIRouter uiRouter;
    private final PlayerNameCache nameCache;
    private final VaultGateway vaultGateway;

    public ClaimCommand(ConfigManager config, MessageManager messages, FoliaScheduler scheduler,
                        SpatialClaimIndex spatialIndex, ClaimService claimService, OnboardingService onboardingService,
                        BorderVisualizer borderVisualizer, SelectionSessionManager selectionManager,
                        ItemDepositInventory itemDepositInventory, ClaimMovementListener movementListener,
                        UIRouter uiRouter, PlayerNameCache nameCache, VaultGateway vaultGateway) {
        this.config = config;
        this.messages = messages;
        this.scheduler = scheduler;
        this.spatialIndex = spatialIndex;
        this.claimService = claimService;
        this.onboardingService = onboardingService;
        this.borderVisualizer = borderVisualizer;
        this.selectionManager = selectionManager;
        this.itemDepositInventory = itemDepositInventory;
        this.movementListener = movementListener;
        this.uiRouter = uiRouter;
        this.nameCache = nameCache;
        this.vaultGateway = vaultGateway;
    }

    /**
     * Every path returns true, including denied and unknown input, so Bukkit never prints the
     * command's registered usage text; help and usage lines are sent by hand instead.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("crossclaim.use")) {
            messages.send(sender, "errors.no-permission");
            return true;
        }
        if (!(sender instanceof Player player)) {
            messages.send(sender, "errors.player-only");
            return true;
        }
        if (args.length == 0) {
            uiRouter.openHub(player);
            return true;
        }

        Location l = player.getLocation();
        UUID worldId = l.getWorld().getUID();
        // Floor division by 16 through the arithmetic shift: block -1 is in chunk -1.
        int cx = l.getBlockX() >> 4;
        int cz = l.getBlockZ() >> 4;
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "claim" -> claimService.claimChunk(player.getUniqueId(), worldId, cx, cz, null)
                    .thenAccept(res -> scheduler.runPlayer(player, () -> {
                        notifyResult(player, res, worldId, cx, cz, false);
                        if (res.isSuccess() && res.claim() != null) {
                            ClaimPolicySnapshot pol = spatialIndex.getPolicy(res.claim().claimId());
                            if (pol != null) borderVisualizer.flashClaim(player, pol, config.getActionFlashSeconds());
                        }
                    }));
            case "unclaim" -> claimService.unclaimChunk(player.getUniqueId(), worldId, cx, cz)
                    .thenAccept(res -> scheduler.runPlayer(player, () -> notifyResult(player, res, worldId, cx, cz, true)));
            case "auto" -> messages.send(player, movementListener.toggleAutoClaim(player.getUniqueId())
                    ? "claims.autoclaim-enabled" : "claims.autoclaim-disabled");
            case "onboard" -> onboardingService.handleOnboardCommand(player);
            case "borders" -> {
                // The message quotes the configured duration whether borders were shown or hidden,
                // as the hub button does.
                boolean shown = borderVisualizer.toggleNearbyBorders(player);
                messages.send(player, shown ? "claims.borders-shown" : "claims.borders-hidden",
                        Map.of("seconds", String.valueOf(config.getBorderDurationSeconds())));
            }
            case "wand" -> selectionManager.giveWand(player);
            case "subzone" -> handleSubZone(player, args);
            case "deposit" -> requireClaim(player, policy -> handleDeposit(player, policy, args));
            case "radar" -> uiRouter.openRadar(player);
            case "list" -> uiRouter.openClaimsList(player);
            case "upkeep" -> requireClaim(player, policy -> uiRouter.openUpkeep(player, policy.claimId()));
            case "audit" -> requireClaim(player, policy -> uiRouter.openAuditLog(player, policy.claimId()));
            default -> sendHelp(player);
        }
        return true;
    }

    /**
     * Handles "subzone create <name>"; the words after "create" are joined with single spaces into
     * the name, which ClaimService validates. The box is the wand selection, or, as in the chest
     * menu, the player's chunk over the full world height when no complete selection exists.
     */
    private void handleSubZone(Player player, String[] args) {
        if (args.length < 3 || !"create".equalsIgnoreCase(args[1])) {
            player.sendMessage(messages.parse("<yellow>Usage: /claim subzone create \\<name></yellow>"));
            return;
        }
        String name = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        requireClaim(player, policy -> {
            SelectionSessionManager.SelectionSession sel = selectionManager.getValidSelection(player.getUniqueId());
            int minX, minY, minZ, maxX, maxY, maxZ;
            if (sel != null) {
                minX = Math.min(sel.pos1()[0], sel.pos2()[0]); minY = Math.min(sel.pos1()[1], sel.pos2()[1]); minZ = Math.min(sel.pos1()[2], sel.pos2()[2]);
                maxX = Math.max(sel.pos1()[0], sel.pos2()[0]); maxY = Math.max(sel.pos1()[1], sel.pos2()[1]); maxZ = Math.max(sel.pos1()[2], sel.pos2()[2]);
            } else {
                Location l = player.getLocation();
                minX = (l.getBlockX() >> 4) << 4; maxX = minX + 15; minZ = (l.getBlockZ() >> 4) << 4; maxZ = minZ + 15;
                minY = player.getWorld().getMinHeight(); maxY = player.getWorld().getMaxHeight() - 1;
            }
            // No preset: the zone starts with no flag or role overrides.
            claimService.createSubZoneBox(player.getUniqueId(), policy.claimId(), name, minX, minY, minZ, maxX, maxY, maxZ, null)
                    .thenAccept(res -> scheduler.runPlayer(player, () -> {
                        if (res.isSuccess()) {
                            messages.send(player, "claims.subzone-created", Map.of("subzone", name, "claim", policy.name()));
                            borderVisualizer.showSubZoneBox(player, minX, minY, minZ, maxX, maxY, maxZ, 15);
                        } else {
                            sendStatusError(player, res.status(), null);
                        }
                    }));
        });
    }

    /**
     * Without an amount, opens the item deposit chest (ITEM and HYBRID upkeep); with an amount,
     * withdraws that much through Vault and credits it in hundredths (ECONOMY and HYBRID), exactly
     * as the upkeep menu's currency prompt does. When the upkeep mode offers no such deposit, the
     * upkeep screen opens instead, showing the mode and the deposits it does offer.
     */
    private void handleDeposit(Player player, ClaimPolicySnapshot policy, String[] args) {
        ConfigManager.UpkeepMode mode = config.getUpkeepMode();
        boolean currency = args.length >= 2;
        boolean allowed = mode == ConfigManager.UpkeepMode.HYBRID
                || mode == (currency ? ConfigManager.UpkeepMode.ECONOMY : ConfigManager.UpkeepMode.ITEM);
        if (!allowed) {
            uiRouter.openUpkeep(player, policy.claimId());
            return;
        }
        if (!currency) {
            itemDepositInventory.open(player, policy.claimId(), policy.name());
            return;
        }
        if (!vaultGateway.isAvailable()) {
            messages.send(player, "errors.vault-unavailable");
            return;
        }
        double major;
        try {
            major = Double.parseDouble(args[1]);
        } catch (NumberFormatException ex) {
            messages.send(player, "errors.invalid-number");
            return;
        }
        if (major <= 0 || !vaultGateway.withdraw(player.getUniqueId(), major)) {
            messages.send(player, "errors.insufficient-funds", Map.of("amount", args[1]));
            return;
        }
        claimService.depositUpkeepPoints(player.getUniqueId(), policy.claimId(), Math.round(major * 100.0))
                .thenAccept(res -> scheduler.runPlayer(player, () -> {
                    if (res.isSuccess() && res.claim() != null) {
                        messages.send(player, "upkeep.deposited-economy", Map.of("amount", vaultGateway.format(major),
                                "claim", policy.name(), "balance", vaultGateway.format(res.claim().upkeepBalance() / 100.0)));
                    } else {
                        vaultGateway.deposit(player.getUniqueId(), major);
                        sendStatusError(player, res.status(), null);
                    }
                }));
    }

    /**
     * Picks the claim at the player's position, or else the player's first owned claim, and sends
     * errors.wilderness-only when neither exists; the menus choose their target claim the same way.
     */
    private void requireClaim(Player player, Consumer<ClaimPolicySnapshot> consumer) {
        Location l = player.getLocation();
        ClaimChunkSnapshot chunk = spatialIndex.getClaimAt(l.getWorld().getUID(), l.getBlockX(), l.getBlockZ());
        ClaimPolicySnapshot target = chunk != null ? chunk.policy() : null;
        if (target == null) {
            List<ClaimPolicySnapshot> owned = spatialIndex.getOwnedClaims(player.getUniqueId());
            target = owned.isEmpty() ? null : owned.get(0);
        }
        if (target == null) messages.send(player, "errors.wilderness-only");
        else consumer.accept(target);
    }

    /**
     * Same outcome keys as the menus' radar actions. On failure the owner placeholder names the
     * current owner of the chunk through the name cache, when the chunk is claimed.
     */
    private void notifyResult(Player player, ClaimResult res, UUID worldId, int cx, int cz, boolean unclaim) {
        if (res.isSuccess() && res.claim() != null) {
            if (unclaim) {
                messages.send(player, "CLAIM_DELETED".equals(res.detail()) ? "claims.deleted" : "claims.unclaimed",
                        Map.of("claim", res.claim().name(), "x", String.valueOf(cx), "z", String.valueOf(cz)));
            } else {
                int used = spatialIndex.getTotalChunksForOwner(res.claim().ownerId());
                int limit = claimService.resolveChunkLimit(res.claim().ownerId());
                messages.send(player, res.claim().chunkCount() == 1 ? "claims.created" : "claims.expanded",
                        Map.of("claim", res.claim().name(), "x", String.valueOf(cx), "z", String.valueOf(cz),
                                "used", String.valueOf(used), "limit", limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit)));
            }
        } else {
            ClaimChunkSnapshot chunk = spatialIndex.getChunk(worldId, cx, cz);
            sendStatusError(player, res.status(),
                    chunk != null && chunk.policy() != null ? nameCache.getName(chunk.policy().ownerId()) : null);
        }
    }

    /**
     * Sends the key MessageManager.statusKey gives, as the menus do; a null owner is shown as "another player".
     */
    private void sendStatusError(Player player, ClaimResult.Status status, String owner) {
        String key = MessageManager.statusKey(status);
        messages.send(player, key, Map.of("owner", owner == null ? "another player" : owner,
                "limit", String.valueOf(config.getMaxClaimsPerPlayer()),
                "used", String.valueOf(spatialIndex.getTotalChunksForOwner(player.getUniqueId()))));
    }

    /**
     * Also used for an unknown subcommand.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(messages.parse("<green><bold>CrossClaim</bold></green> <gray>— /claim [claim|unclaim|auto|onboard|borders|wand|subzone create \\<name>|deposit [amount]|radar|list|upkeep|audit]</gray>"));
    }

    /**
     * Completes the subcommand at position one and "create" after subzone, filtered by prefix
     * without regard to case.
     */
    @NotNull
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (!sender.hasPermission("crossclaim.use")) return List.of();
        if (args.length == 1) return AdminCommand.filterPrefix(SUBS, args[0]);
        if (args.length == 2 && "subzone".equalsIgnoreCase(args[0])) return AdminCommand.filterPrefix(List.of("create"), args[1]);
        return List.of();
    }
}
