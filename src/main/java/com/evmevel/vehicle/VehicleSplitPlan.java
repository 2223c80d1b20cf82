/*
 * Plans the split of one ground vehicle into a retained half and a detached half by building and
 * checking the saved compounds for both before they are used. The constructor rebuilds each half's
 * structure from the live structure and a fresh scan. When a coupler release is involved, it
 * repartitions coupler receipts under new generation UUIDs. It checks that the halves cover every
 * block once and that riders stay with the retained half, then builds both compounds through
 * entity(). entity() loads each compound into a throwaway vehicle and compares its block corners
 * with the live craft, aligning the copy when it moved. validate() rechecks the player, the
 * stopped craft, key saved tags and per-block permissions, and runs at the end of construction.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.physics.RigidTransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;

public final class VehicleSplitPlan {
    final EntityGroundVehicle craft;
    /**
     * Saved compound of the craft at plan time; validate compares selected tags of it against a
     * fresh save to detect any change made while the plan was prepared.
     */
    final NBTTagCompound before;
    /**
     * Compound for the retained vehicle, built on a copy of before so it keeps the craft's UUID
     * and saved tags that entity() does not overwrite.
     */
    final NBTTagCompound first;
    /**
     * Compound for the detached vehicle, built on a default compound from a throwaway vehicle and
     * carrying that vehicle's fresh UUID.
     */
    final NBTTagCompound second;
    final VehicleStructure retained;
    final VehicleStructure detached;
    final BlockPos primary;
    /**
     * Adding a half's local cell position to its origin gives that cell's position in the original
     * craft's structure frame.
     */
    final BlockPos retainedOrigin;
    final BlockPos detachedOrigin;
    /**
     * Both generations stay null unless the split runs as a receipt transaction.
     */
    private final java.util.UUID retainedGeneration;
    private final java.util.UUID detachedGeneration;
    /**
     * UUID of the authorizing player; validate rejects any other player.
     */
    final java.util.UUID actor;
    /**
     * Null when the split comes from removing a block; otherwise it selects the contact-based
     * alignSplit overload.
     */
    private final VehicleArmCouplerReleaseContact capturedContact;

    VehicleSplitPlan(EntityGroundVehicle craft, EntityPlayerMP player, BlockPos remove,
                     VehicleStructure map, VehicleScan s0, VehicleScan s1) throws Exception {
        this(craft, player, remove, map, s0, s1, null);
    }

    VehicleSplitPlan(EntityGroundVehicle craft, EntityPlayerMP player, BlockPos remove,
                     VehicleStructure map, VehicleScan s0, VehicleScan s1,
                     VehicleArmCouplerReleaseContact capturedContact) throws Exception {
        this.capturedContact = capturedContact;
        if (capturedContact != null) {
            // A captured contact is only accepted for the same craft it was recorded on.
            VehicleCouplingPlan.require(capturedContact.owner.equals(craft.func_110124_au()),
                    "Captured release owner changed");
        }
        this.craft = craft;
        actor = player.func_110124_au();
        primary = remove;
        before = craft.func_189511_e(new NBTTagCompound());
        retainedOrigin = s0.origin;
        detachedOrigin = s1.origin;
        // Native release is only considered without a captured contact; when it is used, its
        // source structure replaces map for every later step, including the block-count check.
        VehicleArmCouplerNativeRelease nativeRelease = capturedContact == null
                && VehicleArmCouplerNativeRelease.required(craft)
                ? new VehicleArmCouplerNativeRelease(craft, map, remove) : null;
        if (nativeRelease != null) {
            map = nativeRelease.source;
        }
        VehicleStructure retained = preserve(map, s0);
        VehicleStructure detached = preserve(map, s1);
        // The throwaway vehicle only supplies a default compound and a fresh UUID for the detached
        // half; the finally block disposes of it even if saving fails.
        EntityGroundVehicle clean = new EntityGroundVehicle(craft.field_70170_p);
        NBTTagCompound blank;
        java.util.UUID detachedId;
        try {
            blank = clean.func_189511_e(new NBTTagCompound());
            detachedId = clean.func_110124_au();
        } finally {
            clean.func_70106_y();
        }
        // && binds tighter than ||, so this is true for a captured contact while the coupler
        // runtime is active, or whenever a native release exists.
        boolean receiptTransaction = capturedContact != null && VehicleArmCouplers.runtime()
                || nativeRelease != null;
        if (receiptTransaction) {
            // Receipts are only repartitioned from the assembly reference pose, which is required
            // here as an empty body list in the current general pose.
            VehicleCouplingPlan.require(craft.couplerScopeReady() && craft.generalPoseReady()
                            && craft.currentGeneralPose().bodies.isEmpty(),
                    "Align the sections and return connected arms to their assembly reference pose before "
                            + "releasing this connection");
            VehicleArmCouplers.Snapshot prior = nativeRelease == null
                    ? VehicleArmCouplers.observe(craft) : nativeRelease.prior;
            Set<VehicleArmCouplers.Address> released = nativeRelease == null
                    ? new HashSet<>(Arrays.asList(capturedContact.first, capturedContact.second))
                    : nativeRelease.released;
            // Each half gets its own new generation so that partition tags its receipts apart from
            // the other half and from the prior association.
            retainedGeneration = java.util.UUID.randomUUID();
            detachedGeneration = java.util.UUID.randomUUID();
            VehicleStructure preimage = nativeRelease == null
                    ? craft.structure : nativeRelease.preimage;
            retained = VehicleArmCouplerReceipts.partition(prior, preimage, retained,
                    s0.origin, craft.func_110124_au(), retainedGeneration, released);
            detached = VehicleArmCouplerReceipts.partition(prior, preimage, detached,
                    s1.origin, detachedId, detachedGeneration, released);
        } else {
            retainedGeneration = null;
            detachedGeneration = null;
        }
        this.retained = retained;
        this.detached = detached;
        // Cells are keyed in the original frame. Example: retained cell (1,0,0) at origin (2,0,0)
        // and detached cell (3,0,0) at origin (0,0,0) both give (3,0,0), so the second add fails
        // as an overlap.
        Set<BlockPos> ids = new HashSet<>();
        for (VehicleStructure.Cell c : retained.cells) {
            VehicleCouplingPlan.require(ids.add(c.pos.func_177971_a(s0.origin)),
                    "Retained vehicle contains duplicate cells");
        }
        for (VehicleStructure.Cell c : detached.cells) {
            VehicleCouplingPlan.require(ids.add(c.pos.func_177971_a(s1.origin)),
                    "Split vehicles overlap in saved ownership");
        }
        // preserve already requires every cell to exist in map, so with no duplicates an equal
        // count means the halves cover map exactly.
        VehicleCouplingPlan.require(ids.size() == map.cells.size(),
                "Release one connection at a time; both halves must account for every vehicle block");
        VehicleCouplingPlan.require(retained.seat.func_177971_a(s0.origin).equals(craft.structure.seat),
                "Keep the main Pilot Seat with the retained Vehicle Controller");
        // Each rider's seat, shifted into retained-local coordinates, must be a retained cell.
        for (Entity rider : craft.func_184188_bt()) {
            VehicleCouplingPlan.require(retained.at(craft.seatForPassenger(rider).func_177973_b(s0.origin)) != null,
                    "Empty the detached section's seats before releasing it");
        }
        // The retained half keeps the craft's UUID.
        first = entity(retained, s0.origin, before.func_74737_b(),
                craft.func_110124_au(), retainedGeneration);
        // The detached half inherits the craft's hover mode and records the authorizing player.
        blank.func_74757_a("HoverMode", craft.hover);
        blank.func_186854_a("CouplingActor", player.func_110124_au());
        second = entity(detached, s1.origin, blank, detachedId, detachedGeneration);
        // validate runs once here so a plan that already fails its live checks is never returned.
        validate(player);
    }

    /**
     * Rebuilds one half from the live structure: the scan supplies positions, seat, facing and
     * gear count, while block states and tile data come from the matching live cells.
     */
    private static VehicleStructure preserve(VehicleStructure source, VehicleScan scan) {
        VehicleCouplingPlan.require(scan.result != null && !scan.result.displayOnly,
                "Both halves need complete vehicle scans: " + scan.error);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (VehicleStructure.Cell c : scan.result.cells) {
            // A scanned cell must still hold the same block in the live structure at the same
            // original-frame position.
            VehicleStructure.Cell old = source.at(c.pos.func_177971_a(scan.origin));
            VehicleCouplingPlan.require(old != null && old.state.func_177230_c() == c.state.func_177230_c(),
                    "Vehicle changed during split scan");
            // Tile data is shifted by minus the origin so it is relative to the half's own frame;
            // with origin (4,0,0) it moves by (-4,0,0).
            cells.add(new VehicleStructure.Cell(c.pos, old.state,
                    old.hasTileData() ? VehicleTileData.translated(old.tileData(), BlockPos.field_177992_a.func_177973_b(scan.origin)) : null));
        }
        return VehicleControlSettings.migrate(new VehicleStructure(cells, scan.result.seat,
                scan.result.facing, scan.result.gearCount));
    }

    /**
     * Fills base with the saved state of one half and returns it after a throwaway load proves it
     * reads back and sits close to the live craft.
     */
    private NBTTagCompound entity(VehicleStructure map, BlockPos origin, NBTTagCompound base,
                                  java.util.UUID id, java.util.UUID couplerGeneration) throws Exception {
        VehicleCouplingPlan.require(map.hasDedicatedController(),
                "Both halves need a dedicated Vehicle Controller");
        // The generation is written before it is read back, so scope uses the new one; with none
        // passed, scope is whatever generation base already holds.
        if (couplerGeneration != null) {
            base.func_186854_a("CouplerAssociationGeneration", couplerGeneration);
        }
        java.util.UUID scope = EntityGroundVehicle.readCouplerGeneration(base);
        VehicleWorld splitW = new VehicleWorld(craft.field_70170_p, map,
                scope == null ? null : VehicleWorld.CouplerScope.external(id, scope));
        MovingBlockSupport.validate(map, splitW);
        map.encode();
        if (craft.hover) {
            VehicleFlight.requireThruster(map);
            VehicleCouplingPlan.require(VehicleFlight.canHover(map), "Both Hover vehicles need sufficient lift in every connected section");
        } else VehicleCouplingPlan.require(!map.activeNonWheeledGear() || map.activeSkisOnly(),
                "Both Taxi vehicles need wheels or skis");
        // The controller cell in the original frame locates the articulated body whose pose the
        // new root must inherit.
        BlockPos oldRoot = map.controller().pos.func_177971_a(origin);
        RigidTransform rootPose = craft.articulation.body(craft.articulation.bodyAt(oldRoot), 1);
        // The angle from acos of entry r[4] must be at most 3 degrees; clamping keeps rounding
        // just past ±1 from making acos return NaN. Example: r[4] = 0.999 gives about 2.56 degrees
        // and passes.
        VehicleCouplingPlan.require(Math.toDegrees(Math.acos(MathHelper.func_151237_a(rootPose.r[4], -1, 1))) <= 3,
                "Level the detached driver's segment before separating; its vehicle root must be horizontal");
        // Half of the bounds' maximum x and z is the footprint center; Pos later stores the world
        // position of that center minus the same offsets.
        double centerX = map.bounds.field_72336_d / 2, centerZ = map.bounds.field_72334_f / 2;
        Vec3d world = craft.toWorld(new Vec3d(origin.func_177958_n() + centerX, origin.func_177956_o(),
                origin.func_177952_p() + centerZ), oldRoot);
        // The new yaw adds the root body's heading, atan2(r[6], r[0]), to the craft's yaw.
        float yaw = craft.field_70177_z + (float) Math.toDegrees(Math.atan2(rootPose.r[6], rootPose.r[0]));
        base.func_186854_a("UUID", id);
        base.func_74782_a("Craft", map.write());
        base.func_74782_a("Pos", doubles(world.field_72450_a - centerX, world.field_72448_b, world.field_72449_c - centerZ));
        NBTTagList rot = new NBTTagList(); rot.func_74742_a(new NBTTagFloat(yaw)); rot.func_74742_a(new NBTTagFloat(0));
        base.func_74782_a("Rotation", rot);
        base.func_74782_a("Motion", doubles(0, 0, 0));
        base.func_74780_a("HoverTarget", world.field_72448_b);
        // Pending taxi return state and the joint pose are cleared so neither half inherits them;
        // the joint pose is refilled only from splitPose.
        base.func_74757_a("TaxiReturnPending", false);
        base.func_82580_o("TaxiReturnSeat");
        base.func_82580_o("TaxiReturnActorMost");
        base.func_82580_o("TaxiReturnActorLeast");
        base.func_82580_o("CouplerJointPose");
        // Seat keys are stored as packed positions in the original frame. They are copied into a
        // new set because keys are removed while iterating. A seat at (5,1,2) with origin (4,0,0)
        // is kept as local (1,1,2). A seat outside this half is dropped.
        NBTTagCompound seats = base.func_74775_l("OccupiedPilotSeats");
        for (String key : new HashSet<>(seats.func_150296_c())) {
            BlockPos local = BlockPos.func_177969_a(seats.func_74763_f(key)).func_177973_b(origin);
            if (map.at(local) == null) seats.func_82580_o(key);
            else seats.func_74772_a(key, local.func_177986_g());
        }
        EntityGroundVehicle check = new EntityGroundVehicle(craft.field_70170_p);
        try {
            // A fresh autopilot state from the blank check vehicle replaces whatever base carried.
            base.func_74782_a("AutopilotNavigation", check.autopilot.write());
            check.func_70020_e(base);
            VehicleCouplingPlan.require(check.structure != null, "Split vehicle snapshot cannot be loaded");
            NBTTagCompound split = check.articulation.splitPose(craft, origin);
            check.articulation.read(split);
            if (split.func_150297_b("CouplerJointPose", 10)) {
                base.func_74782_a("CouplerJointPose", split.func_74775_l("CouplerJointPose"));
            }
            boolean moves = false;
            // Compare every block corner between the original and the separated vehicle.
            for (VehicleStructure.Cell c : map.cells) {
                BlockPos old = c.pos.func_177971_a(origin);
                // The three low bits of i choose the corner, so corners 0 to 7 cover all of the
                // unit cube's offsets.
                for (int i = 0; i < 8; i++) {
                    Vec3d p = new Vec3d(c.pos).func_72441_c((i & 1) == 0 ? 0 : 1, (i & 2) == 0 ? 0 : 1, (i & 4) == 0 ? 0 : 1);
                    double delta = check.toWorld(p, c.pos).func_72436_e(craft.toWorld(p.func_178787_e(new Vec3d(origin)), old));
                    // delta is a squared distance, so each corner may move at most 0.75 blocks;
                    // any move of 1e-8 or more in squared distance counts as motion.
                    VehicleCouplingPlan.require(delta <= 0.75 * 0.75,
                            "Level the detached driver's segment before separating");
                    moves |= delta >= 1.0e-8;
                }
            }
            if (capturedContact != null) {
                moves |= capturedComponents(check, origin);
            }
            // The detached half is always aligned because its UUID differs; the retained half is
            // aligned only when some corner moved, and Pos and HoverTarget are then taken from the
            // aligned entity.
            if (moves || !id.equals(craft.func_110124_au())) {
                align(check, origin);
                base.func_74782_a("Pos", doubles(check.field_70165_t, check.field_70163_u, check.field_70161_v));
                base.func_74780_a("HoverTarget", check.field_70163_u);
            }
            // Final check that the articulation of the loaded copy is loaded at its resulting
            // position and yaw.
            VehicleCouplingPlan.require(check.articulation.loaded(check.field_70165_t, check.field_70163_u,
                            check.field_70161_v, 0, 0, 0, check.field_70177_z),
                    "Load both complete vehicles before releasing the coupler");
        } finally {
            check.func_70106_y();
        }
        return base;
    }

    /**
     * Checks loading and permission at the world position of every block held by an unmaterialized
     * arm payload.
     */
    private void capturedPermissions(EntityPlayerMP player) {
        int points = 0;
        for (TileEntity raw : craft.view.tiles.values()) {
            if (!(raw instanceof GearTileEntity)) continue;
            GearTileEntity arm = (GearTileEntity) raw;
            ArmPayload payload = arm.payload();
            if (payload == null || payload.materialized()) continue;
            for (VehicleStructure.Cell c : payload.blocks.cells) {
                // The count runs across all arms, so the whole captured load is limited to 32768
                // blocks.
                VehicleCouplingPlan.require(++points <= 32768,
                        "Captured split permission work exceeds bounded ownership");
                // Each block center is posed by the arm at its current progress, offset by the
                // arm's position, then mapped to the world through the craft.
                Vec3d local = payload.transform(arm, arm.progress(),
                        c.pos.func_177958_n() + 0.5, c.pos.func_177956_o() + 0.5,
                        c.pos.func_177952_p() + 0.5).func_178787_e(new Vec3d(arm.func_174877_v()));
                BlockPos world = new BlockPos(craft.toWorld(local, arm.func_174877_v()));
                VehicleCouplingPlan.require(craft.field_70170_p.func_175668_a(world, false),
                        "Load the complete captured payload before separating");
                VehicleService.permission(player, world);
            }
        }
    }

    private void align(EntityGroundVehicle entity, BlockPos origin) {
        if (capturedContact == null) {
            craft.articulation.alignSplit(entity, origin, primary);
        } else {
            craft.articulation.alignSplit(entity, origin, capturedContact);
        }
    }

    /**
     * Compares each unmaterialized arm payload in the separated copy with the arm at the same
     * original-frame position and reports whether any payload corner moved.
     */
    private boolean capturedComponents(EntityGroundVehicle separate, BlockPos origin) {
        boolean moves = false;
        for (VehicleStructure.Cell cell : separate.structure.cells) {
            TileEntity raw = separate.view.tiles.get(cell.pos);
            if (!(raw instanceof GearTileEntity)) continue;
            GearTileEntity next = (GearTileEntity) raw;
            ArmPayload payload = next.payload();
            if (payload == null || payload.materialized()) continue;
            BlockPos oldPos = cell.pos.func_177971_a(origin);
            TileEntity oldRaw = craft.view.tiles.get(oldPos);
            VehicleCouplingPlan.require(oldRaw instanceof GearTileEntity,
                    "Captured arm carrier disappeared during split");
            GearTileEntity old = (GearTileEntity) oldRaw;
            // Progress is compared by raw bits, so the two values must be bit-identical rather
            // than merely numerically equal.
            VehicleCouplingPlan.require(old.payload() != null && !old.payload().materialized()
                            && old.payload().blocks.cells.size() == payload.blocks.cells.size()
                            && Double.doubleToLongBits(old.progress()) == Double.doubleToLongBits(next.progress()),
                    "Captured arm phase or ownership changed during split");
            net.minecraft.util.math.AxisAlignedBB box = payload.blocks.bounds;
            // The eight corners of the payload bounds are posed by the old and new arms and
            // compared in world space with the same 0.75 block limit.
            for (int i = 0; i < 8; i++) {
                double x = (i & 1) == 0 ? box.field_72340_a : box.field_72336_d;
                double y = (i & 2) == 0 ? box.field_72338_b : box.field_72337_e;
                double z = (i & 4) == 0 ? box.field_72339_c : box.field_72334_f;
                Vec3d a = old.payload().transform(old, old.progress(), x, y, z)
                        .func_178787_e(new Vec3d(oldPos));
                Vec3d b = payload.transform(next, next.progress(), x, y, z)
                        .func_178787_e(new Vec3d(cell.pos));
                double delta = craft.toWorld(a, oldPos).func_72436_e(separate.toWorld(b, cell.pos));
                VehicleCouplingPlan.require(delta <= 0.75 * 0.75,
                        "Captured payload pose cannot settle safely into its separated vehicle");
                moves |= delta >= 1.0e-8;
            }
        }
        return moves;
    }

    /**
     * Builds an NBT list of doubles in argument order, as used for Pos and Motion.
     */
    static NBTTagList doubles(double... values) {
        NBTTagList list = new NBTTagList();
        for (double v : values) list.func_74742_a(new NBTTagDouble(v));
        return list;
    }

    /**
     * Rechecks everything that could have changed since planning; it throws through require on the
     * first failed condition.
     */
    void validate(EntityPlayerMP player) {
        VehicleCouplingPlan.require(player != null && player.func_110124_au().equals(actor)
                        && player.field_70170_p == craft.field_70170_p && !player.field_70128_L
                        && !player.func_175149_v() && player.field_71135_a != null
                        && player.field_71135_a.field_147371_a.func_150724_d(),
                "The player authorizing separation must remain available");
        VehicleCouplingPlan.require(!craft.field_70128_L && !craft.ownershipBlocked
                && craft.structure != null && craft.stopped(), "Stop both sections before separating");
        NBTTagCompound now = craft.func_189511_e(new NBTTagCompound());
        for (String key : new String[] {"Craft", "Pos", "Rotation", "CouplerJointPose", "OccupiedPilotSeats", "HoverMode",
                "CouplerAssociationGenerationMost", "CouplerAssociationGenerationLeast", "CouplerBodyPose"}) {
            // Objects.equals also passes when a tag is absent from both saves.
            VehicleCouplingPlan.require(Objects.equals(before.func_74781_a(key), now.func_74781_a(key)),
                    "Vehicle pose, occupants or contents changed while preparing separation; retry");
        }
        // Every block center must be in a loaded chunk and pass the player's permission check.
        for (VehicleStructure.Cell c : craft.structure.cells) {
            BlockPos world = new BlockPos(craft.toWorld(new Vec3d(c.pos).func_72441_c(0.5, 0.5, 0.5), c.pos));
            VehicleCouplingPlan.require(craft.field_70170_p.func_175668_a(world, false), "Load both complete sections");
            VehicleService.permission(player, world);
        }
        if (capturedContact != null) {
            capturedPermissions(player);
        }
        // Reloading the detached compound and aligning it again must move it by under 1e-7 in
        // summed axis distance, proving the stored alignment still holds.
        EntityGroundVehicle check = new EntityGroundVehicle(craft.field_70170_p);
        try {
            check.func_70020_e(second);
            VehicleCouplingPlan.require(check.structure != null, "Detached vehicle data became unavailable");
            double x = check.field_70165_t, y = check.field_70163_u, z = check.field_70161_v;
            align(check, detachedOrigin);
            VehicleCouplingPlan.require(Math.abs(check.field_70165_t - x) + Math.abs(check.field_70163_u - y)
                    + Math.abs(check.field_70161_v - z) < 1.0e-7, "Separation clearance changed while preparing; retry");
        } finally {
            check.func_70106_y();
        }
    }
}
