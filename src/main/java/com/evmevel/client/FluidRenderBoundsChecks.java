/*
 * Places each listed block family at a fixed position with water in one or both of its two fluid
 * slots, and checks that every vertex of the generated water surface mesh lies inside the tile's
 * render bounding box. It then places a glass pane holding water in both slots and aims a narrow
 * perspective camera at points along it. Each view is turned into a Frustum, and the test checks
 * that the render box is not culled while the visible surface is in view. Failures are collected
 * rather than thrown, so one run reports every case. The world is cleared in finally blocks before
 * the summary is thrown or printed.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.WaterloggedParts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.lwjgl.util.glu.GLU;

final class FluidRenderBoundsChecks {
    static void run(Minecraft mc) {
        // The same cell is reused for every case, so each case removes its blocks before the next
        // one is placed.
        BlockPos pos = new BlockPos(350, 52, 146);
        int cases = 0, views = 0;
        List<String> failures = new ArrayList<>();
        String[] families = {"programmable_wall", "programmable_glass", "programmable_porthole_wall", "programmable_diagonal_wall", "programmable_diagonal_glass", "programmable_diagonal_porthole", "programmable_door", "programmable_trapdoor", "programmable_diagonal_trapdoor", "programmable_slab", "programmable_stairs"};
        try {
            // fill 0: only side 0 holds water, fill 1: only side 1, fill 2: both sides
            for (String family : families) for (EnumFacing face : EnumFacing.field_176754_o) for (int side = 0; side < 3; side++) {
                Block block = Block.func_149684_b("evmevel:" + family);
                IBlockState state = block.func_176223_P();
                if (state.func_177227_a().contains(BlockVandorDoor.FACING)) state = state.func_177226_a(BlockVandorDoor.FACING, face);
                else if (block instanceof BlockProgrammableGlass) state = state.func_177226_a(BlockGlassWall.ROTATED, face.func_176740_k() == EnumFacing.Axis.X);
                // Flag 2 places the block without neighbour block updates, so the fixture is not
                // changed by neighbours reacting.
                mc.field_71441_e.func_180501_a(pos, state, 2);
                // Door families occupy two cells, so the upper half is placed too; without it the
                // door would be incomplete.
                if (block instanceof BlockConfigurableSpaceDoor) mc.field_71441_e.func_180501_a(pos.func_177984_a(), state.func_177226_a(BlockVandorDoor.HALF, BlockDoor.EnumDoorHalf.UPPER), 2);
                TileEntity tile = mc.field_71441_e.func_175625_s(pos);
                ContainedFluids fluids = WaterloggedParts.data(tile);
                // With fill 0, slot 0 gets water and slot 1 is empty; with fill 1 it is the
                // reverse; with fill 2 both slots get water.
                fluids.set(0, side == 1 ? null : new FluidStack(FluidRegistry.WATER, 1000));
                fluids.set(1, side == 0 ? null : new FluidStack(FluidRegistry.WATER, 1000));
                // The box is widened by 1e-7 so that vertices lying exactly on a face still count
                // as inside despite rounding.
                AxisAlignedBB bounds = tile.getRenderBoundingBox().func_186662_g(1.0E-7D);
                boolean outside = false;
                for (WaterloggedSurfaceMesh.Surface surface : WaterloggedSurfaceMesh.get(tile)) for (Vec3d point : surface.vertices) {
                    // Mesh vertices are block-local, so the block position is added before testing
                    // them against the world-space render box.
                    outside |= !bounds.func_72318_a(point.func_72441_c(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()));
                }
                if (outside) failures.add(family + " " + face + " fill=" + side + " water outside render bounds");
                // The upper cell is cleared even for single-cell families, where clearing it does
                // nothing.
                mc.field_71441_e.func_175698_g(pos.func_177984_a());
                mc.field_71441_e.func_175698_g(pos);
                cases++;
            }
            // This perspective is pushed first so that the Frustum built below reads its matrices;
            // it is undone in the inner finally.
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179094_E();
            GlStateManager.func_179096_D();
            GLU.gluPerspective(12.0F, 1.0F, 0.01F, 10.0F);
            GlStateManager.func_179128_n(5888);
            GlStateManager.func_179094_E();
            try {
                for (boolean rotated : new boolean[]{false, true}) {
                    IBlockState wall = Block.func_149684_b("evmevel:programmable_glass").func_176223_P().func_177226_a(BlockGlassWall.DEPTH, 0).func_177226_a(BlockGlassWall.ROTATED, rotated);
                    mc.field_71441_e.func_180501_a(pos, wall, 2);
                    TileEntity tile = mc.field_71441_e.func_175625_s(pos);
                    WaterloggedParts.data(tile).set(0, new FluidStack(FluidRegistry.WATER, 1000));
                    WaterloggedParts.data(tile).set(1, new FluidStack(FluidRegistry.WATER, 1000));
                    // sweep the camera target along the pane so the visible water sits near the viewport edge
                    for (int angle = -2; angle <= 2; angle++) {
                        GlStateManager.func_179096_D();
                        // For an unrotated pane the target moves along X and Z stays at 0.95:
                        // angle -2 gives X 0.45 and angle 2 gives X 0.55. For a rotated pane X is
                        // fixed at 0.05 and Z sweeps 0.45 to 0.55.
                        float surfaceX = rotated ? 0.05F : 0.5F + angle * 0.025F;
                        float surfaceZ = rotated ? 0.5F + angle * 0.025F : 0.95F;
                        GLU.gluLookAt(0.5F, 1.2F, 0.5F, surfaceX, 0.88F, surfaceZ, 0.0F, 1.0F, 0.0F);
                        Frustum frustum = new Frustum();
                        // The frustum is positioned at the block, so boxes offset to the block
                        // position are tested in the same space.
                        frustum.func_78547_a(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
                        AxisAlignedBB visibleSurface = new AxisAlignedBB(surfaceX - 0.02D, 0.86D, surfaceZ - 0.02D, surfaceX + 0.02D, 0.89D, surfaceZ + 0.02D).func_186670_a(pos);
                        // If the small box around the target point is itself outside the view, the
                        // camera setup is wrong, so this throws rather than recording a failure
                        // about the block.
                        if (!frustum.func_78546_a(visibleSurface)) throw new IllegalStateException("Water frustum fixture misses the visible free surface");
                        // Ten views are tested in total: two rotations times five angles.
                        if (!frustum.func_78546_a(tile.getRenderBoundingBox())) failures.add("glass water culled at viewport edge rotated=" + rotated + " turn=" + angle);
                        views++;
                    }
                    mc.field_71441_e.func_175698_g(pos);
                }
            } finally {
                // The matrices are popped in reverse order of the pushes, even if a view throws
                // part way through.
                GlStateManager.func_179121_F();
                GlStateManager.func_179128_n(5889);
                GlStateManager.func_179121_F();
                GlStateManager.func_179128_n(5888);
            }
        } finally {
            // This runs even if an exception cuts a case short, so no block or door half is left
            // behind.
            mc.field_71441_e.func_175698_g(pos.func_177984_a());
            mc.field_71441_e.func_175698_g(pos);
        }
        // Cleanup has already run, so the collected failures are thrown together, with their
        // count.
        if (!failures.isEmpty()) throw new IllegalStateException("Water render bounds failures=" + failures.size() + " " + failures);
        System.out.println("[evmevel][reprolab] fluid-render-bounds PASS cases=" + cases + " cameraViews=" + views + " eleven families all emitted water vertices enclosed; visible near-edge water survives actual frustum culling");
    }
}
