/*
 * Finds which cell of a vehicle a ray hits in the vehicle's local frame, and classifies what that
 * hit means. The trace overloads convert world points to local ones and hand them to the private
 * local method. That method narrows the cells through a per-structure grid index unless the
 * vehicle is articulated, and skips cells out of reach using reach and near. It sends canopy trim
 * to its owner and cockpit parts to their root, ray-traces each remaining block and keeps the
 * nearest result under the distance limit. Block reach values and grid indexes are cached in
 * static maps shared by all callers.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockCockpit;
import com.evmevel.blocks.BlockCockpitPart;
import com.evmevel.blocks.BlockCockpitPeripheral;
import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockNavigationTable;
import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.blocks.GlassVehicleDisplayHit;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.ArmPayloadHarvest;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityCockpit;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/**
 * Pick one block inside a vehicle's local frame: the nearest of the cell boxes
 * the ray crosses, the canopy owner for trim, or a cockpit root for the shell.
 */
public final class VehicleSelection {
    /**
     * Margin in cells given to near for blocks that declare no ray trace of their own;
     * BOUNDED_REACH is also derived from it.
     */
    private static final double DEFAULT_REACH = 2.01;

    private VehicleSelection() {}

    public enum Action { SURFACE, BOARD, DOOR, CANOPY, SCREEN, CONTROLLER, COCKPIT, CHEST, COUPLER }
    /**
     * Result of one selection: the chosen cell, which may be a canopy owner or cockpit root rather
     * than the cell the ray struck, plus the raw trace result, the squared distance from the ray
     * start, and the derived action and captured coupler address.
     */
    public static final class Hit {
        public final VehicleStructure.Cell cell;
        public final RayTraceResult local;
        public final Action action;
        public final VehicleArmCouplers.Address capturedCoupler;
        public final double distanceSq;

        private Hit(VehicleStructure.Cell cell, RayTraceResult local, double distanceSq, World view) {
            this.cell = cell;
            this.local = local;
            this.distanceSq = distanceSq;
            VehicleArmCouplers.Address captured = null;
            // A coupler is captured only while VehicleArmCouplers.runtime() is true and the result
            // carries an arm payload target; local has already cleared that target unless the
            // payload's original cell there is a coupler.
            if (VehicleArmCouplers.runtime() && local.hitInfo instanceof ArmPayloadHarvest.Target) {
                ArmPayloadHarvest.Target target = (ArmPayloadHarvest.Target) local.hitInfo;
                captured = VehicleArmCouplers.Address.payloadCell(target.root, target.cell);
            }
            capturedCoupler = captured;
            // Glass counts as a screen only when GlassVehicleDisplayHit.navigation accepts the
            // tile entity at the cell's position in the given view world.
            boolean glass = (cell.state.func_177230_c() instanceof BlockProgrammableGlass || cell.state.func_177230_c()
                    instanceof BlockProgrammableDiagonalGlass) && GlassVehicleDisplayHit.navigation(view.func_175625_s(cell.pos));
            // Checks run in a fixed priority order and the first match wins: captured coupler,
            // cockpit, controller, chest, coupler block, seat, display-capable canopy, door,
            // screen-like blocks, then SURFACE. For example, a cell that VehicleChests and
            // VehicleSeats both support becomes CHEST.
            action = captured != null ? Action.COUPLER : cell.state.func_177230_c() instanceof BlockCockpit || cell.state.func_177230_c() instanceof BlockCockpitPeripheral
                    ? Action.COCKPIT : cell.state.func_177230_c() instanceof BlockVehicleController ? Action.CONTROLLER
                    : VehicleChests.supports(cell) ? Action.CHEST
                    : cell.state.func_177230_c() instanceof BlockCoupler ? Action.COUPLER
                    : VehicleSeats.supports(cell.state) ? Action.BOARD : cell.state.func_177230_c() instanceof BlockCanopy
                    && LargeCanopySettings.supportsDisplays(((BlockCanopy) cell.state.func_177230_c()).kind) ? Action.CANOPY
                    : VehicleDoors.supports(cell.state.func_177230_c()) ? Action.DOOR
                    : glass || cell.state.func_177230_c() instanceof BlockNavigationTable
                    || cell.state.func_177230_c() instanceof BlockVandorSwitch
                    || cell.state.func_177230_c() instanceof BlockIndustrialLever
                    || RedstoneScreenInteractions.supports(cell.state.func_177230_c()) ? Action.SCREEN
                    : Action.SURFACE;
        }
    }

    /**
     * Traces with no seat excluded and no articulation.
     */
    public static Hit local(VehicleStructure structure, World world, Vec3d from, Vec3d to, double maxDistSq) {
        return local(structure, world, from, to, maxDistSq, null);
    }

    /**
     * Excludes the keepSeat cell and its keepSeatAbove neighbour when they are seats that are not
     * cockpits.
     */
    public static Hit local(VehicleStructure structure, World world, Vec3d from, Vec3d to, double maxDistSq, BlockPos keepSeat) {
        return local(structure, world, from, to, maxDistSq, keepSeat, null);
    }

    /**
     * Returns null for a null structure or world, non-finite endpoints, or a negative or
     * non-finite limit; otherwise returns the nearest hit whose squared distance is strictly below
     * maxDistSq, or null if there is none.
     */
    private static Hit local(VehicleStructure structure, World world, Vec3d from, Vec3d to, double maxDistSq, BlockPos keepSeat, EntityGroundVehicle articulationOwner) {
        if (structure == null || world == null || !finite(from) || !finite(to) || !Double.isFinite(maxDistSq) || maxDistSq < 0.0) return null;
        Hit best = null;
        // Owner positions already traced in this call, so a canopy spread over many cells is
        // tested once.
        Set<BlockPos> canopy = new HashSet<>();
        BlockPos keepSeatAbove = keepSeat == null ? null : keepSeat.func_177984_a();
        boolean articulated = articulationOwner != null && articulationOwner.articulation.active();
        // The grid index is built from unposed cell positions, so an active articulation bypasses
        // it and every cell is visited.
        int[] candidates = articulated ? null : candidates(structure, from, to);
        for (int index = 0, count = candidates == null ? structure.cells.size() : candidates.length; index < count; index++) {
            VehicleStructure.Cell cell = structure.cells.get(candidates == null ? index : candidates[index]);
            if (keepSeat != null && (cell.pos.equals(keepSeat) || cell.pos.equals(keepSeatAbove))
                    && VehicleSeats.supports(cell.state) && !(cell.state.func_177230_c() instanceof BlockCockpit)) continue;
            // Blocks with unbounded reach skip the near pre-check entirely.
            double bound = reach(cell.state.func_177230_c());
            if (bound < Double.MAX_VALUE) {
                Vec3d testFrom = from;
                Vec3d testTo = to;
                if (articulated) {
                    // The bound test uses the ray inverted into this cell's unposed frame, so a
                    // moved part is tested where it currently sits.
                    testFrom = articulationOwner.articulation.inverse(from, cell.pos);
                    testTo = articulationOwner.articulation.inverse(to, cell.pos);
                }
                if (!near(cell.pos, testFrom, testTo, bound)) continue;
            }
            VehicleStructure.Cell pick = cell;
            // The state is read from the world rather than taken from cell.state, and the trace
            // below runs on it.
            IBlockState state = world.func_180495_p(cell.pos);
            if (state.func_177230_c() instanceof BlockCanopy) {
                TileEntityCanopy te = TileEntityCanopy.at(world, cell.pos);
                if (te == null) continue;
                te = te.owner();
                // Skips owners that don't draw and owners already tested through another trim
                // cell; the owner must also be a cell of this structure.
                if (!te.draws() || !canopy.add(te.func_174877_v())) continue;
                pick = structure.at(te.func_174877_v());
                if (pick == null) continue;
                state = world.func_180495_p(pick.pos);
            }
            Vec3d rayFrom = from;
            Vec3d rayTo = to;
            // The ray is inverted again for pick, which can be a canopy owner at a different
            // position from cell.
            if (articulationOwner != null && articulationOwner.articulation.active()) {
                rayFrom = articulationOwner.articulation.inverse(from, pick.pos);
                rayTo = articulationOwner.articulation.inverse(to, pick.pos);
            }
            RayTraceResult raw;
            // If a block's own trace throws, the error is logged and the ray is tested against the
            // full unit box of the cell instead, so one faulty block does not abort the selection;
            // that fallback result is rebuilt with pick.pos as its block position.
            try { raw = state.func_185910_a(world, pick.pos, rayFrom, rayTo); }
            catch (RuntimeException | LinkageError exception) {
                VehicleCompatibility.warn(state.func_177230_c(), "selection", exception);
                raw = new AxisAlignedBB(pick.pos).func_72327_a(rayFrom, rayTo);
                if (raw != null) raw = new RayTraceResult(raw.field_72307_f, raw.field_178784_b, pick.pos);
            }
            // Misses and results whose hit point is not finite are dropped.
            if (raw == null || !finite(raw.field_72307_f)) continue;
            // An arm payload target survives only when the payload's original cell at that target
            // is a coupler; otherwise hitInfo is cleared, so the Hit constructor will not treat it
            // as a captured coupler.
            if (raw.hitInfo instanceof ArmPayloadHarvest.Target) {
                ArmPayloadHarvest.Target captured = (ArmPayloadHarvest.Target) raw.hitInfo;
                TileEntity raw2 = world.func_175625_s(captured.root);
                if (raw2 instanceof GearTileEntity) {
                    ArmPayload payload = ((GearTileEntity) raw2).payload();
                    VehicleStructure.Cell original = payload == null ? null : payload.blocks.at(captured.cell);
                    if (original == null || !(original.state.func_177230_c() instanceof BlockCoupler)) raw.hitInfo = null;
                }
            }
            // Cockpit parts select their assembly root and are skipped when no root is found or
            // the root is not in this structure; the hit point stays on the part.
            if (cell.state.func_177230_c() instanceof BlockCockpitPart) {
                TileEntityCockpit root = CockpitAssembly.root(world, cell.pos);
                if (root == null) continue;
                pick = structure.at(root.func_174877_v());
                if (pick == null) continue;
            }
            // With articulation the local hit point is posed back before measuring, so its
            // distance to from is taken in the same frame.
            Vec3d posedPoint = articulationOwner != null && articulationOwner.articulation.active() ? articulationOwner.articulation.point(raw.field_72307_f, pick.pos, 1.0F) : raw.field_72307_f;
            double distance = from.func_72436_e(posedPoint);
            // The strict comparison keeps the first of equally distant hits, so visiting order
            // matters; candidates sorts its output to keep that order.
            if (distance < maxDistSq && (best == null || distance < best.distanceSq)) best = new Hit(pick, raw, distance, world);
        }
        return best;
    }

    /**
     * Same as the five-argument form with includeFootprint false.
     */
    public static Hit trace(EntityGroundVehicle vehicle, Vec3d start, Vec3d end, double maxDistSq) {
        return trace(vehicle, start, end, maxDistSq, false);
    }

    /**
     * Returns null for a null vehicle, one whose field_70128_L is set, a missing structure or
     * non-finite endpoints; with includeFootprint set, the structure's seat is passed as keepSeat
     * and so is excluded from selection.
     */
    public static Hit trace(EntityGroundVehicle vehicle, Vec3d start, Vec3d end, double maxDistSq, boolean includeFootprint) {
        if (vehicle == null || vehicle.field_70128_L || vehicle.structure == null || !finite(start) || !finite(end)) return null;
        return local(vehicle.structure, vehicle.view,
                vehicle.toLocal(start), vehicle.toLocal(end), maxDistSq,
                includeFootprint ? vehicle.structure.seat : null, vehicle);
    }

    /**
     * Like the form above but with an explicit keepSeat; local checks that the converted endpoints
     * are finite.
     */
    public static Hit trace(EntityGroundVehicle vehicle, Vec3d start, Vec3d end, double maxDistSq, BlockPos keepSeat) {
        return vehicle == null || vehicle.structure == null || vehicle.field_70128_L
                ? null : local(vehicle.structure, vehicle.view,
                vehicle.toLocal(start), vehicle.toLocal(end), maxDistSq, keepSeat, vehicle);
    }

    // Candidate filtering: for one ray, only cells in the grid buckets its padded span touches are
    // traced; cells with unbounded reach are always traced, and a span too large traces every cell.

    /** Padding of the ray's span, in cells. */
    private static final double BOUNDED_REACH = Math.max(2.01D, DEFAULT_REACH);

    /** Bucket count above which the unfiltered loop is used. */
    private static final int BUCKET_LIMIT = 4096;

    /** Cell indices of one structure, grouped into 4³ grid buckets. */
    private static final class CellIndex {
        /** Bucket key → indices of the bounded-reach cells in that bucket. */
        final Map<Long, int[]> buckets = new HashMap<>();
        /** Cells with unbounded reach - present in every candidate set. */
        final int[] always;

        /**
         * One pass puts each index either in the unbounded list or in exactly one bucket, so
         * candidates never gathers duplicates. The shift by 2 floors negative coordinates too: x =
         * -1 goes to bucket -1 and x = 0..3 to bucket 0.
         */
        CellIndex(VehicleStructure structure) {
            Map<Long, IntArrayList> by = new HashMap<>();
            IntArrayList global = new IntArrayList();
            for (int i = 0; i < structure.cells.size(); i++) {
                VehicleStructure.Cell cell = structure.cells.get(i);
                if (reach(cell.state.func_177230_c()) == Double.MAX_VALUE) global.add(i);
                else by.computeIfAbsent(bucket(cell.pos.func_177958_n() >> 2, cell.pos.func_177956_o()
                        >> 2, cell.pos.func_177952_p() >> 2), k -> new IntArrayList()).add(i);
            }
            for (Map.Entry<Long, IntArrayList> e : by.entrySet()) buckets.put(e.getKey(), e.getValue().toIntArray());
            always = global.toIntArray();
        }
    }

    /** Cached per structure; weak so a discarded structure's index goes with it. */
    private static final Map<VehicleStructure, CellIndex> INDEX = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Packs three bucket coordinates into 21-bit fields of a long; masking keeps negative values
     * distinct within ±2^20. For example, bucket(-1, 0, 2) puts 0x1FFFFF in the top field, 0 in
     * the middle field and 2 in the low field.
     */
    private static long bucket(int x, int y, int z) {
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    /**
     * Cell indices in the tested ray's reach-padded axis-aligned span, in build order, or null = trace all.
     */
    private static int[] candidates(VehicleStructure structure, Vec3d from, Vec3d to) {
        // Builds the index on the first lookup for a structure and reuses it for later rays
        // against that structure.
        CellIndex cell = INDEX.get(structure);
        if (cell == null) { cell = new CellIndex(structure); INDEX.put(structure, cell); }
        // Example: a ray from (0.5, 0.5, 0.5) to (5.5, 0.5, 0.5) pads x to floor(-1.51) = -2 and
        // floor(7.51) = 7, giving buckets -1..1; y and z each give -1..0, so 12 buckets are looked
        // up.
        int x0 = MathHelper.func_76128_c(Math.min(from.field_72450_a, to.field_72450_a) - BOUNDED_REACH) >> 2;
        int x1 = MathHelper.func_76128_c(Math.max(from.field_72450_a, to.field_72450_a) + BOUNDED_REACH) >> 2;
        int y0 = MathHelper.func_76128_c(Math.min(from.field_72448_b, to.field_72448_b) - BOUNDED_REACH) >> 2;
        int y1 = MathHelper.func_76128_c(Math.max(from.field_72448_b, to.field_72448_b) + BOUNDED_REACH) >> 2;
        int z0 = MathHelper.func_76128_c(Math.min(from.field_72449_c, to.field_72449_c) - BOUNDED_REACH) >> 2;
        int z1 = MathHelper.func_76128_c(Math.max(from.field_72449_c, to.field_72449_c) + BOUNDED_REACH) >> 2;
        // The product is computed in long so that huge spans cannot overflow. 4096 buckets is a
        // 16-bucket cube, roughly 64 cells on every axis; past that, returning null makes local
        // trace all cells.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > BUCKET_LIMIT) return null;
        // Unbounded-reach cells are included whatever the span.
        IntArrayList found = new IntArrayList(cell.always);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++)
            for (int z = z0; z <= z1; z++) {
                int[] hit = cell.buckets.get(bucket(x, y, z));
                if (hit != null) found.addElements(found.size(), hit);
            }
        int[] out = found.toIntArray();
        // Sorting restores build order, which matches the unfiltered loop, so ties in distance
        // resolve the same way.
        Arrays.sort(out);
        return out;
    }

    /** block class → reach in cells: 2.01 by default, unbounded for classes declaring their own ray trace. */
    private static final Map<Class<?>, Double> REACH = new ConcurrentHashMap<>();

    /** Upper bound of a block's collision reach, in cells. */
    static double reach(Block block) {
        // The result depends only on the concrete class, so the reflective scan runs once per
        // class.
        return REACH.computeIfAbsent(block.getClass(), cls -> {
            if (BlockProgrammableWall.class.isAssignableFrom(cls)) {
                // Walls are bounded unless a subclass below the wall declares its own ray trace.
                return declares(cls, BlockProgrammableWall.class) ? Double.MAX_VALUE : DEFAULT_REACH;
            }
            // Any method with the block ray-trace signature (IBlockState, World, BlockPos, Vec3d,
            // Vec3d) may trace outside the canonical cell.
            if (declares(cls, Block.class)) return Double.MAX_VALUE;
            // For example, a block class that inherits its trace from Block unchanged gets 2.01.
            return DEFAULT_REACH;
        });
    }

    /** True when {@code cls} or a superclass below {@code root} declares a block ray-trace method. */
    private static boolean declares(Class<?> cls, Class<?> root) {
        // The walk stops before root, so a declaration in root itself never counts, while one in
        // cls or any class between them does. Any method name matches, as long as the return type
        // is assignable to RayTraceResult.
        for (Class<?> cur = cls; cur != null && cur != root; cur = cur.getSuperclass())
            for (Method method : cur.getDeclaredMethods()) {
                Class<?>[] p = method.getParameterTypes();
                if (p.length == 5 && p[0] == IBlockState.class && p[1] == World.class
                        && p[2] == BlockPos.class && p[3] == Vec3d.class && p[4] == Vec3d.class
                        && RayTraceResult.class.isAssignableFrom(method.getReturnType())) return true;
            }
        return false;
    }

    /** Slab test: does the segment pass within {@code margin} cells of {@code pos}'s box? */
    static boolean near(BlockPos pos, Vec3d from, Vec3d to, double margin) {
        // Clips the segment's parameter t, starting at [0, 1], against each padded slab; an empty
        // interval means a miss. Example: pos (0,0,0) with margin 2.01 gives the slab [-2.01,
        // 3.01]; a segment from x = 5 to x = 10 yields t from -1.402 to -0.398, all below 0, so
        // the result is false.
        double t0 = 0.0D, t1 = 1.0D;
        double[] o = {from.field_72450_a, from.field_72448_b, from.field_72449_c};
        double[] d = {to.field_72450_a - from.field_72450_a, to.field_72448_b - from.field_72448_b,
                to.field_72449_c - from.field_72449_c};
        double[] lo = {pos.func_177958_n() - margin, pos.func_177956_o() - margin, pos.func_177952_p() - margin};
        for (int axis = 0; axis < 3; axis++) {
            double min = lo[axis], max = lo[axis] + 1.0D + 2.0D * margin;
            // A near-zero direction means the segment runs parallel to this slab, so it must start
            // inside it; dividing by it would give infinities.
            if (Math.abs(d[axis]) < 1.0e-12D) {
                if (o[axis] < min || o[axis] > max) return false;
            } else {
                double tNear = (min - o[axis]) / d[axis], tFar = (max - o[axis]) / d[axis];
                if (tNear > tFar) { double swap = tNear; tNear = tFar; tFar = swap; }
                if (tNear > t0) t0 = tNear;
                if (tFar < t1) t1 = tFar;
                if (t0 > t1) return false;
            }
        }
        return true;
    }

    /**
     * Null counts as not finite.
     */
    private static boolean finite(Vec3d value) {
        return value != null && Double.isFinite(value.field_72450_a)
                && Double.isFinite(value.field_72448_b) && Double.isFinite(value.field_72449_c);
    }

}
