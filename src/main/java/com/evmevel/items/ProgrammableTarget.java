/*
 * Maps a clicked block position to the position whose block holds the settings for the device it
 * belongs to, so settings are read and written in one place. Checks run in a fixed order and the
 * first match returns: a differing owner from MovingDeviceConfiguration, then a loaded gear
 * controller, then a canopy owner. Next come the lower block for the upper halves of seats, doors
 * and chairs, then a large door root and a landing-gear root. When nothing matches, or a lookup
 * finds no root, the clicked position itself is returned.
 */
package com.evmevel.items;

import com.evmevel.blocks.BlockBridgeChair;
import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockConnectedSeat;
import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;

import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class ProgrammableTarget {
    private ProgrammableTarget() {}

    public static BlockPos settingsPos(World world, BlockPos clicked) {
        // A configured owner elsewhere wins over every block-type rule below; an owner equal to
        // the clicked position falls through to them.
        BlockPos owner = MovingDeviceConfiguration.ownerAt(world, clicked);
        if (!owner.equals(clicked)) return owner;
        IBlockState state = world.func_180495_p(clicked);
        TileEntity raw = world.func_175625_s(clicked);
        if (raw instanceof GearTileEntity) {
            GearTileEntity root = ((GearTileEntity) raw)
                    .loadedController();
            // With no loaded controller, the gear block is resolved by the later rules instead.
            if (root != null) return root.func_174877_v();
        }
        if (state.func_177230_c() instanceof BlockCanopy) {
            TileEntityCanopy tile = TileEntityCanopy.at(world, clicked);
            if (tile != null) return tile.owner().func_174877_v();
        }
        if (state.func_177230_c() instanceof BlockPilotSeat && state.func_177229_b(BlockPilotSeat.UPPER)) {
            return clicked.func_177977_b();
        }
        if (state.func_177230_c() instanceof BlockLargeProgrammableDoor) {
            TileEntityLargeProgrammableDoor root = ((BlockLargeProgrammableDoor) state.func_177230_c())
                    .root(world, clicked);
            // Unlike the other root lookups, a large door with no root stops here and returns the
            // clicked position instead of trying the later rules.
            return root == null ? clicked : root.func_174877_v();
        }
        if (state.func_177230_c() instanceof BlockVandorDoor
                && state.func_177229_b(BlockVandorDoor.HALF) == BlockDoor.EnumDoorHalf.UPPER) {
            return clicked.func_177977_b();
        }
        if (state.func_177230_c() instanceof BlockDoor
                && state.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.UPPER) {
            return clicked.func_177977_b();
        }
        if ((state.func_177230_c() instanceof BlockConnectedSeat || state.func_177230_c() instanceof BlockBridgeChair)
                && state.func_177229_b(BlockBridgeChair.UPPER)) {
            return clicked.func_177977_b();
        }
        if (state.func_177230_c() instanceof BlockTelescopicLandingGear) {
            TileEntityLandingGear tile = ((BlockTelescopicLandingGear) state.func_177230_c()).root(world, clicked);
            if (tile != null) return tile.func_174877_v();
        }
        return clicked;
    }
}
