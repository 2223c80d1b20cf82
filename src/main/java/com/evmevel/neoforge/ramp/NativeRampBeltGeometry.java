/*
 * Builds the moving-belt geometry of a deployed ramp in three forms: render snapshots that pair
 * each clipped piece with a texture frame, support surfaces, and the set of occupied cells. The
 * snapshot and surfaces entry points reject unsupported profiles, non-finite distances and
 * oversized work, then call origin once per origin block. origin sends each moved tread box to a
 * Sink callback: snapshot routes it through add, which clips it and derives texture coordinates,
 * while surfaces just collects it. cells builds its own swept collision box for each tread. Each
 * call fills fresh collections and returns copies made with List.copyOf or Set.copyOf.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.EscalatorGeometry;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.ramp.VerticalRampGeometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class NativeRampBeltGeometry {
    /**
     * One rendered belt state at a given travel distance; frames.get(i) holds the texture
     * coordinates for the i-th geometry piece.
     */
    public record Snapshot(NativeRampGeometry.Spec spec, double distance, NativeRampGeometry.Snapshot geometry,
        List<NativeRampTextureCoordinates.Frame> frames) {
        public Snapshot {
            frames = List.copyOf(frames);
            // Pieces and frames are matched by index, so a count mismatch is rejected here rather
            // than misaligning textures later.
            if (frames.size() != geometry.pieces().size()) throw new IllegalArgumentException("Belt frame count");
        }

        public long retainedBytes() {
            // Memory estimate: a fixed 128 bytes plus the geometry's own estimate plus 96 bytes
            // per frame, so 10 frames add 960 bytes.
            return 128L + geometry.retainedBytes() + 96L * frames.size();
        }
    }

    /** Belt layout parameters shared by the render and footprint specs. */
    interface Profile {
        Direction facing();

        int sourceY();

        int length();

        int treadPixels();

        double low();

        double high();

        double start();

        double end();

        boolean fast();

        int interpolation();

        boolean verticalLayout();
    }

    @FunctionalInterface
    private interface Sink {
        void accept(RampGeometry.Box box, int step, double deltaX, double deltaY, double deltaZ);
    }

    /**
     * Copies the coordinates of a game AABB into the ramp library's box type.
     */
    private static RampGeometry.Box box(AABB value) {
        return new RampGeometry.Box(
            value.minX, value.minY, value.minZ, value.maxX, value.maxY, value.maxZ);
    }

    private static RampGeometry.Box intersection(RampGeometry.Box a, RampGeometry.Box b) {
        double minX = Math.max(a.minX, b.minX);
        double minY = Math.max(a.minY, b.minY);
        double minZ = Math.max(a.minZ, b.minZ);
        double maxX = Math.min(a.maxX, b.maxX);
        double maxY = Math.min(a.maxY, b.maxY);
        double maxZ = Math.min(a.maxZ, b.maxZ);
        // Overlap of two boxes, or null when any axis overlaps by 1.0e-8 or less, so touching
        // faces count as no overlap.
        return maxX - minX > 1.0e-8 && maxY - minY > 1.0e-8 && maxZ - minZ > 1.0e-8
            ? new RampGeometry.Box(minX, minY, minZ, maxX, maxY, maxZ) : null;
    }

    private static void require(int base, int treadPixels, boolean moat, boolean elevator,
        int travel, boolean extend, double shift) {
        // Belts support none of these options; base * 16 must also exceed treadPixels, so length 1
        // with 16-pixel treads is rejected.
        if (moat || elevator || travel != 0 || extend || shift != 0
            || base * 16 <= treadPixels)
            throw new IllegalArgumentException("Unsupported deployed belt profile");
    }

    /**
     * Emits the boxes of one origin block through sink: vertical layouts and unshaped belts defer
     * to the ramp library, while shaped belts cut each source shape per tread and move it here.
     */
    private static void origin(Profile spec, boolean shaped,
        NativeRampGeometry.Origin origin, int length, double distance, Sink sink) {
        BlockPos cell = origin.position();
        RampGeometry.Direction dir = RampGeometry.Direction.valueOf(spec.facing().name());
        if (spec.verticalLayout()) {
            for (AABB source : origin.shapes())
                for (VerticalRampGeometry.Piece moved : VerticalRampGeometry.pieces(dir,
                    cell.getX(), cell.getY(), cell.getZ(), box(source), spec.sourceY(),
                    spec.length(), spec.treadPixels(), spec.start(), spec.end(), 1.0, false,
                    0, false, spec.fast(), spec.interpolation(), true, distance))
                    sink.accept(moved.box, moved.step, moved.dx, moved.dy, moved.dz);
            return;
        }
        if (!shaped) {
            for (RampGeometry.Box box : EscalatorGeometry.treads(dir, cell.getX(), cell.getY(),
                cell.getZ(), spec.low(), spec.high(), length, spec.length(),
                spec.treadPixels(), spec.end(), distance, spec.interpolation()))
                sink.accept(box, -1, 0.0, 0.0, 0.0);
            return;
        }
        // Tread depth in blocks, for example 4 pixels gives 0.25.
        double tread = spec.treadPixels() / 16.0;
        double offset = EscalatorGeometry.phase(distance, spec.length() * 16);
        boolean ambulatory = spec.facing().getAxis() == Direction.Axis.X;
        // On north- and west-facing belts the along-axis coordinate decreases in travel direction,
        // so offsets are mirrored below.
        boolean negative = spec.facing() == Direction.NORTH || spec.facing() == Direction.WEST;
        for (AABB source : origin.shapes())
            for (int step = 0; step < ControllerPlatform.treadCount(spec.treadPixels());
                step++) {
                RampGeometry.Box source0 = box(source);
                RampGeometry.Box footprint = intersection(source0, RampGeometry
                    .footprintPixels(dir, step, spec.treadPixels(), 0.0, 1.0));
                // Source shapes that do not cover this tread's footprint produce nothing for it.
                if (footprint == null) continue;
                double phase = EscalatorGeometry.phase(length + step * tread + offset,
                    spec.length() * 16);
                // Each tread is drawn twice so that the copy wrapping around the loop stays visible.
                for (int copy = 0; copy < 2; copy++) {
                    // The second copy sits one belt length behind the first, covering the tread
                    // after it wraps.
                    double travel = phase - copy * spec.length();
                    // Offset of the moved tread from its resting place along the belt, negated for
                    // north and west.
                    double along = (travel - length - step * tread) * (negative ? -1 : 1);
                    double height = EscalatorGeometry.height(travel, spec.length(),
                        spec.treadPixels(), spec.end(), spec.interpolation());
                    double min = (ambulatory ? footprint.minX : footprint.minZ) + along;
                    double max = (ambulatory ? footprint.maxX : footprint.maxZ) + along;
                    // Clamp range along the axis, relative to the origin cell: the belt's full run
                    // of spec.length() blocks, for example [-2, 3] for a positive facing with
                    // length 2 and belt length 5.
                    double lower = negative ? (double) (length + 1 - spec.length()) : -length;
                    double upper = negative ? (double) (length + 1) : spec.length() - length;
                    min = Math.max(min, lower);
                    max = Math.min(max, upper);
                    // Pieces clamped to (almost) zero width are dropped.
                    if (max - min < 1.0e-8) continue;
                    RampGeometry.Box part = new RampGeometry.Box(
                        cell.getX() + (ambulatory ? min : footprint.minX),
                        cell.getY() + footprint.minY + height,
                        cell.getZ() + (ambulatory ? footprint.minZ : min),
                        cell.getX() + (ambulatory ? max : footprint.maxX),
                        cell.getY() + footprint.maxY + height,
                        cell.getZ() + (ambulatory ? footprint.maxZ : max));
                    // The along offset is reported on X or Z depending on the axis, with the
                    // height as the Y offset.
                    sink.accept(part, step, ambulatory ? along : 0.0, height,
                        ambulatory ? 0.0 : along);
                }
            }
    }

    private static void budget(List<NativeRampGeometry.Origin> origins, boolean shaped,
        boolean vertical, int treadPixels) {
        // Estimated work: one unit per tread for unshaped horizontal belts, otherwise one per
        // shape per tread; for example 4 origins with 3 shapes and 8 treads give 96.
        long work = 0;
        for (NativeRampGeometry.Origin origin : origins)
            work += (long) (!shaped && !vertical ? 1 : origin.shapes().size())
                * ControllerPlatform.treadCount(treadPixels);
        if (work > 131_072L) throw new IllegalArgumentException("Belt geometry work budget");
    }

    /**
     * Render geometry for the single cell spec.cell(); only origins whose moving tread can
     * currently overlap that cell contribute.
     */
    public static Snapshot snapshot(NativeRampGeometry.Spec spec, double distance) {
        require(spec.length(), spec.treadPixels(), spec.moat(), spec.elevator(), spec.travel(),
            spec.extend(), spec.start());
        if (!Double.isFinite(distance)) throw new IllegalArgumentException("Belt distance");
        budget(spec.origins(), spec.shaped(), spec.verticalLayout(), spec.treadPixels());
        ArrayList<NativeRampGeometry.Piece> pieces = new ArrayList<>();
        ArrayList<NativeRampTextureCoordinates.Frame> frames = new ArrayList<>();
        // Along-axis coordinate of the belt start, chosen so that the selected cell itself sits at
        // index spec.row().
        int selected = spec.cell().getX() * spec.facing().getStepX()
            + spec.cell().getZ() * spec.facing().getStepZ() - spec.row();
        for (NativeRampGeometry.Origin origin : spec.origins()) {
            BlockPos cell = origin.position();
            // Index of this origin along the belt, counted from the same start.
            int length = cell.getX() * spec.facing().getStepX()
                + cell.getZ() * spec.facing().getStepZ() - selected;
            if (spec.verticalLayout()) {
                double phase = EscalatorGeometry.phase(cell.getY() - spec.sourceY() + distance,
                    spec.length() * 16);
                double runtime = spec.cell().getY() - spec.sourceY();
                // Keeps the origin only when its unit span [phase, phase + 1] overlaps the target
                // span, either directly or one belt length back; for example phase 2.5 against
                // target 2 passes because 2.5 < 3 and 3.5 > 2.
                if (!(phase < runtime + 1 && phase + 1 > runtime)
                    && !(phase - spec.length() < runtime + 1
                    && phase + 1 - spec.length() > runtime))
                    continue;
            } else {
                // Horizontal belts ignore origins outside the selected cell's line across the
                // belt.
                if (spec.facing().getAxis() == Direction.Axis.X ? cell.getZ() != spec.cell().getZ()
                    : cell.getX() != spec.cell().getX())
                    continue;
                double phase = EscalatorGeometry.phase(length + distance, spec.length() * 16);
                if (!(phase < spec.row() + 1 && phase + 1 > spec.row())
                    && !(phase - spec.length() < spec.row() + 1
                    && phase + 1 - spec.length() > spec.row()))
                    continue;
            }
            // Every box this origin emits is clipped and turned into a piece and frame by add.
            origin(spec, spec.shaped(), origin, length, distance,
                (box, step, dx, dy, dz) -> add(
                    pieces, frames, spec, distance, origin, box, step, dx, dy, dz));
        }
        // pieces and frames were filled in the same order, satisfying the Snapshot count check.
        return new Snapshot(spec, distance, NativeRampGeometry.finish(pieces), frames);
    }

    /**
     * Support surfaces for the whole belt, with origin indices measured from spec.minimumAlong()
     * and no per-cell filtering or clipping.
     */
    static List<AABB> surfaces(NativeRampFootprint.Spec spec, boolean shaped, double distance) {
        require(spec.length(), spec.treadPixels(), spec.moat(), spec.elevator(), spec.travel(),
            spec.extend(), spec.start());
        if (!Double.isFinite(distance)) throw new IllegalArgumentException("Belt distance");
        budget(spec.origins(), shaped, spec.verticalLayout(), spec.treadPixels());
        ArrayList<AABB> result = new ArrayList<>();
        for (NativeRampGeometry.Origin origin : spec.origins()) {
            BlockPos cell = origin.position();
            int length = cell.getX() * spec.facing().getStepX()
                + cell.getZ() * spec.facing().getStepZ() - spec.minimumAlong();
            origin(spec, shaped, origin, length, distance, (box, step, dx, dy, dz) -> {
                // Caps the surface list at 131072 entries even when the work budget passes.
                if (result.size() >= 131_072)
                    throw new IllegalArgumentException("Belt support surface budget");
                result.add(new AABB(box.minX, box.minY, box.minZ,
                    box.maxX, box.maxY, box.maxZ));
            });
        }
        return List.copyOf(result);
    }

    /**
     * Clips one emitted box to the selected cell and appends the resulting piece together with its
     * texture frame, so both lists grow in step.
     */
    private static void add(List<NativeRampGeometry.Piece> pieces,
        List<NativeRampTextureCoordinates.Frame> frames, NativeRampGeometry.Spec spec,
        double distance, NativeRampGeometry.Origin origin, RampGeometry.Box raw, int step,
        double deltaX, double deltaY, double deltaZ) {
        RampGeometry.Box clipped = RampGeometry.clip(raw, spec.cell().getX(),
            spec.cell().getY(), spec.cell().getZ());
        // Boxes that do not reach the selected cell are skipped without a frame.
        if (clipped == null) return;
        // At most 8192 pieces per snapshot.
        if (pieces.size() >= 8192) throw new IllegalArgumentException("Belt piece budget");
        for (double value : new double[]{clipped.minX, clipped.minY, clipped.minZ,
            clipped.maxX, clipped.maxY, clipped.maxZ})
            if (!Double.isFinite(value))
                throw new IllegalArgumentException("Nonfinite belt shape");
        BlockPos cell = origin.position();
        double u;
        double v;
        double startV;
        double endV;
        if (spec.verticalLayout()) {
            // Vertical belts map the horizontal cell difference, corrected by the tread's offset,
            // to u and v.
            u = spec.cell().getX() - cell.getX() - deltaX;
            v = spec.cell().getZ() - cell.getZ() - deltaZ;
            startV = ControllerPlatform.sideTextureV(spec.cell().getY(), clipped.minY,
                cell.getY(), deltaY, false);
            endV = ControllerPlatform.sideTextureV(spec.cell().getY(), clipped.maxY,
                cell.getY(), deltaY, true);
        } else {
            // Along-axis world coordinate of the clipped piece's centre; clipped is treated as
            // relative to the selected cell, so the cell's coordinates are added back.
            double center = (spec.cell().getX()
                + (clipped.minX + clipped.maxX) * 0.5) * spec.facing().getStepX()
                + (spec.cell().getZ() + (clipped.minZ + clipped.maxZ) * 0.5)
                * spec.facing().getStepZ();
            int selected = spec.cell().getX() * spec.facing().getStepX()
                + spec.cell().getZ() * spec.facing().getStepZ() - spec.row();
            // North and west facings add one so the index matches the mirrored clamp range in
            // origin.
            double along = center - selected + (spec.facing() == Direction.NORTH
                || spec.facing() == Direction.WEST ? 1 : 0);
            double travel = EscalatorGeometry.phase(along - distance, spec.length() * 16);
            // delta is the part of along removed by phase and shifts u and v along the facing
            // direction.
            double delta = along - travel;
            u = spec.cell().getX() - cell.getX() - spec.facing().getStepX() * delta;
            v = spec.cell().getZ() - cell.getZ() - spec.facing().getStepZ() * delta;
            // Top of the unclipped box measured from the selected cell's base.
            double sourceTop = raw.maxY - spec.cell().getY();
            // V counts down from the source top: with high 1, a piece whose top equals sourceTop
            // gets endV 0, and one starting 0.25 below it gets startV 0.25.
            startV = 1.0 - (clipped.minY - sourceTop + spec.high());
            endV = 1.0 - (clipped.maxY - sourceTop + spec.high());
        }
        pieces.add(new NativeRampGeometry.Piece(new AABB(clipped.minX, clipped.minY,
            clipped.minZ, clipped.maxX, clipped.maxY, clipped.maxZ), origin, step,
            deltaX, deltaY, deltaZ));
        frames.add(new NativeRampTextureCoordinates.Frame(cell, u, v, startV, endV));
    }

    /**
     * Cells covered by every tread of every origin, found from swept collision boxes rather than
     * from the moving geometry, so the result does not depend on distance.
     */
    public static Set<BlockPos> cells(NativeRampFootprint.Spec spec) {
        require(spec.length(), spec.treadPixels(), spec.moat(), spec.elevator(), spec.travel(),
            spec.extend(), spec.start());
        HashSet<BlockPos> result = new HashSet<>();
        RampGeometry.Direction dir = RampGeometry.Direction.valueOf(spec.facing().name());
        double tread = spec.treadPixels() / 16.0;
        long work = 0;
        for (NativeRampGeometry.Origin origin : spec.origins()) {
            BlockPos cell = origin.position();
            int length = cell.getX() * spec.facing().getStepX()
                + cell.getZ() * spec.facing().getStepZ() - spec.minimumAlong();
            for (int step = 0; step < ControllerPlatform.treadCount(spec.treadPixels());
                step++) {
                // One unit per tread per origin, capped at 131072 in total.
                if (++work > 131_072L) throw new IllegalArgumentException("Belt footprint work budget");
                RampGeometry.Box collision;
                if (spec.verticalLayout())
                    collision = VerticalRampGeometry.sweep(dir, cell.getX(), cell.getY(),
                        cell.getZ(), spec.low(), spec.high(), spec.sourceY(), spec.length(),
                        spec.treadPixels(), step, 0.0, spec.end(), 1.0, 1.0, false, 0, false,
                        spec.fast(), spec.interpolation(), true);
                else {
                    RampGeometry.Box footprint = RampGeometry.footprintPixels(dir,
                        step, spec.treadPixels(), spec.low(), spec.high());
                    // Heights at the tread's two edges; the box spans the lower to the higher so
                    // it covers the slope between them.
                    double start = EscalatorGeometry.height(length + step * tread,
                        spec.length(), spec.treadPixels(), spec.end(), spec.interpolation());
                    double end = EscalatorGeometry.height(length + (step + 1) * tread,
                        spec.length(), spec.treadPixels(), spec.end(), spec.interpolation());
                    // Every tread but the very last one reaches into the next tread's span.
                    double au = length == spec.length() - 1
                        && step == ControllerPlatform.treadCount(spec.treadPixels()) - 1
                        ? 0.0 : tread;
                    // The box is widened by au on the side the belt faces, for example maxX + 0.25
                    // for an east-facing belt with 4-pixel treads.
                    collision = new RampGeometry.Box(
                        cell.getX() + footprint.minX
                            + (spec.facing().getStepX() < 0 ? -au : 0.0),
                        cell.getY() + spec.low() + Math.min(start, end),
                        cell.getZ() + footprint.minZ
                            + (spec.facing().getStepZ() < 0 ? -au : 0.0),
                        cell.getX() + footprint.maxX
                            + (spec.facing().getStepX() > 0 ? au : 0.0),
                        cell.getY() + spec.high() + Math.max(start, end),
                        cell.getZ() + footprint.maxZ
                            + (spec.facing().getStepZ() > 0 ? au : 0.0));
                }
                // NativeRampFootprint.add receives every box together with spec.root() and decides
                // which cells of result it marks.
                NativeRampFootprint.add(result, spec.root(), collision);
            }
        }
        // Returns an immutable copy.
        return Set.copyOf(result);
    }

    /**
     * Static helpers only; no instances.
     */
    private NativeRampBeltGeometry() {
    }
}
