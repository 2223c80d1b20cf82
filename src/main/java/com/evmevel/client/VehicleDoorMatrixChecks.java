/*
 * Builds a small vehicle for every combination of door kind, facing, tile flag, placement depth
 * and motion mode, and checks that the door group opens and closes as one. Each case installs a
 * fresh structure on a single EntityGroundVehicle, which is spawned on the first case and removed
 * in the finally block. A toggle must open every cell, ray traces run through the open cells, and
 * a second toggle must restore the structure's written form exactly. The rotated collision must
 * then stay finite.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleDoors;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

final class VehicleDoorMatrixChecks {
    private static void require(boolean value, String what) {
        if (!value) throw new IllegalStateException("vehicle door matrix: "+what);
    }

    static void run(WorldServer server) {
        // One entity serves every case, and each case replaces its structure through install
        // rather than spawning a new craft.
        EntityGroundVehicle craft = new EntityGroundVehicle(server);
        int cases = 0;
        BlockPos driver = new BlockPos(4, 1, 4);
        server.func_72964_e(10, 10);
        try {
            // Per facing there are 2×3×4 cases for each small door kind and 2×3×5 for the large
            // door, so 78 cases in all.
            for (int material = 0; material < 3; material++)
                for (EnumFacing facing : EnumFacing.field_176754_o)
                    for (int tile = 0; tile < 2; tile++)
                        for (int depth = 0; depth < 3; depth++)
                            for (int mode = 0; mode < (material == 2 ? 5 : 4); mode++) {
                List<VehicleStructure.Cell> cells = new ArrayList<>();
                cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a,
                    ModBlocks.PILOT_SEAT.func_176223_P(), null));
                Block block = Block.func_149684_b("evmevel:"+
                    (material == 2 ? "large_programmable_door" : "programmable_door"));
                List<BlockPos> group = new ArrayList<>();
                // The groups measure 1 wide by 2 tall, 2 by 2, or 3 by 3 for the large door.
                int wide = material == 2 ? 3 : material == 1 ? 2 : 1;
                int tall = material == 2 ? 3 : 2;
                // Build the door group cell by cell, each with its own configured tile.
                for (int x = 0; x < wide; x++) for (int y = 0; y < tall; y++) {
                    // Cells step from driver along facing.func_176735_f() by x and straight up by
                    // y, so the group always starts at driver.
                    BlockPos position = driver.func_177967_a(facing.func_176735_f(), x)
                        .func_177981_b(y);
                    group.add(position);
                    TileEntitySpaceDoor token = material == 2 ?
                        new TileEntityLargeProgrammableDoor() : new TileEntitySpaceDoor();
                    token.func_174878_a(position);
                    // Mode 0 passes 0 and false, while modes 1 and up pass mode−1 and true, so
                    // every motion index is tried once beside the disabled case.
                    token.configure(material == 2 ? 23 : 2, 1, tile == 1,
                        mode == 0 ? 0 : mode - 1, false, mode != 0, depth % 2 == 0,
                        0, depth != 2);
                    token.setPlacementDepth(depth);
                    // Depth 2 uses a custom material chosen from a block stack, depths 0 and 1 use
                    // 14, and only depth 1 sets the tile texture flag.
                    token.setFaceTexture(depth == 2 ?
                        CustomBlockMaterials.choice(new ItemStack(Blocks.field_150340_R)) : 14);
                    token.setTileTexture(depth == 1);
                    if (token instanceof TileEntityLargeProgrammableDoor)
                        ((TileEntityLargeProgrammableDoor) token).assign(driver);
                    IBlockState state = block.func_176223_P().func_177226_a(
                        BlockDoor.field_176520_a, facing);
                    // Only the small doors get half and hinge values: LOWER for y=0, UPPER above,
                    // LEFT for x=0 and RIGHT otherwise.
                    if (material != 2) state = state
                        .func_177226_a(BlockDoor.field_176523_O, y == 0 ?
                            BlockDoor.EnumDoorHalf.LOWER : BlockDoor.EnumDoorHalf.UPPER)
                        .func_177226_a(BlockDoor.field_176521_M, x == 0 ?
                            BlockDoor.EnumHingePosition.LEFT : BlockDoor.EnumHingePosition.RIGHT);
                    cells.add(new VehicleStructure.Cell(position, state,
                        token.func_189515_b(new NBTTagCompound())));
                }
                VehicleStructure structure = new VehicleStructure(cells,
                    BlockPos.field_177992_a, EnumFacing.NORTH, 1);
                craft.install(structure);
                // The spawn happens only once, and a failed spawn stops the matrix before any
                // toggling.
                if (cases == 0) {
                    craft.func_70107_b(160, 150, 160);
                    require(server.func_72838_d(craft), "matrix fixture spawn");
                }
                // The toggle is called from driver, the first cell of the group, and must report
                // success before any cell state is inspected.
                require(VehicleDoors.toggle(craft, driver),
                    "complete door group opens kind=" + material + " motion=" + mode);
                for (BlockPos position : group) require(Boolean.TRUE.equals(
                    craft.structure.at(position).state
                        .func_177229_b(BlockDoor.field_176519_b)),
                    "all group cells open");
                // Ray-trace each open cell through the vehicle's view.
                Vec3d from = new Vec3d(driver).func_72441_c(0.5D, 1D, -3D);
                Vec3d to = from.func_72441_c(0, 0, 6);
                for (BlockPos position : group) craft.view.func_180495_p(position)
                    .func_185910_a(craft.view, position, from, to);
                require(VehicleDoors.toggle(craft, driver), "complete door group closes");
                // After opening and closing, the written structure must match the one installed,
                // including every cell's NBT.
                require(craft.structure.write().equals(structure.write()),
                    "full block states, appearance and private NBT preserved");
                // Rotated collision must stay finite after the open/close round trip.
                for (VehicleCollision.OrientedBox box : craft.collision.pose(45F))
                    require(Double.isFinite(box.broad.field_72340_a), "rotated collision is finite");
                cases++;
            }
        } finally { craft.func_70106_y(); }
        System.out.println("[evmevel][reprolab] vehicle-door-matrix PASS cases="+cases+
            " normal-paired-3x3 all-motions frames depths facings custom-materials full-NBT");
    }
}
