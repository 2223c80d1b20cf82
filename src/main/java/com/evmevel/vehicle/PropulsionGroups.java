/*
 * Works out how connected propulsion lights on a vehicle join into square panels, and how that
 * scales thrust. sizes scans exhaust and lift cells and finds, for each eligible light, a square
 * of joinable lights of the same block with the same facing. It records the square's side length
 * for every position the square covers, and caches the map weakly per structure. efficiency turns
 * a position's side length into a factor through FlightEnvelope, and effectiveThrusters adds those
 * factors over exhaust cells.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockConnectedPropulsionLight;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.PanelPlane;
import com.evmevel.physics.FlightEnvelope;
import com.evmevel.render.ConnectedSquare;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

public final class PropulsionGroups {
    /**
     * Weak keys let an entry go once its structure is unreachable; the synchronized wrapper guards
     * single get and put calls. A map is built on first lookup and then reused for that structure
     * instance.
     */
    private static final Map<VehicleStructure, Map<BlockPos, Integer>> SIZES =
            Collections.synchronizedMap(new WeakHashMap<VehicleStructure, Map<BlockPos, Integer>>());

    private PropulsionGroups() {}

    public static double efficiency(VehicleStructure structure, BlockPos pos) {
        Integer size = sizes(structure).get(pos);
        // Positions not in a square of size 2 or more, such as a lone light, count with full
        // efficiency 1.
        return size == null ? 1 : FlightEnvelope.joinedEfficiency(size);
    }

    public static double effectiveThrusters(VehicleStructure structure) {
        double total = 0;
        for (VehicleStructure.Cell cell : structure.exhaustCells) {
            // && binds tighter than ||, so a cell is skipped when it is inactive in a component
            // view, or when its block is a lift block.
            if (structure.needsComponentView() && !structure.isActive(cell.pos) || VehicleFlight.lift(cell.state.func_177230_c())) continue;
            total += efficiency(structure, cell.pos);
        }
        return total;
    }

    private static Map<BlockPos, Integer> sizes(VehicleStructure structure) {
        Map<BlockPos, Integer> cached = SIZES.get(structure);
        if (cached != null) return cached;
        Map<BlockPos, Integer> result = new HashMap<BlockPos, Integer>();
        for (List<VehicleStructure.Cell> cells : Arrays.asList(structure.exhaustCells, structure.liftCells)) {
            for (VehicleStructure.Cell origin : cells) {
                // Skips positions already covered by an earlier square, blocks that are not
                // connected lights, and lights with joining turned off.
                if (result.containsKey(origin.pos)
                        || !(origin.state.func_177230_c() instanceof BlockConnectedPropulsionLight)
                        || !joins(origin)) continue;
                BlockConnectedPropulsionLight block = (BlockConnectedPropulsionLight) origin.state.func_177230_c();
                EnumFacing facing = origin.state.func_177229_b(BlockPropulsionLight.FACING);
                PanelPlane plane = PanelPlane.of(facing);
                // The predicate tests a position offset right and up in the panel's plane. The
                // square can grow no larger than the block's maximum connected size.
                ConnectedSquare.Part part = ConnectedSquare.findPartitioned(block.maxConnectedSize(),
                        (right, up) -> {
                            BlockPos pos = move(move(origin.pos, plane.right, right), plane.up, up);
                            VehicleStructure.Cell other = structure.at(pos);
                            return other != null && other.state.func_177230_c() == block
                                    && other.state.func_177229_b(BlockPropulsionLight.FACING) == facing
                                    && joins(other);
                        });
                // A square of size 1 or less records nothing, so those positions keep efficiency
                // 1.
                if (part.size <= 1) continue;
                for (int right = 0; right < part.size; right++) for (int up = 0; up < part.size; up++) {
                    // part.x and part.y place origin inside the square. With size 3, x 1 and y 2,
                    // the offsets run from -1 to 1 along right and from -2 to 0 along up.
                    result.put(move(move(origin.pos, plane.right, right - part.x), plane.up, up - part.y), part.size);
                }
            }
        }
        SIZES.put(structure, result);
        return result;
    }

    private static boolean joins(VehicleStructure.Cell cell) {
        // A cell without a PropulsionJoin key joins by default.
        return !cell.hasTileKey("PropulsionJoin") || cell.tileBoolean("PropulsionJoin");
    }

    private static BlockPos move(BlockPos pos, EnumFacing direction, int distance) {
        // Multiplies each axis offset of the direction by distance, so a negative distance moves
        // the opposite way.
        return pos.func_177982_a(direction.func_82601_c() * distance, direction.func_96559_d() * distance, direction.func_82599_e() * distance);
    }
}
