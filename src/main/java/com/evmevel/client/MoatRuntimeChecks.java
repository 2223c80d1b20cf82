/*
 * Exercises the moat mode of the programmable ramp controller in a live world and fails fast:
 * every check goes through require, which throws an IllegalStateException prefixed "Moat: ". run
 * is the entry point. It loops over the four horizontal facings and two source materials, then
 * calls the legacy-flat, rigid, angular/tread, endpoint-parity and carried scenarios in that
 * order, then two other check classes, and prints a pass line only if nothing threw. The world
 * scenarios share one fixed root and the box from root-(5,4,5) to root+(5,8,5), and each resets
 * that box before building. Vehicle scenarios build structures at separate far-off bases and
 * remove them in their own finally blocks, and run puts the owner player back where it started.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.compat.RampStairs;
import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.MoatGeometry;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleEscalators;
import com.evmevel.vehicle.VehicleRamps;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.BlockStairs;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** Moat-specific runtime checks. */
final class MoatRuntimeChecks {
    /**
     * The single failure path for every check. It throws instead of returning, so the first unmet
     * condition aborts the whole chain and the callers' finally blocks still clean up.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException("Moat: " + message);
        }
    }

    /**
     * Finds the generated ramp cells owned by root by scanning the same box every scenario clears.
     * The box is 11 wide, 13 tall and 11 deep, so 1573 positions, and only tiles whose
     * belongsTo(root) is true are kept. Cells outside the box are not found, and an empty result
     * is how callers check that recovery removed every cell.
     */
    private static List<TileEntityControlledRamp> parts(World world, BlockPos root) {
        List<TileEntityControlledRamp> result = new ArrayList<>();
        // Both corners are part of the scan: x and z run from -5 to +5 and y from -4 to +8 around
        // root.
        for (BlockPos p : BlockPos.func_177980_a(root.func_177982_a(-5, -4, -5),
                root.func_177982_a(5, 8, 5))) {
            if (world.func_175625_s(p) instanceof TileEntityControlledRamp
                    && ((TileEntityControlledRamp) world.func_175625_s(p)).belongsTo(root)) {
                result.add((TileEntityControlledRamp) world.func_175625_s(p));
            }
        }
        return result;
    }

    /**
     * Returns one box enclosing every pose-0 collision box of every owned cell, each moved from
     * cell-local to world coordinates by the cell's position. If there are no cells or no boxes it
     * throws, so callers use it both as a measurement and as a presence check.
     */
    private static AxisAlignedBB bounds(World world, BlockPos root) {
        // Null means nothing has been seen yet, so the first box seeds the result instead of being
        // merged with an arbitrary starting box.
        AxisAlignedBB result = null;
        for (TileEntityControlledRamp part : parts(world, root)) {
            for (AxisAlignedBB local : part.boxes(0)) {
                AxisAlignedBB box = local.func_186670_a(part.func_174877_v());
                result = result == null ? box : result.func_111270_a(box);
            }
        }
        require(result != null, "endpoint has no collision geometry");
        return result;
    }

    /**
     * Main cardinal scenario. For each facing, and for a full block and then a slab, it builds a
     * two-wide, three-high upright source tower in front of the controller. It then walks moat
     * mode through idle, save/reload, midpoint, open, closed, recovery, obstruction, mode change
     * and orphaned-controller cases before handing off to the other scenarios.
     */
    static void run(World world, EntityPlayerMP owner) {
        // Every in-world fixture is built relative to this root. The cleared region is therefore x
        // and z 83..93 and y 36..48.
        BlockPos root = new BlockPos(88, 40, 88);
        // The owner's starting coordinates are kept so that finally can put the player back
        // whether the checks pass or throw.
        double x = owner.field_70165_t;
        double y = owner.field_70163_u;
        double z = owner.field_70161_v;
        try {
            // This first move puts the owner at (78, 48, 78), away from root. Each facing
            // iteration repositions the owner again before configuring.
            owner.func_70107_b(root.func_177958_n() - 10, root.func_177956_o() + 8,
                    root.func_177952_p() - 10);
            for (EnumFacing face : EnumFacing.field_176754_o) {
                for (boolean slab : new boolean[] { false, true }) {
                    // The actor stands two blocks behind the controller, opposite its facing, and
                    // two blocks up. For NORTH that is (88, 42, 90).
                    BlockPos actor = root.func_177967_a(face.func_176734_d(), 2).func_177981_b(2);
                    owner.func_70107_b(actor.func_177958_n() + 0.5, actor.func_177956_o(),
                            actor.func_177952_p() + 0.5);
                    // With the half-block centring, the actor's offsets from root are 0.5, 2 and
                    // 2.5 on the three axes for every facing, so this bound of 64 holds. The
                    // owner's position is put in the message so a failure can be traced.
                    require(owner.func_174831_c(root) < 64,
                            "configuration actor stays within reach: " + owner.func_180425_c());
                    // The region is wiped at the start of each facing and material pass, so cells
                    // or blocks left by the previous pass cannot be counted by parts or bounds.
                    for (BlockPos p : BlockPos.func_177980_a(root.func_177982_a(-5, -4, -5),
                            root.func_177982_a(5, 8, 5))) {
                        world.func_175698_g(p);
                    }
                    // Placing the controller block with flag 3 gives the tile that is cast on the
                    // next line. Its facing follows the loop variable.
                    world.func_180501_a(root, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P()
                            .func_177226_a(BlockVandorDirectional.FACING, face), 3);
                    TileEntityRampController ramp =
                            (TileEntityRampController) world.func_175625_s(root);
                    // The slab branch uses the state whose deployed deck the later checks expect
                    // to start half a block up (opened.minY at root y + 0.5). The other branch is
                    // a full block, whose deck starts at root y.
                    IBlockState material = slab
                            ? Blocks.field_150333_U.func_176203_a(8)
                            : Blocks.field_150344_f.func_176203_a(2);
                    // The tower occupies the cell directly in front of the controller at three
                    // levels (y 40..42) and two lanes, the second lane being one block sideways
                    // along the facing's rotation. That gives six positions, kept so that each
                    // restoration can be compared block by block.
                    List<BlockPos> sources = new ArrayList<>();
                    for (int level = 0; level < 3; level++) {
                        for (int lane = 0; lane < 2; lane++) {
                            BlockPos source = root.func_177972_a(face).func_177981_b(level)
                                    .func_177967_a(face.func_176746_e(), lane);
                            world.func_180501_a(source, material, 3);
                            sources.add(source);
                        }
                    }
                    // The same argument pattern recurs across the class: Start and End in half
                    // steps (both 0 here), tread size in pixels (8), the facing, and a final flag
                    // that is true for moat and false for the ordinary mode used later. A false
                    // return means refusal, and status explains it.
                    require(ramp.configureHalfOffsets(owner, 0, 0, 8, true, false, false, face,
                            0, false, 1, true, false, 0, 0, true),
                            "configure vertical source tower: " + ramp.status);
                    // Configuring alone captures nothing here. With zero offsets and no signal,
                    // the controller must stay detached, closed and still, so the tower remains
                    // ordinary blocks.
                    require(!ramp.attached() && !ramp.isOpen() && !ramp.isMoving(),
                            "off at zero retains ordinary editable upright source blocks");
                    // This box is built from tower positions, not from cell geometry. It spans the
                    // first tower block and the top block of the second lane, so its top is root y
                    // + 3 (43), which is all the next check reads.
                    AxisAlignedBB closed = new AxisAlignedBB(root.func_177972_a(face))
                            .func_111270_a(new AxisAlignedBB(root.func_177972_a(face).func_177981_b(2)
                                    .func_177972_a(face.func_176746_e())));
                    require(Math.abs(closed.field_72337_e - (root.func_177956_o() + 3)) < 1.0e-5,
                            "three source levels retain their actual upright positions");
                    // A newly configured controller must save revision 2. Elsewhere, 1 is forced
                    // to stand for the previous native format, and a missing key for the rigid
                    // format.
                    NBTTagCompound saved = ramp.func_189515_b(new NBTTagCompound());
                    require(saved.func_74762_e("MoatGeometryRevision") == 2,
                            "new settings select vertical tread-section revision");
                    // Loading the controller from its own save must keep moat set and must not
                    // attach anything. Reading NBT alone does not capture the sources.
                    ramp.func_145839_a(saved);
                    require(ramp.moat && !ramp.attached(),
                            "inactive controller reload preserves editable source mode");
                    // Each owned cell is round-tripped through a fresh tile at the same position.
                    // If nothing is attached the list is empty and the loop checks nothing.
                    for (TileEntityControlledRamp part : parts(world, root)) {
                        TileEntityControlledRamp copy = new TileEntityControlledRamp();
                        copy.func_145834_a(world);
                        copy.func_174878_a(part.func_174877_v());
                        copy.func_145839_a(part.func_189515_b(new NBTTagCompound()));
                        require(copy.moat && copy.verticalMoatSources
                                        && copy.boxes(0).equals(part.boxes(0)),
                                "saved generated cells retain vertical-source upright collision");
                        // This uses reference equality. Once settled, geometry must return the
                        // very same cached object for pose 0 and pose 0.9.
                        require(part.geometry(0) == part.geometry(0.9),
                                "settled upright geometry is cached");
                    }
                    // Raising the channel starts opening. After elapsed is given half of
                    // durationTicks, the pose must be strictly between 0.4 and 0.6 while still
                    // moving.
                    ramp.setChannelSignal(true);
                    ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() / 2);
                    require(ramp.isOpen() && ramp.isMoving() && ramp.pose(0) > 0.4
                                    && ramp.pose(0) < 0.6,
                            "channel edge rotates through midpoint");
                    // The result is discarded; the call is made only for its throw, which proves
                    // mid-arc cells have collision.
                    bounds(world, root);
                    // Cells saved at this later point must reload with the same raw reservation
                    // row and the same pose-0 boxes as the live cells.
                    ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() * 3 / 4);
                    for (TileEntityControlledRamp part : parts(world, root)) {
                        NBTTagCompound cell = part.func_189515_b(new NBTTagCompound());
                        TileEntityControlledRamp loaded = new TileEntityControlledRamp();
                        loaded.func_145834_a(world);
                        loaded.func_174878_a(part.func_174877_v());
                        loaded.func_145839_a(cell);
                        require(loaded.row == part.row,
                                "mid-arc cell retains raw reservation row");
                        require(loaded.boxes(0).equals(part.boxes(0)),
                                "mid-arc saved collision retains one hinge");
                    }
                    // durationTicks + 1 is past the end of the motion. The deck top must then sit
                    // exactly one block above root (y 41).
                    ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
                    AxisAlignedBB opened = bounds(world, root);
                    require(Math.abs(opened.field_72337_e - root.func_177956_o() - 1) < 1.0e-5,
                            "deployed native deck matches ordinary Ramp top baseline");
                    // The deck bottom is root y (40) for the full block and root y + 0.5 (40.5)
                    // for the slab, so the material's own thickness carries into the horizontal
                    // deck.
                    require(Math.abs(opened.field_72338_b
                                    - (root.func_177956_o() + (slab ? 0.5 : 0))) < 1.0e-5,
                            "native slab/full-block thickness remains horizontal");
                    // The seed is the first tower position. The probes below sit at its column
                    // centre, a quarter block above each level's base.
                    BlockPos seed = root.func_177972_a(face);
                    int hinge = seed.func_177958_n() * face.func_82601_c()
                            + seed.func_177952_p() * face.func_82599_e();
                    // At each level, the probe is mapped through MoatGeometry.point. Its seventh
                    // argument is the pose, here 1 for the finished motion, matching how
                    // angularAndTreads passes its pose loop variable in that slot.
                    for (int level = 0; level < 3; level++) {
                        double[] point = MoatGeometry.point(RampGeometry.Direction.valueOf(face.name()),
                                root.func_177956_o(), 3, 8, 0, 0, 1, false,
                                0, root.func_177956_o() + level, 1, seed.func_177958_n() + 0.5,
                                root.func_177956_o() + level + 0.25, seed.func_177952_p() + 0.5);
                        // The mapped point must be inside collision exactly when the material is
                        // full. For the slab it must fall in the empty lower half, hence the
                        // comparison with != slab.
                        require(contains(world, root,
                                        new Vec3d(point[0], point[1], point[2])) != slab,
                                "native top-slab lower-half gap is retained at horizontal endpoint");
                    }
                    // Lowering the channel and waiting past the full duration must return to the
                    // idle, detached, closed state.
                    ramp.setChannelSignal(false);
                    ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
                    require(!ramp.attached() && !ramp.isOpen() && !ramp.isMoving(),
                            "off at zero restores editable upright sources");
                    // Explicit recovery must succeed. Then each of the six positions must equal
                    // its original state exactly, and no owned cell may remain.
                    require(ramp.recover(false), "explicit recovery succeeds");
                    for (BlockPos source : sources) {
                        require(world.func_180495_p(source).equals(material),
                                "original material and slab half restored");
                    }
                    require(parts(world, root).isEmpty(), "recovery clears every generated cell");
                    // The obstacle is two blocks out along the facing and two up. That lies on the
                    // swept path the messages describe for the rotating tower, whose top block
                    // sits one block out and two up.
                    BlockPos obstacle = root.func_177967_a(face, 2).func_177981_b(2);
                    world.func_180501_a(obstacle, Blocks.field_150484_ah.func_176223_P(), 3);
                    require(ramp.configureHalfOffsets(owner, 0, 0, 8, true, false, false, face,
                            0, false, 1, true, false, 0, 0, true),
                            "inactive obstruction fixture settings");
                    // request must refuse, and the refusal must leave every source untouched, so a
                    // failed capture changes nothing in the world.
                    require(!ramp.request(true),
                            "swept interior obstruction rejects capture");
                    for (BlockPos source : sources) {
                        require(world.func_180495_p(source).equals(material),
                                "failed arc capture preserves source");
                    }
                    // Once the obstacle is removed, configuring and requesting must both succeed.
                    // The && means request only runs if configure succeeded.
                    world.func_175698_g(obstacle);
                    require(ramp.configureHalfOffsets(owner, 0, 0, 8, true, false, false, face,
                            0, false, 1, true, false, 0, 0, true) && ramp.request(true),
                            "retry after clearing arc");
                    // The same settings with the final flag false turn moat off while captured.
                    // This must release every cell and put the original tower back.
                    require(ramp.configureHalfOffsets(owner, 0, 0, 8, true, false, false, face,
                            0, false, 1, true, false, 0, 0, false),
                            "mode change safely restores journal");
                    require(!ramp.attached() && parts(world, root).isEmpty(),
                            "ordinary zero-offset off mode releases cells");
                    for (BlockPos source : sources) {
                        require(world.func_180495_p(source).equals(material),
                                "mode change restores original vertical tower");
                    }
                    // The tower is recaptured and fully opened to make cells that will later be
                    // orphaned.
                    require(ramp.configureHalfOffsets(owner, 0, 0, 8, true, false, false, face,
                            0, false, 1, true, false, 0, 0, true) && ramp.request(true),
                            "orphan fixture captures");
                    ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
                    // The list is kept because the loop after the controller is removed walks
                    // these same cell objects.
                    List<TileEntityControlledRamp> owned = parts(world, root);
                    for (TileEntityControlledRamp part : owned) {
                        // Each cell gets onLoad and then recoverOnEvent. Because the controller
                        // still exists, the cells are legitimate and must survive.
                        part.onLoad();
                        part.recoverOnEvent();
                    }
                    require(ramp.attached() && !parts(world, root).isEmpty(),
                            "legitimate cells survive recovery event");
                    // Both the controller's tile and its block are removed, leaving the cells
                    // orphaned.
                    world.func_175713_t(root);
                    world.func_175698_g(root);
                    for (TileEntityControlledRamp part : owned) {
                        // Only cells that are still the tile at their own position get the event,
                        // so entries already removed or replaced by an earlier call are skipped.
                        if (world.func_175625_s(part.func_174877_v()) == part) {
                            part.recoverOnEvent();
                        }
                    }
                    // The orphan path must restore the exact source states without a controller
                    // and clear every cell.
                    for (BlockPos source : sources) {
                        require(world.func_180495_p(source).equals(material),
                                "missing controller tile restores exact source");
                    }
                    require(parts(world, root).isEmpty(),
                            "orphan event clears invisible reservation cells");
                }
            }
            // These run only after all eight cardinal passes succeed. Each resets the root region
            // itself; carried uses a separate base far from root.
            legacyFlatJournal(world, owner, root);
            rigidVerticalJournal(world, owner, root);
            angularAndTreads(world, owner, root);
            endpointParity(world, owner, root);
            carried(world);
            MoatEditableSourceRuntimeChecks.run(world, owner);
            SharedCanopyRampRuntimeChecks.run(world, owner);
            // This line is reached only if every check above returned, because any failed require
            // skips it by throwing.
            System.out.println("[evmevel][reprolab] moat-world PASS "
                    + "cardinal native-slab vertical-source ordinary-ramp-treads "
                    + "simultaneous-arc source-journal midpoint reload obstruction mode-reset "
                    + "cache orphan carried-endpoints legacy-flat-journal");
        } finally {
            // Cleanup runs on success or failure. If a controller is present it is asked to
            // recover. Its boolean result is ignored, so a refused recovery does not replace the
            // exception already leaving the try.
            if (world.func_175625_s(root) instanceof TileEntityRampController) {
                ((TileEntityRampController) world.func_175625_s(root)).recover(false);
            }
            for (BlockPos p : BlockPos.func_177980_a(root.func_177982_a(-5, -4, -5),
                    root.func_177982_a(5, 8, 5))) {
                world.func_175698_g(p);
            }
            // The owner goes back to the coordinates recorded before the try.
            owner.func_70107_b(x, y, z);
        }
    }

    /** Saves without the vertical-source flag keep the legacy flat-source journal. */
    private static void legacyFlatJournal(World world, EntityPlayerMP owner, BlockPos root) {
        // Each facing starts with the same reset tower performs: recover any controller at root,
        // then wipe the region.
        for (EnumFacing face : EnumFacing.field_176754_o) {
            if (world.func_175625_s(root) instanceof TileEntityRampController) {
                ((TileEntityRampController) world.func_175625_s(root)).recover(false);
            }
            for (BlockPos p : BlockPos.func_177980_a(root.func_177982_a(-5, -4, -5),
                    root.func_177982_a(5, 8, 5))) {
                world.func_175698_g(p);
            }
            BlockPos actor = root.func_177967_a(face.func_176734_d(), 2).func_177981_b(2);
            owner.func_70107_b(actor.func_177958_n() + 0.5, actor.func_177956_o(),
                    actor.func_177952_p() + 0.5);
            world.func_180501_a(root, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P()
                    .func_177226_a(BlockVandorDirectional.FACING, face), 3);
            TileEntityRampController ramp =
                    (TileEntityRampController) world.func_175625_s(root);
            // Legacy sources lie flat rather than upright: rows 1..3 out along the facing at
            // controller height, in two lanes, six positions in all.
            List<BlockPos> sources = new ArrayList<>();
            for (int row = 1; row <= 3; row++) {
                for (int lane = 0; lane < 2; lane++) {
                    BlockPos at = root.func_177967_a(face, row).func_177967_a(face.func_176746_e(), lane);
                    sources.add(at);
                    world.func_180501_a(at, Blocks.field_150344_f.func_176203_a(2), 3);
                }
            }
            // The fixture is configured with the final flag false (ordinary mode), captured and
            // opened, so the journal records flat sources. Moat is turned on only afterwards, by
            // editing the saved tags.
            require(ramp.configureHalfOffsets(owner, 0, 0, 8, true, false, false, face,
                            0, false, 1, true, false, 0, 0, false),
                    "legacy flat fixture configuration");
            require(ramp.request(true), "legacy flat fixture capture");
            ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
            // This builds an older-format save: MoatMode set true and the MoatVerticalSources key
            // removed, then loaded back into the same controller.
            NBTTagCompound old = ramp.func_189515_b(new NBTTagCompound());
            old.func_74757_a("MoatMode", true);
            old.func_82580_o("MoatVerticalSources");
            ramp.func_145839_a(old);
            // Each owned cell is edited the same way, so controller and cells agree on the older
            // format.
            for (TileEntityControlledRamp part : parts(world, root)) {
                NBTTagCompound saved = part.func_189515_b(new NBTTagCompound());
                saved.func_74757_a("MoatMode", true);
                saved.func_82580_o("MoatVerticalSources");
                part.func_145839_a(saved);
            }
            // A fresh save after the edited load must still lack the vertical-source flag, so
            // loading does not upgrade an unversioned journal.
            require(!ramp.func_189515_b(new NBTTagCompound())
                            .func_74767_n("MoatVerticalSources"),
                    "unversioned controller retains legacy interpretation");
            // Closing must work from the flat journal without recapturing the sources as an
            // upright tower; status is attached to explain a refusal.
            require(ramp.request(false),
                    "old flat journal closes without vertical recapture: " + ramp.status);
            ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() / 2);
            require(ramp.attached() && ramp.isMoving() && ramp.pose(0) > 0
                            && ramp.pose(0) < 1,
                    "legacy flat journal remains owned during closing motion");
            // The expected extents assume a three-block flat source hinged at root y + 1. The
            // eased fraction is e = f²(3−2f) and the angle is (1−e)·π/2. At f = 0.5, e = 0.5 and
            // the angle is π/4, so minY ≈ 41 − 0.707 = 40.293 and maxY ≈ 41 + 3·0.707 = 43.121.
            // The measured pose is used rather than assuming 0.5.
            AxisAlignedBB closed = bounds(world, root);
            double fraction = ramp.pose(0);
            double eased = fraction * fraction * (3 - 2 * fraction);
            double angle = (1 - eased) * Math.PI / 2;
            require(Math.abs(closed.field_72338_b
                                    - (root.func_177956_o() + 1 - Math.cos(angle))) < 1.0e-5
                            && Math.abs(closed.field_72337_e
                                    - (root.func_177956_o() + 1 + 3 * Math.sin(angle))) < 1.0e-5,
                    "legacy closing collision retains the exact saved near-top hinge"
                            + " and three-block flat source extent");
            // The controller reloads from its own save. Then each cell is rebuilt in a fresh tile
            // and must keep the flag off and the same boxes mid-motion.
            ramp.func_145839_a(ramp.func_189515_b(new NBTTagCompound()));
            for (TileEntityControlledRamp part : parts(world, root)) {
                NBTTagCompound saved = part.func_189515_b(new NBTTagCompound());
                TileEntityControlledRamp loaded = new TileEntityControlledRamp();
                loaded.func_145834_a(world);
                loaded.func_174878_a(part.func_174877_v());
                loaded.func_145839_a(saved);
                require(!loaded.verticalMoatSources
                                && loaded.boxes(0).equals(part.boxes(0)),
                        "legacy cell reload keeps flat-source hinge/collision");
            }
            // Reopening from the saved mid-closing state must not recapture vertically. The
            // finished deck must span root y (40) to root y + 1 (41).
            require(ramp.request(true), "legacy saved mid-closing journal reopens without vertical recapture");
            ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
            AxisAlignedBB open = bounds(world, root);
            require(Math.abs(open.field_72338_b - root.func_177956_o()) < 1.0e-5
                            && Math.abs(open.field_72337_e
                            - root.func_177956_o() - 1) < 1.0e-5,
                    "legacy endpoint returns its original flat deck");
            // For SOUTH only, the open legacy controller and its cells are also copied into a
            // vehicle. The root fixture is read but left in place.
            if (face == EnumFacing.SOUTH) {
                legacyCarried(world, root, ramp);
            }
            // Closing, then recovering, must complete from the flat journal. Calling recover after
            // the inactive restoration must still return true.
            require(ramp.request(false),
                    "legacy flat journal completes inactive restoration");
            ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
            require(!ramp.attached() && !ramp.isMoving(),
                    "legacy Start-zero inactive endpoint releases its original journal");
            require(ramp.recover(false),
                    "legacy flat journal recovery is idempotent after inactive restoration");
            // The six flat positions must hold the original block state again.
            for (BlockPos at : sources) {
                require(world.func_180495_p(at).equals(Blocks.field_150344_f.func_176203_a(2)),
                        "legacy recovery restores original flat source positions");
            }
            require(parts(world, root).isEmpty(), "legacy recovery removes all reservations");
        }
    }

    /**
     * Copies the open legacy controller and its cells into a vehicle with the seat at the origin
     * and the controller at (4,1,4). It then checks that the flat journal and the missing vertical
     * flag survive a close, an open, a save and reload, and four quarter turns.
     */
    private static void legacyCarried(World world, BlockPos root, TileEntityRampController ramp) {
        BlockPos control = new BlockPos(4, 1, 4);
        // The shift is control minus root, (4,1,4) − (88,40,88) = (−84,−39,−84). The same shift
        // moves each cell position and is passed to VehicleTileData.translated with each saved
        // tile.
        BlockPos shift = control.func_177973_b(root);
        BlockPos seat = BlockPos.field_177992_a;
        // The base at (550,120,550) keeps the vehicle apart from the root region. The cleared box
        // spans base−(2,1,2) to base+(14,10,14).
        BlockPos base = new BlockPos(550, 120, 550);
        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-2, -1, -2),
                base.func_177982_a(14, 10, 14))) {
            world.func_175698_g(p);
        }
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        NBTTagCompound controller = VehicleTileData.translated(
                ramp.func_189515_b(new NBTTagCompound()), shift);
        // The copied controller data has SignalKnown set false before it is stored in the cell;
        // the close signal below must still succeed.
        controller.func_74757_a("SignalKnown", false);
        cells.add(new VehicleStructure.Cell(control, world.func_180495_p(root), controller));
        for (TileEntityControlledRamp part : parts(world, root)) {
            cells.add(new VehicleStructure.Cell(
                    part.func_174877_v().func_177971_a(shift),
                    world.func_180495_p(part.func_174877_v()),
                    VehicleTileData.translated(part.func_189515_b(new NBTTagCompound()), shift)));
        }
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        // Writing and reading the structure before installing puts the fixture through its
        // serialised form.
        craft.install(VehicleStructure.read(new VehicleStructure(cells, seat,
                EnumFacing.NORTH, 1).write()));
        craft.func_70107_b(base.func_177958_n(), base.func_177956_o(), base.func_177952_p());
        try {
            require(VehicleRamps.signal(craft, control, false),
                    "captured legacy flat journal closes");
            // While attached, the captured old journal must not gain the vertical-source flag.
            require(!craft.view.func_175625_s(control)
                            .func_189515_b(new NBTTagCompound())
                            .func_74767_n("MoatVerticalSources"),
                    "captured old journal is not upgraded while attached");
            require(VehicleRamps.signal(craft, control, true),
                    "captured legacy flat journal opens");
            TileEntityRampController open = (TileEntityRampController) craft.view.func_175625_s(control);
            // Every journaled source must be at the controller's y, which shows the flat rows were
            // not turned into an upright tower.
            for (BlockPos source : open.vehicleSources()) {
                require(source.func_177956_o() == control.func_177956_o(),
                        "carried endpoint preserves flat journal rows");
            }
            // A reload built from the written structure must still lack the flag, both on the
            // controller and on every generated cell.
            VehicleStructure saved = VehicleStructure.read(craft.structure.write());
            VehicleWorld loaded = new VehicleWorld(world, saved);
            require(!loaded.func_175625_s(control)
                            .func_189515_b(new NBTTagCompound())
                            .func_74767_n("MoatVerticalSources"),
                    "carried save/reload preserves legacy discriminator");
            for (VehicleStructure.Cell cell : saved.cells) {
                if (loaded.func_175625_s(cell.pos) instanceof TileEntityControlledRamp) {
                    require(!((TileEntityControlledRamp) loaded.func_175625_s(cell.pos))
                                    .verticalMoatSources,
                            "carried generated legacy cells retain discriminator");
                }
            }
            VehicleStructure rotated = saved;
            // Each quarter turn reads from a VehicleWorld over the previous result. After four
            // turns the source list must equal the open controller's list and the flag must still
            // be absent.
            for (int turn = 0; turn < 4; turn++) {
                rotated = VehicleRotation.rotate(rotated, new VehicleWorld(world, rotated), 1);
            }
            TileEntityRampController fourTurns =
                    (TileEntityRampController) new VehicleWorld(world, rotated).func_175625_s(control);
            require(!fourTurns.func_189515_b(new NBTTagCompound())
                            .func_74767_n("MoatVerticalSources")
                            && fourTurns.vehicleSources().equals(open.vehicleSources()),
                    "four carried quarter-turns preserve legacy flat source journal and discriminator");
        } finally {
            // The vehicle is killed and the base region wiped even if a check threw.
            craft.func_70106_y();
            for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-2, -1, -2),
                    base.func_177982_a(14, 10, 14))) {
                world.func_175698_g(p);
            }
        }
    }

    private static void angularAndTreads(World world, EntityPlayerMP owner, BlockPos root) {
        // These hold the total geometry piece counts at 1 and 16 pixels for the comparison after
        // the loop.
        int finest = 0;
        int coarsest = 0;
        for (int pixels : new int[] { 1, 2, 4, 8, 16 }) {
            // tower resets the fixture on every iteration, so each tread size starts from a fresh,
            // uncaptured tower.
            TileEntityRampController ramp = tower(world, owner, root);
            // Start is 2 half steps, End 0, and the tread size is the loop value, facing SOUTH
            // with moat on. Configuring must capture the tower at every size.
            require(ramp.configureHalfOffsets(owner, 2, 0, pixels, true, false, false,
                           EnumFacing.SOUTH, 0, false, 1, true, false, 0, 0, true),
                    "every tread size captures vertical tower: " + pixels + " " + ramp.status);
            ramp.setChannelSignal(true);
            ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() / 2);
            double pose = ramp.pose(0);
            int pieces = 0;
            for (TileEntityControlledRamp part : parts(world, root)) {
                // Each occupied cell must carry the configured tread size, and its pose-0 geometry
                // piece count is summed.
                require(part.treadPixels == pixels,
                        "saved segment size reaches every occupied cell");
                pieces += part.geometry(0).size();
            }
            if (pixels == 1) {
                finest = pieces;
            }
            if (pixels == 16) {
                coarsest = pieces;
            }
            // pitch is the tread size in blocks. No mid-motion box may be taller than (1+pitch)/2:
            // 8 pixels gives 0.75, 16 gives 1.0, and 1 gives 0.53125.
            double pitch = pixels / 16.0;
            for (TileEntityControlledRamp part : parts(world, root)) {
                for (AxisAlignedBB box : part.boxes(0)) {
                    require(box.field_72337_e - box.field_72338_b
                                    <= (1 + pitch) / 2 + 1.0e-7,
                            "mid-motion tread sections stay thinner than whole blocks: " + pixels);
                }
            }
            // For each row, the first and last tread sections are rebuilt independently. If
            // treadCount returns 1, both indices name the same section.
            for (int row = 0; row < 3; row++) {
                for (int index : new int[] { 0, ControllerPlatform.treadCount(pixels) - 1 }) {
                    // shape is the unmoved source cell for the row: x root, y root + row, z root +
                    // 1.
                    RampGeometry.Box shape = new RampGeometry.Box(root.func_177958_n(), root.func_177956_o() + row, root.func_177952_p() + 1,
                            root.func_177958_n() + 1, root.func_177956_o() + row + 1, root.func_177952_p() + 2);
                    // The unit-cube piece at this index is placed at the source cell. transform
                    // then moves it to the measured pose.
                    RampGeometry.Box nativePiece = MoatGeometry.world((RampGeometry.Box) MoatGeometry.pieces(RampGeometry.Direction.SOUTH,
                            new RampGeometry.Box(0, 0, 0, 1, 1, 1), pixels).get(index), root.func_177958_n(), root.func_177956_o() + row, root.func_177952_p() + 1);
                    RampGeometry.Box middle = MoatGeometry.transform(RampGeometry.Direction.SOUTH,
                            root.func_177956_o(), 3, pixels, 1, 0, pose, false,
                            0, root.func_177956_o() + row, index, nativePiece, shape);
                    // The centre of the transformed section must be inside actual collision, so
                    // the world geometry matches the computed sweep.
                    require(contains(world, root, new Vec3d(
                                    (middle.minX + middle.maxX) / 2,
                                    (middle.minY + middle.maxY) / 2,
                                    (middle.minZ + middle.maxZ) / 2)),
                            "actual mid-motion vertical section is collidable, tread="
                                    + pixels + " row=" + row + " section=" + index);
                }
            }
            // For 8 pixels only, the active save is forced to revision 1 and reloaded. onLoad plus
            // scheduledTick must upgrade it to 2 in place and keep three journaled sources, one
            // per tower level.
            if (pixels == 8) {
                NBTTagCompound prior = ramp.func_189515_b(new NBTTagCompound());
                prior.func_74768_a("MoatGeometryRevision", 1);
                ramp.func_145839_a(prior);
                ramp.onLoad();
                ramp.scheduledTick();
                require(ramp.func_189515_b(new NBTTagCompound())
                                .func_74762_e("MoatGeometryRevision") == 2
                                && ramp.vehicleSources().size() == 3,
                        "previous active native-section save upgrades reservations in place without losing original journal");
                // Every generated cell must also report revision 2 after that upgrade.
                for (TileEntityControlledRamp part : parts(world, root)) {
                    require(part.moatGeometryRevision == 2,
                            "previous active save rebuilds every generated section revision");
                }
            }
            // Recovery in mid-motion must succeed before the next size rebuilds the tower.
            require(ramp.recover(false), "segmented midpoint recovery");
        }
        // More pieces at 1 pixel than at 16 shows that tread size drives collision segmentation.
        require(finest > coarsest,
                "tread pixels controls straight rotation collision segmentation: fine="
                        + finest + " coarse=" + coarsest);

        TileEntityRampController ramp = tower(world, owner, root);
        // Start 2 and End 4 half steps: Start is measured before opening, End after.
        require(ramp.configureHalfOffsets(owner, 2, 4, 8, true, false, false,
                       EnumFacing.SOUTH, 0, false, 1, true, false, 0, 0, true),
                "angular endpoints configure");
        AxisAlignedBB skew = bounds(world, root);
        ramp.setChannelSignal(true);
        ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
        AxisAlignedBB slope = bounds(world, root);
        // Before opening, the z extent must exceed 1.2, showing Start skews the tower rather than
        // lifting it. After opening, the y extent must exceed 1.2.
        require(skew.field_72334_f - skew.field_72339_c > 1.2,
                "Start skews the tower instead of translating its height");
        require(slope.field_72337_e - slope.field_72338_b > 1.2,
                "End creates exact ordinary Ramp tread heights");
        // At pose 0 and pose 1, the bottom-front point of the first source column must map to y
        // root and z root + 1. That is the hinge shared at the controller-adjacent face.
        for (double pose : new double[] { 0, 1 }) {
            double[] hinge = MoatGeometry.point(RampGeometry.Direction.SOUTH, root.func_177956_o(),
                    3, 8, 1, 2, pose, false, 0, root.func_177956_o(), 0,
                    root.func_177958_n() + 0.5, root.func_177956_o(), root.func_177952_p() + 1);
            require(Math.abs(hinge[1] - root.func_177956_o()) < 1.0e-8
                            && Math.abs(hinge[2] - (root.func_177952_p() + 1)) < 1.0e-8,
                    "angular endpoints share controller-adjacent bottom hinge");
        }
        require(ramp.recover(false), "angular source recovery");
        // A fresh tower, with a loose item spawned just above the controller at (88.5, 41.25,
        // 88.75) before the negative-Start configuration.
        ramp = tower(world, owner, root);
        EntityItem loose = new EntityItem(world, root.func_177958_n() + 0.5,
                root.func_177956_o() + 1.25, root.func_177952_p() + 0.75,
                new ItemStack(Blocks.field_150347_e));
        loose.func_189654_d(true);
        require(world.func_72838_d(loose), "loose-drop fixture spawn");
        // Start −2 leans the tower back over the controller. It must succeed despite the item and
        // must neither remove the item nor replace the controller's tile or block.
        require(ramp.configureHalfOffsets(owner, -2, 4, 8, true, false, false,
                       EnumFacing.SOUTH, 0, false, 1, true, false, 0, 0, true),
                "negative Start leans toward its solid controller anchor: " + ramp.status);
        require(!loose.field_70128_L, "non-collidable loose drops do not block or get removed by negative Start");
        require(world.func_175625_s(root) == ramp
                        && world.func_180495_p(root).func_177230_c() == ModBlocks.PROGRAMMABLE_RAMP,
                "negative Start preserves original anchor tile and block");
        AxisAlignedBB toward = bounds(world, root);
        // Negative Start must extend collision behind the hinge: the minimum z must be below root
        // z + 1 (89).
        require(toward.field_72339_c < root.func_177952_p() + 1 - 1.0e-5,
                "negative Start actually extends behind the hinge above the anchor");
        ramp.setChannelSignal(true);
        ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
        // The same tile must remain the controller through opening, closing and recovery.
        require(world.func_175625_s(root) == ramp && ramp.isOpen() && !ramp.isMoving(),
                "negative Start deploys without replacing anchor");
        ramp.setChannelSignal(false);
        ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
        require(world.func_175625_s(root) == ramp && ramp.attached() && !ramp.isOpen(),
                "negative Start returns toward the intact anchor");
        require(ramp.recover(false) && world.func_175625_s(root) == ramp,
                "negative Start source recovery retains controller");
        // All three tower levels south of root must hold the original block again after recovery.
        for (int level = 0; level < 3; level++) {
            require(world.func_180495_p(root.func_177968_d().func_177981_b(level))
                            .func_177230_c() == Blocks.field_150344_f,
                    "negative Start recovery restores every tower source");
        }
        // A pig at (88.5, 41.1, 88.25), near the item's spot, must make the same configuration
        // fail, so collidable living entities still count as obstructions.
        EntityPig occupant = new EntityPig(world);
        occupant.func_70107_b(root.func_177958_n() + 0.5, root.func_177956_o() + 1.1,
                root.func_177952_p() + 0.25);
        occupant.func_189654_d(true);
        require(world.func_72838_d(occupant), "solid occupant fixture spawn");
        require(!ramp.configureHalfOffsets(owner, -2, 4, 8, true, false, false,
                       EnumFacing.SOUTH, 0, false, 1, true, false, 0, 0, true),
                "negative Start still stops for a collidable living occupant");
        // Both spawned entities are removed. Unlike the other fixtures, this step is not in a
        // finally.
        occupant.func_70106_y();
        loose.func_70106_y();
    }

    /**
     * Recreates a save from before geometry revisions existed. It checks that such a deployed
     * rigid bridge keeps its collision and reservations through load, survives being carried,
     * recovers around a foreign block, and is upgraded only by fresh settings.
     */
    private static void rigidVerticalJournal(
            World world, EntityPlayerMP owner, BlockPos root) {
        TileEntityRampController ramp = tower(world, owner, root);
        require(ramp.configureHalfOffsets(owner, 0, 0, 8, true, false, false,
                       EnumFacing.SOUTH, 0, false, 1, true, false, 0, 0, true)
                        && ramp.request(true),
                "old rigid fixture captures tower");
        // Removing MoatGeometryRevision from the controller and from each cell makes the rigid
        // format, the one chosen when the key is absent.
        NBTTagCompound old = ramp.func_189515_b(new NBTTagCompound());
        old.func_82580_o("MoatGeometryRevision");
        ramp.func_145839_a(old);
        for (TileEntityControlledRamp part : parts(world, root)) {
            NBTTagCompound tag = part.func_189515_b(new NBTTagCompound());
            tag.func_82580_o("MoatGeometryRevision");
            part.func_145839_a(tag);
        }
        // No revision key together with vertical sources must select the rigid format: native
        // geometry off, vertical sources on.
        require(!ramp.usesNativeMoatGeometry() && ramp.usesVerticalMoatSources(),
                "unversioned vertical save selects prior rigid format");
        ramp.setChannelSignal(true);
        ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
        AxisAlignedBB before = bounds(world, root);
        // The rigid deployed deck must span y root − 1 to root (39..40), hanging below the hinge
        // level. The native deck instead spans root to root + 1.
        require(Math.abs(before.field_72338_b - root.func_177956_o() + 1) < 1.0e-6
                        && Math.abs(before.field_72337_e - root.func_177956_o()) < 1.0e-6,
                "revision zero retains original downward-thickness deployed geometry");
        // Reservation positions are recorded before the simulated load and compared after it.
        Set<BlockPos> positions = new HashSet<>();
        for (TileEntityControlledRamp part : parts(world, root)) {
            positions.add(part.func_174877_v());
        }
        old = ramp.func_189515_b(new NBTTagCompound());
        old.func_82580_o("MoatGeometryRevision");
        ramp.func_145839_a(old);
        // Each cell reloads from its stripped tag into a fresh tile, which must report revision 0
        // and identical boxes. The live cell is then loaded from the same tag.
        for (TileEntityControlledRamp part : parts(world, root)) {
            NBTTagCompound tag = part.func_189515_b(new NBTTagCompound());
            tag.func_82580_o("MoatGeometryRevision");
            TileEntityControlledRamp loaded = new TileEntityControlledRamp();
            loaded.func_145834_a(world);
            loaded.func_174878_a(part.func_174877_v());
            loaded.func_145839_a(tag);
            require(loaded.moatGeometryRevision == 0
                            && loaded.boxes(0).equals(part.boxes(0)),
                    "unversioned rigid cell reload preserves collision");
            part.func_145839_a(tag);
        }
        // A stationary load followed by a scheduled tick must leave the bridge's enclosing box and
        // its set of reserved positions unchanged.
        ramp.onLoad();
        ramp.scheduledTick();
        AxisAlignedBB after = bounds(world, root);
        require(before.equals(after),
                "stationary rigid onLoad does not erase or move deployed bridge");
        Set<BlockPos> loadedPositions = new HashSet<>();
        for (TileEntityControlledRamp part : parts(world, root)) {
            loadedPositions.add(part.func_174877_v());
        }
        require(positions.equals(loadedPositions),
                "stationary rigid onLoad preserves every reservation");

        // The deployed rigid controller and its cells are copied into a vehicle before world
        // recovery.
        rigidCarried(world, root, ramp);

        // A foreign block is placed at the top tower level, where a source is journaled.
        BlockPos obstructedSource = root.func_177968_d().func_177981_b(2);
        world.func_180501_a(obstructedSource, Blocks.field_150484_ah.func_176223_P(), 3);
        // Recovery must still succeed, must keep the foreign block, and must restore levels 0 and
        // 1.
        require(ramp.recover(false),
                "old rigid journal safely recovers with a foreign source-position block");
        require(world.func_180495_p(obstructedSource).func_177230_c() == Blocks.field_150484_ah,
                "old rigid recovery never overwrites unrelated source-position block");
        for (int row = 0; row < 2; row++) {
            require(world.func_180495_p(root.func_177968_d().func_177981_b(row))
                            .func_177230_c() == Blocks.field_150344_f,
                    "old rigid journal restores unobstructed original tower blocks");
        }
        // Once the original block is back, fresh configuration and capture must choose native
        // geometry.
        world.func_180501_a(obstructedSource, Blocks.field_150344_f.func_176223_P(), 3);
        require(ramp.configureHalfOffsets(owner, 0, 0, 8, true, false, false,
                           EnumFacing.SOUTH, 0, false, 1, true, false, 0, 0, true)
                        && ramp.request(true) && ramp.usesNativeMoatGeometry(),
                "fresh settings upgrade recovered rigid journal to native tread revision");
        require(ramp.recover(false), "upgraded source recovery");
        System.out.println("[evmevel][reprolab] moat-rigid-save PASS "
                + "absent-revision stationary-load collision reservations captured-endpoints "
                + "foreign-block-preservation original-journal recovery fresh-capture-upgrade");
    }

    /**
     * Copies the deployed rigid controller and cells into a vehicle based at (580,120,580). The
     * same shift as legacyCarried puts the controller at (4,1,4).
     */
    private static void rigidCarried(
            World world, BlockPos root, TileEntityRampController ramp) {
        BlockPos control = new BlockPos(4, 1, 4);
        BlockPos shift = control.func_177973_b(root);
        BlockPos seat = BlockPos.field_177992_a;
        BlockPos base = new BlockPos(580, 120, 580);
        for (BlockPos at : BlockPos.func_177980_a(base.func_177982_a(-2, -1, -2),
                base.func_177982_a(14, 10, 14))) {
            world.func_175698_g(at);
        }
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        cells.add(new VehicleStructure.Cell(control, world.func_180495_p(root),
                VehicleTileData.translated(ramp.func_189515_b(new NBTTagCompound()), shift)));
        for (TileEntityControlledRamp part : parts(world, root)) {
            cells.add(new VehicleStructure.Cell(part.func_174877_v().func_177971_a(shift),
                    world.func_180495_p(part.func_174877_v()),
                    VehicleTileData.translated(part.func_189515_b(new NBTTagCompound()), shift)));
        }
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(VehicleStructure.read(new VehicleStructure(
                cells, seat, EnumFacing.NORTH, 1).write()));
        craft.func_70107_b(base.func_177958_n(), base.func_177956_o(),
                base.func_177952_p());
        try {
            // Sums the volume of every box of every ramp cell in the vehicle view. Each must still
            // report non-native geometry, and the total must be 3, the same as three full blocks.
            double volume = 0;
            for (TileEntity raw : craft.view.tiles.values()) {
                if (raw instanceof TileEntityControlledRamp) {
                    TileEntityControlledRamp part = (TileEntityControlledRamp) raw;
                    require(!part.usesNativeMoatGeometry(),
                            "captured rigid snapshot keeps saved geometry revision");
                    for (AxisAlignedBB box : part.boxes(0)) {
                        volume += (box.field_72336_d - box.field_72340_a)
                                * (box.field_72337_e - box.field_72338_b)
                                * (box.field_72334_f - box.field_72339_c);
                    }
                }
            }
            require(Math.abs(volume - 3) < 1.0e-6,
                    "captured loaded rigid bridge remains collidable and visible");
            // Both the close and the open signal must succeed; && stops at the first failure.
            require(VehicleRamps.signal(craft, control, false)
                            && VehicleRamps.signal(craft, control, true),
                    "captured rigid journal retains old close/open endpoints");
            // The reopened controller must keep the rigid revision and three recovery originals,
            // one per tower level.
            TileEntityRampController loaded =
                    (TileEntityRampController) craft.view.func_175625_s(control);
            require(!loaded.usesNativeMoatGeometry()
                            && VehicleEscalators.originals(loaded).size() == 3,
                    "captured rigid endpoint keeps geometry revision and complete recovery originals");
        } finally {
            craft.func_70106_y();
            for (BlockPos at : BlockPos.func_177980_a(base.func_177982_a(-2, -1, -2),
                    base.func_177982_a(14, 10, 14))) {
                world.func_175698_g(at);
            }
        }
    }

    /**
     * True if the point lies in any owned cell's pose-0 box, moved to world position and widened
     * by 1e-7 on every side. Points lying exactly on a box face then count as inside.
     */
    private static boolean contains(World world, BlockPos root, Vec3d point) {
        for (TileEntityControlledRamp part : parts(world, root)) {
            for (AxisAlignedBB box : part.boxes(0)) {
                if (box.func_186670_a(part.func_174877_v()).func_186662_g(1.0e-7)
                        .func_72318_a(point)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Checks End -1 deployment against ordinary Ramp treads for every facing, tread size, material and profile. */
    private static void endpointParity(
            World world, EntityPlayerMP owner, BlockPos root) {
        // Four facings, five tread sizes, four materials and three profiles make 240 fixtures,
        // each rebuilt from a cleared region.
        for (EnumFacing face : EnumFacing.field_176754_o) {
            for (int pixels : new int[] { 1, 2, 4, 8, 16 }) {
                // −1 selects a full block and 16 a stair facing the same way. 0 and 8 go directly
                // to the slab state, and the bounds below are derived from that value.
                for (int slab : new int[] { -1, 0, 8, 16 }) {
                    for (int profile = 0; profile < 3; profile++) {
                if (world.func_175625_s(root) instanceof TileEntityRampController) {
                    ((TileEntityRampController) world.func_175625_s(root)).recover(false);
                }
                for (BlockPos at : BlockPos.func_177980_a(root.func_177982_a(-5, -4, -5),
                        root.func_177982_a(5, 8, 5))) {
                    world.func_175698_g(at);
                }
                BlockPos actor = root.func_177967_a(face.func_176734_d(), 2).func_177981_b(2);
                owner.func_70107_b(actor.func_177958_n() + 0.5, actor.func_177956_o(),
                        actor.func_177952_p() + 0.5);
                world.func_180501_a(root, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P()
                        .func_177226_a(BlockVandorDirectional.FACING, face), 3);
                TileEntityRampController ramp =
                        (TileEntityRampController) world.func_175625_s(root);
                IBlockState material = slab == 16
                        ? Blocks.field_150476_ad.func_176223_P()
                            .func_177226_a(BlockStairs.field_176309_a, face)
                        : slab < 0 ? Blocks.field_150344_f.func_176223_P() : Blocks.field_150333_U.func_176203_a(slab);
                // These are the expected vertical bounds of a tread: 8 gives 0.5..1, 0 gives
                // 0..0.5, and all other values give 0..1. Stairs are checked by volume and native
                // tread centres instead.
                double low = slab == 8 ? 0.5 : 0.0;
                double high = slab == 0 ? 0.5 : 1.0;
                for (int row = 0; row < 3; row++) {
                    world.func_180501_a(root.func_177972_a(face).func_177981_b(row),
                            material, 3);
                }
                // Solid blocks one and two below the controller must not be reported as an
                // obstruction when End is negative.
                world.func_180501_a(root.func_177977_b(),
                        Blocks.field_150484_ah.func_176223_P(), 3);
                world.func_180501_a(root.func_177979_c(2),
                        Blocks.field_150484_ah.func_176223_P(), 3);
                // End is −2 half steps (End −1), and the profile comes from the loop.
                require(ramp.configureHalfOffsets(owner, 0, -2, pixels, true, false, false,
                                face, 0, false, 1, true, false, profile, 0, true),
                        "End -1 tower captures with solid blocks underneath controller: "
                                + ramp.status);
                ramp.setChannelSignal(true);
                ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
                require(ramp.isOpen() && !ramp.isMoving() && !ramp.error,
                        "End -1 deploys without below-controller false obstruction: "
                                + ramp.status);
                // The expected volume is 3 rows × (high − low): full gives 3, either slab gives
                // 1.5, and a stair gives 3 × 0.75 = 2.25.
                double volume = 0;
                for (TileEntityControlledRamp part : parts(world, root)) {
                    for (AxisAlignedBB box : part.boxes(0)) {
                        volume += (box.field_72336_d - box.field_72340_a)
                                * (box.field_72337_e - box.field_72338_b)
                                * (box.field_72334_f - box.field_72339_c);
                    }
                }
                require(Math.abs(volume - 3 * (slab == 16 ? 0.75 : high - low)) < 1.0e-6,
                        "native tread/slab/stair volume equals ordinary deployed Ramp");
                for (int row = 0; row < 3; row++) {
                    for (int step = 0; step < ControllerPlatform.treadCount(pixels); step++) {
                        // Each row's expected treads sit in the cell row + 1 blocks out along the
                        // facing, based at root y.
                        BlockPos virtual = root.func_177967_a(face, row + 1);
                        RampGeometry.Box expected = RampGeometry.movingTread(
                                RampGeometry.Direction.valueOf(face.name()), virtual.func_177958_n(),
                                root.func_177956_o(), virtual.func_177952_p(), low, high,
                                row, 3, 0, -1, pixels, step, 1, 1, false, 0, false, false,
                                profile);
                        final int count = ControllerPlatform.treadCount(pixels);
                        // section numbers every tread across all three rows and scales to 0..1.
                        // With count 2, row 1 step 1 is (2+1)/(6−1) = 0.6. The expected minY must
                        // equal root y + low − profile(section), so End −1 is spread by the chosen
                        // interpolation.
                        final double section = (double) (row * count + step) / (3 * count - 1);
                        final double height = -ControllerPlatform.profile(section, profile);
                        require(Math.abs(expected.minY
                                        - root.func_177956_o() - low - height) < 1.0e-7,
                                "three-block tower distributes End -1 across every"
                                        + " tread section and selected interpolation");
                        if (slab != 16) {
                            // Just above each expected tread top must be empty, so sections follow
                            // their own heights instead of being raised by whole blocks.
                            require(!contains(world, root, new Vec3d(
                                            (expected.minX + expected.maxX) / 2,
                                            expected.maxY + 1.0e-3,
                                            (expected.minZ + expected.maxZ) / 2)),
                                    "actual three-block ramp top follows individual"
                                            + " section height, not a whole-block offset");
                        }
                        if (slab != 16) {
                            // Points at 15%, 50% and 85% along the expected tread box's diagonal
                            // must each be inside actual collision.
                            for (double inset : new double[] { 0.15, 0.5, 0.85 }) {
                            require(contains(world, root, new Vec3d(
                                    expected.minX + (expected.maxX - expected.minX) * inset,
                                            expected.minY + (expected.maxY - expected.minY) * inset,
                                            expected.minZ + (expected.maxZ - expected.minZ) * inset)),
                                    "actual End -1 collision matches ordinary Ramp tread shape"
                                            + " face=" + face + " pixels=" + pixels
                                            + " row=" + row + " step=" + step);
                            }
                        } else {
                            // For stairs, the native treads from RampStairs for the same virtual
                            // cell and settings are used, and each tread's centre must be inside.
                            for (RampGeometry.Box nativeTread : RampStairs.treads(world, material,
                                    RampGeometry.Direction.valueOf(face.name()), virtual, row, 3,
                                    0, -1, pixels, 1, false, 0, false, false,
                                    profile)) {
                            require(contains(world, root, new Vec3d(
                                    (nativeTread.minX + nativeTread.maxX) / 2,
                                    (nativeTread.minY + nativeTread.maxY) / 2,
                                    (nativeTread.minZ + nativeTread.maxZ) / 2)),
                                    "actual stair End -1 matches native ordinary Ramp tread center");
                            }
                        }
                    }
                }
                // Deployment must keep the controller tile and the solid block directly below it.
                require(world.func_175625_s(root) == ramp
                                && world.func_180495_p(root.func_177977_b()).func_177230_c()
                                == Blocks.field_150484_ah,
                        "deployment preserves controller and blocks underneath");
                ramp.setChannelSignal(false);
                ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
                require(!ramp.attached() && ramp.recover(false),
                        "End -1 inactive restoration with support below controller");
                // Recovery is compared by block and by the integer func_176201_c gives for each
                // state, rather than by full state equality.
                for (int row = 0; row < 3; row++) {
                    require(world.func_180495_p(root.func_177972_a(face).func_177981_b(row))
                                    .func_177230_c() == material.func_177230_c()
                                    && world.func_180495_p(root.func_177972_a(face).func_177981_b(row))
                                    .func_177230_c().func_176201_c(
                                    world.func_180495_p(root.func_177972_a(face).func_177981_b(row)))
                                    == material.func_177230_c().func_176201_c(material),
                            "End -1 recovers original vertical native materials");
                }
                    }
                }
            }
        }
        System.out.println("[evmevel][reprolab] moat-endpoint-parity PASS "
                + "actual-world End-minus-one ordinary-ramp-treads all-pixels cardinal "
                + "full-bottom-top-slabs native-stairs below-controller-solid-support "
                + "source-recovery");
    }

    /**
     * Resets the shared fixture and returns a SOUTH-facing controller at root with three stacked
     * source blocks south of it at (88, 40..42, 89). The owner stands at (88.5, 42, 86.5), behind
     * the controller.
     */
    private static TileEntityRampController tower(
            World world, EntityPlayerMP owner, BlockPos root) {
        if (world.func_175625_s(root) instanceof TileEntityRampController) {
            ((TileEntityRampController) world.func_175625_s(root)).recover(false);
        }
        for (BlockPos at : BlockPos.func_177980_a(root.func_177982_a(-5, -4, -5),
                root.func_177982_a(5, 8, 5))) {
            world.func_175698_g(at);
        }
        owner.func_70107_b(root.func_177958_n() + 0.5, root.func_177956_o() + 2,
                root.func_177952_p() - 1.5);
        world.func_180501_a(root, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P()
                .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.SOUTH), 3);
        for (int level = 0; level < 3; level++) {
            world.func_180501_a(root.func_177968_d().func_177981_b(level),
                    Blocks.field_150344_f.func_176223_P(), 3);
        }
        return (TileEntityRampController) world.func_175625_s(root);
    }

    /**
     * Builds a moat vehicle from hand-made tile data, without a world fixture. The controller has
     * Start −2, End 2 and three programmable-block sources carrying material NBT. The check then
     * covers close, open, previous-revision upgrade, save/reload, arc obstruction and the recovery
     * journal on the vehicle.
     */
    private static void carried(World world) {
        BlockPos base = new BlockPos(500, 120, 500);
        BlockPos control = new BlockPos(4, 1, 4);
        BlockPos seat = BlockPos.field_177992_a;
        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-2, -1, -2),
                base.func_177982_a(14, 10, 14))) {
            world.func_175698_g(p);
        }
        List<VehicleStructure.Cell> original = new ArrayList<>();
        original.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        TileEntityRampController tile = new TileEntityRampController();
        tile.func_174878_a(control);
        // moat is set on the tile before saving, and the offsets go straight into the saved tag
        // instead of through configureHalfOffsets.
        tile.moat = true;
        NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
        data.func_74768_a("StartOffsetHalfSteps", -2);
        data.func_74768_a("EndOffsetHalfSteps", 2);
        original.add(new VehicleStructure.Cell(control,
                ModBlocks.PROGRAMMABLE_RAMP.func_176223_P()
                        .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.SOUTH),
                data));
        // Rows 1..3 become three levels directly south of the controller, at (4, 1..3, 5) in
        // vehicle coordinates.
        for (int row = 1; row <= 3; row++) {
            BlockPos at = control.func_177968_d().func_177981_b(row - 1);
            TileEntityAnimatedScreenSelector source =
                    new TileEntityAnimatedScreenSelector();
            source.func_174878_a(at);
            // Each source gets a housing texture, so its tile data is not empty and the journal
            // has material NBT to keep.
            source.setHousingTexture(CustomBlockMaterials.choice(
                    new ItemStack(Blocks.field_150340_R)));
            original.add(new VehicleStructure.Cell(at,
                    ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(),
                    source.func_189515_b(new NBTTagCompound())));
        }
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(new VehicleStructure(original, seat,
                EnumFacing.NORTH, 1));
        craft.func_70107_b(base.func_177958_n(), base.func_177956_o(),
                base.func_177952_p());
        try {
            // The first close signal must capture the sources as an upright wall, and the saved
            // controller must carry the vertical-source flag.
            require(VehicleRamps.signal(craft, control, false), "carried off edge creates upright wall");
            TileEntityRampController closed =
                    (TileEntityRampController) craft.view.func_175625_s(control);
            require(closed.moat && closed.attached() && !closed.isOpen()
                            && closed.func_189515_b(new NBTTagCompound())
                            .func_74767_n("MoatVerticalSources"),
                    "carried closed mode and vertical source journal");
            // Negative Start must leave the controller block in the structure and report Start −2.
            require(craft.structure.at(control).state.func_177230_c() == ModBlocks.PROGRAMMABLE_RAMP
                            && closed.startHalfSteps() == -2,
                    "carried negative Start retains solid anchor and toward skew");
            require(VehicleRamps.signal(craft, control, true), "carried on edge deploys horizontal bridge");
            TileEntityRampController open =
                    (TileEntityRampController) craft.view.func_175625_s(control);
            // After opening, moat, the open state and End 2 must all still be present on the
            // controller the vehicle now holds.
            require(open.moat && open.isOpen() && open.endHalfSteps() == 2,
                    "carried settings survive endpoint replacement");
            // Only programmable-block originals are checked; each must have non-null tile data.
            for (VehicleStructure.Cell source : VehicleEscalators.originals(open)) {
                if (source.state.func_177230_c() == ModBlocks.PROGRAMMABLE_BLOCK) {
                    require(source.tileData() != null,
                            "carried journal retains programmable material NBT");
                }
            }
            // Every controller or cell tile's data is marked as revision 1, and the vehicle is
            // reinstalled from those cells with the same seat, facing and gear count.
            List<VehicleStructure.Cell> previousRevision = new ArrayList<>();
            for (VehicleStructure.Cell cell : craft.structure.cells) {
                NBTTagCompound dataBefore = cell.tileData();
                TileEntity raw = craft.view.func_175625_s(cell.pos);
                if (dataBefore != null
                        && (raw instanceof TileEntityRampController
                        || raw instanceof TileEntityControlledRamp)) {
                    dataBefore.func_74768_a("MoatGeometryRevision", 1);
                }
                previousRevision.add(new VehicleStructure.Cell(cell.pos, cell.state, dataBefore));
            }
            craft.install(new VehicleStructure(previousRevision, craft.structure.seat,
                    craft.structure.facing, craft.structure.gearCount));
            // The upgrade must be reported as needed while the controller has no redstone
            // channels. upgradeLoadedGeometry must then clear that need and leave the controller
            // at revision 2.
            require(VehicleRamps.needsGeometryUpgrade(craft)
                            && ((TileEntityRampController) craft.view.func_175625_s(control))
                            .getRedstoneChannels().isEmpty(),
                    "captured prior native save queues upgrade without subscribed channels");
            VehicleRamps.upgradeLoadedGeometry(craft);
            require(!VehicleRamps.needsGeometryUpgrade(craft),
                    "captured no-channel prior native revision upgrades through installation load hook");
            require(craft.view.func_175625_s(control).func_189515_b(new NBTTagCompound())
                            .func_74762_e("MoatGeometryRevision") == 2,
                    "captured upgraded controller retains new vertical-section revision");
            // A VehicleWorld built from the written and read structure must still see moat on the
            // controller.
            NBTTagCompound saved = craft.structure.write();
            VehicleStructure restored = VehicleStructure.read(saved);
            VehicleWorld reload = new VehicleWorld(world, restored);
            require(((TileEntityRampController) reload.func_175625_s(control)).moat,
                    "carried snapshot reload retains Moat");
            // The obstruction is control + 2 south + 2 up, mapped to world space by toWorld.
            // Adding 0.5 on each axis picks the block from a point inside the cell rather than on
            // its corner.
            BlockPos obstruction = new BlockPos(craft.toWorld(new Vec3d(
                    control.func_177970_e(2).func_177981_b(2))).func_72441_c(0.5, 0.5, 0.5));
            world.func_180501_a(obstruction, Blocks.field_150484_ah.func_176223_P(), 3);
            VehicleStructure before = craft.structure;
            // A refused signal must leave the installed structure as the very same object
            // (reference equality), so an obstructed arc changes nothing.
            require(!VehicleRamps.signal(craft, control, false) && craft.structure == before,
                    "carried arc obstruction preserves exact snapshot");
            world.func_175698_g(obstruction);
            require(VehicleRamps.signal(craft, control, false),
                    "carried reverse after clearing arc");
            TileEntityRampController returned =
                    (TileEntityRampController) craft.view.func_175625_s(control);
            // After the reverse, the controller must be closed, keep Start −2 and still be the
            // controller block in the structure.
            require(!returned.isOpen() && returned.startHalfSteps() == -2
                            && craft.structure.at(control).state.func_177230_c()
                            == ModBlocks.PROGRAMMABLE_RAMP,
                    "carried negative Start returns without replacing solid anchor");
            List<VehicleStructure.Cell> recoverable =
                    VehicleEscalators.originals(returned);
            require(recoverable.size() == 3,
                    "carried negative Start retains complete recovery journal");
            for (VehicleStructure.Cell source : recoverable) {
                // Every original must be at the controller's x, one block south, at heights
                // control y to control y + 2, and must carry tile data.
                require(source.pos.func_177958_n() == control.func_177958_n()
                                && source.pos.func_177952_p() == control.func_177952_p() + 1
                                && source.pos.func_177956_o() >= control.func_177956_o()
                                && source.pos.func_177956_o() < control.func_177956_o() + 3
                                && source.tileData() != null,
                        "carried negative Start recovery retains vertical source"
                                + " positions and material NBT");
            }
        } finally {
            // The vehicle is killed and its base region wiped even if a check threw.
            craft.func_70106_y();
            for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-2, -1, -2),
                    base.func_177982_a(14, 10, 14))) {
                world.func_175698_g(p);
            }
        }
    }
}
