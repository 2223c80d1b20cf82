/*
 * Stores a stair's resolved block state in tile-entity NBT and turns that stair's collision boxes
 * into world-space boxes for several ramp motions: moving treads, moats, moat sweeps, legacy and
 * rigid moats, and escalators. capture writes the encoded state under STATE, and state reads it
 * back, falling back when it is absent or unsupported. Every geometry method follows the same
 * path. It takes the cached block-local boxes from boxes, cuts them into pixel slices either with
 * intersect or with the geometry classes, offsets the slices by the source position, and lets the
 * matching geometry class place them for the given pose. All these methods share the static SHAPES
 * cache.
 */
package com.evmevel.compat;

import com.evmevel.blocks.BlockProgrammableStairs;
import com.evmevel.persistence.LegacyBlockStates;
import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.EscalatorGeometry;
import com.evmevel.ramp.LegacyMoatGeometry;
import com.evmevel.ramp.MoatGeometry;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.ramp.RigidMoatGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.block.BlockStairs;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Native stair-state storage and explicit-block adapters.  This class captures vanilla stair state,
 * assigns its collision boxes to pixel slices, and returns world-space boxes for the selected ramp
 * part at the selected phase.
 */
public final class RampStairs {
    /** Tile-entity key holding the encoded stair state. */
    public static final String STATE = "RampStairState";
    /**
     * Block-local collision boxes keyed by block state, filled lazily by boxes. The lists are
     * unmodifiable, so one caller cannot alter the shape another caller receives.
     */
    private static final ConcurrentMap<IBlockState, List<RampGeometry.Box>> SHAPES =
            new ConcurrentHashMap<>();

    /**
     * Holds only static helpers, so no instances are made.
     */
    private RampStairs() {}

    /**
     * The exact-class test admits plain BlockStairs but rejects its other subclasses, while
     * instanceof also admits any subclass of BlockProgrammableStairs.
     */
    public static boolean supported(IBlockState state) {
        return state.func_177230_c().getClass() == BlockStairs.class
            || state.func_177230_c() instanceof BlockProgrammableStairs;
    }

    /**
     * Starts from the tile entity's own saved NBT if one exists at pos, otherwise from an empty
     * tag, and then adds the state as resolved against the world at pos. That resolved state is
     * what carries the stair's connected shape.
     */
    public static NBTTagCompound capture(World world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        NBTTagCompound tag = tile == null ? new NBTTagCompound() : tile.func_189515_b(new NBTTagCompound());
        tag.func_74778_a(STATE, LegacyBlockStates.encode(
            world.func_180495_p(pos).func_185899_b(world, pos)));
        return tag;
    }

    /**
     * Falls back when the tag is null, when it has no string under STATE, when decoding yields
     * null, or when the decoded block fails supported.
     */
    public static IBlockState state(IBlockState fallback, NBTTagCompound tag) {
        // 8 is the NBT string tag type
        IBlockState result = tag != null && tag.func_150297_b(STATE, 8)
            ? LegacyBlockStates.decode(tag.func_74779_i(STATE)) : null;
        return result != null && supported(result) ? result : fallback;
    }

    /**
     * The world is only used the first time a given state is seen; later calls return the cached
     * list whatever world they pass.
     */
    public static List<RampGeometry.Box> boxes(World world, IBlockState state) {
        return SHAPES.computeIfAbsent(state, key -> nativeBoxes(world, key));
    }

    private static List<RampGeometry.Box> nativeBoxes(World world, IBlockState state) {
        List<AxisAlignedBB> nativeBoxes = new ArrayList<>();
        // Collects collision boxes at the origin position with a query box from -1 to 2, so the
        // results stay in block-local coordinates, normally within 0..1.
        state.func_185908_a(world, BlockPos.field_177992_a,
            new AxisAlignedBB(-1, -1, -1, 2, 2, 2), nativeBoxes, null, true);
        List<RampGeometry.Box> result = new ArrayList<>();
        for (AxisAlignedBB b : nativeBoxes) {
            result.add(new RampGeometry.Box(b.field_72340_a, b.field_72338_b, b.field_72339_c,
                b.field_72336_d, b.field_72337_e, b.field_72334_f));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns the overlap of two boxes, or null when any extent is 1e-8 or less, so boxes that
     * merely touch are dropped. For example, x ranges 0..1 and 0.5..2 give 0.5..1.
     */
    private static RampGeometry.Box intersect(RampGeometry.Box a, RampGeometry.Box b) {
        double x = Math.max(a.minX, b.minX), y = Math.max(a.minY, b.minY), z = Math.max(a.minZ, b.minZ);
        double X = Math.min(a.maxX, b.maxX), Y = Math.min(a.maxY, b.maxY), Z = Math.min(a.maxZ, b.maxZ);
        return X - x > 1.0e-8 && Y - y > 1.0e-8 && Z - z > 1.0e-8
            ? new RampGeometry.Box(x, y, z, X, Y, Z) : null;
    }

    /**
     * Splits the stair shape into per-step pieces of {@code pixels} width (a single full-block piece
     * for elevators) and moves each piece along with its tread.
     */
    public static List<RampGeometry.Box> treads(World world, IBlockState state,
            RampGeometry.Direction face, BlockPos source, int row, int length, double start, double end,
            int pixels, double pose, boolean elevator, int travel, boolean extend, boolean fast, int interpolation) {
        List<RampGeometry.Box> result = new ArrayList<>();
        for (RampGeometry.Box shape : boxes(world, state)) {
            // An elevator uses one step with a full 16-pixel footprint; otherwise the step count
            // comes from ControllerPlatform.treadCount for the tread width.
            for (int step = 0; step < (elevator ? 1 : ControllerPlatform.treadCount(pixels)); step++) {
                RampGeometry.Box footprint = RampGeometry.footprintPixels(face, step,
                    elevator ? 16 : pixels, shape.minY, shape.maxY);
                RampGeometry.Box piece = intersect(shape, footprint);
                if (piece == null) continue;
                // The footprint itself is moved, using the shape's own vertical range and the same
                // pose for both pose arguments, rather than the clipped piece.
                RampGeometry.Box moved = RampGeometry.movingTread(face, source.func_177958_n(), source.func_177956_o(),
                    source.func_177952_p(), shape.minY, shape.maxY, row, length, start, end, pixels, step, pose, pose,
                    elevator, travel, extend, fast, interpolation);
                // Re-applies the piece's X/Z inset within its footprint to the moved footprint and
                // keeps the moved Y. For example, a footprint spanning x 0.25..0.5 holding a piece
                // at 0.25..0.4, moved to 3.25..3.5, yields 3.25..3.4.
                result.add(new RampGeometry.Box(
                    moved.minX + piece.minX - footprint.minX, moved.minY, moved.minZ + piece.minZ - footprint.minZ,
                    moved.maxX + piece.maxX - footprint.maxX, moved.maxY, moved.maxZ + piece.maxZ - footprint.maxZ));
            }
        }
        return result;
    }

    public static List<RampGeometry.Box> moat(World world, IBlockState state, RampGeometry.Direction face,
            int hinge, int baseY, int length, int pixels, double start, double end, double pose,
            boolean fast, BlockPos source) {
        // Same as the full overload with interpolation 0.
        return moat(world, state, face, hinge, baseY, length, pixels, start, end, pose, fast, 0, source);
    }

    public static List<RampGeometry.Box> moat(World world, IBlockState state, RampGeometry.Direction face,
            int hinge, int baseY, int length, int pixels, double start, double end, double pose,
            boolean fast, int interpolation, BlockPos source) {
        List<RampGeometry.Box> result = new ArrayList<>();
        for (RampGeometry.Box shape : boxes(world, state)) {
            // Each shape is split into pixel pieces, and every piece is transformed on its own step.
            for (RampGeometry.Box piece : MoatGeometry.pieces(face, shape, pixels)) {
                // The transform receives the piece's step index, the piece in world coordinates
                // and the whole source box in world coordinates, so it can relate each slice to
                // its parent box.
                result.add(MoatGeometry.transform(face, baseY, length, pixels, start, end, pose, fast,
                    interpolation, source.func_177956_o(), MoatGeometry.step(face, piece, pixels),
                    MoatGeometry.world(piece, source.func_177958_n(), source.func_177956_o(), source.func_177952_p()),
                    MoatGeometry.world(shape, source.func_177958_n(), source.func_177956_o(), source.func_177952_p())));
            }
        }
        return result;
    }

    /** Moat sweep adapter; independently sweeps every source stair slice from one pose to another. */
    public static List<RampGeometry.Box> moatSweeps(World world, IBlockState state, RampGeometry.Direction face,
            int baseY, int length, int pixels, double start, double end, double from, double to,
            boolean fast, int interpolation, BlockPos source) {
        List<RampGeometry.Box> result = new ArrayList<>();
        for (RampGeometry.Box shape : boxes(world, state)) {
            for (RampGeometry.Box piece : MoatGeometry.pieces(face, shape, pixels)) {
                // Uses the same slicing and world offsets as moat, but asks MoatGeometry for the
                // volume between poses from and to instead of a single pose.
                result.add(MoatGeometry.sweep(face, baseY, length, pixels, start, end, from, to,
                    fast, interpolation, source.func_177956_o(), MoatGeometry.step(face, piece, pixels),
                    MoatGeometry.world(piece, source.func_177958_n(), source.func_177956_o(), source.func_177952_p()),
                    MoatGeometry.world(shape, source.func_177958_n(), source.func_177956_o(), source.func_177952_p())));
            }
        }
        return result;
    }

    public static List<RampGeometry.Box> legacyMoat(World world, IBlockState state,
            RampGeometry.Direction face, int hinge, int sourceY, double high, double start, double end,
            double pose, boolean fast, BlockPos source) {
        List<RampGeometry.Box> result = new ArrayList<>();
        // East/west faces cut slices across X; every other face cuts them across Z.
        boolean alongX = face == RampGeometry.Direction.EAST || face == RampGeometry.Direction.WEST;
        for (RampGeometry.Box shape : boxes(world, state)) {
            // Always cuts 16 one-pixel slices, independent of any tread width, and skips slices
            // that miss the box.
            for (int i = 0; i < 16; i++) {
                RampGeometry.Box slice = new RampGeometry.Box(
                    alongX ? i / 16.0 : 0, 0, alongX ? 0 : i / 16.0,
                    alongX ? (i + 1) / 16.0 : 1, 1, alongX ? 1 : (i + 1) / 16.0);
                RampGeometry.Box piece = intersect(shape, slice);
                // Each non-empty slice is shifted to world coordinates before LegacyMoatGeometry
                // places it.
                if (piece != null) result.add(LegacyMoatGeometry.box(face, hinge, sourceY, high,
                    start, end, pose, fast, new RampGeometry.Box(
                    source.func_177958_n() + piece.minX, source.func_177956_o() + piece.minY,
                    source.func_177952_p() + piece.minZ,
                    source.func_177958_n() + piece.maxX, source.func_177956_o() + piece.maxY,
                    source.func_177952_p() + piece.maxZ)));
            }
        }
        return result;
    }

    public static List<RampGeometry.Box> rigidMoat(World world, IBlockState state,
            RampGeometry.Direction face, int hinge, int baseY, int length, int pixels,
            double start, double end, double pose, boolean fast, BlockPos source) {
        List<RampGeometry.Box> result = new ArrayList<>();
        for (RampGeometry.Box shape : boxes(world, state)) {
            // Slicing here depends only on the box and pixel width, not on the face.
            for (RampGeometry.Box piece : RigidMoatGeometry.slices(shape, pixels)) {
                result.add(RigidMoatGeometry.box(face, hinge, baseY, length, start, end, pose, fast,
                    MoatGeometry.world(piece, source.func_177958_n(), source.func_177956_o(), source.func_177952_p())));
            }
        }
        return result;
    }

    /** Stair shape split into treads, each drawn as two copies along a looping escalator lane. */
    public static List<RampGeometry.Box> escalator(World world, IBlockState state,
            RampGeometry.Direction face, BlockPos source, int row, int length, int pixels,
            double rise, double distance, int interpolation) {
        List<RampGeometry.Box> result = new ArrayList<>();
        // Tread width in blocks; for example, 4 pixels give 0.25.
        double pitch = pixels / 16D;
        double shift = EscalatorGeometry.phase(distance, length * 16);
        boolean axisX = face == RampGeometry.Direction.EAST || face == RampGeometry.Direction.WEST;
        // North and west faces run the lane backwards, so displacements are negated.
        boolean reverse = face == RampGeometry.Direction.NORTH || face == RampGeometry.Direction.WEST;
        for (RampGeometry.Box shape : boxes(world, state)) {
            for (int step = 0; step < ControllerPlatform.treadCount(pixels); step++) {
                RampGeometry.Box piece = intersect(shape,
                    RampGeometry.footprintPixels(face, step, pixels, 0.0, 1.0));
                if (piece == null) continue;
                // Phase-adjusted position of this tread, starting from its resting spot row + step
                // * pitch plus the shared shift.
                double anchor = EscalatorGeometry.phase(row + step * pitch + shift, length * 16);
                // Two copies, the second placed one full length behind the first. The clipping
                // below drops whatever part of either copy falls outside the lane.
                for (int copy = 0; copy < 2; copy++) {
                    // Displacement from the tread's resting spot. For example, row 2, step 1,
                    // pitch 0.25 and at 3.0 give 0.75, or -0.75 when reversed.
                    double at = anchor - copy * length, delta = (at - row - step * pitch)
                        * (reverse ? -1 : 1);
                    double offset = EscalatorGeometry.height(at, length, pixels, rise, interpolation);
                    double a = (axisX ? piece.minX : piece.minZ) + delta;
                    double b = (axisX ? piece.maxX : piece.maxZ) + delta;
                    // Clip the piece to the part of the lane that lies within the stair length.
                    double laneLow = reverse ? (double) (row + 1 - length) : -row;
                    // In block-local terms the lane spans the stair length around this row. For
                    // example, row 2 and length 5 give -2..3 in both directions.
                    double laneHigh = reverse ? (double) (row + 1) : length - row;
                    a = Math.max(a, laneLow);
                    b = Math.min(b, laneHigh);
                    // Copies clipped to nothing are skipped.
                    if (b - a < 1.0e-8) continue;
                    // The moving axis takes the clipped range a..b, the cross axis keeps the
                    // piece's extent, and Y is lifted by the height offset.
                    result.add(new RampGeometry.Box(
                        source.func_177958_n() + (axisX ? a : piece.minX), source.func_177956_o() + piece.minY + offset,
                        source.func_177952_p() + (axisX ? piece.minZ : a), source.func_177958_n() + (axisX ? b : piece.maxX),
                        source.func_177956_o() + piece.maxY + offset, source.func_177952_p() + (axisX ? piece.maxZ : b)));
                }
            }
        }
        // Boxes are listed per source box, then per tread, then per copy.
        return result;
    }

}
