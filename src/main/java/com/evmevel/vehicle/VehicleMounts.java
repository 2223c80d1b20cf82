/*
 * Finds token slots mounted around a block and uses them to decide whether a vehicle controller
 * may be converted. find and allowed both walk the six neighbours in EnumFacing order and keep
 * only slot blocks whose FACING equals the direction from the host to them, then read their tile
 * entities. vehicleReader goes the other way, from a slot to the block behind it. Nothing is
 * cached, so each call reads the world as it is now.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockTokenSlot;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.tiles.TileEntityVehicleController;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Access Card and Data Chip slots mounted on a block: a slot counts when it sits on a neighbour
 * cell and is attached back onto that block (its FACING points away from it).
 */
public final class VehicleMounts {
    private VehicleMounts() {}

    /** The first slot of the given kind mounted on the block at pos, in EnumFacing order; null when none. */
    public static TileEntityTokenSlot find(World world, BlockPos pos, boolean chip) {
        if (world == null || pos == null) return null;
        for (EnumFacing side : EnumFacing.values()) {
            BlockPos at = pos.func_177972_a(side);
            // Unloaded cells are skipped, never loaded.
            if (!world.func_175667_e(at)) continue;
            IBlockState state = world.func_180495_p(at);
            // A slot on the neighbour at side counts only when its FACING equals side, so it
            // points away from pos; a slot of the other kind (its chip flag differs) or one turned
            // elsewhere is skipped.
            if (!(state.func_177230_c() instanceof BlockTokenSlot) || ((BlockTokenSlot) state.func_177230_c()).chip != chip
                    || state.func_177229_b(BlockTokenSlot.FACING) != side) continue;
            TileEntity tile = world.func_175625_s(at);
            // A matching slot block without a slot tile entity does not end the search; the next
            // side is tried.
            if (tile instanceof TileEntityTokenSlot) return (TileEntityTokenSlot) tile;
        }
        return null;
    }

    /**
     * Whether the controller at pos may be converted: always with security off; with it on, an
     * attached Access Card slot must hold an accepted card it keeps (default behaviour, not
     * handing the card back). A position without a controller allows nothing.
     */
    public static boolean allowed(World world, BlockPos pos) {
        if (world == null || pos == null || !world.func_175667_e(pos)) return false;
        TileEntity tile = world.func_175625_s(pos);
        if (!(tile instanceof TileEntityVehicleController)) return false;
        // With security off no slot is needed at all; with it on, a controller with no Access Card
        // slot is refused.
        if (!((TileEntityVehicleController) tile).security) return true;
        for (EnumFacing side : EnumFacing.values()) {
            BlockPos at = pos.func_177972_a(side);
            if (!world.func_175667_e(at)) continue;
            IBlockState state = world.func_180495_p(at);
            // Only Access Card slots (chip false) attached back onto the controller are checked,
            // so a Data Chip slot never grants access.
            if (!(state.func_177230_c() instanceof BlockTokenSlot) || ((BlockTokenSlot) state.func_177230_c()).chip
                    || state.func_177229_b(BlockTokenSlot.FACING) != side) continue;
            TileEntity raw = world.func_175625_s(at);
            if (!(raw instanceof TileEntityTokenSlot)) continue;
            TileEntityTokenSlot reader = (TileEntityTokenSlot) raw;
            // Any one qualifying slot is enough: it must not be returning its card, must use
            // behaviour 0 and must hold a matching card; after a refusing slot the remaining sides
            // are still tried.
            if (!reader.returning() && reader.behavior == 0 && reader.matches()) return true;
        }
        return false;
    }

    /** Whether this is an Access Card slot attached to a vehicle controller. */
    public static boolean vehicleReader(TileEntityTokenSlot tile) {
        World world = tile == null ? null : tile.func_145831_w();
        // Data Chip slots, and tiles without a world, are never vehicle readers.
        if (world == null || tile.chip()) return false;
        BlockPos pos = tile.func_174877_v();
        if (!world.func_175667_e(pos)) return false;
        IBlockState state = world.func_180495_p(pos);
        if (!(state.func_177230_c() instanceof BlockTokenSlot)) return false;
        // The block behind the slot is the neighbour opposite its FACING, the same pairing that
        // find and allowed use from the host's side.
        BlockPos controller = pos.func_177972_a(state.func_177229_b(BlockTokenSlot.FACING).func_176734_d());
        // An unloaded controller cell counts as no controller; it is never loaded.
        return world.func_175667_e(controller) && world.func_175625_s(controller) instanceof TileEntityVehicleController;
    }
}
