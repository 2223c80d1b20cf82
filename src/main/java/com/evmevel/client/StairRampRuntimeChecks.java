/*
 * Drives a ramp controller through seven modes with stair and plank source blocks, and checks the
 * collision volume it generates and how it restores the sources. run measures plank-cube baselines
 * for each mode. It then calls sample for every stair facing, half and corner layout, and for
 * programmable stairs, and requires each stair result to hold strictly less volume than its
 * baseline. sample rebuilds the area around a fixed root, places sources, deploys the ramp, sums
 * the union volume of the generated cells through cells and volume, checks the journal and
 * recovers. Every failed check throws IllegalStateException, and run's finally clears the area and
 * moves the player back.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableStairs;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.compat.RampStairs;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.VehicleEscalators;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.block.BlockStairs;
import net.minecraft.block.state.IBlockState;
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

/**
 * Holds only static checks, and the private constructor at the end keeps it from being
 * instantiated.
 */
final class StairRampRuntimeChecks {
    /**
     * Fixed controller position. Every check works in the box from ROOT offset by (-4,-4,-4) to
     * (5,8,7), which clear empties and cells scans, so all sources and generated cells must fall
     * inside it.
     */
    private static final BlockPos ROOT = new BlockPos(150, 44, 150);

    /**
     * Fails the whole run with a prefixed message; callers put mode, material and measured values
     * into the message so a failure names its case.
     */
    private static void require(boolean ok, String message) {
        if (!ok)
            throw new IllegalStateException("stair ramps: " + message);
    }

    /**
     * Returns the volume of the union of the boxes, so overlaps count once. The distinct bounds on
     * each axis split space into a grid, and a grid cell counts in full when its midpoint lies
     * inside any box. Example: x ranges [0,1] and [0.5,1.5], with y and z both [0,1], give x
     * bounds 0, 0.5, 1 and 1.5. That makes three covered cells of 0.5 each, so the result is 1.5,
     * not 2. An empty list yields 0.
     */
    private static double volume(List<AxisAlignedBB> boxes) {
        // Sorted sets drop duplicate bounds and keep them in order, so neighbouring entries in
        // each list are the two edges of one grid slab.
        SortedSet<Double> xs = new TreeSet<Double>(), ys = new TreeSet<Double>(), zs = new TreeSet<Double>();
        for (AxisAlignedBB b : boxes) {
            xs.add(b.field_72340_a);
            xs.add(b.field_72336_d);
            ys.add(b.field_72338_b);
            ys.add(b.field_72337_e);
            zs.add(b.field_72339_c);
            zs.add(b.field_72334_f);
        }
        List<Double> x = new ArrayList<Double>(xs), y = new ArrayList<Double>(ys), z = new ArrayList<Double>(zs);
        double result = 0;
        // Loops start at 1 because each cell spans entries i-1 to i; an axis with fewer than two
        // distinct bounds yields no cells.
        for (int i = 1; i < x.size(); i++)
            for (int j = 1; j < y.size(); j++)
                for (int k = 1; k < z.size(); k++) {
                    // No box edge crosses a cell's interior, so testing its midpoint decides
                    // containment for the whole cell.
                    Vec3d center = new Vec3d((x.get(i - 1) + x.get(i)) / 2, (y.get(j - 1) + y.get(j)) / 2,
                            (z.get(k - 1) + z.get(k)) / 2);
                    for (AxisAlignedBB b : boxes)
                        if (b.func_72318_a(center)) {
                            result += (x.get(i) - x.get(i - 1)) * (y.get(j) - y.get(j - 1))
                                    * (z.get(k) - z.get(k - 1));
                            // Stops a cell being added again when several boxes cover it.
                            break;
                        }
                }
        return result;
    }

    /**
     * Sums the union volume of each controlled-ramp tile in the test box that belongs to ROOT, and
     * skips cells owned by other controllers. Each counted cell is also saved to NBT and loaded
     * into a fresh tile at the same position. That copy must report the same volume within 1e-6.
     */
    private static double cells(World world) {
        double total = 0;
        int count = 0;
        for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-4, -4, -4), ROOT.func_177982_a(5, 8, 7)))
            if (world.func_175625_s(p) instanceof TileEntityControlledRamp) {
                TileEntityControlledRamp part = (TileEntityControlledRamp) world.func_175625_s(p);
                if (!part.belongsTo(ROOT))
                    continue;
                total += volume(part.boxes(0));
                count++;
                TileEntityControlledRamp copy = new TileEntityControlledRamp();
                copy.func_145834_a(world);
                copy.func_174878_a(p);
                copy.func_145839_a(part.func_189515_b(new NBTTagCompound()));
                require(Math.abs(volume(copy.boxes(0)) - volume(part.boxes(0))) < 1.0E-6,
                        "cell save retains source stair solids");
            }
        // Without at least one cell of positive volume, the later volume comparisons would say
        // nothing about the deploy.
        require(count > 0 && total > 0, "generated collision cells exist");
        return total;
    }

    /**
     * Lets a controller at ROOT recover, then sets every position in the test box to air, so each
     * sample starts empty.
     */
    private static void clear(World world) {
        // Recovery must come first, because clearing removes the controller tile that recover is
        // called on.
        if (world.func_175625_s(ROOT) instanceof TileEntityRampController)
            ((TileEntityRampController) world.func_175625_s(ROOT)).recover(false);
        for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-4, -4, -4), ROOT.func_177982_a(5, 8, 7)))
            world.func_175698_g(p);
    }

    /**
     * Runs the production journal capture and then cancels before mutation.
     */
    private static final class CornerPreflightController extends TileEntityRampController {
        /**
         * Maps each source position to the state read from the world, including its actual stair
         * shape, before the probe ran; only these positions are compared.
         */
        private final Map<BlockPos, IBlockState> expected;
        /**
         * Positions whose captured shape has already matched; the probe aborts once this covers
         * every key of expected.
         */
        private final Set<BlockPos> checked = new HashSet<BlockPos>();

        CornerPreflightController(Map<BlockPos, IBlockState> expected) {
            this.expected = expected;
        }

        /**
         * Wraps the controller's capture step. For a position in expected whose world block is
         * still the expected block, the captured stair shape must equal the recorded one. Once
         * every expected position has passed, PreflightComplete is thrown out of the capture, so
         * the controller stops before replacing any source.
         */
        @Override
        protected IBlockState capturedSourceState(BlockPos source) {
            IBlockState state = super.capturedSourceState(source);
            IBlockState actual = expected.get(source);
            if (actual != null && func_145831_w().func_180495_p(source).func_177230_c() == actual.func_177230_c()) {
                require(state.func_177229_b(BlockStairs.field_176310_M) == actual.func_177229_b(BlockStairs.field_176310_M),
                        "capture collision preflight uses actual retained inner/outer shape before source replacement");
                checked.add(source);
                if (checked.containsAll(expected.keySet()))
                    throw new PreflightComplete();
            }
            return state;
        }
    }

    /**
     * Unchecked signal that carries success out of the controller's request call; sample treats
     * any other exit from request as a failure.
     */
    private static final class PreflightComplete extends RuntimeException {
    }

    /**
     * Builds one scenario and returns the union volume of the cells deployed for it. With corner 0
     * it places six sources, three rows by two lanes. Otherwise it places one source south of ROOT
     * with a north-facing oak stair beside it, east for corner 1 and west for corner 2. For stair
     * sources, that neighbour must turn the source into an inner or outer corner.
     */
    private static double sample(World world, EntityPlayerMP owner, IBlockState material, int mode, int corner) {
        // Clearing also recovers a controller left by the previous sample, so scenarios cannot see
        // each other's blocks.
        clear(world);
        world.func_180501_a(ROOT, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P()
                .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.SOUTH), 3);
        List<BlockPos> sources = new ArrayList<BlockPos>();
        if (corner == 0)
            for (int row = 1; row <= 3; row++)
                for (int lane = 0; lane < 2; lane++) {
                    // Mode 6 stacks the rows as a column south of ROOT at heights 0, 1 and 2.
                    // Other modes lay them one, two and three blocks south of ROOT. Each row has
                    // lanes at east offsets 0 and 1.
                    BlockPos p = (mode == 6 ? ROOT.func_177968_d().func_177981_b(row - 1) : ROOT.func_177970_e(row))
                            .func_177965_g(lane);
                    world.func_180501_a(p, material, 3);
                    sources.add(p);
                }
        else {
            BlockPos p = ROOT.func_177968_d();
            world.func_180501_a(p, material, 3);
            sources.add(p);
            // A stair source gives its half to the neighbour so both sit in the same half; a plank
            // source gets a bottom-half neighbour.
            world.func_180501_a(corner == 1 ? p.func_177974_f() : p.func_177976_e(),
                    Blocks.field_150476_ad.func_176223_P().func_177226_a(BlockStairs.field_176309_a, EnumFacing.NORTH)
                            .func_177226_a(BlockStairs.field_176308_b,
                                    material.func_177230_c() instanceof BlockStairs
                                            ? material.func_177229_b(BlockStairs.field_176308_b)
                                            : BlockStairs.EnumHalf.BOTTOM),
                    3);
        }
        // Holds the saved NBT of each programmable stair tile after its finish is set. It is the
        // reference for the journal check, the carried copy and the restored tiles.
        Map<BlockPos, NBTTagCompound> finishes = new LinkedHashMap<BlockPos, NBTTagCompound>();
        if (material.func_177230_c() instanceof BlockProgrammableStairs)
            for (BlockPos p : sources) {
                TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) world.func_175625_s(p);
                // Gold housing, iron sides, six face textures and slab sides set finish fields
                // whose exact NBT must reappear after journaling and recovery.
                tile.setHousingTexture(CustomBlockMaterials.choice(new ItemStack(Blocks.field_150340_R)));
                tile.setSideTexture(CustomBlockMaterials.choice(new ItemStack(Blocks.field_150339_S)));
                tile.setFaceTextures(new FaceTextures(true, new int[] { 1, 2, 3, 4, 5, 6 }));
                tile.setSlabTileSides(true);
                finishes.put(p, tile.func_189515_b(new NBTTagCompound()));
            }
        // Actual states are recorded because a stair's inner or outer shape depends on its
        // neighbours and comes only from getActualState.
        Map<BlockPos, IBlockState> actual = new LinkedHashMap<BlockPos, IBlockState>();
        double nativeVolume = 0;
        for (BlockPos p : sources) {
            IBlockState state = world.func_180495_p(p).func_185899_b(world, p);
            actual.put(p, state);
            // A stair's native volume is the union of the RampStairs boxes for its actual state;
            // any other source counts as one full cube.
            if (material.func_177230_c() instanceof BlockStairs) {
                List<AxisAlignedBB> nativeBoxes = new ArrayList<AxisAlignedBB>();
                for (RampGeometry.Box box : RampStairs.boxes(world, state))
                    nativeBoxes.add(new AxisAlignedBB(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
                nativeVolume += volume(nativeBoxes);
                // A corner scenario proves nothing if the neighbour left the stair straight, so
                // this is checked before any ramp code runs.
                if (corner != 0)
                    require(state.func_177229_b(BlockStairs.field_176310_M) != BlockStairs.EnumShape.STRAIGHT,
                            "neighbor produces actual inner/outer corner");
            } else
                nativeVolume += 1.0;
        }

        TileEntityRampController ramp = (TileEntityRampController) world.func_175625_s(ROOT);
        // Modes 2 and 3 lift, modes 1 and 3 fill, and modes 4 and 5 pass escalator values 1 and 2.
        // Mode 6 takes the separate zero-start path below.
        boolean lift = mode == 2 || mode == 3;
        boolean fill = mode == 1 || mode == 3;
        int escalator = mode == 4 ? 1 : mode == 5 ? 2 : 0;
        // For mode 6 with a stair corner source, a probe loaded from the real controller's NBT
        // takes its place at ROOT, so the capture step can be checked without moving blocks.
        if (mode == 6 && corner != 0 && material.func_177230_c() instanceof BlockStairs) {
            NBTTagCompound initial = ramp.func_189515_b(new NBTTagCompound());
            CornerPreflightController probe = new CornerPreflightController(actual);
            probe.func_145834_a(world);
            probe.func_174878_a(ROOT);
            probe.func_145839_a(initial);
            // The probe is installed in the world so that the controller code finds it at ROOT
            // during request.
            world.func_175690_a(ROOT, probe);
            try {
                // request(true) should reach capturedSourceState and throw PreflightComplete; a
                // normal return means capture never ran, and that fails just below.
                probe.configureHalfOffsets(owner, 0, 0, 8, true, false, false, EnumFacing.SOUTH, 0, false, 1, true,
                        false, 0, 0, true);
                probe.request(true);
                throw new IllegalStateException("corner preflight was not reached");
            } catch (PreflightComplete completed) {
                // After the abort, every source must have been compared and must still hold the
                // material block, which shows capture ran before any replacement.
                require(probe.checked.containsAll(sources), "all corner sources checked before mutation");
                for (BlockPos source : sources)
                    require(world.func_180495_p(source).func_177230_c() == material.func_177230_c(),
                            "preflight probe leaves original source blocks untouched");
                // Removes the probe and loads a fresh controller from the same initial NBT, so the
                // real configure starts from the state before the probe.
                world.func_175713_t(ROOT);
                ramp = new TileEntityRampController();
                ramp.func_145834_a(world);
                ramp.func_174878_a(ROOT);
                ramp.func_145839_a(initial);
                world.func_175690_a(ROOT, ramp);
            }
        }
        // Configure must succeed, and the status goes into the failure message. Mode 6 passes 0 in
        // the second argument and true in the last; other modes pass 2 and false.
        require(ramp.configureHalfOffsets(owner, 0, mode == 6 ? 0 : 2, 8, true, false, lift, EnumFacing.SOUTH, 0,
                fill, 1, true, false, 0, escalator, mode == 6), "configure mode=" + mode + " material=" + material
                        + " corner=" + corner + " status=" + ramp.status);
        // A mode 6 controller must stay detached after configuring, so its source remains an
        // ordinary stair until the channel fires.
        if (mode == 6)
            require(!ramp.attached(), "inactive zero-Start source remains editable native stairs");
        // After the channel signal and an elapsed call with durationTicks()+1, the ramp must be
        // attached and open in every mode.
        ramp.setChannelSignal(true);
        ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
        require(ramp.attached() && ramp.isOpen(), "channel deploys every mode");
        double generated = cells(world);
        // Modes 2 and 6 must generate the native solid volume within 1e-5; run compares the other
        // modes only against the cube baselines.
        if (mode == 2 || mode == 6)
            require(Math.abs(generated - nativeVolume) < 0.00001,
                    "rigid lift/bridge preserves native solid volume mode=" + mode + " native=" + nativeVolume
                            + " generated=" + generated);
        // Each journaled original, rebuilt by RampStairs.state, must match the facing, half and
        // shape recorded before deploy.
        if (material.func_177230_c() instanceof BlockStairs) {
            int restored = 0;
            for (VehicleStructure.Cell source : VehicleEscalators.originals(ramp)) {
                IBlockState retained = RampStairs.state(source.state, source.tileData());
                require(retained.func_177229_b(BlockStairs.field_176309_a) == actual.get(source.pos).func_177229_b(BlockStairs.field_176309_a)
                        && retained.func_177229_b(BlockStairs.field_176308_b) == actual.get(source.pos).func_177229_b(BlockStairs.field_176308_b)
                        && retained.func_177229_b(BlockStairs.field_176310_M) == actual.get(source.pos).func_177229_b(BlockStairs.field_176310_M),
                        "journal retains facing, half and neighbor corner");
                if (finishes.containsKey(source.pos)) {
                    NBTTagCompound genuine = source.tileData();
                    // The comparison ignores the RampStairState tag, so the rest of the journaled
                    // NBT must equal the pre-deploy save exactly.
                    genuine.func_82580_o("RampStairState");
                    require(finishes.get(source.pos).equals(genuine),
                            "journal retains complete programmable source NBT apart from retained shape marker");
                }
                restored++;
            }
            // The journal count must equal the number of placed sources.
            require(restored == sources.size(), "all stair originals journaled");
        }
        // Only programmable stair scenarios have finishes, and those run only with corner 0, so
        // carriedCopy sees six sources.
        if (!finishes.isEmpty())
            carriedCopy(world, ramp, generated);
        // Saving and reloading the controller makes recovery run from its saved state rather than
        // from in-memory fields.
        ramp.func_145839_a(ramp.func_189515_b(new NBTTagCompound()));
        require(ramp.recover(false), "saved recovery succeeds");
        // A stair source must match the placed block, facing and half, and its actual shape must
        // match the recorded one. Any other source must equal the placed state exactly.
        for (BlockPos p : sources) {
            IBlockState restored = world.func_180495_p(p);
            if (material.func_177230_c() instanceof BlockStairs)
                require(restored.func_177230_c() == material.func_177230_c()
                        && restored.func_177229_b(BlockStairs.field_176309_a) == material.func_177229_b(BlockStairs.field_176309_a)
                        && restored.func_177229_b(BlockStairs.field_176308_b) == material.func_177229_b(BlockStairs.field_176308_b)
                        && restored.func_185899_b(world, p).func_177229_b(BlockStairs.field_176310_M) == actual.get(p)
                                .func_177229_b(BlockStairs.field_176310_M),
                        "recovery restores stair facing, half and neighbor corner");
            else
                require(restored.equals(material), "recovery restores original blockstate");
            // A restored programmable tile must write NBT identical to its pre-deploy save.
            if (finishes.containsKey(p))
                require(finishes.get(p).equals(world.func_175625_s(p).func_189515_b(new NBTTagCompound())),
                        "restored programmable stair retains exact source NBT");
        }
        // No controlled-ramp block may remain anywhere in the test box after recovery.
        for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-4, -4, -4), ROOT.func_177982_a(5, 8, 7)))
            require(world.func_180495_p(p).func_177230_c() != ModBlocks.CONTROLLED_RAMP,
                    "recovery releases all reservations");
        return generated;
    }

    static void run(World world, EntityPlayerMP owner) {
        // Saves the player's position so that finally can restore it after the player is moved
        // next to ROOT, even after a failure.
        double x = owner.field_70165_t, y = owner.field_70163_u, z = owner.field_70161_v;
        try {
            owner.func_70107_b(ROOT.func_177958_n() + 0.5, ROOT.func_177956_o() + 2, ROOT.func_177952_p() - 1.5);
            // cubes[0] holds plank baselines for the six-source layout and cubes[1] for the single
            // source with a neighbour, one per mode 0 to 6.
            double[][] cubes = new double[2][7];
            for (int mode = 0; mode < 7; mode++) {
                cubes[0][mode] = sample(world, owner, Blocks.field_150344_f.func_176223_P(), mode, 0);
                cubes[1][mode] = sample(world, owner, Blocks.field_150344_f.func_176223_P(), mode, 1);
            }
            // Corner 0 runs two halves by four facings by seven modes (56 cases). Corners 1 and 2
            // run east only (14 each), and seven programmable cases follow, 91 in all.
            int cases = 0;
            for (int corner = 0; corner < 3; corner++)
                for (BlockStairs.EnumHalf half : BlockStairs.EnumHalf.values())
                    for (EnumFacing direction : corner == 0 ? EnumFacing.field_176754_o
                            : new EnumFacing[] { EnumFacing.EAST })
                        for (int mode = 0; mode < 7; mode++) {
                            IBlockState stair = Blocks.field_150476_ad.func_176223_P()
                                    .func_177226_a(BlockStairs.field_176309_a, direction)
                                    .func_177226_a(BlockStairs.field_176308_b, half);
                            double generated = sample(world, owner, stair, mode, corner);
                            // Stair volume must stay at least 1e-5 below the plank baseline, so
                            // the stair's empty part stays empty. Corners 1 and 2 both use
                            // cubes[1].
                            require(generated < cubes[corner == 0 ? 0 : 1][mode] - 0.00001,
                                    "stair void survives mode=" + mode + " corner=" + corner + " facing=" + direction
                                            + " half=" + half + " stair=" + generated + " cube="
                                            + cubes[corner == 0 ? 0 : 1][mode]);
                            cases++;
                        }
            // Programmable stairs run once per mode, facing east in the top half with the
            // six-source layout.
            for (int mode = 0; mode < 7; mode++) {
                double generated = sample(world, owner,
                        ModBlocks.PROGRAMMABLE_STAIRS.func_176223_P()
                                .func_177226_a(BlockStairs.field_176309_a, EnumFacing.EAST)
                                .func_177226_a(BlockStairs.field_176308_b, BlockStairs.EnumHalf.TOP),
                        mode, 0);
                require(generated < cubes[0][mode] - 0.00001, "programmable stair void survives every mode");
                cases++;
            }
            // Reached only when no check threw.
            System.out
                    .println("[evmevel][reprolab] ramp-stairs-world PASS cases=" + cases
                            + " seven-modes cardinal upside-down inner-outer native-volume source-journal NBT recovery");
        } finally {
            // Clears the area even when a check has failed.
            clear(world);
            owner.func_70107_b(x, y, z);
        }
    }

    /** Exercises the real carried snapshot and rotation adapters. */
    private static void carriedCopy(World world, TileEntityRampController ramp, double expectedVolume) {
        // The shift puts ROOT at (4,4,4) in vehicle coordinates, and every other cell keeps its
        // offset from ROOT.
        BlockPos shift = new BlockPos(4 - ROOT.func_177958_n(), 4 - ROOT.func_177956_o(), 4 - ROOT.func_177952_p());
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        // A pilot seat sits at the vehicle origin without tile data, beside the controller's
        // vehicle cells and ROOT itself.
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        // The linked set keeps the listed order and drops ROOT if it is already listed.
        Set<BlockPos> positions = new LinkedHashSet<BlockPos>(ramp.vehicleCells());
        positions.add(ROOT);
        for (BlockPos p : positions) {
            NBTTagCompound data = world.func_175625_s(p).func_189515_b(new NBTTagCompound());
            // Each carried tile's NBT is marked VehicleRampFrozen and translated by the shift
            // before it enters the cell list.
            data.func_74757_a("VehicleRampFrozen", true);
            cells.add(new VehicleStructure.Cell(p.func_177971_a(shift), world.func_180495_p(p),
                    VehicleTileData.translated(data, shift)));
        }
        // Writing and reading the structure first means the rotations work on serialised data.
        VehicleStructure snapshot = VehicleStructure.read(
                new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1).write());
        // Four turns of 1, each building a VehicleWorld over the current snapshot.
        for (int turn = 0; turn < 4; turn++)
            snapshot = VehicleRotation.rotate(snapshot, new VehicleWorld(world, snapshot), 1);
        VehicleWorld view = new VehicleWorld(world, snapshot);
        double retained = 0;
        int originals = 0;
        // In the rotated view, sums the volume of each ramp cell and counts the controller's
        // originals, each of which must still be a programmable stair with tile data.
        for (TileEntity raw : view.tiles.values())
            if (raw instanceof TileEntityControlledRamp)
                retained += volume(((TileEntityControlledRamp) raw).boxes(0));
            else if (raw instanceof TileEntityRampController)
                for (VehicleStructure.Cell source : VehicleEscalators.originals((TileEntityRampController) raw)) {
                    require(source.state.func_177230_c() == ModBlocks.PROGRAMMABLE_STAIRS && source.tileData() != null,
                            "carried four-turn journal preserves programmable stair and material NBT");
                    originals++;
                }
        // Six originals match the six programmable sources, and the carried volume must equal the
        // deployed volume within 1e-5.
        require(originals == 6 && Math.abs(retained - expectedVolume) < 1.0E-5,
                "carried snapshot four-turn keeps exact stair collision volume");
    }

    private StairRampRuntimeChecks() {
    }
}
