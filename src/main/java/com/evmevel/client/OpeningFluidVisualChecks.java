/*
 * Builds three fixed fluid-filled door and trapdoor fixtures in the world, then checks and
 * photographs their fluid surface meshes from the client side. build stores water on side 0 of
 * each lower tile, and must run before run, since run fails when the client world has no tile at a
 * fixture. run sets each fixture closed, open and closed again, checking the
 * WaterloggedSurfaceMesh polygons each time. picture renders the block and its fluid into an
 * offscreen framebuffer and writes a PNG. The check and render steps change the client world's
 * block state and the GL matrices, and each one restores them in a finally block.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.io.File;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** Live render checks for split and joined fluid half-spaces. */
final class OpeningFluidVisualChecks {
    /**
     * Fixtures sit 5 blocks apart along x: index 0 at 342, 1 at 347 and 2 at 352, all at y 32 and
     * z 142.
     */
    private static BlockPos at(int index) {
        return new BlockPos(342 + index * 5, 32, 142);
    }

    /**
     * Index follows OpeningFluidRuntimeChecks.IDS, so 0 builds a two-half door at depth 0 and 1
     * and 2 build trapdoors at depth 1, all in their default facing.
     */
    static void build(World world) {
        for (int index = 0; index < 3; index++) {
            BlockPos base = at(index);
            Block block = Block.func_149684_b("evmevel:" + OpeningFluidRuntimeChecks.IDS[index]);
            world.func_180501_a(base.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
            IBlockState state = block.func_176223_P();
            world.func_180501_a(base, state, 2);
            if (index == 0) {
                world.func_180501_a(base.func_177984_a(), state.func_177226_a(
                        BlockVandorDoor.HALF, net.minecraft.block.BlockDoor.EnumDoorHalf.UPPER), 2);
                ((TileEntitySpaceDoor) world.func_175625_s(base)).setPlacementDepth(0);
            } else {
                ((TileEntityProgrammableTrapdoor) world.func_175625_s(base)).configure(
                        ScreenHousingTextures.DEFAULT_TRAPDOOR, 1, false, 0, 0);
            }
            WaterloggedParts.data(world.func_175625_s(base)).set(0,
                    new FluidStack(FluidRegistry.WATER, 1000));
        }
    }

    static void run(net.minecraft.client.Minecraft mc, File output) throws Exception {
        for (int index = 0; index < 3; index++) {
            BlockPos base = at(index);
            TileEntity tile = mc.field_71441_e.func_175625_s(base);
            // Fails when the fixture built by build has not yet reached the client world.
            require(tile != null, "fixture synchronized");
            // Keeps the fixture's first state so the finally block can put it back after the
            // toggles.
            IBlockState open = mc.field_71441_e.func_180495_p(base);
            try {
                // Closed, open, closed checks that a closed mesh comes back after opening; the
                // second closed pass writes to the same PNG name as the first and replaces it.
                for (boolean isOpen : new boolean[]{false, true, false}) {
                    mc.field_71441_e.func_180501_a(base, open.func_177226_a(
                            index == 0 ? BlockVandorDoor.OPEN : BlockProgrammableTrapdoor.field_176283_b,
                            isOpen), 2);
                    // Reads the mesh of the tile fetched before the loop, so it sees the state
                    // just set on the client world.
                    List<WaterloggedSurfaceMesh.Surface> mesh = WaterloggedSurfaceMesh.get(tile);
                    require(!mesh.isEmpty(), "fluid mesh present");
                    boolean internal = false;
                    for (WaterloggedSurfaceMesh.Surface surface : mesh) {
                        internal |= surface.boundary == null;
                        for (net.minecraft.util.math.Vec3d vertex : surface.vertices) {
                            // Every vertex must lie in the unit block, with a tolerance of 1e-7
                            // for rounding.
                            require(vertex.field_72450_a >= -1.0e-7 && vertex.field_72450_a <= 1.0000001
                                            && vertex.field_72448_b >= -1.0e-7 && vertex.field_72448_b <= 1.0000001
                                            && vertex.field_72449_c >= -1.0e-7 && vertex.field_72449_c <= 1.0000001,
                                    "clipped fluid polygon");
                        }
                    }
                    // A surface with a null boundary counts as internal; closed needs at least one
                    // and open must have none.
                    require(internal != isOpen, "only the closed leaf has an internal fluid boundary");
                    if (index == 0) {
                        boolean upperInternal = false;
                        for (WaterloggedSurfaceMesh.Surface surface : WaterloggedSurfaceMesh.get(mc.field_71441_e.func_175625_s(base.func_177984_a()))) {
                            upperInternal |= surface.boundary == null;
                        }
                        // The door's upper half holds no fluid in build, so it must give an empty
                        // mesh in every state.
                        require(!upperInternal && WaterloggedSurfaceMesh.get(mc.field_71441_e.func_175625_s(base.func_177984_a())).isEmpty(),
                                "dry upper half has no fluid mesh");
                    }
                    picture(mc, output, index, tile, isOpen);
                }
            } finally {
                mc.field_71441_e.func_180501_a(base, open, 2);
            }
        }
        System.out.println("[evmevel][reprolab] opening-fluid-surfaces PASS closed diagonal half-spaces open joined passage restored closed side");
    }

    /**
     * Draws one fixture state into a 640 by 420 offscreen framebuffer and saves it as
     * opening-fluid-<index>-<open|closed>.png in output.
     */
    private static void picture(net.minecraft.client.Minecraft mc, File output, int index,
                                TileEntity tile, boolean isOpen) throws Exception {
        net.minecraft.client.shader.Framebuffer frame = new net.minecraft.client.shader.Framebuffer(640, 420, true);
        int oldPass = net.minecraftforge.client.MinecraftForgeClient.getRenderPass();
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The orthographic width to height, 2.8 to 1.8375, equals 640 to 420 (about 1.524), so the
        // picture is not stretched.
        GlStateManager.func_179130_a(-1.4, 1.4, -0.91875, 0.91875, -10.0, 10.0);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState saved = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179114_b(20.0F, 1.0F, 0.0F, 0.0F);
            GlStateManager.func_179114_b(145.0F, 0.0F, 1.0F, 0.0F);
            // Centres the block on the origin before the rotations act on it; the door moves down
            // by 1.0 instead of 0.5 to centre its two-block height.
            GlStateManager.func_179137_b(-0.5, index == 0 ? -1.0 : -0.5, -0.5);
            GlStateManager.func_179082_a(0.12F, 0.15F, 0.18F, 1.0F);
            // Depth writes must be on before the clear, or the depth buffer would keep old values.
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            net.minecraft.block.state.IBlockState state = mc.field_71441_e.func_180495_p(tile.func_174877_v());
            // The door is drawn in both passes, the trapdoor leaf only in pass 0 and the fluid
            // only in pass 1.
            for (int pass = 0; pass < 2; pass++) {
                net.minecraftforge.client.ForgeHooksClient.setRenderPass(pass);
                mc.func_110434_K().func_110577_a(net.minecraft.client.renderer.texture.TextureMap.field_110575_b);
                if (index == 0) {
                    // Uses the actual state so the door's facing is resolved from the world before
                    // it is drawn.
                    net.minecraft.block.state.IBlockState actual = state.func_177230_c()
                            .func_176221_a(state, mc.field_71441_e, tile.func_174877_v());
                    TESlidingDoor.renderSpaceDoor((TileEntitySpaceDoor) tile, actual,
                            actual.func_177229_b(BlockVandorDoor.FACING), isOpen ? 1.0F : 0.0F, 0.0, 0.0, 0.0);
                } else if (pass == 0) {
                    TileEntityProgrammableTrapdoor trap = (TileEntityProgrammableTrapdoor) tile;
                    net.minecraft.client.renderer.texture.TextureAtlasSprite sprite = mc
                            .func_147117_R().func_110572_b(ScreenHousingTextures.fullTexture(trap.getHousingTexture()));
                    net.minecraft.client.renderer.BufferBuilder buffer = net.minecraft.client.renderer.Tessellator
                            .func_178181_a().func_178180_c();
                    buffer.func_181668_a(7, BlockSurfaceFormat.get());
                    TEProgrammableTrapdoor.drawConfiguredLeaf(buffer, sprite, trap, state,
                            isOpen ? 1.0 : 0.0, 15728880);
                    net.minecraft.client.renderer.Tessellator.func_178181_a().func_78381_a();
                }
                if (pass == 1) {
                    // The lower tile's fluid is drawn at the origin and, for the door, the upper
                    // tile's fluid one block higher.
                    WaterloggedRenderer.render(tile, 0.0, 0.0, 0.0);
                    if (index == 0) {
                        WaterloggedRenderer.render(mc.field_71441_e.func_175625_s(tile.func_174877_v().func_177984_a()),
                                0.0, 1.0, 0.0);
                    }
                }
            }
            // Reads the pixels back from the offscreen framebuffer, not from the main screen.
            javax.imageio.ImageIO.write(net.minecraft.util.ScreenShotHelper.func_186719_a(640, 420, frame), "png",
                    new File(output, "opening-fluid-" + index + "-" + (isOpen ? "open" : "closed") + ".png"));
        } finally {
            net.minecraftforge.client.ForgeHooksClient.setRenderPass(oldPass);
            // Pops the modelview matrix first because that mode is current, then the projection
            // matrix, and leaves modelview as the current mode.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            frame.func_147608_a();
            // Binds the main framebuffer again so later rendering does not go to the deleted
            // offscreen one.
            mc.func_147110_a().func_147610_a(true);
        }
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("opening fluid surfaces: " + message);
    }
}
