/*
 * Finds the arm columns that can be joined under one shared platform, then works out that platform
 * and the space its carried load takes up. columns runs a breadth-first search from a root column.
 * It accepts neighbours that share block type, mount direction, join settings and column shape,
 * and it caps both the number of columns and their span at 64. platform reads the layer beyond the
 * column ends across the bounding rectangle of the columns and keeps the filled cells that connect
 * to the supports. Volume and acceptsVehicle both use the columns' x/z bounds as the footprint of
 * the load.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.gear.core.JoinedPlatform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Columns whose ends start directly beneath one common platform. */
final class JoinedArms {
    private JoinedArms() {}

    /**
     * Breadth-first search from root. Each dequeued position probes outward along four horizontal
     * sides, mapped into the mount frame, for up to its own joinRange steps, and takes at most one
     * accepted candidate per side. If the root tile has joining off, the result is just root.
     * Otherwise it returns every found position, root included, in sorted order. It throws when
     * more than 64 positions are found or when the mount-local U or V extent exceeds 64; for
     * example, columns at local U 0 and 65 give an extent of 65 and fail.
     */
    static List<BlockPos> columns(World world, BlockPos root, int height) {
        GearTileEntity base = (GearTileEntity) world.func_175625_s(root);
        if (!base.joinEnabled()) return Collections.singletonList(root);
        Set<BlockPos> found = new LinkedHashSet<>();
        ArrayDeque<BlockPos> work = new ArrayDeque<>();
        found.add(root);
        work.add(root);
        while (!work.isEmpty()) {
            BlockPos pos = work.removeFirst();
            GearTileEntity current = (GearTileEntity) world.func_175625_s(pos);
            for (EnumFacing side : new EnumFacing[] {
                EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.EAST
            }) {
                // A swing-arm controller root skips every side along an axis where its direction
                // component is zero. If direction().axisX() is 0, west and east are never probed
                // and only north and south remain.
                if (base.isSwingArmController()
                        && (side.func_176740_k() == EnumFacing.Axis.X
                                ? base.direction().axisX() == 0
                                : base.direction().axisZ() == 0)) {
                    continue;
                }
                // Each side's unit vector is mapped through the root's mount direction, so every
                // probe follows the root's rotated frame.
                BlockPos axis = ArmOrientation.vector(base.mountDirection(),
                        new BlockPos(side.func_176730_m()));
                // The range comes from the tile being expanded, and the candidate check below also
                // requires step to fit within the neighbour's own joinRange, so both ends must
                // reach.
                for (int step = 1; step <= current.joinRange(); step++) {
                    BlockPos next = pos.func_177982_a(
                            axis.func_177958_n() * step,
                            axis.func_177956_o() * step,
                            axis.func_177952_p() * step);
                    // An unloaded cell ends this side with break instead of being skipped, so no
                    // cell beyond it on this side is read.
                    if (!GearAssembly.loaded(world, next)) break;
                    IBlockState state = world.func_180495_p(next);
                    // A cell of a different block is passed over, so the probe can reach a
                    // matching column across intervening blocks within range.
                    if (state.func_177230_c() != world.func_180495_p(root).func_177230_c()) continue;
                    // Only a cell that is its own component root counts, so each multi-cell
                    // component is considered once.
                    if (!((GearBlock) state.func_177230_c()).componentRoot(world, next, state).equals(next)) continue;
                    if (!(world.func_175625_s(next) instanceof GearTileEntity)) continue;
                    GearTileEntity neighbour = (GearTileEntity) world.func_175625_s(next);
                    // Settings are compared between the loaded controllers, falling back to the
                    // tile itself where no controller is loaded.
                    GearTileEntity neighbourController = neighbour.loadedController();
                    if (neighbourController == null) neighbourController = neighbour;
                    if (!neighbour.joinEnabled() || step > neighbour.joinRange()
                            || neighbour.mountDirection()
                            != base.mountDirection()) continue;
                    // The candidate must equal the position topOfColumn reports for it.
                    if (!next.equals(GearAssembly.topOfColumn(world, next))) continue;
                    GearTileEntity baseController = base.loadedController();
                    if (baseController == null) baseController = base;
                    if (!matchingSettings(baseController, neighbourController)) continue;
                    // Walks height cells from the candidate along the mount direction. Each cell
                    // must be loaded, be the same block and have the root's mount direction. Cells
                    // after the first are skipped when passageFootprint holds for them.
                    boolean looseBetween = true;
                    for (int n = 0; n < height; n++) {
                        BlockPos b = next.func_177967_a(base.mountDirection(), n);
                        if (n > 0 && GearAssembly.passageFootprint(world, next, b)) continue;
                        if (!GearAssembly.loaded(world, b) || world.func_180495_p(b).func_177230_c()
                                     != state.func_177230_c()
                                || GearAssembly.mountDirection(world, b) != base.mountDirection()) {
                            looseBetween = false;
                            break;
                        }
                    }
                    if (!looseBetween) continue;
                    // The cell just past the column, height steps out, must be loaded and must be
                    // neither a foot nor an extender with the same mount direction. With height 3,
                    // the cell at next plus 3 along the mount direction is checked.
                    BlockPos cap = next.func_177967_a(base.mountDirection(), height);
                    if (!GearAssembly.loaded(world, cap)
                            || GearAssembly.isFoot(world.func_180495_p(cap))
                            || (GearAssembly.isExtender(world.func_180495_p(cap))
                                    && GearAssembly.mountDirection(world, cap)
                                            == base.mountDirection())) continue;
                    // A column already found is not queued again. In both cases the break below
                    // ends this side after the first accepted candidate.
                    if (found.add(next)) {
                        if (found.size() > 64)
                            throw new IllegalArgumentException("Join at most 64 arms");
                        work.addLast(next);
                    }
                    break;
                }
            }
        }
        // Sorting makes the returned order independent of the order in which columns were
        // discovered.
        List<BlockPos> result = new ArrayList<>(found);
        Collections.sort(result);
        int minU = Integer.MAX_VALUE, maxU = Integer.MIN_VALUE;
        int minV = Integer.MAX_VALUE, maxV = Integer.MIN_VALUE;
        for (BlockPos pos : result) {
            // Offsets from root are mapped back into the mount-local frame, where U is local x and
            // V is local z. The span check widens to long so the subtraction cannot overflow.
            BlockPos local = ArmOrientation.inverse(base.mountDirection(), pos.func_177973_b(root));
            minU = Math.min(minU, local.func_177958_n());
            maxU = Math.max(maxU, local.func_177958_n());
            minV = Math.min(minV, local.func_177952_p());
            maxV = Math.max(maxV, local.func_177952_p());
        }
        if ((long) maxU - minU > 64L
                || (long) maxV - minV > 64L) {
            throw new IllegalArgumentException("A joined platform may span at most 64 blocks per axis");
        }
        return result;
    }

    private static boolean matchingSettings(GearTileEntity a, GearTileEntity b) {
        return a.sameJoinConfiguration(b);
    }

    /**
     * A zero shift leaves every platform position unchanged.
     */
    static Set<BlockPos> platform(GearTileEntity arm) {
        return platform(arm, BlockPos.field_177992_a);
    }

    /** Platform cells with every position offset by the given shift. */
    static Set<BlockPos> platform(GearTileEntity arm, BlockPos shift) {
        return platform(arm, at -> at.func_177971_a(shift));
    }

    /** Cells of the common platform, each position mapped through the given function. */
    static Set<BlockPos> platform(GearTileEntity arm, Function<BlockPos, BlockPos> shift) {
        // At least two columns are required before a platform exists.
        if (arm.columns().size() < 2)
            throw new IllegalArgumentException("Enable a compatible neighbouring arm first");
        List<JoinedPlatform.Cell> supports = new ArrayList<>();
        int minU = Integer.MAX_VALUE, maxU = Integer.MIN_VALUE;
        int minV = Integer.MAX_VALUE, maxV = Integer.MIN_VALUE;
        for (BlockPos pos : arm.columns()) {
            BlockPos local = ArmOrientation.inverse(arm.mountDirection(), pos);
            supports.add(new JoinedPlatform.Cell(local.func_177958_n(), local.func_177952_p()));
            minU = Math.min(minU, local.func_177958_n());
            maxU = Math.max(maxU, local.func_177958_n());
            minV = Math.min(minV, local.func_177952_p());
            maxV = Math.max(maxV, local.func_177952_p());
        }
        Set<JoinedPlatform.Cell> filled = new LinkedHashSet<>();
        // The platform layer is taken at local y equal to minus the column height; a height of 4
        // reads local y -4.
        int y = -arm.assembly().columnHeight();
        World world = arm.func_145831_w();
        // Scans the full U/V bounding rectangle of the supports, not only the support cells. Any
        // unloaded cell aborts the whole call.
        for (int u = minU; u <= maxU; u++)
            for (int v = minV; v <= maxV; v++) {
                BlockPos pos = shift.apply(arm.localCell(u, y, v));
                if (!GearAssembly.loaded(world, pos))
                    throw new IllegalArgumentException("Load the entire joined platform");
                IBlockState state = world.func_180495_p(pos);
                // A cell counts as filled when it is not air and not an open large-door passage,
                // and it is either outside the arm's members or has an entry in storedSections at
                // its offset from the arm position.
                if (!state.func_177230_c().isAir(state, world, pos)
                        && !BlockLargeProgrammableDoor.isOpenPassage(world, pos, state)
                        && (!arm.members().contains(pos)
                                || arm.storedSections != null
                                        && arm.storedSections.at(pos.func_177973_b(arm.func_174877_v())) != null))
                    filled.add(new JoinedPlatform.Cell(u, v));
            }
        Set<BlockPos> result = new LinkedHashSet<>();
        // An empty result is returned without running the connectivity pass.
        if (filled.isEmpty()) return result;
        // Only filled cells that JoinedPlatform.connected links to the supports are kept. They are
        // mapped back to positions through the same shift.
        for (JoinedPlatform.Cell cell : JoinedPlatform.connected(supports, filled))
            result.add(shift.apply(arm.localCell(cell.u, y, cell.v)));
        return result;
    }

    /** Simulated joined load occupying the region over its platform. */
    static final class Volume {
        /**
         * Must be non-empty: the constructor takes floor from its first element.
         */
        final Set<BlockPos> platform;
        /**
         * True only when the arm both carries its load and is able to.
         */
        final boolean carry;
        final int floor, height;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE,
                maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        Volume(GearTileEntity arm, Set<BlockPos> platform, BlockPos shift) {
            this.platform = platform;
            carry = arm.carryLoad() && arm.canCarryLoad();
            floor = platform.iterator().next().func_177956_o();
            height = arm.loadHeight();
            // The load bounds span all supporting columns, not only the connected platform cells.
            for (BlockPos pos : arm.columns()) {
                int x = arm.func_174877_v().func_177958_n() + pos.func_177958_n() + shift.func_177958_n();
                int z = arm.func_174877_v().func_177952_p() + pos.func_177952_p() + shift.func_177952_p();
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
            }
        }

        /**
         * A position is inside when it is a platform cell or, while carrying, lies strictly above
         * floor up to floor + height and within the column x/z bounds. With floor 64 and height 2,
         * y 65 and 66 are covered.
         */
        boolean contains(BlockPos pos) {
            return platform.contains(pos) || carry && pos.func_177956_o() > floor
                    && pos.func_177956_o() <= floor + height
                    && pos.func_177958_n() >= minX && pos.func_177958_n() <= maxX
                    && pos.func_177952_p() >= minZ && pos.func_177952_p() <= maxZ;
        }
    }

    /** Whether the vehicle's box lies within the load space above the joined columns. */
    static boolean acceptsVehicle(GearTileEntity arm, Entity vehicle, double progress) {
        // A vehicle is rejected outright unless joining is on, there are at least two columns,
        // carrying is enabled and possible, and a payload exists.
        if (!arm.joinEnabled() || arm.columns().size() < 2 || !arm.carryLoad()
                || !arm.canCarryLoad() || arm.payload() == null) return false;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE,
                maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : arm.columns()) {
            BlockPos world = arm.func_174877_v().func_177971_a(pos);
            minX = Math.min(minX, world.func_177958_n());
            maxX = Math.max(maxX, world.func_177958_n());
            minZ = Math.min(minZ, world.func_177952_p());
            maxZ = Math.max(maxZ, world.func_177952_p());
        }
        // Takes the payload transform's y at the origin for this progress, minus the payload
        // offset's y, which gives the vertical displacement of the load floor.
        double floorY = arm.payload().transform(arm, progress, 0.0, 0.0, 0.0).field_72448_b
                - arm.payload().offset.func_177956_o();
        // top is one above the platform-layer cell's y, raised by floorY.
        double top = arm.localCell(0, -arm.assembly().columnHeight(), 0).func_177956_o() + 1 + floorY;
        AxisAlignedBB box = vehicle.func_174813_aQ();
        // The box must stay within the columns' block edges (maxX + 1, maxZ + 1) with 1e-6
        // tolerance. Its bottom may sit at most 0.15 below top, and its top may reach at most top
        // plus loadHeight.
        return box.field_72340_a >= minX - 1.0e-6 && box.field_72336_d <= maxX + 1 + 1.0e-6
                && box.field_72339_c >= minZ - 1.0e-6 && box.field_72334_f <= maxZ + 1 + 1.0e-6
                && box.field_72338_b >= top - 0.15
                && box.field_72337_e <= top + arm.loadHeight() + 1.0e-6;
    }
}
