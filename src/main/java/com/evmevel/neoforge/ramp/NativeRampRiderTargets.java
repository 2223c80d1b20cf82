/*
 * Turns a ramp footprint spec and a list of entity bodies into per-entity movement deltas for a
 * move from one pose to another. select checks the inputs and a work budget, then takes one of
 * four paths: moat surfaces (built by moatSurfaces or passed in prepared), vertical-layout pieces,
 * shaped treads from treads, or per-step treads offset through ControllerPlatform. Each path
 * builds the geometry at both poses, pairs old and new pieces by index or by step, and gives each
 * candidate resting on an old piece that piece's displacement. Results are insertion-ordered maps
 * keyed by candidate, though the moat path can return null instead.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.MoatGeometry;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.ramp.VerticalRampGeometry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Computes how ramp riders are carried between two ramp poses.
public final class NativeRampRiderTargets {
    /// Immutable body and rider state of one candidate.
    public record Candidate(int key, AABB body, boolean player, boolean available, double motionY, boolean collidable) {
    }

    /// Computes per-candidate movement deltas between two poses.
    public static Map<Candidate, Vec3> select(
        final NativeRampFootprint.Spec spec, final boolean shaped, final double fromPose,
        final double pose, final boolean fromOriginal, final boolean toOriginal,
        final List<Candidate> candidates) {
        // Passing null makes the moat path build its surfaces from the poses given here.
        return select(spec, shaped, fromPose, pose, fromOriginal, toOriginal, candidates, null);
    }

    /// Optionally reuses already prepared moat support surfaces.
    static Map<Candidate, Vec3> select(
        final NativeRampFootprint.Spec spec, final boolean shaped, final double fromPose,
        final double pose, final boolean fromOriginal, final boolean toOriginal,
        final List<Candidate> candidates, final MoatSurfaces preparedMoats) {
        // NaN would pass the range comparisons, since every comparison with it is false, so
        // isFinite rejects it first. The 8192 cap limits the candidate count before the budget
        // product below is formed.
        if (!Double.isFinite(fromPose) || !Double.isFinite(pose) || fromPose < 0 || fromPose > 1
            || pose < 0 || pose > 1 || candidates.size() > 8192)
            throw new IllegalArgumentException("Ramp rider selection bounds");
        final var result = new LinkedHashMap<Candidate, Vec3>();
        // A spec that extends but is not a moat carries nothing, so callers get an empty map.
        if (spec.extend() && !spec.moat()) return result;
        // The budget counts pairwise work: pieces per origin times treads per piece times
        // candidates, summed over origins in a long so it cannot overflow. For example, three
        // unshaped elevator origins with 8192 candidates cost 3 × 1 × 1 × 8192 = 24576, far under
        // the limit of 16,777,216 (2^24).
        long budget = 0;
        for (final var origin : spec.origins())
            budget += (long) (shaped ? origin.shapes().size() : 1)
                * (spec.elevator() ? 1 : ControllerPlatform.treadCount(spec.treadPixels()))
                * candidates.size();
        if (budget > 16_777_216) throw new IllegalArgumentException("Ramp rider selection work budget");
        // The budget check runs before this dispatch, so it also limits the moat and vertical
        // paths even though they loop differently.
        if (spec.moat())
            return moat(preparedMoats == null ? moatSurfaces(spec, fromPose, pose, fromOriginal, toOriginal)
                : preparedMoats, candidates);
        // Vertical layouts are called with lift disabled and both lengths 0.
        if (spec.verticalLayout())
            return vertical(spec, fromPose, pose, fromOriginal, toOriginal, false, 0, 0, candidates);
        // The block Direction is mapped to the geometry enum by constant name, and valueOf throws
        // if a facing has no constant of the same name.
        final var direction = RampGeometry.Direction.valueOf(spec.facing().name());
        for (final var origin : spec.origins()) {
            final var source = origin.position();
            // along is the origin's distance along the facing axis from the spec minimum. For
            // example, facing east (stepX 1, stepZ 0) at x = 12 with minimumAlong 10 gives 2.
            final var along = source.getX() * spec.facing().getStepX()
                + source.getZ() * spec.facing().getStepZ() - spec.minimumAlong();
            if (shaped) {
                // Both lists come from the same shapes and footprints, and treads skips the same
                // empty overlaps at any pose, so index i names the same tread in both.
                final var old = treads(spec, origin, along, fromPose, fromOriginal);
                final var moved = treads(spec, origin, along, pose, toOriginal);
                for (int index = 0; index < old.size(); ++index) {
                    final var prior = old.get(index); final var next = moved.get(index);
                    for (final var candidate : candidates) {
                        final var bounds = candidate.body();
                        // A body is kept only if it is not rising faster than 0.1 and touches the
                        // tread's top band. The next test also requires horizontal overlap beyond
                        // 1e-7 and feet within 0.15 of the old top.
                        if (!candidate.available() || candidate.motionY() > 0.1
                            || !bounds.intersects(prior.inflate(0, .2, 0))) continue;
                        if (bounds.maxX <= prior.minX + 1.0e-7
                            || bounds.minX >= prior.maxX - 1.0e-7
                            || bounds.maxZ <= prior.minZ + 1.0e-7
                            || bounds.minZ >= prior.maxZ - 1.0e-7
                            || Math.abs(bounds.minY - prior.maxY) > .15) continue;
                        // The horizontal delta follows the tread's min corner. The vertical delta
                        // puts the feet on the new top rather than adding the top's change, so
                        // feet at 64.1 with a new top of 65 move by 0.9.
                        final var candidateDelta = new Vec3(
                            next.minX - prior.minX, next.maxY - bounds.minY, next.minZ - prior.minZ);
                        final var current = result.get(candidate);
                        // Across treads and origins, the largest upward delta wins.
                        if (current == null || candidateDelta.y > current.y) result.put(candidate, candidateDelta);
                    }
                }
                // Shaped specs skip the per-step path for this origin.
                continue;
            }
            final var steps = spec.elevator() ? 1 : ControllerPlatform.treadCount(spec.treadPixels());
            for (int step = 0; step < steps; ++step) {
                // a and b are the step's offsets at the old and new pose. Travel specs use their
                // difference as a horizontal distance, and the others use the offsets as added
                // height.
                final double a = ControllerPlatform.offsetPixels(along, step, spec.length(), spec.treadPixels(),
                    spec.start(), spec.end(), fromPose, spec.elevator(), spec.fast(), spec.interpolation());
                final double b = ControllerPlatform.offsetPixels(along, step, spec.length(), spec.treadPixels(),
                    spec.start(), spec.end(), pose, spec.elevator(), spec.fast(), spec.interpolation());
                if (spec.travel() != 0) {
                    // The tread is sampled only at the old pose, because riders are picked where
                    // they stand before the move.
                    final var tread = box(RampGeometry.movingTread(direction, source.getX(), source.getY(),
                        source.getZ(), spec.low(), spec.high(), along, spec.length(), spec.start(), spec.end(),
                        spec.treadPixels(), step, fromPose, fromPose, spec.elevator(), spec.travel(), false,
                        spec.fast(), spec.interpolation()));
                    // travel 1 moves counterclockwise of the facing and any other nonzero value
                    // moves clockwise; for a north facing, counterclockwise is west.
                    final var horizontal = spec.travel() == 1 ? spec.facing().getCounterClockWise()
                        : spec.facing().getClockWise();
                    final double distance = b - a;
                    for (final var candidate : candidates) {
                        final var bounds = candidate.body();
                        // Feet must be within 0.25 of the tread top. motionY is not tested here,
                        // and put overwrites, so a later step replaces an earlier step's delta for
                        // the same candidate.
                        if (candidate.available() && bounds.intersects(tread.inflate(0, .2, 0))
                            && !(Math.abs(bounds.minY - tread.maxY) > .25)
                            && bounds.intersects(tread.inflate(0, .25, 0)) && Math.abs(distance) > 1.0e-9)
                            result.put(candidate, new Vec3(horizontal.getStepX() * distance, 0,
                                horizontal.getStepZ() * distance));
                    }
                    // Travel steps never reach the vertical carry below.
                    continue;
                }
                // The query spans the origin's block column from the lowest to the highest top it
                // can reach, padded by 0.2. With y 60, high 1, start -2 and end 3, it covers 58.8
                // to 64.2.
                final double minimum = source.getY() + spec.high()
                    + Math.min(0, Math.min(spec.start(), spec.end())) - .2;
                final double maximum = source.getY() + spec.high()
                    + Math.max(0, Math.max(spec.start(), spec.end())) + .2;
                final var query = new AABB(source.getX(), minimum, source.getZ(),
                    source.getX() + 1, maximum, source.getZ() + 1);
                // Elevators use a single footprint with width argument 16. Otherwise each step
                // gets its own footprint slice in block-local units, which is shifted to world X/Z
                // below.
                final var local = RampGeometry.footprintPixels(direction, step,
                    spec.elevator() ? 16 : spec.treadPixels(), minimum, maximum);
                final var tread = new AABB(source.getX() + local.minX, local.minY, source.getZ() + local.minZ,
                    source.getX() + local.maxX, local.maxY, source.getZ() + local.maxZ);
                // An original pose ignores the offset, so its top is the spec's high level.
                final double fromTop = source.getY() + spec.high() + (fromOriginal ? 0 : a);
                final double toTop = source.getY() + spec.high() + (toOriginal ? 0 : b);
                for (final var candidate : candidates) {
                    final var bounds = candidate.body();
                    // Deflating by 1e-7 excludes bodies that only touch the footprint's edge.
                    if (!candidate.available() || candidate.motionY() > .1
                        || !bounds.intersects(query) || !bounds.deflate(1.0e-7).intersects(tread)) continue;
                    // The tolerance passed is 0.5 for players and 0.15 for others, and a NaN
                    // target skips the candidate.
                    double target = RampGeometry.riderTarget(fromTop, toTop, bounds.minY,
                        candidate.player() ? .5 : .15);
                    if (Double.isNaN(target)) continue;
                    var candidateDelta = new Vec3(0, target - bounds.minY, 0);
                    var current = result.get(candidate);
                    // The delta is vertical only, and the highest target among steps and origins
                    // is kept.
                    if (current == null || candidateDelta.y > current.y) result.put(candidate, candidateDelta);
                }
            }
        }
        return result;
    }

    /// Moat support boxes at both poses, their swept volumes and the overall bounds.
    record MoatSurfaces(List<AABB> before, List<AABB> after, List<AABB> sweep,
        AABB bounds) {
    }

    /**
     * Builds three index-aligned lists, where entry i of before, after and sweep all come from the
     * same section of the same shape. Each shape is split into sections by tread size. Each
     * section is placed at both poses, or at its stored position on a side that is original, and
     * its travel between them is recorded.
     */
    static MoatSurfaces moatSurfaces(NativeRampFootprint.Spec spec, double fromPose,
        double pose, boolean fromOriginal, boolean toOriginal) {
        final var before = new ArrayList<AABB>(); final var after = new ArrayList<AABB>();
        final var sweep = new ArrayList<AABB>();
        final var direction = RampGeometry.Direction.valueOf(spec.facing().name());
        for (final var origin : spec.origins()) {
            final var p = origin.position();
            for (final var shape : origin.shapes()) {
                final var part = new RampGeometry.Box(shape.minX, shape.minY,
                    shape.minZ, shape.maxX, shape.maxY, shape.maxZ);
                final var whole = MoatGeometry.world(part, p.getX(), p.getY(), p.getZ());
                for (final var section : MoatGeometry.pieces(direction, part, spec.treadPixels())) {
                    final int step = MoatGeometry.step(direction, section, spec.treadPixels());
                    final var local = MoatGeometry.world(section, p.getX(), p.getY(), p.getZ());
                    final var stored = MoatGeometry.storedSection(direction, local, whole);
                    final var prior = fromOriginal ? stored : MoatGeometry.transform(direction,
                        spec.sourceY(), spec.length(), spec.treadPixels(), spec.start(), spec.end(),
                        fromPose, spec.fast(), spec.interpolation(), p.getY(), step, local, whole);
                    final var next = toOriginal ? stored : MoatGeometry.transform(direction,
                        spec.sourceY(), spec.length(), spec.treadPixels(), spec.start(), spec.end(),
                        pose, spec.fast(), spec.interpolation(), p.getY(), step, local, whole);
                    final var priorBox = box(prior); final var nextBox = box(next);
                    before.add(priorBox); after.add(nextBox);
                    final var traversed = MoatGeometry.sweep(direction, spec.sourceY(), spec.length(),
                        spec.treadPixels(), spec.start(), spec.end(), fromPose, pose, spec.fast(),
                        spec.interpolation(), p.getY(), step, local, whole);
                    // If either side is original, the sweep is the bounding union of the two end
                    // boxes rather than the sampled transform sweep.
                    sweep.add(fromOriginal || toOriginal ? priorBox.minmax(nextBox) : box(traversed));
                }
            }
        }
        // At least one support box is required, because bounds starts from the first before box.
        if (before.isEmpty()) throw new IllegalArgumentException("Empty Ramp Moat support");
        var bounds = before.getFirst();
        // bounds covers the first before box and every sweep box, and moat uses it as a coarse
        // filter.
        for (final var box : sweep) bounds = bounds.minmax(box);
        return new MoatSurfaces(List.copyOf(before), List.copyOf(after), List.copyOf(sweep), bounds);
    }

    /**
     * Gives each available, collidable candidate near the moat the motion of the single support it
     * rests on most closely. It returns null, dropping the whole result, when an unsupported body
     * lies inside any swept volume or when a carried body's destination would overlap any moved
     * support.
     */
    private static Map<Candidate, Vec3> moat(final MoatSurfaces surfaces,
        final List<Candidate> candidates) {
        final var result = new LinkedHashMap<Candidate, Vec3>();
        for (final var candidate : candidates) {
            final var bounds = candidate.body();
            // motionY is not checked here. The filter is widened by 0.6 vertically so that bodies
            // standing just above a top are kept.
            if (!candidate.available() || !candidate.collidable()
                || !bounds.intersects(surfaces.bounds.inflate(0, .6, 0))) continue;
            int source = -1; double best = Double.POSITIVE_INFINITY;
            for (int index = 0; index < surfaces.before.size(); ++index) {
                final var support = surfaces.before.get(index);
                // The support chosen is the before box whose top is closest to the feet, with
                // strict horizontal overlap and within 0.5 for players or 0.15 otherwise. On a
                // tie, the lower index is kept.
                double distance = Math.abs(bounds.minY - support.maxY);
                if (bounds.maxX <= support.minX + 1.0e-7 || bounds.minX >= support.maxX - 1.0e-7
                    || bounds.maxZ <= support.minZ + 1.0e-7 || bounds.minZ >= support.maxZ - 1.0e-7
                    || distance > (candidate.player() ? .5 : .15)) continue;
                if (distance < best) { best = distance; source = index; }
            }
            if (source < 0) {
                for (final var area : surfaces.sweep)
                    if (area.deflate(1.0e-6).intersects(bounds)) return null;
                continue;
            }
            final var old = surfaces.before.get(source); final var moved = surfaces.after.get(source);
            // Unlike the shaped path, the vertical delta is the change of the support's top, so
            // the gap between feet and top is kept.
            final var delta = new Vec3(moved.minX - old.minX, moved.maxY - old.maxY, moved.minZ - old.minZ);
            // Shrinking by 1e-5 lets a body resting exactly on its support clear it. Feet at 64 on
            // a top moving from 64 to 64.5 end at 64.5, and after deflation they sit 1e-5 above
            // the new top.
            var destination = bounds.move(delta).deflate(1.0e-5);
            // Every after box is checked, including the body's own support, so a body that sat
            // slightly into its support when chosen also aborts the result.
            for (final var other : surfaces.after) if (other.intersects(destination)) return null;
            result.put(candidate, delta);
        }
        return result;
    }

    /** Collects the vertical layout pieces of an origin at the given pose. */
    static List<VerticalRampGeometry.Piece> verticalPieces(
        final NativeRampFootprint.Spec spec, final NativeRampGeometry.Origin origin,
        final double pose, final boolean original, final boolean lift, final double length) {
        // Original poses pass zero start and end and disable lift, so only the stored layout is
        // produced. The length argument is passed through unchanged.
        final var result = new ArrayList<VerticalRampGeometry.Piece>();
        final var direction = RampGeometry.Direction.valueOf(spec.facing().name());
        final var p = origin.position();
        for (final var shape : origin.shapes())
            result.addAll(VerticalRampGeometry.pieces(direction, p.getX(), p.getY(), p.getZ(),
                new RampGeometry.Box(shape.minX, shape.minY, shape.minZ,
                    shape.maxX, shape.maxY, shape.maxZ),
                spec.sourceY(), spec.length(), spec.treadPixels(), original ? 0 : spec.start(),
                original ? 0 : spec.end(), pose, spec.elevator(), spec.travel(), spec.extend(), spec.fast(),
                spec.interpolation(), lift && !original, length));
        return result;
    }

    /** Matches pieces of the same step across both poses and carries candidates resting on them. */
    static Map<Candidate, Vec3> vertical(
        final NativeRampFootprint.Spec spec, final double fromPose, final double pose,
        final boolean fromOriginal, final boolean toOriginal, final boolean lift,
        final double fromLength, final double toLength, final List<Candidate> candidates) {
        final var result = new LinkedHashMap<Candidate, Vec3>();
        for (final var origin : spec.origins()) {
            final var old = verticalPieces(spec, origin, fromPose, fromOriginal, lift, fromLength);
            final var moved = verticalPieces(spec, origin, pose, toOriginal, lift, toLength);
            // Each old piece is paired with the moved piece of the same step whose bottom is
            // nearest. With lift, a pairing more than 0.5 apart vertically is dropped.
            for (final var before : old) {
                VerticalRampGeometry.Piece after = null;
                double verticalDelta = Double.POSITIVE_INFINITY;
                for (final var candidate : moved) {
                    if (candidate.step != before.step) continue;
                    final double vertical = Math.abs(candidate.box.minY - before.box.minY);
                    if (vertical < verticalDelta) { verticalDelta = vertical; after = candidate; }
                }
                if (after == null || (lift && verticalDelta > .5)) continue;
                final var old2 = before.box; final var next = after.box;
                // The support band reaches 0.15 below and 0.5 above the old top. The tests below
                // narrow it to feet within 0.15 and strict horizontal overlap with no epsilon.
                final var support = new AABB(old2.minX, old2.maxY - .15, old2.minZ,
                    old2.maxX, old2.maxY + .5, old2.maxZ);
                // The horizontal delta comes from the pieces' dx and dz offsets, and the vertical
                // delta from the change of top height.
                final var delta = new Vec3(after.dx - before.dx, next.maxY - old2.maxY,
                    after.dz - before.dz);
                for (final var candidate : candidates) {
                    final var bounds = candidate.body();
                    if (!candidate.available() || candidate.motionY() > .1
                        || !bounds.intersects(support)
                        || Math.abs(bounds.minY - old2.maxY) > .15
                        || bounds.maxX <= old2.minX || bounds.minX >= old2.maxX
                        || bounds.maxZ <= old2.minZ || bounds.minZ >= old2.maxZ) continue;
                    // putIfAbsent keeps the first matching piece, in origin then piece order,
                    // whereas the other paths keep the largest rise.
                    result.putIfAbsent(candidate, delta);
                }
            }
        }
        return result;
    }

    /**
     * Produces world boxes at one pose for every non-empty overlap of a shape with a step
     * footprint, in shape-then-step order. The skip test depends only on the shape and the
     * footprint, not on pose or original, so calls for two poses return lists of equal length.
     */
    static List<AABB> treads(final NativeRampFootprint.Spec spec, final NativeRampGeometry.Origin origin,
        final int along, final double pose, final boolean original) {
        final var result = new ArrayList<AABB>();
        final var direction = RampGeometry.Direction.valueOf(spec.facing().name());
        final var origin2 = origin.position();
        for (final var segment : origin.shapes()) {
            final int steps = spec.elevator() ? 1 : ControllerPlatform.treadCount(spec.treadPixels());
            for (int step = 0; step < steps; ++step) {
                final var stored = RampGeometry.footprintPixels(direction, step,
                    spec.elevator() ? 16 : spec.treadPixels(), segment.minY, segment.maxY);
                // x1 through z2 give the overlap of the shape with the step's footprint in
                // block-local coordinates.
                final double x1 = Math.max(segment.minX, stored.minX);
                final double y1 = Math.max(segment.minY, stored.minY);
                final double z1 = Math.max(segment.minZ, stored.minZ);
                final double x2 = Math.min(segment.maxX, stored.maxX);
                final double y2 = Math.min(segment.maxY, stored.maxY);
                final double z2 = Math.min(segment.maxZ, stored.maxZ);
                // Overlaps thinner than 1e-8 on any axis are dropped.
                if (x2 - x1 <= 1.0e-8 || y2 - y1 <= 1.0e-8 || z2 - z1 <= 1.0e-8) continue;
                final var moved = RampGeometry.movingTread(direction, origin2.getX(), origin2.getY(),
                    origin2.getZ(), segment.minY, segment.maxY, along, spec.length(),
                    original ? 0 : spec.start(), original ? 0 : spec.end(), spec.treadPixels(),
                    step, pose, pose, spec.elevator(), spec.travel(), false, spec.fast(), spec.interpolation());
                // The moved full tread is trimmed in X and Z by the same insets the clip took from
                // the footprint. For example, a footprint of X 0..1 clipped to 0.25..1 trims a
                // moved X of 5..6 to 5.25..6. Y is taken from the moved tread unchanged.
                result.add(new AABB(moved.minX + x1 - stored.minX, moved.minY,
                    moved.minZ + z1 - stored.minZ, moved.maxX + x2 - stored.maxX, moved.maxY,
                    moved.maxZ + z2 - stored.maxZ));
            }
        }
        return result;
    }

    private static AABB box(final RampGeometry.Box value) {
        return new AABB(value.minX, value.minY, value.minZ, value.maxX, value.maxY, value.maxZ);
    }

    /**
     * No instances are made, and every member is static.
     */
    private NativeRampRiderTargets() {
    }
}
