/*
 * Places pairs of water-filled panels for six block ids and later checks, on the client, the fluid
 * surface meshes built for them. build must run first and fills slot 0 of each panel's contained
 * fluids with 1000 mB of water. run is called once that fixture is in the client world. It first
 * runs a fixed list of other check classes, then for each id it inspects the surface list, swaps
 * the neighbour panel's fluid to lava and back, and writes a PNG. Every failed condition throws
 * IllegalStateException through require, so the first failure stops everything after it.
 */
package com.evmevel.client;

import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.blocks.WaterloggedParts;

import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.lwjgl.opengl.GL11;

/** Fluid surface checks for the six panel families, including recessed panes and side pairs. */
final class WaterloggedSurfaceChecks {
    /**
     * The order matters: run treats indexes 1 and 2 as the recessed-pane families, and at() turns
     * each index into a fixture position.
     */
    private static final String[] IDS = {
        "programmable_wall", "programmable_porthole_wall", "programmable_glass",
        "programmable_diagonal_wall", "programmable_diagonal_porthole",
        "programmable_diagonal_glass"
    };

    /**
     * Origins are four blocks apart along x: index 0 gives (306, 32, 142) and index 5 gives (326,
     * 32, 142).
     */
    private static BlockPos at(int index) {
        return new BlockPos(306 + index * 4, 32, 142);
    }

    static void build(World world) {
        // The opening fixture's blocks are placed before this class's own fixture.
        OpeningFluidVisualChecks.build(world);
        for (int index = 0; index < IDS.length; index++) {
            for (int panel = 0; panel < 2; panel++) {
                BlockPos pos = at(index).func_177965_g(panel);
                Block block = Block.func_149684_b("evmevel:" + IDS[index]);
                // Fails with the id's name instead of placing a null block when the registry
                // lookup finds nothing.
                require(block != null, "fluid fixture block " + IDS[index]);
                world.func_180501_a(pos, block.func_176223_P(), 2);
                // The tile entity is read straight after placement, so placing the state must have
                // created it. Water in both panels of a pair gives the same-fluid join that run
                // expects.
                ContainedFluids fluids = WaterloggedParts.data(world.func_175625_s(pos));
                fluids.set(0, new FluidStack(FluidRegistry.WATER, 1000));
            }
        }
    }

    static void run(Minecraft mc, File output) throws Exception {
        FluidLightmapChecks.run(mc);
        FluidRenderBoundsChecks.run(mc);
        DoorCompanyFilterChecks.run(mc, output);
        MountCompanyFilterChecks.run(mc, output);
        StairConfigurationChecks.client(mc);
        StairIconChecks.run(mc, output);
        OpeningFluidVisualChecks.run(mc, output);
        ContainedFluidUpdateChecks.run(mc.field_71441_e);
        ContainedFluidImmersionChecks.run(mc);
        SubmergedContactViewChecks.run(mc, output);
        FluidBoundaryMatrixChecks.run(mc);
        PoolFluidRegressionChecks.run(mc, output);
        FluidHeightRegressionChecks.run(mc, output);
        FluidWaterlineChecks.run(mc, output);
        DoorFluidSurfaceChecks.run(mc, output);
        WaterloggedRenderChecks.run(mc, output);
        FluidPresenceRuntimeChecks.run(mc, output);
        // Checked by reference: the sprite chosen for contained water must be the very object the
        // texture map returns for water's still texture name.
        require(WaterloggedRenderer.sprite(new FluidStack(FluidRegistry.WATER, 1000))
            == mc.func_147117_R().func_110572_b(FluidRegistry.WATER.getStill().toString()),
            "contained water must use still artwork on every face");
        DiagonalFluidJoinChecks.run(mc, output);
        NativeFluidContactChecks.run(mc, output);
        SubmergedGlassChecks.run(mc, output);
        for (int index = 0; index < IDS.length; index++) {
            TileEntity tile = mc.field_71441_e.func_175625_s(at(index));
            require(tile != null, "fluid fixture synchronized");
            List<WaterloggedSurfaceMesh.Surface> mesh = WaterloggedSurfaceMesh.get(tile);
            // A second get on an unchanged tile must return the same list instance, which shows
            // the mesh is cached rather than rebuilt.
            require(mesh == WaterloggedSurfaceMesh.get(tile), "fluid surface cache reuse");
            for (WaterloggedSurfaceMesh.Surface face : mesh) {
                // Both panels hold water here, so no face may carry EAST as its boundary. The lava
                // swap below then requires such a face to appear.
                require(face.boundary != EnumFacing.EAST, "matching adjacent fluids must not draw an internal border: " + IDS[index]);
                for (Vec3d p : face.vertices) {
                    // A margin of 1e-8 allows for rounding error; otherwise every vertex must lie
                    // within the 0..1 block cube on all three axes.
                    require(p.field_72450_a >= -1e-8 && p.field_72450_a <= 1.00000001
                        && p.field_72448_b >= -1e-8 && p.field_72448_b <= 1.00000001
                        && p.field_72449_c >= -1e-8 && p.field_72449_c <= 1.00000001, "fluid stays inside block");
                    if (face.boundary == EnumFacing.UP) {
                        // Top faces must sit strictly between 0 and 1 in y, so a surface exactly
                        // at the block top fails.
                        require(p.field_72448_b > 0.0 && p.field_72448_b < 1.0, "exposed water surface below block top");
                    }
                }
            }
            // Checked after the loops, because an empty list would pass every vertex check without
            // running it.
            require(!mesh.isEmpty(), "filled fluid surface present");
            // The neighbour's slot 0 becomes lava, and a fresh get on this tile must then show an
            // EAST-bounded face. The mesh must therefore follow changes to the neighbour's fluid
            // even though it was cached above.
            TileEntity neighbor = mc.field_71441_e.func_175625_s(at(index).func_177974_f());
            ContainedFluids data = WaterloggedParts.data(neighbor);
            data.set(0, new FluidStack(FluidRegistry.LAVA, 1000));
            boolean boundary = false;
            for (WaterloggedSurfaceMesh.Surface face : WaterloggedSurfaceMesh.get(tile)) {
                boundary |= face.boundary == EnumFacing.EAST;
            }
            require(boundary, "different fluids retain their interface");
            // Water goes back before the picture, so the image and the later ids see the matching
            // pair again.
            data.set(0, new FluidStack(FluidRegistry.WATER, 1000));

            if (index == 1 || index == 2) {
                // Expected z is flatNear in sixteenths plus 1/16 minus 0.001. For example,
                // flatNear 2 gives 0.125 + 0.0625 - 0.001 = 0.1865. Every vertex of a
                // boundary-less face must be within 1e-6 of it, and at least one such face must
                // exist.
                double expected = PanelJoins.flatNear(
                    mc.field_71441_e.func_180495_p(at(index)), mc.field_71441_e, at(index)) / 16.0 + 0.0625 - 0.001;
                boolean inset = false;
                for (WaterloggedSurfaceMesh.Surface face : WaterloggedSurfaceMesh.get(tile)) {
                    if (face.boundary == null) {
                        inset = true;
                        for (Vec3d p : face.vertices) {
                            require(Math.abs(p.field_72449_c - expected) < 0.000001, "fluid reaches recessed pane");
                        }
                    }
                }
                require(inset, "recessed fluid contact surface");
            }
            picture(mc, output, index);
        }
        System.out.println("[evmevel][reprolab] waterlogged-surfaces PASS six panel families continuous slopes recessed panes same-fluid joins different-fluid interfaces cached surfaces");
    }

    /**
     * Draws both panels of one id into a 640x360 offscreen framebuffer and writes it as a PNG. The
     * finally block restores the render pass, both matrix stacks and the attributes even when
     * rendering throws, then rebinds the main framebuffer.
     */
    private static void picture(Minecraft mc, File output, int index) throws Exception {
        Framebuffer frame = new Framebuffer(640, 360, true);
        int pass = MinecraftForgeClient.getRenderPass();
        GL11.glPushAttrib(1048575);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The orthographic box is 2.8 wide and 1.575 high, a 16:9 ratio that matches the 640x360
        // frame (2.8 / 1.575 ≈ 1.78).
        GlStateManager.func_179130_a(-1.4, 1.4, -0.7875, 0.7875, -10, 10);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        try {
            frame.func_147610_a(true);
            GlStateManager.func_179082_a(0.16F, 0.18F, 0.2F, 1.0F);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179114_b(18, 1, 0, 0);
            GlStateManager.func_179114_b(160, 0, 1, 0);
            // The panels are drawn at x 0 and 1, so together they span 0 to 2. Shifting by -1 in x
            // and -0.5 in y and z centres the pair before the rotations above take effect.
            GlStateManager.func_179137_b(-1, -0.5, -0.5);
            // Both passes are drawn, and each tile is rendered only in the passes it asks for, so
            // translucent parts appear after opaque ones.
            for (int renderPass = 0; renderPass < 2; renderPass++) {
                ForgeHooksClient.setRenderPass(renderPass);
                for (int panel = 0; panel < 2; panel++) {
                    TileEntity tile = mc.field_71441_e.func_175625_s(at(index).func_177965_g(panel));
                    TileEntitySpecialRenderer renderer = TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
                    if (tile.shouldRenderInPass(renderPass)) {
                        // The panel index is passed as the x offset, so the pair is drawn side by
                        // side.
                        renderer.func_192841_a(tile, panel, 0, 0, 0, -1, 1);
                    }
                }
            }
            ImageIO.write(ScreenShotHelper.func_186719_a(640, 360, frame), "png",
                new File(output, "waterlogged-joined-" + IDS[index] + ".png"));
        } finally {
            ForgeHooksClient.setRenderPass(pass);
            // The modelview stack is current at this point, so it is popped first. The mode then
            // switches to projection for its pop and back to modelview.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            GL11.glPopAttrib();
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
            GlStateManager.func_179131_c(1, 1, 1, 1);
        }
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
