package vn.ixsalin.crossclaim.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.model.ClaimChunkSnapshot;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.spatial.ChunkKey;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.util.MessageManager;
import vn.ixsalin.crossclaim.util.PlayerNameCache;

/**
 * Builds a chunk grid around a centre chunk and tags each cell by the viewer's relation to the
 * claim covering it. buildGrid looks up each chunk in the spatial index, classify picks the
 * relation, and the 5×5 renderers turn the grid into MiniMessage markup or legacy text with
 * compass labels. Each claimed cell also records the claim id, name, owner name and whether
 * subzones touch that chunk.
 */
public final class ChunkRadarRenderer {

    /**
     * Relation of the viewer to a cell; WILD marks chunks with no claim or no policy.
     */
    public enum CellRelation {
        OWN,
        TRUSTED,
        FOREIGN,
        GRACE,
        WILD
    }

    /**
     * One grid cell. The claim fields and owner name are null for WILD cells, and hasSubZones is
     * then false.
     */
    public record RadarCell(
            int chunkX,
            int chunkZ,
            CellRelation relation,
            boolean isCenter,
            @Nullable UUID claimId,
            @Nullable String claimName,
            @Nullable String ownerName,
            boolean hasSubZones) {}

    private final SpatialClaimIndex spatialIndex;
    private final PlayerNameCache nameCache;

    public ChunkRadarRenderer(SpatialClaimIndex spatialIndex, PlayerNameCache nameCache) {
        this.spatialIndex = spatialIndex;
        this.nameCache = nameCache;
    }

    /**
     * Cells are added row by row: z is the outer loop and x the inner one, so the list is
     * row-major. For a radius of 2×2 the list holds 5×5 = 25 cells. The cell at (dx, dz) sits at
     * index (dz + radiusZ) × (2·radiusX + 1) + (dx + radiusX); the centre is at index 12.
     */
    public List<RadarCell> buildGrid(
            UUID viewerId, UUID worldId, int centerCx, int centerCz, int radiusX, int radiusZ) {
        List<RadarCell> cells = new ArrayList<>((radiusX * 2 + 1) * (radiusZ * 2 + 1));
        for (int dz = -radiusZ; dz <= radiusZ; dz++) {
            for (int dx = -radiusX; dx <= radiusX; dx++) {
                int cx = centerCx + dx;
                int cz = centerCz + dz;
                boolean isCenter = (dx == 0 && dz == 0);
                ClaimChunkSnapshot chunk = spatialIndex.getChunk(worldId, cx, cz);
                if (chunk == null || chunk.policy() == null) {
                    cells.add(new RadarCell(cx, cz, CellRelation.WILD, isCenter, null, null, null, false));
                    continue;
                }
                ClaimPolicySnapshot policy = chunk.policy();
                CellRelation rel = classify(viewerId, policy);
                // The check for subzones uses the packed chunk key, so hasSubZones is true only
                // when the claim lists subzones for this exact chunk.
                boolean hasSz = policy.subZonesByChunk().containsKey(ChunkKey.pack(cx, cz));
                cells.add(new RadarCell(
                        cx, cz, rel, isCenter, policy.claimId(), policy.name(),
                        nameCache.getName(policy.ownerId()), hasSz));
            }
        }
        return cells;
    }

    /**
     * Reads the grid as row × 5 + col, which matches buildGrid's order. Row 0 is the smallest z
     * and gets the N label; row 4 is the largest z and gets the S label. Only the middle row
     * carries the W and E labels.
     */
    public String renderMiniMessage5x5(UUID viewerId, UUID worldId, int centerCx, int centerCz) {
        List<RadarCell> grid = buildGrid(viewerId, worldId, centerCx, centerCz, 2, 2);
        StringBuilder sb = new StringBuilder();
        sb.append("<gray>        N</gray>\n");
        for (int row = 0; row < 5; row++) {
            // Non-middle rows get two spaces so their cells line up with the middle row's "W "
            // prefix.
            sb.append(row == 2 ? "<gray>W </gray>" : "  ");
            for (int col = 0; col < 5; col++) {
                RadarCell cell = grid.get(row * 5 + col);
                sb.append(glyphMiniMessage(cell));
                if (col < 4) sb.append(' ');
            }
            if (row == 2) sb.append("<gray> E</gray>");
            sb.append('\n');
        }
        sb.append("<gray>        S</gray>");
        return sb.toString();
    }

    public String renderLegacy5x5(
            UUID viewerId, UUID worldId, int centerCx, int centerCz, MessageManager messages) {
        return messages.parseToLegacy(
                renderMiniMessage5x5(viewerId, worldId, centerCx, centerCz));
    }

    /**
     * The centre always shows ◆ in yellow whatever its relation. Other cells show ■ when claimed
     * and □ when wild, coloured by relation.
     */
    private static String glyphMiniMessage(RadarCell cell) {
        String glyph;
        if (cell.isCenter()) {
            glyph = "◆";
        } else if (cell.relation() == CellRelation.WILD) {
            glyph = "□";
        } else {
            glyph = "■";
        }

        String color =
                switch (cell.relation()) {
                    case OWN -> cell.isCenter() ? "<yellow>" : "<green>";
                    case TRUSTED -> cell.isCenter() ? "<yellow>" : "<aqua>";
                    case FOREIGN -> cell.isCenter() ? "<yellow>" : "<red>";
                    case GRACE -> cell.isCenter() ? "<yellow>" : "<gold>";
                    case WILD -> cell.isCenter() ? "<yellow>" : "<gray>";
                };
        // Turns the opening color tag into its matching closing tag.
        String close = color.replace("<", "</");
        return color + glyph + close;
    }

    /**
     * Order matters here: a claim in grace shows as GRACE even to its owner, and the owner check
     * comes before membership.
     */
    public static CellRelation classify(UUID viewerId, ClaimPolicySnapshot policy) {
        if (policy.isInGrace()) return CellRelation.GRACE;
        if (policy.ownerId().equals(viewerId)) return CellRelation.OWN;
        if (policy.memberRoles().containsKey(viewerId)) return CellRelation.TRUSTED;
        return CellRelation.FOREIGN;
    }
}
