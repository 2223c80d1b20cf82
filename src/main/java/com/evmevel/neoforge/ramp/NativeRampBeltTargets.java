/*
 * Chooses which entities a deployed ramp belt carries and computes each one's move for a step of a
 * horizontal belt, a step of a vertical belt or the reset at completion. select and transition
 * both check the belt shape with profile, get the per-step belt shift from delta and gather belt
 * surfaces from NativeRampBeltGeometry. Each planned move is then checked against collision boxes
 * from the caller's Obstacles callback before it is wrapped in a Move. A null Result from either
 * method means one candidate could not move as planned, so the caller never gets a partial list.
 * No state is kept between calls.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.EscalatorGeometry;
import com.evmevel.ramp.VerticalRampGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pure actor selection and invariant revalidation for deployed ramp belts. */
public final class NativeRampBeltTargets {
    /**
     * Cap on surface-box times actor comparisons per call, 2^24; select and transition throw
     * rather than go past it.
     */
    private static final long WORK = 16_777_216L;

    /**
     * Snapshot of one entity as the belt code sees it. history is a prior position or null; it
     * drives item anchoring and the player's walk direction. In transition's vertical path, key is
     * also used as an index into the actors list.
     */
    public record Candidate(int key, Vec3 position, AABB body, boolean player, boolean item, boolean removed, boolean noPhysics, boolean riding, boolean flying, boolean spectator, Vec3 velocity, double stepHeight, Vec3 history) {
    }
    /**
     * Planned displacement for one actor: delta is applied from anchor when an item was snapped
     * back to its history position, otherwise from the current position.
     */
    public record Move(Candidate actor, Vec3 anchor, Vec3 delta) {
        public Vec3 target() {
            return (anchor == null ? actor.position() : anchor).add(delta);
        }
    }
    public record Result(double nextDistance, List<Move> moves) {
        public Result {
            // List.copyOf makes the stored move list unmodifiable and separate from the list the
            // caller passed in.
            moves = List.copyOf(moves);
        }
    }

    @FunctionalInterface
    public interface Obstacles {
        /**
         * Returns collision boxes near attempt for this actor; callers test intersection
         * themselves, so boxes that only lie close have no effect.
         */
        List<AABB> query(Candidate actor, AABB attempt);
    }

    /**
     * Rejects shapes the belt code does not handle: moats, elevators, nonzero travel, extended or
     * offset ramps, and belts whose length in pixels is not above treadPixels; with length 2 the
     * tread must be under 32 pixels.
     */
    static void profile(NativeRampFootprint.Spec spec) {
        if (spec.moat() || spec.elevator() || spec.travel() != 0 || spec.extend()
                || spec.start() != 0.0D || spec.length() * 16 <= spec.treadPixels()) {
            throw new IllegalArgumentException("Unsupported deployed belt profile");
        }
    }

    /**
     * Signed distance the belt moves per step: the escalator rate for speed times the sign picked
     * from layout, end and direction. Direction must be 1 or 2 and speed 0 to 2, or it throws.
     */
    public static double delta(NativeRampFootprint.Spec spec, int direction, int speed) {
        if (direction < 1 || direction > 2 || speed < 0 || speed > 2) {
            throw new IllegalArgumentException("Belt control profile");
        }
        return EscalatorGeometry.rate(speed)
                * VerticalRampGeometry.beltSign(spec.verticalLayout() && !spec.moat(), spec.end(), direction);
    }

    /**
     * Loose filter for carried entities. They must be live and not riding, and either use physics
     * or be an item. A vertical speed above 0.1 disqualifies them, except items with a history.
     * Players also must not be flying or spectating.
     */
    public static boolean eligible(Candidate actor) {
        return !actor.removed() && (!actor.noPhysics() || actor.item()) && !actor.riding() && (!(actor.velocity().y > 0.1D)
                || (actor.item() && actor.history() != null)) && (!actor.player() || (!actor.flying() && !actor.spectator()));
    }

    /**
     * Plans one step of a horizontal belt. The next phase is distance + delta wrapped over the
     * belt length in pixels. The result holds moves for eligible actors standing on a surface. One
     * actor whose vertical move is changed by obstacles makes the call return null.
     */
    public static Result select(NativeRampFootprint.Spec spec, boolean shaped, double distance,
            int direction, int speed, List<Candidate> actors, Obstacles obstacles) {
        profile(spec);
        if (spec.verticalLayout()) {
            throw new IllegalArgumentException("Separate vertical belt adapter");
        }
        // Same input bounds as transition: distance must be finite and within 1e12, and at most
        // 8192 actors.
        if (!Double.isFinite(distance) || Math.abs(distance) > 1.0E12D || actors.size() > 8192) {
            throw new IllegalArgumentException("Belt selection bound");
        }
        double delta = delta(spec, direction, speed);
        double next = EscalatorGeometry.phase(distance + delta, spec.length() * 16);
        AABB bounds = bounds(spec);
        ArrayList<Candidate> selected = new ArrayList<>();
        for (Candidate actor : actors) {
            if (eligible(actor) && actor.body().intersects(bounds)) {
                selected.add(actor);
            }
        }
        if (selected.isEmpty()) {
            return new Result(next, List.of());
        }
        // Surfaces at the current phase test support; surfaces at the advanced phase give where
        // the body rests after the shift.
        List<AABB> before = NativeRampBeltGeometry.surfaces(spec, shaped, distance);
        List<AABB> after = NativeRampBeltGeometry.surfaces(spec, shaped, distance + delta);
        // The long cast stops the product from overflowing int before it is compared with WORK.
        if ((long) (before.size() + after.size()) * selected.size() > WORK) {
            throw new IllegalArgumentException("Belt support work budget");
        }
        ArrayList<Move> moves = new ArrayList<>();
        for (Candidate actor : selected) {
            AABB body = actor.body();
            Vec3 anchor = null;
            // An item less than 0.75 blocks (0.5625 is 0.75 squared) from its history position is
            // tried back there. The snap is kept only if no obstacle intersects the moved box and
            // it sits exactly on a belt surface.
            if (actor.item() && actor.history() != null
                    && actor.position().distanceToSqr(actor.history()) < 0.5625D) {
                Vec3 historic = actor.history();
                AABB candidate = body.move(historic.x - actor.position().x,
                        historic.y - actor.position().y, historic.z - actor.position().z);
                boolean free = true;
                for (AABB barrier : obstacles.query(actor, candidate)) {
                    if (barrier.intersects(candidate)) {
                        free = false;
                        break;
                    }
                }
                // support gives negative infinity when nothing overlaps, so this test then fails
                // and no anchor is used.
                if (free && Math.abs(candidate.minY - support(before, candidate)) < 1.0E-6D) {
                    anchor = historic;
                    body = candidate;
                }
            }
            // Skips actors whose feet are more than 0.5 blocks (players) or 0.15 blocks (others)
            // from the highest overlapping surface; with no overlap the gap is infinite.
            if (Math.abs(body.minY - support(before, body)) > (actor.player() ? 0.5D : 0.15D)) {
                continue;
            }
            // The shift follows the facing: with step X = 1 and delta 0.1, dx is 0.1 and dz is 0.
            double dx = spec.facing().getStepX() * delta;
            double dz = spec.facing().getStepZ() * delta;
            double supported = support(after, body.move(dx, 0.0D, dz));
            // dy moves the body onto the highest surface under its shifted footprint; with no
            // surface there it stays level.
            double dy = Double.isInfinite(supported) ? 0.0D : supported - body.minY;
            // A positive landing rise overrides a smaller dy, letting a player step onto a block
            // past the belt's end.
            double landing = landing(spec, actor, body, bounds, delta, obstacles);
            if (landing > 0.0D) {
                dy = Math.max(dy, landing);
            }
            // Obstacles are queried over the swept box, inflated slightly so touching faces count.
            Vec3 clipped = NativeRampRiders.clipped(body, new Vec3(dx, dy, dz),
                    obstacles.query(actor, body.expandTowards(dx, dy, dz).inflate(1.0E-7D)));
            // A fall shortened by obstacles is accepted at the clipped height, so the actor stops
            // on what is below it.
            if (dy < 0.0D && clipped.y > dy) {
                dy = clipped.y;
            }
            // Any other vertical mismatch aborts the whole step with null.
            if (Math.abs(clipped.y - dy) > 1.0E-6D) {
                return null;
            }
            moves.add(new Move(actor, anchor, clipped));
        }
        return new Result(next, moves);
    }

    /**
     * Handles what select refuses: any step of a vertical belt, and the completion reset of a
     * horizontal one. On completion the phase stays at distance. A plain horizontal step throws.
     */
    public static Result transition(NativeRampFootprint.Spec spec, boolean shaped, double distance,
            int direction, int speed, boolean completion, List<Candidate> actors, Obstacles obstacles) {
        profile(spec);
        double next = completion ? distance : distance + delta(spec, direction, speed);
        if (!Double.isFinite(distance) || Math.abs(distance) > 1.0E12D || actors.size() > 8192) {
            throw new IllegalArgumentException("Belt transition bounds");
        }
        ArrayList<Move> moves = new ArrayList<>();
        if (spec.verticalLayout()) {
            long selector = 0;
            for (NativeRampGeometry.Origin origin : spec.origins()) {
                // Per origin, the budget counts its shape count times tread count times actor
                // count, with at least one actor counted.
                selector += (long) origin.shapes().size() * ControllerPlatform.treadCount(spec.treadPixels())
                        * Math.max(1, actors.size());
            }
            if (selector > WORK) {
                throw new IllegalArgumentException("Vertical belt support budget");
            }
            ArrayList<NativeRampRiderTargets.Candidate> vertical = new ArrayList<>();
            // Rider candidates keep the same key; ordinary gives the stricter filter passed to the
            // vertical rider code.
            for (Candidate actor : actors) {
                vertical.add(new NativeRampRiderTargets.Candidate(actor.key(), actor.body(),
                        actor.player(), ordinary(actor), actor.velocity().y, true));
            }
            Map<NativeRampRiderTargets.Candidate, Vec3> result = NativeRampRiderTargets.vertical(spec,
                    1.0D, completion ? 0.0D : 1.0D, false, completion, true, distance, next, vertical);
            for (Map.Entry<NativeRampRiderTargets.Candidate, Vec3> entry : result.entrySet()) {
                // The key is used directly as an index into actors, so keys have to equal list
                // positions.
                Candidate actor = actors.get(entry.getKey().key());
                Vec3 delta = entry.getValue();
                Vec3 clipped = NativeRampRiders.clipped(actor.body(), delta,
                        obstacles.query(actor, actor.body().expandTowards(delta).inflate(1.0E-7D)));
                // Unlike select, a clip on any axis aborts with null; there is no allowance for a
                // shortened fall.
                if (Math.abs(delta.x - clipped.x) > 1.0E-6D || Math.abs(delta.y - clipped.y) > 1.0E-6D
                        || Math.abs(delta.z - clipped.z) > 1.0E-6D) {
                    return null;
                }
                moves.add(new Move(actor, null, delta));
            }
        } else if (completion) {
            // The reset volume is the union of all belt surfaces, grown 0.6 blocks up and down so
            // riders on it intersect it.
            List<AABB> surfaces = NativeRampBeltGeometry.surfaces(spec, shaped, distance);
            AABB volume = surfaces.getFirst();
            for (AABB surface : surfaces) {
                volume = volume.minmax(surface);
            }
            volume = volume.inflate(0.0D, 0.6D, 0.0D);
            ArrayList<AABB> structure = new ArrayList<>();
            // When shaped, the origins' static shapes, moved to world coordinates, give the height
            // each rider is placed at.
            if (shaped) {
                for (NativeRampGeometry.Origin origin : spec.origins()) {
                    for (AABB box : origin.shapes()) {
                        structure.add(box.move(origin.position()));
                    }
                }
            }
            if ((long) (surfaces.size() + structure.size()) * actors.size() > WORK) {
                throw new IllegalArgumentException("Belt reset work budget");
            }
            for (Candidate actor : actors) {
                AABB body = actor.body();
                if (!ordinary(actor) || !body.intersects(volume)
                        || Math.abs(body.minY - support(surfaces, body)) > (actor.player() ? 0.5D : 0.15D)) {
                    continue;
                }
                // The rider moves straight to the top of the structure under it, or to sourceY +
                // high when unshaped; an infinite top means nothing lies under it, so it is left
                // alone.
                double top = shaped
                        ? support(structure, body)
                        : spec.sourceY() + spec.high();
                if (!Double.isFinite(top)) {
                    continue;
                }
                Vec3 delta = new Vec3(0.0D, top - body.minY, 0.0D);
                Vec3 clipped = NativeRampRiders.clipped(body, delta,
                        obstacles.query(actor, body.expandTowards(delta).inflate(1.0E-7D)));
                if (Math.abs(delta.y - clipped.y) > 1.0E-6D) {
                    return null;
                }
                moves.add(new Move(actor, null, delta));
            }
        } else {
            throw new IllegalArgumentException("Horizontal step uses select");
        }
        return new Result(next, moves);
    }

    /**
     * Covers every origin column in X and Z, one block each: origins at x 4 and x 6 give minX 4
     * and maxX 7. Y runs from the first origin's y plus low, lowered by a negative end, to y plus
     * high, raised by a positive end, plus 0.6.
     */
    public static AABB bounds(NativeRampFootprint.Spec spec) {
        BlockPos first = spec.origins().getFirst().position();
        double minimumX = first.getX();
        double minimumZ = first.getZ();
        double maximumX = first.getX() + 1.0D;
        double maximumZ = first.getZ() + 1.0D;
        for (NativeRampGeometry.Origin origin : spec.origins()) {
            BlockPos position = origin.position();
            minimumX = Math.min(minimumX, position.getX());
            minimumZ = Math.min(minimumZ, position.getZ());
            maximumX = Math.max(maximumX, position.getX() + 1.0D);
            maximumZ = Math.max(maximumZ, position.getZ() + 1.0D);
        }
        return new AABB(minimumX, first.getY() + spec.low()
                        + Math.min(0.0D, spec.end()),
                minimumZ, maximumX, first.getY() + spec.high()
                        + Math.max(0.0D, spec.end()) + 0.6D, maximumZ);
    }

    /**
     * Stricter than eligible: items get no noPhysics exemption, no actor rising faster than 0.1
     * passes, and spectating is not checked.
     */
    private static boolean ordinary(Candidate actor) {
        return !actor.removed() && !actor.noPhysics() && !actor.riding() && actor.velocity().y <= 0.1D
                && (!actor.player() || !actor.flying());
    }

    /**
     * Highest top among boxes overlapping body in X and Z by more than 1e-7, ignoring height, or
     * negative infinity if none do. The margin keeps boxes that only share an edge from counting.
     */
    static double support(List<AABB> items, AABB body) {
        double top = Double.NEGATIVE_INFINITY;
        for (AABB item : items) {
            if (body.maxX > item.minX + 1.0E-7D && body.minX < item.maxX - 1.0E-7D
                    && body.maxZ > item.minZ + 1.0E-7D && body.minZ < item.maxZ - 1.0E-7D) {
                top = Math.max(top, item.maxY);
            }
        }
        return top;
    }

    /**
     * Extra rise for a player walking against the belt near its outward end. It is 0 unless end is
     * nonzero and the body centre is within 0.65 blocks of the outward face. It is also 0 unless a
     * barrier top lies within step height and the raised body is clear.
     */
    private static double landing(NativeRampFootprint.Spec spec, Candidate actor, AABB body,
            AABB bounds, double delta, Obstacles obstacles) {
        if (!actor.player() || Math.abs(spec.end()) < 1.0E-7D) {
            return 0.0D;
        }
        Vec3 previous = actor.history();
        double walkX = previous == null ? actor.velocity().x : actor.position().x - previous.x;
        double walkZ = previous == null ? actor.velocity().z : actor.position().z - previous.z;
        // Walk direction is position minus history, or velocity without history; a negative
        // projection on the facing times delta means walking against the belt.
        if ((walkX * spec.facing().getStepX() + walkZ * spec.facing().getStepZ()) * delta >= -1.0E-6D) {
            return 0.0D;
        }
        // Outward is against the facing when end is non-negative: with step X = 1 and end 0.5,
        // outwardX is -1 and edge is centreX - bounds.minX.
        int outward = spec.end() >= 0.0D ? -1 : 1;
        double outwardX = spec.facing().getStepX() * outward;
        double outwardZ = spec.facing().getStepZ() * outward;
        double centerX = (body.minX + body.maxX) * 0.5D;
        double centerZ = (body.minZ + body.maxZ) * 0.5D;
        double edge = outwardX < 0.0D ? centerX - bounds.minX
                : outwardX > 0.0D ? bounds.maxX - centerX
                : outwardZ < 0.0D ? centerZ - bounds.minZ : bounds.maxZ - centerZ;
        if (edge > 0.65D) {
            return 0.0D;
        }
        // The probe is the body moved 0.2 blocks outward; barrier tops above the feet and within
        // step height raise surface.
        AABB probe = body.move(outwardX * 0.2D, 0.0D, outwardZ * 0.2D);
        double surface = body.minY;
        for (AABB barrier : obstacles.query(actor, body.expandTowards(outwardX * 0.4D, actor.stepHeight(), outwardZ * 0.4D))) {
            if (probe.maxX > barrier.minX && probe.minX < barrier.maxX
                    && probe.maxZ > barrier.minZ && probe.minZ < barrier.maxZ
                    && barrier.maxY > surface && barrier.maxY - body.minY <= actor.stepHeight() + 1.0E-7D) {
                surface = barrier.maxY;
            }
        }
        double rise = surface - body.minY;
        if (rise <= 0.0D) {
            return 0.0D;
        }
        // The raised body must not intersect any obstacle, or no rise is given.
        AABB candidate = body.move(0.0D, rise, 0.0D);
        for (AABB barrier : obstacles.query(actor, candidate)) {
            if (barrier.intersects(candidate)) {
                return 0.0D;
            }
        }
        return rise;
    }

    private NativeRampBeltTargets() {
    }
}
