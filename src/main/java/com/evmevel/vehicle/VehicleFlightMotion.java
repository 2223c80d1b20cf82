/*
 * Moves a flying craft through the world in small collision-checked steps and settles it onto
 * landing gear. Each instance serves one craft and caches that craft's flight hull bodies, wheel
 * bodies and swing radius, which prepare rebuilds whenever the craft's collision or view object
 * changes. move interpolates from the current pose toward a target and commits the last clear
 * pose, while retreat and touchdown reuse the same sweeps. loaded guards move and touchdown
 * against unloaded chunks and the world border.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockLandingGear;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.physics.OrientedBounds;
import com.evmevel.physics.RigidTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;

/** Swept collision, loading checks and pose commits for flying craft. */
final class VehicleFlightMotion {
    private final EntityGroundVehicle craft;
    private VehicleCollision previousCollision;
    private VehicleWorld previousView;
    /**
     * Holds both sets of bodies from flightHull, keyed by body index; the index selects that
     * body's articulation transform.
     */
    private final List<Map.Entry<Integer, VehicleCollision>> hull = new ArrayList<>();
    /**
     * Holds the bodies from flightHull with true. touchdown relies on this being filled by an
     * earlier call to prepare.
     */
    private Map<Integer, VehicleCollision> wheels;
    /**
     * The furthest a point can lie from the craft's turning centre, used to size rotation steps.
     */
    private double radius;

    VehicleFlightMotion(EntityGroundVehicle craft) {
        this.craft = craft;
    }

    /** Whether the cell is a block that can serve as landing gear. */
    static boolean landingGear(VehicleWorld view, VehicleStructure.Cell cell) {
        Block block = cell.state.func_177230_c();
        if (!(block instanceof BlockLandingGear)) {
            return false;
        }
        if (!(block instanceof GearBlock)) {
            return true;
        }
        GearBlock.Kind kind = ((GearBlock) block).kind();
        if (kind != GearBlock.Kind.WHEEL && kind != GearBlock.Kind.TRACK && kind != GearBlock.Kind.SKI
            && kind != GearBlock.Kind.PLATE) {
            TileEntity tile = view.func_175625_s(cell.pos);
            GearTileEntity controller = tile instanceof GearTileEntity ? ((GearTileEntity) tile).loadedController()
                : null;
            return controller != null && controller.isLandingAssembly() && controller.payload() == null;
        }
        return true;
    }

    /** Rebuilds the cached hull and radius when the craft's collision or view changes. */
    private void prepare() {
        // Uses identity comparison, so a new collision or view object triggers a rebuild even if
        // it is equal to the old one.
        if (previousCollision == craft.collision && previousView == craft.view) {
            return;
        }
        wheels = VehicleCollision.flightHull(craft, true);
        hull.clear();
        hull.addAll(VehicleCollision.flightHull(craft, false).entrySet());
        hull.addAll(wheels.entrySet());
        previousCollision = craft.collision;
        previousView = craft.view;
        AxisAlignedBB body = craft.collision.bounds;
        // Uses half width, full height and half depth, because pose transforms are centred at half
        // width and half depth. For example, width 4, height 3 and depth 6 give sqrt(4+9+9), about
        // 4.69.
        radius = Math.sqrt(craft.structure.bounds.field_72336_d * craft.structure.bounds.field_72336_d / 4
            + body.field_72337_e * body.field_72337_e
            + craft.structure.bounds.field_72334_f * craft.structure.bounds.field_72334_f / 4);
        if (craft.articulation.active()) {
            radius = Math.max(radius, craft.articulation.renderRadius());
        }
    }

    /**
     * Builds the world box for a pose. An unarticulated craft rotates its single collision box. An
     * articulated one takes the union of each body's box under the pose combined with that body's
     * articulation transform, falling back to the single box when the hull is empty.
     */
    AxisAlignedBB bounds(VehiclePose pose) {
        prepare();
        double centreX = craft.structure.bounds.field_72336_d / 2.0D;
        double centreZ = craft.structure.bounds.field_72334_f / 2.0D;
        if (!craft.articulation.active()) return pose.world(craft.collision.bounds, centreX, centreZ);
        AxisAlignedBB result = null;
        RigidTransform world = pose.transform(centreX, centreZ);
        for (java.util.Map.Entry<Integer, VehicleCollision> body : hull) {
            AxisAlignedBB part = bounds(body.getValue().bounds, world.then(craft.articulation.physicalBody(body.getKey())));
            result = result == null ? part : result.func_111270_a(part);
        }
        return result == null ? pose.world(craft.collision.bounds, centreX, centreZ) : result;
    }

    Result move(double right, double up, double forward, float yaw, float pitch, float bank) {
        prepare();
        VehiclePose from = craft.flightPose();
        VehiclePose to = new VehiclePose(from.x + right, from.y + up, from.z + forward, yaw, pitch, bank, from.facing);
        // The swept area covers the start and end poses plus a 0.2 margin; any unloaded chunk
        // inside it aborts the move before anything changes.
        AxisAlignedBB sweep = bounds(from).func_111270_a(bounds(to)).func_186662_g(0.2);
        if (!loaded(sweep)) return Result.UNLOADED;
        // Total turn in degrees. Yaw and bank differences are wrapped, so a turn from 179 to -179
        // counts as 2.
        double turn = Math.abs(MathHelper.func_76142_g(yaw - from.yaw))
            + Math.abs(pitch - from.pitch) + Math.abs(MathHelper.func_76142_g(bank - from.bank));
        // Uses enough steps that a point at radius moves at most 0.12 per step. A 10 degree turn
        // with radius 4.69 needs ceil(0.1745*4.69/0.12) = 7 steps. Pure translation uses one step,
        // because the sweeps cover straight movement.
        int steps = Math.max(1, (int) Math.ceil(Math.toRadians(turn) * radius / 0.12D));
        VehiclePose accepted = from;
        // The overworld has no ceiling here; other dimensions stop at their actual height.
        double ceiling = craft.field_70170_p.field_73011_w.getDimension() == 0 ? Double.POSITIVE_INFINITY
            : craft.field_70170_p.func_72940_L();
        try {
            for (java.util.Map.Entry<Integer, VehicleCollision> body : hull) {
                // Every body is opened with begin before any sweep, and the finally block closes
                // each one with end on every exit path.
                body.getValue().begin(craft.field_70170_p, craft);
            }
            for (int step = 1; step <= steps; step++) {
                VehiclePose candidate = from.interpolate(to, (float) step / steps);
                AxisAlignedBB candidateBounds = bounds(candidate);
                // Reaching the ceiling returns UNLOADED without committing, so the pose stays as
                // it was.
                if (candidateBounds.field_72337_e >= ceiling) return Result.UNLOADED;
                // Going below y 0 counts as an obstruction. The last clear intermediate pose is
                // committed, so a turn can end partway.
                if (candidateBounds.field_72338_b < 0.0D || blocked(accepted, candidate)) {
                    craft.applyFlightPose(accepted);
                    return Result.OBSTRUCTED;
                }
                accepted = candidate;
            }
        } finally {
            for (java.util.Map.Entry<Integer, VehicleCollision> body : hull) {
                body.getValue().end();
            }
        }
        craft.applyFlightPose(to);
        return Result.MOVED;
    }

    /** Tries a few short backward and upward moves, stopping at the first that succeeds. */
    boolean retreat() {
        VehiclePose pose = craft.flightPose();
        double yaw = Math.toRadians(pose.yaw);
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        // The facing's x and z are rotated by the yaw, and each attempt moves opposite to this
        // vector.
        double backwardX = pose.facing.func_82601_c() * cos - pose.facing.func_82599_e() * sin;
        double backwardZ = pose.facing.func_82601_c() * sin + pose.facing.func_82599_e() * cos;
        // With no attitude change each attempt runs a single step, so a blocked attempt recommits
        // the starting pose and the next attempt starts from the same place. The attempts are 0.30
        // back, then 0.24 back and 0.12 up, then 0.16 straight up.
        return move(-backwardX * 0.30D, 0, -backwardZ * 0.30D, pose.yaw, pose.pitch, pose.bank) == Result.MOVED
            || move(-backwardX * 0.24D, 0.12D, -backwardZ * 0.24D, pose.yaw, pose.pitch, pose.bank) == Result.MOVED
            || move(0, 0.16D, 0, pose.yaw, pose.pitch, pose.bank) == Result.MOVED;
    }

    private boolean blocked(VehiclePose from, VehiclePose to) {
        double right = to.x - from.x, up = to.y - from.y, forward = to.z - from.z;
        // Exact comparison, so any attitude change at all takes the two-sweep path.
        boolean attitude = from.yaw != to.yaw || from.pitch != to.pitch || from.bank != to.bank;
        if (!attitude) return sweeps(from, right, up, forward);
        // With a turn, the translation is swept at the old attitude and then at the new attitude
        // from the old position. The rotation between them is covered by move's step size rather
        // than swept.
        if ((right != 0.0D || up != 0.0D || forward != 0.0D) && sweeps(from, right, up, forward)) return true;
        return sweeps(new VehiclePose(from.x, from.y, from.z, to.yaw, to.pitch, to.bank, to.facing), right, up, forward);
    }

    private boolean sweeps(VehiclePose pose, double dx, double dy, double dz) {
        return sweeps(hull, pose, dx, dy, dz);
    }

    private boolean sweeps(Iterable<java.util.Map.Entry<Integer, VehicleCollision>> hull, VehiclePose pose,
                           double dx, double dy, double dz) {
        // Uses the same centre as bounds, so hull transforms line up with the box used for the
        // loading checks.
        RigidTransform world = pose.transform(craft.structure.bounds.field_72336_d / 2.0D,
            craft.structure.bounds.field_72334_f / 2.0D);
        for (java.util.Map.Entry<Integer, VehicleCollision> body : hull) {
            RigidTransform part = world.then(craft.articulation.physicalBody(body.getKey()));
            if (body.getValue().overlapsFlight(craft.field_70170_p, craft, part, dx, dy, dz)) return true;
        }
        return false;
    }

    /** Settles a descending craft level onto its landing gear when the ground is within reach. */
    boolean touchdown(double horizontalX, double descent, double horizontalZ) {
        VehiclePose from = craft.flightPose();
        // Only acts while descending and nearly level (pitch at most 18, bank at most 12), with
        // wheels, extended gear and ski traction allowed. This method does not call prepare, so
        // wheels must already be built.
        if (descent >= 0.0D || Math.abs(from.pitch) > 18.0F || Math.abs(from.bank) > 12.0F
            || wheels.isEmpty() || !VehicleLandingGear.extended(craft) || !VehicleSkiTraction.allowed(craft)) return false;
        VehiclePose level = new VehiclePose(from.x, from.y, from.z, from.yaw, 0, 0, from.facing);
        // Reach covers this tick's descent, 0.12 extra and the drop a levelled corner can sweep,
        // capped at 3. For example, descent -0.2, pitch 5, bank 0 and radius 4.69 give 0.32 +
        // 0.0873*4.69, about 0.73.
        double reach = Math.min(3.0D, 0.12D - descent
            + Math.toRadians(Math.abs(from.pitch) + Math.abs(from.bank)) * radius);
        AxisAlignedBB sweep = bounds(from).func_111270_a(bounds(level).func_72321_a(horizontalX, -reach, horizontalZ))
            .func_186662_g(0.2);
        if (!loaded(sweep)) return false;
        // The levelled craft must be able to make the horizontal move without hitting anything.
        if (sweeps(hull, level, horizontalX, 0.0D, horizontalZ)) return false;
        double drop = craft.collision.clip(craft.field_70170_p, craft, level.x, level.y, level.z, -reach,
            1, level.yaw);
        // drop is the clipped downward travel, and reaching the full -reach means no ground is in
        // range. The wheels, swept 0.002 below the landed spot, must then touch something, so the
        // craft rests on its gear.
        if (drop <= -reach + 1.0E-6D || !sweeps(wheels.entrySet(), level, 0.0D, drop - 0.002D, 0.0D)) return false;
        int steps = Math.max(1, (int) Math.ceil(Math.toRadians(Math.abs(from.pitch) + Math.abs(from.bank))
            * radius / 0.12D));
        // The levelling rotation is checked at the same 0.12-per-step spacing that move uses.
        for (int i = 1; i <= steps; i++) {
            if (sweeps(from.interpolate(level, (float) i / steps), 0.0D, 0.0D, 0.0D)) return false;
        }
        // Commits the levelled pose lowered by drop.
        craft.applyFlightPose(new VehiclePose(level.x, level.y + drop, level.z, level.yaw, 0, 0, level.facing));
        return true;
    }

    /** Whether the area lies inside the world border and all of its chunks are loaded. */
    private boolean loaded(AxisAlignedBB sweep) {
        // Only the two extreme corners of the area are tested against the border.
        if (!craft.field_70170_p.func_175723_af().func_177746_a(new BlockPos(sweep.field_72340_a, sweep.field_72338_b, sweep.field_72339_c))
            || !craft.field_70170_p.func_175723_af().func_177746_a(new BlockPos(sweep.field_72336_d, sweep.field_72337_e, sweep.field_72334_f))) {
            return false;
        }
        for (int chunkX = MathHelper.func_76128_c(sweep.field_72340_a) >> 4; chunkX <= MathHelper.func_76128_c(sweep.field_72336_d) >> 4; chunkX++) {
            for (int chunkZ = MathHelper.func_76128_c(sweep.field_72339_c) >> 4; chunkZ <= MathHelper.func_76128_c(sweep.field_72334_f) >> 4; chunkZ++) {
                // One block per chunk at y 64 stands for the whole chunk.
                if (!craft.field_70170_p.func_175668_a(new BlockPos(chunkX * 16, 64, chunkZ * 16), false)) return false;
            }
        }
        return true;
    }

    /** Highest Y the craft can reach at this attitude before its bounds meet the world height limit. */
    double ceiling(float yaw, float pitch, float bank) {
        prepare();
        // The overworld gets a fixed limit of 10000.
        if (craft.field_70170_p.field_73011_w.getDimension() == 0) return 10_000.0D;
        // Subtracts from the world height how far the bounds top rises above the current y, less
        // one block. For example, height 128 with a top 4.5 above y gives 122.5.
        return craft.field_70170_p.func_72940_L() - (bounds(new VehiclePose(craft.field_70165_t, craft.field_70163_u,
            craft.field_70161_v, yaw, pitch, bank, craft.structure.facing)).field_72337_e - craft.field_70163_u) - 1.0D;
    }

    static OrientedBounds oriented(AxisAlignedBB body, RigidTransform pose) {
        return new OrientedBounds(body.field_72340_a, body.field_72338_b, body.field_72339_c,
            body.field_72336_d, body.field_72337_e, body.field_72334_f, pose);
    }

    /**
     * Returns the axis-aligned box enclosing the body's box after the transform, taken from the
     * oriented bounds' extremes.
     */
    static AxisAlignedBB bounds(AxisAlignedBB body, RigidTransform pose) {
        OrientedBounds oriented = oriented(body, pose);
        return new AxisAlignedBB(oriented.minX, oriented.minY, oriented.minZ,
            oriented.maxX, oriented.maxY, oriented.maxZ);
    }

    /**
     * UNLOADED is also returned when a move reaches the dimension ceiling.
     */
    enum Result { MOVED, OBSTRUCTED, UNLOADED }
}
