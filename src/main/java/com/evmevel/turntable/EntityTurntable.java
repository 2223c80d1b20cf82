/*
 * Turns a captured snapshot of blocks and entities about a pivot. install converts the snapshot
 * into collision boxes and extents measured from its origin, transformed rotates them into world
 * space, and collisionBoxes caches the rotated boxes for each angle. On the server, each tick
 * reads the owning controller and advances the angle through moveAngle, which refuses a step when
 * a swept collision test meets an obstacle; carry then moves standing entities before ANGLE and
 * RATE are published. On the client, each tick extrapolates the angle from RATE, requests the
 * snapshot piece by piece until receive has reassembled it, and installs the decoded result once
 * it is ready. NBT and spawn data keep the controller link and the angle, and a stored snapshot
 * that cannot be read is kept unchanged.
 */
package com.evmevel.turntable;

import com.evmevel.EvmeVel;
import com.evmevel.network.MessageTurntableCarry;
import com.evmevel.network.MessageTurntableSnapshot;
import com.evmevel.network.PacketHandler;
import com.evmevel.network.SnapshotReader;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleWorld;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;

/** Server- and client-side carrier for one rotational structure snapshot. */
public final class EntityTurntable extends Entity implements IEntityAdditionalSpawnData {
    /**
     * ANGLE holds the server's angle in degrees. RATE holds the degrees per tick that a client
     * adds while ANGLE stays unchanged.
     */
    private static final DataParameter<Float> ANGLE = EntityDataManager.<Float> func_187226_a(
            EntityTurntable.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> RATE = EntityDataManager.<Float> func_187226_a(
            EntityTurntable.class, DataSerializers.field_187193_c);

    /**
     * owner() only accepts a controller tile at this position whose key equals controllerKey.
     */
    public BlockPos controller = BlockPos.field_177992_a;
    public UUID controllerKey;
    public UUID actor;
    public TurntableSnapshot snapshot;
    public VehicleWorld view;
    /**
     * Copy of a stored snapshot that failed to read. It is written back unchanged so its data
     * survives, and install clears it.
     */
    private NBTTagCompound unavailable;
    /**
     * angle is the current rotation and previous is its value at the start of the tick.
     * angle(partial) interpolates between the two.
     */
    private double angle;
    private double previous;
    /**
     * Last ANGLE value the client saw, used to tell a fresh server update from a repeated one.
     */
    private float observedAngle;
    private int carriedVehicles;
    private List<AxisAlignedBB> localBoxes = Collections.emptyList();
    private List<AxisAlignedBB> worldBoxes = Collections.emptyList();
    /**
     * Angle at which worldBoxes were computed. NaN never equals any angle, so assigning NaN forces
     * a recompute.
     */
    private double boxesAt = Double.NaN;
    /**
     * Extent of the blocks and stored entities relative to the snapshot origin, with a unit box as
     * the fallback.
     */
    private AxisAlignedBB localExtent = new AxisAlignedBB(0, 0, 0, 1, 1, 1);
    /**
     * Union of the layout cells in world coordinates. It is never rotated, so the platform itself
     * stays inside the bounds.
     */
    private AxisAlignedBB surfaceExtent;
    /**
     * Encoded snapshot, built lazily by wire() and dropped by install.
     */
    private byte[] wire;
    private byte[] incoming;
    private Future<NBTTagCompound> decoded;
    /**
     * Bytes reassembled so far. It is sent with each request as the offset to resume from.
     */
    private int received;
    private int nextRequest;
    /**
     * Last tick on which each player asked for the snapshot, keyed by the player's UUID.
     */
    private final Map<UUID, Integer> requestTicks = new HashMap<>();

    /** At most one request per player per tick; stale entries are pruned once more than 256 players are tracked. */
    public boolean allowSnapshotRequest(EntityPlayerMP player) {
        // put records the current tick and returns the previous one, so the check below compares
        // against the earlier request.
        Integer tick = requestTicks.put(player.func_110124_au(), this.field_70173_aa);
        // Pruning runs only once more than 256 players are tracked, and drops those whose last
        // request is over 200 ticks old. For example, at tick 1000 an entry from tick 750 is
        // removed and one from tick 850 is kept.
        if (requestTicks.size() > 256) {
            requestTicks.entrySet().removeIf(entry -> this.field_70173_aa - entry.getValue() > 200);
        }
        // A second request in the same tick finds the stored tick equal to the current one and is
        // refused.
        return tick == null || tick < this.field_70173_aa;
    }

    public EntityTurntable(World world) {
        super(world);
        // The small initial size is replaced by updateBounds once a position or snapshot is known.
        func_70105_a(0.1f, 0.1f);
        func_189654_d(true);
        field_70156_m = false;
    }

    @Override
    protected void func_70088_a() {
        field_70180_af.func_187214_a(ANGLE, 0f);
        field_70180_af.func_187214_a(RATE, 0f);
    }

    public void install(TurntableSnapshot value) {
        snapshot = value;
        // A new snapshot supersedes retained unreadable data and any cached or partially received
        // bytes.
        unavailable = null;
        wire = null;
        incoming = null;
        surfaceExtent = null;
        // Cells are used as given, in world coordinates. That is why surfaceExtent is later
        // unioned without rotation.
        for (BlockPos cell : value.layout.cells) {
            AxisAlignedBB box = new AxisAlignedBB(cell);
            surfaceExtent = surfaceExtent == null ? box : surfaceExtent.func_111270_a(box);
        }
        // The pivot becomes the entity position, and every rotation in transformed and carry is
        // taken about it.
        func_70107_b(value.layout.pivot.field_72450_a, value.layout.pivot.field_72448_b, value.layout.pivot.field_72449_c);
        view = new VehicleWorld(field_70170_p, value.blocks);
        view.origin = value.origin;
        // An IllegalArgumentException from VehicleCollision is treated as having no block
        // collision boxes.
        try {
            localBoxes = new VehicleCollision(view).boxes;
        } catch (IllegalArgumentException empty) {
            localBoxes = Collections.emptyList();
        }
        List<AxisAlignedBB> all = new ArrayList<>(localBoxes);
        // The extent starts from the block bounds only when the snapshot has cells; otherwise the
        // first entity box seeds it.
        AxisAlignedBB extent = value.blocks.cells.isEmpty() ? null : value.blocks.bounds;
        for (TurntableSnapshot.FrozenEntity frozen : value.entities) {
            // Entities are rebuilt inside the snapshot view. One that cannot be created is
            // skipped, adding neither extent nor collision.
            Entity copy = EntityList.func_75615_a(frozen.data(), view);
            if (copy == null)
                continue;
            // Subtracting the origin puts the entity box in the same origin-relative frame as
            // localBoxes.
            AxisAlignedBB box = copy.func_174813_aQ().func_72317_d(
                    -value.origin.func_177958_n(), -value.origin.func_177956_o(), -value.origin.func_177952_p());
            extent = extent == null ? box : extent.func_111270_a(box);
            // Every rebuilt entity widens the extent, but only those reporting themselves
            // collidable add a collision box.
            if (copy.func_70067_L())
                all.add(box);
        }
        localBoxes = Collections.unmodifiableList(all);
        localExtent = extent == null ? new AxisAlignedBB(0, 0, 0, 1, 1, 1) : extent;
        // localBoxes has changed, so the cached world boxes must be rebuilt even at the same
        // angle.
        boxesAt = Double.NaN;
        updateBounds();
    }

    public TileEntityTurntableController owner() {
        // Checking first that the position is loaded means the lookup never reaches into an
        // unloaded chunk.
        if (!field_70170_p.func_175667_e(controller))
            return null;
        TileEntity tile = field_70170_p.func_175625_s(controller);
        // The key comparison keeps the turntable from adopting a different controller placed at
        // the same position.
        return tile instanceof TileEntityTurntableController
                && ((TileEntityTurntableController) tile).key.equals(controllerKey)
                        ? (TileEntityTurntableController) tile : null;
    }

    public double angle(float partial) {
        // Takes the shortest way around the circle. With previous 350 and angle 10, (10 - 350 +
        // 540) % 360 - 180 = 20, so the interpolation moves forward 20 degrees instead of back
        // 340. The +540 keeps the operand positive for wrapped angles.
        double delta = (angle - previous + 540) % 360 - 180;
        return TurntableGeometry.wrap(previous + delta * partial);
    }

    public double angle() {
        return angle;
    }

    /** Publishes the current angle with a zero rate before a transfer. */
    public void pauseForTransfer() {
        // A zero rate stops clients from extrapolating during the transfer.
        field_70180_af.func_187227_b(ANGLE, (float) angle);
        field_70180_af.func_187227_b(RATE, 0f);
    }

    /** Sets the angle directly, without collision checks, and syncs it to clients. */
    public void setAngle(double value) {
        // previous is set as well, so interpolation jumps straight to the new angle.
        angle = previous = TurntableGeometry.wrap(value);
        field_70180_af.func_187227_b(ANGLE, (float) angle);
        boxesAt = Double.NaN;
        updateBounds();
    }

    /**
     * Shifts the origin-relative box so that it is measured from the pivot, lets
     * TurntableGeometry.bounds rotate it in the layout basis, then shifts the result back to world
     * coordinates.
     */
    private AxisAlignedBB transformed(AxisAlignedBB box, double angle) {
        double dx = snapshot.origin.func_177958_n() - field_70165_t;
        double dy = snapshot.origin.func_177956_o() - field_70163_u;
        double dz = snapshot.origin.func_177952_p() - field_70161_v;
        double[] bounds = TurntableGeometry.bounds(
                new double[] { box.field_72340_a + dx, box.field_72338_b + dy, box.field_72339_c + dz,
                        box.field_72336_d + dx, box.field_72337_e + dy, box.field_72334_f + dz },
                snapshot.layout.basis, angle);
        return new AxisAlignedBB(bounds[0] + field_70165_t, bounds[1] + field_70163_u, bounds[2] + field_70161_v,
                bounds[3] + field_70165_t, bounds[4] + field_70163_u, bounds[5] + field_70161_v);
    }

    /**
     * Uncached. moveAngleMeasured uses it to build boxes for a candidate angle without touching
     * worldBoxes.
     */
    private List<AxisAlignedBB> boxes(double at) {
        List<AxisAlignedBB> result = new ArrayList<>(localBoxes.size());
        for (AxisAlignedBB box : localBoxes)
            result.add(transformed(box, at));
        return result;
    }

    public List<AxisAlignedBB> collisionBoxes() {
        if (snapshot == null)
            return Collections.emptyList();
        // Rotated boxes are rebuilt only when the angle has changed since the last call, or after
        // the cache was invalidated with NaN.
        if (boxesAt != angle) {
            worldBoxes = boxes(angle);
            boxesAt = angle;
        }
        return worldBoxes;
    }

    public List<AxisAlignedBB> collisionBoxes(AxisAlignedBB query) {
        List<AxisAlignedBB> out = new ArrayList<>();
        if (snapshot == null)
            return out;
        Vec3d pivot = new Vec3d(field_70165_t, field_70163_u, field_70161_v);
        // The rotated bounding box is a cheap coarse test; only boxes that pass it go to the finer
        // TurntableCollision.boxes with the query.
        for (AxisAlignedBB box : localBoxes) {
            if (transformed(box, angle).func_72326_a(query))
                out.addAll(TurntableCollision.boxes(box.func_186670_a(snapshot.origin), pivot,
                        snapshot.layout.basis, angle, query));
        }
        return out;
    }

    private boolean sweepIntersects(int index, AxisAlignedBB obstacle, double delta) {
        // One sample per degree, rounded up, with both end angles included. Between samples the
        // arc bulges out from the chord by at most r(1 - cos(step/2)), where r is bounded by size
        // + height. For a 3 degree step of 1 degree and r = 20, that is about 0.00076, and the
        // obstacle is grown by this margin.
        int samples = Math.max(1, (int) Math.ceil(Math.abs(delta)));
        double extra = (snapshot.layout.size + snapshot.height)
                * (1 - Math.cos(Math.toRadians(Math.abs(delta) / samples / 2)));
        AxisAlignedBB query = obstacle.func_186662_g(extra).func_186664_h(0.0001);
        for (int n = 0; n <= samples; ++n) {
            if (TurntableCollision.intersects(localBoxes.get(index).func_186670_a(snapshot.origin),
                    new Vec3d(field_70165_t, field_70163_u, field_70161_v), snapshot.layout.basis,
                    angle + delta * n / samples, query))
                return true;
        }
        return false;
    }

    private void updateBounds() {
        // Without a snapshot, a 64-block cube around the entity stands in for the real extent.
        if (snapshot == null) {
            func_174826_a(new AxisAlignedBB(field_70165_t - 32, field_70163_u - 32, field_70161_v - 32,
                    field_70165_t + 32, field_70163_u + 32, field_70161_v + 32));
            return;
        }
        AxisAlignedBB bounds = transformed(localExtent, angle);
        if (surfaceExtent != null)
            bounds = bounds.func_111270_a(surfaceExtent);
        // Adds the rotated content extent, the fixed platform cells and a 2-block margin.
        func_174826_a(bounds.func_186662_g(2));
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // The entity never moves by physics; only the angle changes.
        field_70179_y = field_70181_x = field_70159_w = 0;
        // Resetting previous at tick start makes angle(partial) interpolate over just this tick's
        // change.
        previous = angle;
        if (field_70170_p.field_72995_K) {
            // Decoding finishes off the tick. Success or failure clears decoded, and the next
            // request is delayed 20 ticks.
            if (decoded != null && decoded.isDone()) {
                try {
                    install(TurntableSnapshot.read(decoded.get()));
                } catch (Exception invalid) {
                    EvmeVel.logger.warn("Invalid turntable snapshot", invalid);
                } finally {
                    decoded = null;
                    nextRequest = field_70173_aa + 20;
                }
            }
            float authoritative = field_70180_af.func_187225_a(ANGLE);
            // While ANGLE is unchanged and RATE is nonzero, the client advances locally by RATE.
            // Any new ANGLE snaps the client to the server value.
            if (authoritative == observedAngle && field_70180_af.func_187225_a(RATE) != 0f)
                angle = TurntableGeometry.wrap(angle + field_70180_af.func_187225_a(RATE));
            else {
                observedAngle = authoritative;
                angle = authoritative;
            }
            // Re-requests only when nothing is installed or decoding. It passes received so the
            // server can continue from the bytes already held.
            if (snapshot == null && decoded == null && this.field_70173_aa >= nextRequest) {
                nextRequest = this.field_70173_aa + 20;
                PacketHandler.INSTANCE.sendToServer(
                        MessageTurntableSnapshot.request(func_145782_y(), received));
            }
            updateBounds();
            return;
        }
        // With no snapshot, or a transfer in progress, rotation stays stopped. The status is
        // reported only when no transaction is queued for this entity.
        if (snapshot == null || TurntableTransfer.pending(this)) {
            field_70180_af.func_187227_b(RATE, 0f);
            TileEntityTurntableController controller = owner();
            if (controller != null
                    && !TurntableTransactions
                            .queued((WorldServer) field_70170_p, func_110124_au()))
                controller.status(snapshot == null
                        ? "Captured component unavailable; saved contents retained"
                        : "Transfer waiting for recovery; contents retained");
            return;
        }
        TileEntityTurntableController controller = owner();
        if (controller == null) {
            field_70180_af.func_187227_b(RATE, 0f);
            // Every 20 ticks, and only when the controller position is loaded,
            // TurntableEvents.restoreAfterTick is handed this orphaned turntable.
            if (field_70170_p.func_175667_e(this.controller) && this.field_70173_aa % 20 == 0)
                TurntableEvents.restoreAfterTick(this);
            return;
        }
        // A controller whose captureId names a different turntable does not drive this one.
        if (!func_110124_au().equals(controller.captureId)) {
            field_70180_af.func_187227_b(RATE, 0f);
            return;
        }
        boolean running = controller.running();
        // Clockwise gives a positive rate, anticlockwise a negative one.
        double rate = running ? (controller.clockwise ? 1 : -1) * TurntableGeometry.degreesPerTick(controller.rpm) : 0;
        if (rate != 0) {
            if (moveAngle(rate))
                controller.status("Rotating; " + snapshot.blocks.cells.size() + " blocks, "
                        + snapshot.entities.size() + " stored entities, "
                        + carriedVehicles + " vehicles carried");
            else
                rate = 0;
        } else if (controller.enabled && !controller.message.startsWith("Rotation blocked")
                && !controller.message.startsWith("Rotation waiting")) {
            controller.status(controller.legacyCapture()
                    ? "Old back-face capture: use Restore to return the preserved contents before scanning again"
                    : "Paused; use Angle or Restore");
        }
        field_70180_af.func_187227_b(ANGLE, (float) angle);
        field_70180_af.func_187227_b(RATE, (float) rate);
        updateBounds();
    }

    public void turnTo(double target) {
        // Checks run in this order, and each failure throws with a message meant for the player.
        if (!Double.isFinite(target) || target < 0 || target > 360)
            throw new IllegalArgumentException("Angle must be between 0 and 360 degrees");
        TileEntityTurntableController controller = owner();
        if (controller == null || snapshot == null || TurntableTransfer.pending(this))
            throw new IllegalArgumentException("Load the complete captured turntable first");
        if (controller.running())
            throw new IllegalArgumentException("Pause rotation with redstone before setting an angle");
        if (!controller.enabled)
            throw new IllegalArgumentException(
                    "Restore the captured contents before changing a damaged platform angle");
        if (controller.legacyCapture())
            throw new IllegalArgumentException(
                    "Restore the old back-face capture before setting an angle");
        // Shortest signed turn toward the target. From angle 300 to target 90: (90 - 300 + 540) %
        // 360 - 180 = 150. An exact half turn, such as 0 to 180, gives -180.
        double delta = (target - angle + 540) % 360 - 180;
        // Turns under 1e-7 degrees are skipped. A blocked turn rethrows the status message that
        // moveAngleMeasured set.
        if (Math.abs(delta) > 1.0e-7 && !moveAngle(delta))
            throw new IllegalArgumentException(controller.message);
        // previous equals angle, so clients snap to the new angle rather than animating the whole
        // turn.
        previous = angle;
        field_70180_af.func_187227_b(ANGLE, (float) angle);
        field_70180_af.func_187227_b(RATE, 0f);
        updateBounds();
    }

    private boolean moveAngle(double delta) {
        // Wraps the move in TurntablePerformance timing; the result passes through unchanged.
        long profile = TurntablePerformance.start();
        try {
            return moveAngleMeasured(delta);
        } finally {
            TurntablePerformance.end("server.move-angle", profile);
        }
    }

    private boolean moveAngleMeasured(double delta) {
        TileEntityTurntableController controller = owner();
        if (controller == null || snapshot == null)
            return false;
        double next = TurntableGeometry.wrap(angle + delta);
        // before and after are both built from localBoxes, so their indexes line up with the local
        // boxes in the loop below.
        List<AxisAlignedBB> before = collisionBoxes();
        List<AxisAlignedBB> after = boxes(next);
        AxisAlignedBB swept = func_174813_aQ().func_111270_a(transformed(localExtent, next));
        // The coarse sweep samples every 5 degrees, so a 12 degree step adds the extent at 4 and 8
        // degrees between the start and end boxes.
        int samples = Math.max(1, (int) Math.ceil(Math.abs(delta) / 5));
        for (int n = 1; n < samples; ++n)
            swept = swept.func_111270_a(transformed(localExtent, angle + delta * n / samples));
        // If any part of the swept volume is not loaded, the step is refused instead of testing
        // against missing terrain.
        if (!field_70170_p.func_175706_a(new BlockPos(swept.field_72340_a, swept.field_72338_b, swept.field_72339_c),
                new BlockPos(swept.field_72336_d, swept.field_72337_e, swept.field_72334_f), false)) {
            controller.status("Rotation waiting for surrounding chunks to load");
            return false;
        }
        long obstacleProfile = TurntablePerformance.start();
        // A single world query over the whole sweep supplies the obstacles for every box.
        List<AxisAlignedBB> obstacles = field_70170_p.func_184144_a(this, swept);
        TurntablePerformance.end("server.obstacle-query", obstacleProfile);
        long collisionProfile = TurntablePerformance.start();
        try {
        for (int i = 0; i < after.size(); ++i) {
            AxisAlignedBB sweep = before.get(i).func_111270_a(after.get(i));
            for (int n = 1; n < samples; ++n)
                sweep = sweep.func_111270_a(transformed(localBoxes.get(i), angle + delta * n / samples));
            // Margin for the arc between samples, as in sweepIntersects. It is applied only on
            // axes where the normal is zero, which are the axes of the rotation plane.
            double extra = (snapshot.layout.size + snapshot.height)
                    * (1 - Math.cos(Math.toRadians(Math.abs(delta) / samples / 2)));
            sweep = sweep.func_72314_b(snapshot.layout.normal.func_82601_c() == 0 ? extra : 0,
                    snapshot.layout.normal.func_96559_d() == 0 ? extra : 0,
                    snapshot.layout.normal.func_82599_e() == 0 ? extra : 0).func_186664_h(0.0001);
            for (AxisAlignedBB obstacle : obstacles) {
                // The union box is a coarse filter; sweepIntersects confirms a real hit before the
                // step is refused.
                if (!obstacle.func_72326_a(sweep) || !sweepIntersects(i, obstacle, delta))
                    continue;
                BlockPos at = new BlockPos(obstacle.field_72340_a, obstacle.field_72338_b,
                        obstacle.field_72339_c);
                controller.status("Rotation blocked at " + at.func_177958_n() + ", "
                        + at.func_177956_o() + ", " + at.func_177952_p()
                        + "; clear the moving contents");
                return false;
            }
        }
        } finally {
            TurntablePerformance.end("server.swept-collision", collisionProfile);
        }
        long carryProfile = TurntablePerformance.start();
        // Riders are moved before the angle advances, while collisionBoxes still describes the old
        // angle, against which their support is tested.
        carry(delta);
        TurntablePerformance.end("server.carry", carryProfile);
        angle = next;
        // The boxes already built for the new angle are reused as the cache.
        worldBoxes = after;
        boxesAt = angle;
        return true;
    }

    private void carry(double delta) {
        carriedVehicles = 0;
        for (Entity rider : field_70170_p.func_72839_b(this,
                func_174813_aQ().func_186662_g(1))) {
            // Other turntables, dead or riding entities and flying players are never carried.
            if (rider instanceof EntityTurntable || rider.field_70128_L || rider.func_184218_aH()
                    || rider instanceof EntityPlayer && ((EntityPlayer) rider).field_71075_bZ.field_75100_b)
                continue;
            AxisAlignedBB body = rider.func_174813_aQ();
            boolean supported = false;
            // A rider counts as supported when its bottom is within 0.12 of a box top and it
            // overlaps that box horizontally by more than 0.001.
            for (AxisAlignedBB box : collisionBoxes(body.func_72314_b(0.001, 0.13, 0.001))) {
                if (Math.abs(body.field_72338_b - box.field_72337_e) < 0.12
                        && body.field_72336_d > box.field_72340_a + 0.001
                        && body.field_72340_a < box.field_72336_d - 0.001
                        && body.field_72334_f > box.field_72339_c + 0.001
                        && body.field_72339_c < box.field_72334_f - 0.001) {
                    supported = true;
                    break;
                }
            }
            // For an upward-facing layout, a rider level with the pivot may also be supported by
            // the disc itself, tested at the centre of its feet.
            if (!supported && snapshot.layout.normal == EnumFacing.UP && Math.abs(
                    body.field_72338_b - snapshot.layout.pivot.field_72448_b) < 0.12)
                supported = snapshot.layout.onDisc(
                        (body.field_72340_a + body.field_72336_d) / 2,
                        body.field_72338_b, (body.field_72339_c + body.field_72334_f) / 2);
            if (!supported)
                continue;
            double referenceX = rider.field_70165_t;
            double referenceY = rider.field_70163_u;
            double referenceZ = rider.field_70161_v;
            if (rider instanceof EntityGroundVehicle) {
                // Ground vehicles are carried only about a vertical axis. Their reference point is
                // offset by half the maxX and maxZ of the structure bounds.
                if (snapshot.layout.normal.func_176740_k() != EnumFacing.Axis.Y)
                    continue;
                EntityGroundVehicle craft = (EntityGroundVehicle) rider;
                ++carriedVehicles;
                referenceX += craft.structure.bounds.field_72336_d / 2;
                referenceZ += craft.structure.bounds.field_72334_f / 2;
            }
            // The displacement is how far the rotation by delta about the pivot moves the
            // reference point.
            double[] p = TurntableGeometry.rotate(referenceX - field_70165_t,
                    referenceY - field_70163_u, referenceZ - field_70161_v, snapshot.layout.basis, delta);
            double dx = field_70165_t + p[0] - referenceX;
            double dy = field_70163_u + p[1] - referenceY;
            double dz = field_70161_v + p[2] - referenceZ;
            List<AxisAlignedBB> obstacles = TurntableEvents.foreignObstacles(field_70170_p,
                    this, rider, body.func_111270_a(body.func_72317_d(dx, dy, dz)).func_186662_g(0.001));
            // Clipping against foreign obstacles in the order Y, then X, then Z, each on the box
            // already moved, keeps the rider from being pushed into walls.
            for (AxisAlignedBB box : obstacles)
                dy = box.func_72323_b(body, dy);
            AxisAlignedBB moved = body.func_72317_d(0, dy, 0);
            for (AxisAlignedBB box : obstacles)
                dx = box.func_72316_a(moved, dx);
            moved = moved.func_72317_d(dx, 0, 0);
            for (AxisAlignedBB box : obstacles)
                dz = box.func_72322_c(moved, dz);
            // Yaw turns with the platform only when the normal is vertical, and the sign follows
            // UP or DOWN.
            float yaw = (float) (delta * snapshot.layout.normal.func_96559_d());
            // Players are moved on the server and also sent the displacement and yaw, so the
            // client applies the same carry.
            if (rider instanceof EntityPlayerMP) {
                rider.func_70107_b(rider.field_70165_t + dx, rider.field_70163_u + dy,
                        rider.field_70161_v + dz);
                rider.field_70177_z += yaw;
                PacketHandler.INSTANCE.sendTo(new MessageTurntableCarry(field_70170_p.field_73011_w.getDimension(),
                        this.func_145782_y(), dx, dy, dz, yaw), (EntityPlayerMP) rider);
            } else {
                rider.field_70177_z += yaw;
                rider.func_70634_a(rider.field_70165_t + dx, rider.field_70163_u + dy,
                        rider.field_70161_v + dz);
            }
            // Carried riders are marked on ground with no fall distance, so the motion causes no
            // fall damage.
            rider.field_70143_R = 0;
            rider.field_70122_E = true;
        }
    }

    @Override
    public boolean func_184230_a(EntityPlayer player, EnumHand hand) {
        return false;
    }

    @Override
    public boolean func_70067_L() {
        return false;
    }

    @Override
    public boolean func_70104_M() {
        return false;
    }

    @Override
    public AxisAlignedBB func_70046_E() {
        return null;
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        return false;
    }

    @Override
    public void func_181015_d(BlockPos pos) {
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        // The controller position is stored as a packed long.
        tag.func_74772_a("Controller", controller.func_177986_g());
        if (controllerKey != null)
            tag.func_186854_a("ControllerKey", controllerKey);
        if (actor != null)
            tag.func_186854_a("Actor", actor);
        tag.func_74780_a("Angle", angle);
        // An unreadable snapshot is written back as its retained copy, so saving never drops it.
        if (snapshot != null)
            tag.func_74782_a("Snapshot", snapshot.write());
        else if (unavailable != null)
            tag.func_74782_a("Snapshot", unavailable.func_74737_b());
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        controller = BlockPos.func_177969_a(tag.func_74763_f("Controller"));
        controllerKey = tag.func_186855_b("ControllerKey") ? tag.func_186857_a("ControllerKey") : null;
        actor = tag.func_186855_b("Actor") ? tag.func_186857_a("Actor") : null;
        // A missing or non-finite stored angle loads as 0.
        angle = previous = Double.isFinite(tag.func_74769_h("Angle"))
                ? TurntableGeometry.wrap(tag.func_74769_h("Angle")) : 0;
        // NBT type 10 is a compound tag.
        if (tag.func_150297_b("Snapshot", 10)) {
            NBTTagCompound original = tag.func_74775_l("Snapshot").func_74737_b();
            try {
                install(TurntableSnapshot.read(original));
            } catch (RuntimeException | LinkageError missing) {
                snapshot = null;
                view = null;
                wire = null;
                incoming = null;
                localBoxes = worldBoxes = Collections.emptyList();
                surfaceExtent = null;
                unavailable = original;
                EvmeVel.logger.warn("Turntable snapshot retained pending unavailable components", missing);
            }
        }
        // Publishes the loaded angle so clients start from it.
        field_70180_af.func_187227_b(ANGLE, (float) angle);
    }

    public byte[] wire() throws IOException {
        // Encoding happens once per installed snapshot, and the result is reused for every
        // request.
        if (wire == null && snapshot != null)
            wire = snapshot.encode();
        return wire;
    }

    public void receive(int total, int offset, byte[] part) throws IOException {
        // Rejects a total outside 1 to 8388608 bytes, an empty part, a part beyond the total, and
        // any part that is not the next expected offset.
        if (total < 1 || total > 8388608 || offset != received || part.length < 1
                || offset + part.length > total)
            return;
        if (incoming == null) {
            // A transfer can only begin at offset 0, which allocates the buffer for its total.
            if (offset != 0)
                return;
            incoming = new byte[total];
        }
        if (incoming.length != total)
            return;
        System.arraycopy(part, 0, incoming, offset, part.length);
        received += part.length;
        // Making the next request due immediately pulls the following piece on the next tick.
        nextRequest = field_70173_aa;
        if (received == total) {
            try {
                decoded = SnapshotReader.read(incoming, 8 * 1048576);
            } finally {
                incoming = null;
                received = 0;
                nextRequest = field_70173_aa + 20;
            }
        }
    }

    @Override
    public void writeSpawnData(ByteBuf buffer) {
        // Sent in this order: controller, controller key bits, angle. A null key is sent as zero
        // bits.
        buffer.writeLong(controller.func_177986_g());
        buffer.writeLong(controllerKey == null ? 0 : controllerKey.getMostSignificantBits());
        buffer.writeLong(controllerKey == null ? 0 : controllerKey.getLeastSignificantBits());
        buffer.writeDouble(angle);
    }

    @Override
    public void readSpawnData(ByteBuf buffer) {
        controller = BlockPos.func_177969_a(buffer.readLong());
        // The key is always non-null on the client, even when the server had none.
        controllerKey = new UUID(buffer.readLong(), buffer.readLong());
        angle = previous = buffer.readDouble();
        // No snapshot has arrived yet, so this sets the 64-block placeholder bounds.
        updateBounds();
    }
}
