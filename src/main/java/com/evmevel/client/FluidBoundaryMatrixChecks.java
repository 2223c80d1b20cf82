/*
 * Places every listed programmable block at a fixed spot in the client world for each horizontal
 * facing and three water fills. It then puts stone on each side in turn and records a failure
 * whenever a hosted water surface's boundary names that side. Door blocks also get their upper
 * half and a check that no free water vertex lies on either plane returned for the closed leaf.
 * Failures are collected rather than thrown at once; the run ends by throwing with the count and
 * up to twelve messages, or by printing PASS.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.OpeningFluids;
import com.evmevel.blocks.WaterloggedParts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** Checks that hosted water faces of every programmable family, horizontal facing
 *  and wet-part combination never lie against a solid neighbour or a closed door leaf. */
final class FluidBoundaryMatrixChecks {
    static void run(Minecraft client) {
        // A fixed origin means the same world cells are reused for every case, so each case must
        // be cleared before the next.
        BlockPos origin = new BlockPos(350, 52, 146);
        int cases = 0;
        List<String> failures = new ArrayList<>();
        String[] ids = {"programmable_wall", "programmable_glass",
                "programmable_porthole_wall", "programmable_diagonal_wall",
                "programmable_diagonal_glass", "programmable_diagonal_porthole",
                "programmable_door", "programmable_trapdoor", "programmable_diagonal_trapdoor",
                "programmable_slab", "programmable_stairs"};
        try {
            // 11 ids × 4 facings × 3 fill modes gives 132 setups, each adding one case per stone
            // side tested: six, or five for doors.
            for (String id : ids)
                for (EnumFacing facing : EnumFacing.field_176754_o)
                    for (int wetMode = 0; wetMode < 3; wetMode++) {
                        Block block = Block.func_149684_b("evmevel:" + id);
                        IBlockState state = block.func_176223_P();
                        // The door FACING is used when the state has it, else the programmable
                        // wall FACING, else the glass ROTATED axis flag; any other family keeps
                        // its default state.
                        if (state.func_177227_a().contains(BlockVandorDoor.FACING))
                            state = state.func_177226_a(BlockVandorDoor.FACING, facing);
                        else if (block instanceof BlockProgrammableWall)
                            state = state.func_177226_a(BlockProgrammableWall.FACING, facing);
                        else if (block instanceof BlockProgrammableGlass)
                            state = state.func_177226_a(BlockGlassWall.ROTATED, facing.func_176740_k() == EnumFacing.Axis.X);
                        client.field_71441_e.func_180501_a(origin, state, 2);
                        // Doors get an UPPER half placed above the origin, which the cleanup below
                        // also removes.
                        if (block instanceof BlockConfigurableSpaceDoor)
                            client.field_71441_e.func_180501_a(origin.func_177984_a(),
                                    state.func_177226_a(BlockVandorDoor.HALF, BlockDoor.EnumDoorHalf.UPPER), 2);
                        TileEntity tile = client.field_71441_e.func_175625_s(origin);
                        ContainedFluids fluids = WaterloggedParts.data(tile);
                        // Mode 0 wets only part 0, mode 1 only part 1, mode 2 both.
                        fluids.set(0, wetMode == 1 ? null : new FluidStack(FluidRegistry.WATER, 1000));
                        fluids.set(1, wetMode == 0 ? null : new FluidStack(FluidRegistry.WATER, 1000));
                        for (EnumFacing against : EnumFacing.values()) {
                            // A door's upper half occupies the block above.
                            if (block instanceof BlockConfigurableSpaceDoor && against == EnumFacing.UP) continue;
                            BlockPos neighbor = origin.func_177972_a(against);
                            // Stone is placed on one side at a time and removed afterwards, so
                            // each case tests exactly one solid contact; a surface whose boundary
                            // equals that side would lie flush against the stone.
                            client.field_71441_e.func_180501_a(neighbor, Blocks.field_150348_b.func_176223_P(), 2);
                            boolean coplanar = false;
                            for (WaterloggedSurfaceMesh.Surface surface : WaterloggedSurfaceMesh.get(tile))
                                if (surface.boundary == against) { coplanar = true; break; }
                            if (coplanar)
                                failures.add(id + " " + facing + " fill=" + wetMode
                                        + " water face coplanar with stone " + against);
                            client.field_71441_e.func_175698_g(neighbor);
                            cases++;
                        }
                        if (block instanceof BlockConfigurableSpaceDoor) {
                            // Entries 0 to 2 of plane are a normal and 3 and 4 two offsets; a
                            // vertex whose dot product with the normal is within 0.0005 of either
                            // offset lies on a leaf plane.
                            double[] plane = OpeningFluids.plane(client.field_71441_e, origin);
                            for (WaterloggedSurfaceMesh.Surface surface : WaterloggedSurfaceMesh.get(tile))
                                if (surface.boundary == null) for (Vec3d v : surface.vertices) {
                                    double value = plane[0] * v.field_72450_a + plane[1] * v.field_72448_b + plane[2] * v.field_72449_c;
                                    if (Math.min(Math.abs(value - plane[3]), Math.abs(value - plane[4])) < 0.0005) {
                                        failures.add("door fluid coplanar with leaf " + facing + " side=" + surface.side);
                                        break;
                                    }
                                }
                        }
                        client.field_71441_e.func_175698_g(origin.func_177984_a());
                        client.field_71441_e.func_175698_g(origin);
                    }
        } finally {
            // Clears the 3 × 4 × 3 block of cells from one below the origin to two above, covering
            // the door's upper half and every stone side, even if an exception escapes.
            for (BlockPos position : BlockPos.func_177980_a(origin.func_177982_a(-1, -1, -1), origin.func_177982_a(1, 2, 1))) client.field_71441_e.func_175698_g(position);
        }
        // All failures are counted, but only the first twelve messages are shown.
        if (!failures.isEmpty()) throw new IllegalStateException("Fluid boundary matrix failed "
                + failures.size() + " / " + cases + ": " + failures.subList(0, Math.min(12, failures.size())));
        System.out.println("[evmevel][reprolab] fluid-boundary-matrix PASS cases=" + cases
                + " eleven families four facings one/two wet sides six solid contacts and closed door leaf separation");
    }
}
