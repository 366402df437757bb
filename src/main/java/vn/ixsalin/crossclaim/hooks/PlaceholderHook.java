/*
 * Answers PlaceholderAPI requests under the crossclaim identifier. It reads the claim chunk an
 * online player is standing in from the spatial index and takes the owner name from the name
 * cache. The chunk limit comes from ClaimService and the remaining upkeep days from UpkeepService.
 */
package vn.ixsalin.crossclaim.hooks;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.model.ClaimChunkSnapshot;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.service.ClaimService;
import vn.ixsalin.crossclaim.service.UpkeepService;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.util.PlayerNameCache;

/**
 * PlaceholderAPI integration.
 *
 * Identifier: %crossclaim_*%
 */
public final class PlaceholderHook extends PlaceholderExpansion {

    private final SpatialClaimIndex spatialIndex;
    private final ClaimService claimService;
    private final UpkeepService upkeepService;
    private final PlayerNameCache nameCache;

    public PlaceholderHook(SpatialClaimIndex spatialIndex,
                        ClaimService claimService,
                        UpkeepService upkeepService,
                        PlayerNameCache nameCache) {
        this.spatialIndex = spatialIndex;
        this.claimService = claimService;
        this.upkeepService = upkeepService;
        this.nameCache = nameCache;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "crossclaim";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Example Team";
    }

    @Override
    public @NotNull String getVersion() {
        return "1.0.0";
    }

    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        // A request with no player yields an empty string for every placeholder.
        if (offlinePlayer == null) return "";

        Player online = offlinePlayer.getPlayer();
        ClaimPolicySnapshot standing = null;

        // Location-based placeholders work only for online players. For offline players standing
        // stays null, so in_claim gives "false", and claim_name, owner and upkeep_days give "".
        if (online != null && online.isOnline()) {
            Location l = online.getLocation();
            ClaimChunkSnapshot chunk = spatialIndex.getClaimAt(l.getWorld().getUID(), l.getBlockX(), l.getBlockZ());
            standing = (chunk == null) ? null : chunk.policy();
        }

        return switch (params) {
            case "in_claim" -> (standing != null) ? "true" : "false";
            case "claim_name" -> (standing != null) ? standing.name() : "";
            case "owner" -> (standing != null) ? nameCache.getName(standing.ownerId()) : "";
            // chunks_used and chunks_limit depend only on the player's UUID, so they also work for
            // offline players.
            case "chunks_used" -> String.valueOf(spatialIndex.getTotalChunksForOwner(offlinePlayer.getUniqueId()));
            case "chunks_limit" -> {
                int lim = claimService.resolveChunkLimit(offlinePlayer.getUniqueId());
                // An unlimited limit is stored as Integer.MAX_VALUE and is shown as the infinity
                // sign instead of that number.
                yield (lim == Integer.MAX_VALUE) ? "\u221e" : String.valueOf(lim);
            }
            case "upkeep_days" -> {
                if (standing == null) yield "";
                long days = upkeepService.estimateRemainingDays(standing);
                // A negative estimate means no end is known, so it is shown as the infinity sign.
                // Zero or more is printed as the number of days.
                yield (days < 0) ? "\u221e" : String.valueOf(days);
            }
            // Returning null tells PlaceholderAPI that the placeholder is not recognized, which
            // differs from the empty strings above.
            default -> null;
        };
    }
}
