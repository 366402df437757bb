/*
 * Turns a set of claimed chunks into outline geometry in block coordinates, in two independent
 * ways, keeping nothing between calls. meshEdges keeps each chunk side that has no claimed
 * neighbour and groups those sides by line and by which way they face. It joins touching runs with
 * mergeIntervals, cuts them into pieces no longer than a cap, and collects span ends as corners.
 * extractPolygons instead builds directed edges that circle each chunk and chains them into closed
 * loops, using pickNextEdge at each point. It then drops straight-through points and uses the
 * shoelace sign to tell outer loops from holes.
 */
package vn.ixsalin.crossclaim.spatial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility for transforming a set of chunk coordinates into boundary edge
 * segments using greedy rectangle merging.
 *
 * <p>
 * Algorithm overview:
 * <ol>
 * <li>Convert each chunk to its four block-space boundary edges.</li>
 * <li>Remove interior edges (an edge is interior if both sides are claimed by
 * the same set).</li>
 * <li>Greedily merge collinear adjacent edges into longer segments.</li>
 * </ol>
 *
 * <p>
 * All methods are thread-safe and stateless. This is a static utility class.
 */
public final class GreedyEdgeMesher {

    /**
     * A single boundary edge segment in block coordinates.
     * The start is always south-west (lower X or Z) of the end.
     *
     * @param x1 start X (block)
     * @param z1 start Z (block)
     * @param x2 end X (block)
     * @param z2 end Z (block)
     */
    public record EdgeSegment(int x1, int z1, int x2, int z2) {
        /** {@code true} if the segment is horizontal (along X). */
        public boolean isHorizontal() {
            // Segments are axis-aligned, so matching Z alone marks one horizontal; a vertical
            // segment built by meshEdges has equal X and z1 < z2.
            return z1 == z2;
        }

        /** Segment length in blocks. */
        public int length() {
            // For an axis-aligned segment one of the two terms is zero, so the sum is the plain
            // length; e.g. (0,5)-(48,5) gives 48.
            return Math.abs(x2 - x1) + Math.abs(z2 - z1);
        }
    }

    /**
     * Immutable result of a greedy edge-meshing pass.
     *
     * @param segments list of boundary edge segments
     * @param corners  list of (x, z) positions at the ends of merged spans
     */
    public record MeshResult(List<EdgeSegment> segments, List<CornerPillar> corners) {
    }

    /**
     * A corner position at the end of a merged boundary span.
     *
     * @param x block X
     * @param z block Z
     */
    public record CornerPillar(int x, int z) {
    }

    /**
     * A single polygon loop after boundary tracing.
     *
     * @param points vertices in counter-clockwise order for outer loops (positive
     *               signed area), clockwise for holes
     * @param isHole {@code true} if the loop encloses unclaimed terrain
     */
    public record PolygonLoop(List<Point2i> points, boolean isHole) {
    }

    /**
     * Immutable integer 2D point in claim-grid block coordinates.
     *
     * @param x block X
     * @param z block Z
     */
    public record Point2i(int x, int z) {
    }

    /**
     * Directed chunk-scale boundary edge. Edge points are encoded in block
     * coordinates so polygon corners always coincide with chunk corners.
     */
    private record DirectedUnitEdge(int x1, int z1, int x2, int z2) {
        /**
         * Integer.compare yields -1, 0 or 1 here, giving a unit step along X that pickNextEdge
         * matches against its turn directions; an edge from x 16 to x 0 gives -1.
         */
        int dx() {
            return Integer.compare(x2, x1);
        }

        /**
         * Same unit step along Z; each edge moves along exactly one axis, so one of dx and dz is
         * always zero.
         */
        int dz() {
            return Integer.compare(z2, z1);
        }
    }

    /**
     * Private so the class, which has only static methods, cannot be instantiated.
     */
    private GreedyEdgeMesher() {
    }

    // -------------------------------------------------------------------------
    // Mesh algorithm
    // -------------------------------------------------------------------------

    /**
     * Performs a greedy boundary mesh on the supplied chunk set.
     *
     * <p>
     * The algorithm:
     * <ol>
     * <li>If the input set is empty, returns an empty result.</li>
     * <li>Collects the boundary edges of every chunk, skipping any edge shared
     * with a neighboring chunk in the set.</li>
     * <li>Groups remaining edges by their axis and coordinate, then merges
     * overlapping intervals into longer segments.</li>
     * </ol>
     *
     * @param chunks           set of {@link ChunkKey}s belonging to the claim
     * @param maxSegmentLength maximum segment length (at least 16); segments
     *                         longer than this are split at this length
     * @return a {@link MeshResult} containing merged edge segments and corner
     *         pillars
     */
    public static MeshResult meshEdges(Set<ChunkKey> chunks, int maxSegmentLength) {
        // A null set is treated like an empty one rather than throwing.
        if (chunks == null || chunks.isEmpty()) {
            return new MeshResult(List.of(), List.of());
        }
        // Values below 16 are raised to 16, so pieces are never cut shorter than one chunk side; 0
        // or 8 both become 16, while 40 stays 40.
        final int cap = Math.max(16, maxSegmentLength);

        // Step 1 — collect all boundary edges (keyed by line identifier)
        // A "horizontal" edge is identified by its Z position (line along X axis).
        // A "vertical" edge is identified by its X position (line along Z axis).

        // horizontal: Z → list of [x1, x2] intervals where edge exists
        Map<Long, List<int[]>> horizontalSpansByLine = new HashMap<>();
        // vertical: X → list of [z1, z2] intervals where edge exists
        Map<Long, List<int[]>> verticalSpansByLine = new HashMap<>();

        // Each chunk adds one side per missing neighbour; a side shared with another claimed chunk
        // is left out from both chunks, so only the outline remains. A lone chunk adds all four
        // sides.
        for (ChunkKey key : chunks) {
            int cx = key.x();
            int cz = key.z();
            // Shifting by 4 multiplies by 16 and keeps the sign, so chunk -1 spans blocks -16 to 0
            // and chunk 2 spans 32 to 48.
            int x0 = cx << 4;
            int x1 = x0 + 16;
            int z0 = cz << 4;
            int z1 = z0 + 16;

            // North edge (z = z0, spanning x0..x1): only add if no neighbor to the
            // north
            if (!chunks.contains(new ChunkKey(cx, cz - 1))) {
                // The line coordinate is shifted up one bit and the low bit records the facing
                // side, so north and south sides lying on the same Z get different keys and are
                // merged separately; z0 = -16 gives key -32, while a south side at z 16 gives 33.
                long lineKey = ((long) z0 << 1) | 0L; // low bit = north(0)
                horizontalSpansByLine.computeIfAbsent(lineKey, k -> new ArrayList<>()).add(new int[] { x0, x1 });
            }
            // South edge (z = z1, spanning x0..x1): only add if no neighbor to the south
            if (!chunks.contains(new ChunkKey(cx, cz + 1))) {
                long lineKey = ((long) z1 << 1) | 1L; // low bit = south(1)
                horizontalSpansByLine.computeIfAbsent(lineKey, k -> new ArrayList<>()).add(new int[] { x0, x1 });
            }
            // West edge (x = x0, spanning z0..z1): only add if no neighbor to the west
            if (!chunks.contains(new ChunkKey(cx - 1, cz))) {
                // Vertical lines use the same packing with X: west sides get low bit 0 and east
                // sides low bit 1.
                long lineKey = ((long) x0 << 1) | 0L; // low bit = west(0)
                verticalSpansByLine.computeIfAbsent(lineKey, k -> new ArrayList<>()).add(new int[] { z0, z1 });
            }
            // East edge (x = x1, spanning z0..z1): only add if no neighbor to the east
            if (!chunks.contains(new ChunkKey(cx + 1, cz))) {
                long lineKey = ((long) x1 << 1) | 1L; // low bit = east(1)
                verticalSpansByLine.computeIfAbsent(lineKey, k -> new ArrayList<>()).add(new int[] { z0, z1 });
            }
        }

        // Step 2 — merge overlapping/adjacent intervals on each line
        List<EdgeSegment> segments = new ArrayList<>();
        // A set so that a point reached by several spans, such as a horizontal and a vertical span
        // meeting at an outline corner, is listed once; its order follows the HashMap iteration
        // below, which has no fixed order.
        Set<CornerPillar> cornerSet = new LinkedHashSet<>();

        for (Map.Entry<Long, List<int[]>> entry : horizontalSpansByLine.entrySet()) {
            // The arithmetic right shift drops the side bit and restores the signed coordinate:
            // key 33 gives 16, key -32 gives -16.
            int z = (int) (entry.getKey() >> 1);
            // mergeIntervals sorts this line's list in place and joins runs that overlap or touch.
            List<int[]> merged = mergeIntervals(entry.getValue());
            for (int[] span : merged) {
                int startX = span[0];
                int endX = span[1];

                // Track corners at both ends
                cornerSet.add(new CornerPillar(startX, z));
                cornerSet.add(new CornerPillar(endX, z));

                // Split long segments
                for (int cur = startX; cur < endX; cur += cap) {
                    int next = Math.min(endX, cur + cap);
                    segments.add(new EdgeSegment(cur, z, next, z));
                }
            }
        }

        // Vertical lines follow the same steps with X fixed and Z as the running coordinate.
        for (Map.Entry<Long, List<int[]>> entry : verticalSpansByLine.entrySet()) {
            int x = (int) (entry.getKey() >> 1);
            List<int[]> merged = mergeIntervals(entry.getValue());
            for (int[] span : merged) {
                int startZ = span[0];
                int endZ = span[1];

                cornerSet.add(new CornerPillar(x, startZ));
                cornerSet.add(new CornerPillar(x, endZ));

                for (int cur = startZ; cur < endZ; cur += cap) {
                    int next = Math.min(endZ, cur + cap);
                    segments.add(new EdgeSegment(x, cur, x, next));
                }
            }
        }

        // List.copyOf gives the result unmodifiable lists.
        return new MeshResult(List.copyOf(segments), List.copyOf(cornerSet));
    }

    /**
     * Traces claim boundaries into one or more counter-clockwise outer loops and
     * clockwise holes. Coordinates are block-space and axis-aligned to chunk
     * boundaries.
     *
     * @param chunks claim chunks used for polygon tracing
     * @return polygon loops, or an empty list when input is empty
     */
    public static List<PolygonLoop> extractPolygons(Set<ChunkKey> chunks) {
        // A null set is treated like an empty one.
        if (chunks == null || chunks.isEmpty()) {
            return List.of();
        }

        // Each kept side is directed so a chunk's own sides run north (+X), east (+Z), south (-X),
        // west (-Z) in turn; with the shoelace sum below, an outline traced this way has positive
        // area and the inner rim of a ring has negative area.
        List<DirectedUnitEdge> allEdges = new ArrayList<>();
        for (ChunkKey key : chunks) {
            int cx = key.x();
            int cz = key.z();
            int x0 = cx << 4;
            int x1 = x0 + 16;
            int z0 = cz << 4;
            int z1 = z0 + 16;

            if (!chunks.contains(new ChunkKey(cx, cz - 1))) {
                allEdges.add(new DirectedUnitEdge(x0, z0, x1, z0));
            }
            if (!chunks.contains(new ChunkKey(cx + 1, cz))) {
                allEdges.add(new DirectedUnitEdge(x1, z0, x1, z1));
            }
            if (!chunks.contains(new ChunkKey(cx, cz + 1))) {
                allEdges.add(new DirectedUnitEdge(x1, z1, x0, z1));
            }
            if (!chunks.contains(new ChunkKey(cx - 1, cz))) {
                allEdges.add(new DirectedUnitEdge(x0, z1, x0, z0));
            }
        }

        // Edges indexed by start point; a point has two outgoing edges where two claimed chunks
        // touch only at a corner, and that is where pickNextEdge must choose.
        Map<Point2i, List<DirectedUnitEdge>> outgoing = new HashMap<>();
        for (DirectedUnitEdge e : allEdges) {
            outgoing.computeIfAbsent(new Point2i(e.x1(), e.z1()), k -> new ArrayList<>()).add(e);
        }

        // Shared across all loops, so each directed edge joins at most one loop and edges already
        // used are skipped as starting points.
        Set<DirectedUnitEdge> visited = new HashSet<>();
        List<PolygonLoop> loops = new ArrayList<>();
        for (DirectedUnitEdge start : allEdges) {
            if (visited.contains(start)) {
                continue;
            }

            List<Point2i> rawPoints = new ArrayList<>();
            DirectedUnitEdge current = start;
            // The walk stops when no next edge is found, when it would reuse an edge, or when the
            // next edge would start at the loop's first point; only edge start points are
            // recorded, so the closing point is not repeated.
            while (current != null && visited.add(current)) {
                rawPoints.add(new Point2i(current.x1(), current.z1()));

                Point2i nextOrigin = new Point2i(current.x2(), current.z2());
                if (nextOrigin.x() == start.x1() && nextOrigin.z() == start.z1()) {
                    break;
                }

                // The incoming direction steers the choice where a point has several outgoing
                // edges.
                current = pickNextEdge(outgoing.get(nextOrigin), visited, current.dx(), current.dz());
            }

            // Points in the middle of a straight run are dropped, so two chunks side by side
            // reduce from six points to four corners; a loop left with fewer than three points is
            // not a polygon and is skipped.
            List<Point2i> simplified = simplifyCollinear(rawPoints);
            if (simplified.size() < 3) {
                continue;
            }

            // Twice the shoelace area decides the kind: a single chunk at (0,0) gives points
            // (0,0),(16,0),(16,16),(0,16) and 512, an outline; an unclaimed chunk enclosed by its
            // four claimed neighbours gives -512 and is marked a hole.
            long signedArea2 = signedAreaDoubled(simplified);
            boolean isHole = signedArea2 < 0L;
            loops.add(new PolygonLoop(simplified, isHole));
        }

        return loops;
    }

    /**
     * Chooses the edge to follow after one with unit direction (inDx, inDz): an unvisited edge
     * turning first, then going straight, then turning the other way, and failing those any
     * unvisited edge; null when none is left. With incoming (1,0) the order tried is (0,1), (1,0),
     * (0,-1).
     */
    private static DirectedUnitEdge pickNextEdge(
            List<DirectedUnitEdge> candidates,
            Set<DirectedUnitEdge> visited,
            int inDx,
            int inDz) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }

        // Preferred turns for block boundaries: right turn (interior side),
        // straight, then left turn.
        int[][] preferredDirs = {
                {-inDz, inDx}, // right turn
                {inDx, inDz}, // straight
                {inDz, -inDx} // left turn
        };
        for (int[] dir : preferredDirs) {
            for (DirectedUnitEdge e : candidates) {
                if (visited.contains(e)) {
                    continue;
                }
                if (e.dx() == dir[0] && e.dz() == dir[1]) {
                    return e;
                }
            }
        }

        // Reached only when no unvisited candidate matches the three directions, such as one
        // reversing the incoming direction.
        for (DirectedUnitEdge e : candidates) {
            if (!visited.contains(e)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Keeps each point unless it and both cyclic neighbours share an X or share a Z, comparing
     * against the input list rather than the output; lists of three or fewer points are returned
     * as the same list, unchanged.
     */
    private static List<Point2i> simplifyCollinear(List<Point2i> pts) {
        int n = pts.size();
        if (n <= 3) {
            return pts;
        }

        List<Point2i> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            var prev = pts.get((i - 1 + n) % n);
            var curr = pts.get(i);
            var next = pts.get((i + 1) % n);

            boolean sameX = prev.x() == curr.x() && curr.x() == next.x();
            boolean sameZ = prev.z() == curr.z() && curr.z() == next.z();
            if (!sameX && !sameZ) {
                out.add(curr);
            }
        }
        return out;
    }

    /**
     * Shoelace sum over consecutive points, wrapping the last back to the first; the casts to long
     * keep products of large block coordinates from overflowing int.
     */
    private static long signedAreaDoubled(List<Point2i> pts) {
        long sum = 0L;
        int n = pts.size();
        for (int i = 0; i < n; i++) {
            var a = pts.get(i);
            var b = pts.get((i + 1) % n);
            sum += ((long) a.x() * b.z()) - ((long) b.x() * a.z());
        }
        return sum;
    }

    /**
     * Merges a list of [start, end] intervals where adjacent or overlapping
     * intervals are joined into a single contiguous span.
     *
     * @param intervals raw interval list (may be unsorted)
     * @return consolidated interval list with no overlapping spans
     */
    private static List<int[]> mergeIntervals(List<int[]> intervals) {
        // Zero or one interval is returned as the same list, unsorted and uncopied.
        if (intervals.size() <= 1)
            return intervals;
        // Sorts the caller's list in place, then sweeps once, extending the current span while the
        // next one starts at or before its end: [0,16],[16,32],[48,64] gives [0,32],[48,64].
        intervals.sort(Comparator.comparingInt((int[] a) -> a[0]).thenComparingInt(a -> a[1]));

        List<int[]> merged = new ArrayList<>();
        int[] cur = intervals.get(0);
        int curStart = cur[0], curEnd = cur[1];

        for (int i = 1; i < intervals.size(); i++) {
            int[] next = intervals.get(i);
            // Using <= rather than < makes spans that only touch end to start join into one.
            if (next[0] <= curEnd) {
                // Overlap or adjacent — extend the current span
                curEnd = Math.max(curEnd, next[1]);
            } else {
                merged.add(new int[] { curStart, curEnd });
                curStart = next[0];
                curEnd = next[1];
            }
        }
        // The last open span is added once the loop ends.
        merged.add(new int[] { curStart, curEnd });
        return merged;
    }
}
