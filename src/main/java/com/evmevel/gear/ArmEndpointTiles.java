/*
 * Turns an attachment basis into a grid rotation and its inverse, and converts native cells into
 * payload-local states and tile data. With no rotation, states and data pass through unchanged.
 * Otherwise a result is accepted only if mapping it back with the forward rotation reproduces the
 * original, and results for cells without tile data are cached.
 */
package com.evmevel.gear;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.vehicle.VehicleStructure;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

/** Concrete grid-aligned tile substitutions for one attachment mapping. */
final class ArmEndpointTiles {
    private final int[] forward;
    private final int[] inverse;
    private final boolean turns;
    /**
     * Keyed by state identity, for cells without tile data only; a stored null marks a state known
     * not to map, which containsKey tells apart from a missing entry.
     */
    private final java.util.IdentityHashMap<net.minecraft.block.state.IBlockState,
            net.minecraft.block.state.IBlockState> tileFree =
            new java.util.IdentityHashMap<net.minecraft.block.state.IBlockState,
            net.minecraft.block.state.IBlockState>();

    ArmEndpointTiles(Vec3d[] basis) {
        ArmGridMapping mapping = ArmGridMapping.of(BlockPos.field_177992_a,
                Vec3d.field_186680_a, basis);
        if (mapping == null) {
            throw new IllegalArgumentException("Attachment endpoint is not a proper grid rotation");
        }
        forward = mapping.basis();
        // The inverse is the transpose of the row-major 3x3 basis, which holds for a proper
        // rotation; for example forward[1] (row 0, column 1) lands in inverse[3] (row 1, column
        // 0).
        inverse = new int[9];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                inverse[row * 3 + column] = forward[column * 3 + row];
            }
        }
        turns = mapping.rotates();
    }

    int[] basis() {
        // Returns a copy so callers cannot change the stored rotation.
        return forward.clone();
    }

    /** Convert a native cell into payload-local construction data. */
    NBTTagCompound constructionData(VehicleStructure.Cell cell) {
        return turns ? ArmGridTiles.data(cell, inverse) : cell.tileData();
    }

    /**
     * Convert one native cell into payload-local construction state, or null
     * when the cell cannot be mapped back exactly.
     */
    net.minecraft.block.state.IBlockState constructionState(
            VehicleStructure.Cell cell) {
        if (!turns) {
            return cell.state;
        }
        // For feet and couplers the tile data is rotated together with the state, and the round
        // trip must give back both the identical state and the same tile data.
        if (ArmLooseGearData.foot(cell.state)
                || cell.state.func_177230_c() instanceof BlockCoupler) {
            net.minecraft.block.state.IBlockState state = ArmGridTiles.state(cell, inverse);
            if (state == null) {
                return null;
            }
            VehicleStructure.Cell rotated = new VehicleStructure.Cell(cell.pos, state,
                    ArmGridTiles.data(cell, inverse));
            return ArmGridTiles.state(rotated, forward) == cell.state
                    && cell.sameTileData(ArmGridTiles.data(rotated, forward))
                    ? state
                    : null;
        }
        if (!cell.hasTileData() && tileFree.containsKey(cell.state)) {
            return tileFree.get(cell.state);
        }
        net.minecraft.block.state.IBlockState state = ArmGridTiles.state(cell, inverse);
        // Other blocks check only the state round trip, so a tile-free cell always gives the same
        // answer for a given state and can be cached.
        if (state != null
                && ArmGridTiles.state(cell, state, forward) != cell.state) {
            state = null;
        }
        if (!cell.hasTileData()) {
            tileFree.put(cell.state, state);
        }
        return state;
    }
}
