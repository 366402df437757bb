/*
 * Handles the admin command and its tab completion. onCommand checks the admin permission,
 * lowercases the first argument and sends it to one branch of a switch, while onTabComplete offers
 * subcommand names and their arguments, filtered by what has been typed. The inspect and stats
 * subcommands read snapshots straight from the spatial index and reply at once. The unclaim and
 * migrate subcommands call services that return futures, and their replies are posted back through
 * the scheduler to the player's own context or to the global one. Subcommands that need a position
 * or a player reply with a player-only error to any other sender.
 */
package vn.ixsalin.crossclaim.commands;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import vn.ixsalin.crossclaim.CrossClaim;
import vn.ixsalin.crossclaim.model.ClaimChunkSnapshot;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.model.SubZoneSnapshot;
import vn.ixsalin.crossclaim.service.ClaimService;
import vn.ixsalin.crossclaim.service.MigrationService;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.ui.PlatformDetector;
import vn.ixsalin.crossclaim.ui.PlatformKind;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;
import vn.ixsalin.crossclaim.util.MessageManager;
import vn.ixsalin.crossclaim.util.PlayerNameCache;

public final class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * First-argument completions; each name here has a case in the onCommand switch and appears in
     * the help line.
     */
    private static final List<String> SUBS = List.of(
            "reload", "bypass", "inspect", "migrate", "unclaim", "testplatform", "stats");

    private final CrossClaim plugin;
    private final ConfigManager config;
    private final MessageManager messages;
    private final FoliaScheduler scheduler;
    private final SpatialClaimIndex spatialIndex;
    private final ClaimService claimService;
    private final PlatformDetector platformDetector;
    private final MigrationService migrationService;
    private final PlayerNameCache nameCache;

    public AdminCommand(CrossClaim plugin, ConfigManager config, MessageManager messages, FoliaScheduler scheduler,
                        SpatialClaimIndex spatialIndex, ClaimService claimService, PlatformDetector platformDetector,
                        MigrationService migrationService, PlayerNameCache nameCache) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.scheduler = scheduler;
        this.spatialIndex = spatialIndex;
        this.claimService = claimService;
        this.platformDetector = platformDetector;
        this.migrationService = migrationService;
        this.nameCache = nameCache;
    }

    /**
     * Every path returns true, including denied and unknown input, so Bukkit never prints the
     * command's registered usage text; help and usage messages are sent by hand instead.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("crossclaim.admin")) {
            messages.send(sender, "errors.no-permission");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT keeps matching independent of the server's locale, so "RELOAD" or "Reload"
        // reach the same case.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                plugin.reloadPlugin();
                messages.send(sender, "commands.reload-success", Map.of("lang", config.getLanguage()));
            }
            case "bypass" -> {
                if (!(sender instanceof Player player)) {
                    messages.send(sender, "errors.player-only");
                    return true;
                }
                // Bypass needs this permission on top of crossclaim.admin, which was already
                // checked at the top.
                if (!player.hasPermission("crossclaim.bypass")) {
                    messages.send(sender, "errors.no-permission");
                    return true;
                }
                // toggleAdminBypass returns the state after the toggle, and that state picks which
                // message is sent.
                boolean enabled = claimService.toggleAdminBypass(player.getUniqueId());
                messages.send(player, enabled ? "commands.bypass-enabled" : "commands.bypass-disabled");
            }
            case "inspect" -> {
                if (sender instanceof Player player) {
                    handleInspect(player);
                } else {
                    messages.send(sender, "errors.player-only");
                }
            }
            case "migrate" -> handleMigrate(sender, args);
            case "unclaim" -> {
                if (sender instanceof Player player) {
                    Location l = player.getLocation();
                    // The arithmetic shift turns a block coordinate into a chunk coordinate and
                    // floors negatives: block 17 gives chunk 1, block -1 gives chunk -1.
                    int cx = l.getBlockX() >> 4;
                    int cz = l.getBlockZ() >> 4;
                    // The future may complete on any thread, so the reply is handed to runPlayer
                    // before it touches the player.
                    claimService.forceUnclaimChunk(l.getWorld().getUID(), cx, cz).thenAccept(res -> {
                        scheduler.runPlayer(player, () -> {
                            // A failed result and a successful one with no claim are both reported
                            // as not-claimed.
                            if (res.isSuccess() && res.claim() != null) {
                                messages.send(player, "commands.admin-unclaimed", Map.of(
                                        "claim", res.claim().name(), "x", String.valueOf(cx), "z", String.valueOf(cz)));
                            } else {
                                messages.send(player, "errors.not-claimed");
                            }
                        });
                    });
                } else {
                    messages.send(sender, "errors.player-only");
                }
            }
            case "testplatform" -> {
                if (sender instanceof Player player) {
                    // With no second argument the mode is AUTO, which clears the override. Any
                    // other text is uppercased and parsed as a PlatformKind, so "bedrock_form"
                    // becomes BEDROCK_FORM. An unknown name throws IllegalArgumentException and
                    // shows the help without changing anything.
                    String mode = args.length >= 2 ? args[1].toUpperCase(Locale.ROOT) : "AUTO";
                    if ("AUTO".equals(mode)) {
                        platformDetector.clearOverride(player.getUniqueId());
                    } else {
                        try {
                            PlatformKind kind = PlatformKind.valueOf(mode);
                            platformDetector.setOverride(player.getUniqueId(), kind);
                        } catch (IllegalArgumentException e) {
                            sendHelp(sender);
                            return true;
                        }
                    }
                    // Echoes the uppercased mode text, so AUTO is reported even though no
                    // PlatformKind is set.
                    messages.send(player, "commands.platform-set", Map.of("platform", mode));
                } else {
                    messages.send(sender, "errors.player-only");
                }
            }
            case "stats" -> handleStats(sender);
            default -> sendHelp(sender);
        }
        return true;
    }

    /**
     * Looks up the chunk under the player and treats a missing chunk or a missing policy as
     * wilderness. Player-supplied text (the claim name, the owner name and the sub-zone name) is
     * escaped before it goes into the MiniMessage string, so tags inside it are shown rather than
     * parsed; IDs and numbers are inserted as they are.
     */
    private void handleInspect(Player player) {
        Location l = player.getLocation();
        int cx = l.getBlockX() >> 4;
        int cz = l.getBlockZ() >> 4;
        ClaimChunkSnapshot chunk = spatialIndex.getChunk(l.getWorld().getUID(), cx, cz);

        if (chunk == null || chunk.policy() == null) {
            player.sendMessage(messages.parse("<gray>Chunk (<white>" + cx + ", " + cz + "</white>): <white>Wilderness</white></gray>"));
            return;
        }

        ClaimPolicySnapshot p = chunk.policy();
        // Uses the exact block position, so two spots in the same chunk can show different
        // sub-zones; null means no sub-zone covers the block.
        SubZoneSnapshot zone = p.findWinningSubZone(l.getBlockX(), l.getBlockY(), l.getBlockZ());

        // The flags mask is printed in hex, so a mask of 10 shows as 0xa. The grace reason is
        // shown only while isInGrace is true, and NONE otherwise.
        String info = "<aqua><bold>CrossClaim Inspect</bold></aqua>\n" +
                "<gray>Claim ID:</gray> <white>" + p.claimId() + "</white>\n" +
                "<gray>Name:</gray> <green>" + messages.escapeMiniMessage(p.name()) + "</green>\n" +
                "<gray>Owner:</gray> <white>" + messages.escapeMiniMessage(nameCache.getName(p.ownerId())) + " (" + p.ownerId() + ")</white>\n" +
                "<gray>Chunks:</gray> <white>" + p.chunks().size() + "</white> | <gray>Flags Mask:</gray> <white>0x" + Long.toHexString(p.flagsMask()) + "</white>\n" +
                "<gray>Upkeep Balance:</gray> <white>" + p.upkeepBalance() + "</white> | <gray>Grace:</gray> <white>" + (p.isInGrace() ? p.graceReason() : "NONE") + "</white>\n" +
                "<gray>Sub-Zone:</gray> <aqua>" + (zone == null ? "None" : messages.escapeMiniMessage(zone.name()) + " (p=" + zone.priority() + ")") + "</aqua>";
        player.sendMessage(messages.parse(info));
    }

    /**
     * The second argument must be "griefprevention", matched without regard to case. Flags are
     * read from the third argument on: unknown arguments are ignored and a repeated flag has no
     * extra effect. Data is read from GriefPreventionData/ClaimData under the server's plugins
     * folder.
     */
    private void handleMigrate(CommandSender sender, String[] args) {
        if (args.length < 2 || !"griefprevention".equalsIgnoreCase(args[1])) {
            sender.sendMessage(messages.parse("<yellow>Usage: /cclaim migrate griefprevention [--dry-run] [--include-admin]</yellow>"));
            return;
        }
        boolean dryRun = false;
        boolean includeAdmin = false;
        for (int i = 2; i < args.length; i++) {
            if ("--dry-run".equalsIgnoreCase(args[i])) dryRun = true;
            if ("--include-admin".equalsIgnoreCase(args[i])) includeAdmin = true;
        }

        Path gpDir = Bukkit.getPluginsFolder().toPath().resolve("GriefPreventionData").resolve("ClaimData");
        // The started message goes out before the migration future begins, so the sender sees the
        // mode even if the work takes a while.
        messages.send(sender, "commands.migrate-started", Map.of("mode", dryRun ? "DRY RUN" : "LIVE"));

        // Skipped sums three report counters: for example 3 existing chunks, 1 admin claim and 0
        // unknown worlds are reported as skipped 4.
        migrationService.migrateGriefPrevention(gpDir, dryRun, includeAdmin).thenAccept(report -> {
            Runnable reply = () -> {
                messages.send(sender, "commands.migrate-complete", Map.of(
                        "claims", String.valueOf(report.claimsImported()),
                        "chunks", String.valueOf(report.chunksClaimed()),
                        "subzones", String.valueOf(report.subZonesImported()),
                        "conflicts", String.valueOf(report.conflictsResolved()),
                        "skipped", String.valueOf(report.skippedExistingChunks() + report.skippedAdminClaims() + report.skippedUnknownWorlds())
                ));
            };
            // Reply on the sender's own thread: player region or global scheduler
            if (sender instanceof Player p) {
                scheduler.runPlayer(p, reply);
            } else {
                scheduler.runGlobal(reply);
            }
        });
    }

    /**
     * Walks every claim snapshot once to count claims in grace and to add up sub-zones, while the
     * chunk total comes from the index itself. For example, claims with 2 and 0 sub-zones, one of
     * them in grace, show Sub-Zones 2 and In Grace 1.
     */
    private void handleStats(CommandSender sender) {
        List<ClaimPolicySnapshot> all = spatialIndex.getAllClaims();
        int graceCount = 0;
        int subZones = 0;
        for (ClaimPolicySnapshot p : all) {
            if (p.isInGrace()) graceCount++;
            subZones += p.sortedSubZones().size();
        }
        String text = "<green><bold>CrossClaim Stats</bold></green>\n" +
                "<gray>Claims:</gray> <white>" + all.size() + "</white> | <gray>Chunks:</gray> <white>" + spatialIndex.getTotalChunkCount() + "</white> | <gray>Sub-Zones:</gray> <white>" + subZones + "</white> | <gray>In Grace:</gray> <gold>" + graceCount + "</gold>\n" +
                "<gray>Database:</gray> <white>" + config.getDatabaseType().name() + "</white> | <gray>Upkeep Mode:</gray> <white>" + config.getUpkeepMode().name() + "</white>\n" +
                "<gray>Dialog API:</gray> <white>" + platformDetector.isPaperDialogSupported() + "</white> | <gray>Floodgate:</gray> <white>" + platformDetector.isFloodgatePresent() + "</white>";
        sender.sendMessage(messages.parse(text));
    }

    /**
     * Also used for an unknown subcommand and for an invalid testplatform mode.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(messages.parse("<green><bold>CrossClaim Admin</bold></green> <gray>— /cclaim <reload|bypass|inspect|migrate|unclaim|testplatform|stats></gray>"));
    }

    /**
     * Uses the same permission gate as onCommand, and completes by position: the subcommand at
     * position one, the migrate source or testplatform mode at position two, and migrate flags
     * from position three on, filtered by the last argument only.
     */
    @NotNull
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (!sender.hasPermission("crossclaim.admin")) return List.of();
        if (args.length == 1) return filterPrefix(SUBS, args[0]);
        if (args.length == 2) {
            if ("migrate".equalsIgnoreCase(args[0])) return filterPrefix(List.of("griefprevention"), args[1]);
            if ("testplatform".equalsIgnoreCase(args[0])) {
                return filterPrefix(List.of("AUTO", "JAVA_DIALOG", "BEDROCK_FORM", "FALLBACK_GUI"), args[1]);
            }
        }
        if (args.length >= 3 && "migrate".equalsIgnoreCase(args[0])) {
            return filterPrefix(List.of("--dry-run", "--include-admin"), args[args.length - 1]);
        }
        return List.of();
    }

    /**
     * Matches by prefix without regard to case but returns the options in their own case and
     * order. An empty prefix returns every option, "te" returns testplatform and "j" returns
     * JAVA_DIALOG.
     */
    static List<String> filterPrefix(List<String> options, String prefix) {
        String low = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase(Locale.ROOT).startsWith(low)) {
                out.add(opt);
            }
        }
        return out;
    }
}
