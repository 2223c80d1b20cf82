/*
 * Builds a small walled pool in the client world, renders it offscreen from 40 scripted camera
 * positions, and throws if the geometry or the waterlogged fluid drawing goes wrong. run places
 * the blocks and seeds water into the wall tiles. For each view it draws an opaque and a
 * translucent pass into a private framebuffer, checks each batch with checkBounds before upload,
 * and saves a PNG. Exterior views also compare WaterloggedRenderer against the reference renderer
 * pixel by pixel. Saved GL, camera, view-entity and render-pass state is restored in a finally
 * block, which also removes the placed blocks.
 */
package com.evmevel.client;

import com.mojang.authlib.GameProfile;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.WaterloggedParts;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.WorldVertexBufferUploader;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

final class PoolFluidRegressionChecks {
    @SuppressWarnings("unchecked")
    static void run(Minecraft mc, File output) throws Exception {
        // Every other position is an offset from origin. cells records each placed position so the
        // finally block can remove it; if building fails partway, only the cells added so far are
        // removed.
        BlockPos origin = new BlockPos(350, 60, 146); List<BlockPos> cells = new ArrayList<>();
        Framebuffer frame = new Framebuffer(640, 480, true);
        Entity oldView = mc.func_175606_aa();
        // The fixed-UUID probe is moved to each camera spot and swapped in for the entity saved in
        // oldView.
        EntityOtherPlayerMP probe = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(UUID.fromString("902d3aee-c01d-4ae4-b74d-54925cd02692"), "PoolViewProbe"));
        Field camera = ReflectionHelper.findField(ActiveRenderInfo.class, "position", "field_178811_e");
        // Both values are read before anything changes, so the finally block can put them back.
        Object oldCamera = camera.get(null); int oldPass = MinecraftForgeClient.getRenderPass();
        // The aspect ratio 4/3 matches the 640x480 framebuffer. Each push here is matched by a pop
        // in the finally block, in reverse order: modelview, then projection, then attributes.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS); GlStateManager.func_179128_n(GL11.GL_PROJECTION); GlStateManager.func_179094_E();
        GlStateManager.func_179096_D(); GLU.gluPerspective(60, 4f / 3f, .05f, 100); GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try {
            camera.set(null, Vec3d.field_186680_a); mc.func_175607_a(probe);
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) for (int y = 0; y < 4; y++) {
                // Layer y 0 is the floor, edge columns use glass except the porthole wall at y 2,
                // and the interior is filled. Corner columns count as edges.
                BlockPos p = origin.func_177982_a(x, y, z); boolean edge = x == 0 || x == 6 || z == 0 || z == 6; IBlockState state = y == 0 ? Blocks.field_150348_b.func_176223_P()
                        : edge ? Block.func_149684_b(y == 2 ? "evmevel:programmable_porthole_wall" : "evmevel:programmable_glass").func_176223_P() : Blocks.field_150355_j.func_176223_P();
                // Only the x 0 and x 6 walls are rotated or turned east; the z walls keep their
                // default state.
                if (edge && (x == 0 || x == 6)) { if (state.func_177230_c() instanceof BlockProgrammableGlass) state = state.func_177226_a(BlockGlassWall.ROTATED, true); if (state.func_177230_c() instanceof BlockProgrammableWall) state = state.func_177226_a(BlockProgrammableWall.FACING, EnumFacing.EAST); }
                mc.field_71441_e.func_180501_a(p, state, 2); TileEntity tile = mc.field_71441_e.func_175625_s(p); ContainedFluids fluid = WaterloggedParts.data(tile);
                // The hit vector picks the face toward the pool: x 0 uses .99 (its +x side) and x
                // 6 uses .01, so corner (0, z 0) gives (.99, .5, .99). Only tiles whose data is
                // non-null get 1000 units of water on that side.
                if (fluid != null) { int side = WaterloggedParts.side(mc.field_71441_e, p, new Vec3d(x == 0 ? .99 : x == 6 ? .01 : .5, .5, z == 0 ? .99 : z == 6 ? .01 : .5)); fluid.set(side, new FluidStack(FluidRegistry.WATER, 1000)); }
                cells.add(p);
            }
            for (int view = 0; view < 40; view++) {
                // Views 0-11 orbit the pool centre (3.5, 3.5) at radius 10, 30 degrees apart,
                // alternating heights 8 and 3.8, aimed at (3.5, 2, 3.5). Because angle is view*30,
                // view 13 repeats the heading of view 1.
                double angle = Math.toRadians(view * 30), cx = 3.5 + 10 * Math.sin(angle), cz = 3.5 + 10 * Math.cos(angle), cy = view % 2 == 0 ? 8 : 3.8,
                    tx = 3.5, ty = 2, tz = 3.5;
                // Views 12-23 stand at the centre and look 4 blocks outward. For view 13, index 1
                // gives cy 3.9, tx = 3.5 + 4·sin30 = 5.5, and ty stays 3.9 because 13 % 3 is not
                // 0; view 12 gets ty 3.98. Views 24 and later keep the orbit but sit near the
                // waterline.
                if (view >= 12 && view < 24) { cx = 3.5; cz = 3.5; cy = new double[] {3.86, 3.9, 2.5, 1.5}[(view - 12) % 4]; tx = cx + Math.sin(angle) * 4; tz = cz + Math.cos(angle) * 4; ty = cy + (view % 3 == 0 ? .12 : 0); }
                else if (view >= 24) { cy = view % 2 == 0 ? 3.86 : 3.9; ty = cy + (view % 3 == 0 ? .12 : 0); }
                if (view >= 32) {
                    // Views 32-39 place two cameras above each wall. For view 35, edge is 1 and
                    // along is 4.5, so the camera is at (.5, 4.2, 4.5) looking at (.95, 3.88,
                    // 4.5), inward and slightly down.
                    int edge = (view - 32) / 2; double along = view % 2 == 0 ? 2.5 : 4.5; cx = edge == 1 ? .5 : edge == 3 ? 6.5 : along;
                    cz = edge == 0 ? .5 : edge == 2 ? 6.5 : along; cy = 4.2; tx = cx + (edge == 1 ? .45 : edge == 3 ? -.45 : 0); tz = cz + (edge == 0 ? .45 : edge == 2 ? -.45 : 0); ty = 3.88;
                }
                // The probe gets world coordinates; the second set of coordinate fields is then
                // copied from the first so both match.
                probe.func_70107_b(origin.func_177958_n() + cx, origin.func_177956_o() + cy, origin.func_177952_p() + cz); probe.field_70169_q = probe.field_70165_t; probe.field_70167_r = probe.field_70163_u; probe.field_70166_s = probe.field_70161_v;
                // The modelview is reset and gluLookAt works in pool-local coordinates, which
                // agrees with the buffer translation applied to the block geometry.
                frame.func_147610_a(true); GlStateManager.func_179096_D();
                GLU.gluLookAt((float) cx, (float) cy, (float) cz, (float) tx, (float) ty, (float) tz, 0, 1, 0);
                Frustum frustum = new Frustum(); frustum.func_78547_a(origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p());
                // The depth mask is turned back on before clearing because pass 1 of the previous
                // view left depth writes off, and the depth clear would otherwise have no effect.
                GlStateManager.func_179082_a(.16f, .18f, .20f, 1); GlStateManager.func_179132_a(true); GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                GlStateManager.func_179126_j(); GlStateManager.func_179089_o(); GlStateManager.func_179106_n(); GlStateManager.func_179140_f();
                mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                for (int pass = 0; pass < 2; pass++) {
                    // Pass 0 writes depth. Pass 1 blends with depth writes off, so translucent
                    // faces do not hide each other.
                    GlStateManager.func_179132_a(pass == 0);
                    if (pass == 1) { GlStateManager.func_179147_l(); GlStateManager.func_179120_a(770, 771, 1, 0); }
                    BufferBuilder buffer = new BufferBuilder(65536); buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                    buffer.func_178969_c(-origin.func_177958_n(), -origin.func_177956_o(), -origin.func_177952_p());
                    // Each block is drawn in exactly one pass, chosen by whether its layer is
                    // TRANSLUCENT.
                    for (BlockPos p : cells) if ((mc.field_71441_e.func_180495_p(p).func_177230_c().func_180664_k() == BlockRenderLayer.TRANSLUCENT) == (pass == 1)) mc.func_175602_ab().func_175018_a(mc.field_71441_e.func_180495_p(p), p, mc.field_71441_e, buffer);
                    // The sort gets the camera in world coordinates, so origin is added back to
                    // the local camera position.
                    if (pass == 1) buffer.func_181674_a((float) cx + origin.func_177958_n(), (float) cy + origin.func_177956_o(), (float) cz + origin.func_177952_p());
                    // checkBounds runs before upload, so a bad batch throws before anything is
                    // drawn.
                    buffer.func_178977_d(); checkBounds(buffer); new WorldVertexBufferUploader().func_181679_a(buffer);
                    ForgeHooksClient.setRenderPass(pass);
                    // Tile renderers receive origin-relative offsets, matching the block geometry.
                    // Only tiles that render in this pass and pass the frustum test are drawn.
                    for (BlockPos p : cells) { TileEntity tile = mc.field_71441_e.func_175625_s(p); if (tile != null && tile.shouldRenderInPass(pass) && frustum.func_78546_a(tile.getRenderBoundingBox())) { TileEntitySpecialRenderer renderer = TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile); if (renderer != null) renderer.func_192841_a(tile, p.func_177958_n() - origin.func_177958_n(), p.func_177956_o() - origin.func_177956_o(), p.func_177952_p() - origin.func_177952_p(), 0, -1, 1); } }
                }
                // The full-scene image is saved before the parity check, so a failing view still
                // leaves its picture.
                ImageIO.write(ScreenShotHelper.func_186719_a(640, 480, frame), "png", new File(output, "fluid-pool-view-" + view + ".png"));
                // Exterior views: the waterlogged renderer must match the reference renderer pixel for pixel
                if ((view < 12 || view >= 24) && view < 32) {
                    // pixels[0] holds the actual renderer's capture and pixels[1] holds the
                    // reference capture.
                    int[][] pixels = new int[2][];
                    for (int reference = 0; reference < 2; reference++) {
                        GlStateManager.func_179132_a(true); GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                        // Only tiles with contained-fluid data are drawn, so each capture shows
                        // just the fluid parts over a cleared background.
                        for (BlockPos p : cells) { TileEntity tile = mc.field_71441_e.func_175625_s(p); if (WaterloggedParts.data(tile) == null) continue;
                            if (reference == 0) WaterloggedRenderer.render(tile, p.func_177958_n() - origin.func_177958_n(), p.func_177956_o() - origin.func_177956_o(), p.func_177952_p() - origin.func_177952_p());
                            else WaterloggedRenderChecks.Reference.render(tile, p.func_177958_n() - origin.func_177958_n(), p.func_177956_o() - origin.func_177956_o(), p.func_177952_p() - origin.func_177952_p()); }
                        BufferedImage capture = ScreenShotHelper.func_186719_a(640, 480, frame); pixels[reference] = capture.getRGB(0, 0, 640, 480, null, 0, 640);
                        ImageIO.write(capture, "png", new File(output, "fluid-pool-" + (reference == 0 ? "actual" : "reference") + "-" + view + ".png"));
                    }
                    // Exact ARGB equality is required; a single differing pixel fails the view.
                    int changed = 0; for (int pixel = 0; pixel < pixels[0].length; pixel++) if (pixels[0][pixel] != pixels[1][pixel]) changed++;
                    if (changed != 0) throw new IllegalStateException("Exterior pool gained back-facing water sheets: view=" + view + " changedPixels=" + changed);
                }
            }
        } finally {
            // This runs even after a failed check, so the world and the client state never keep
            // the test pool.
            mc.func_175607_a(oldView); camera.set(null, oldCamera); for (BlockPos p : cells) mc.field_71441_e.func_175698_g(p); ForgeHooksClient.setRenderPass(oldPass);
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(GL11.GL_PROJECTION); GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW); GL11.glPopAttrib(); frame.func_147608_a(); mc.func_147110_a().func_147610_a(true); GlStateManager.func_179132_a(true); GlStateManager.func_179089_o();
        }
        System.out.println("[evmevel][reprolab] fluid-pool PASS 40 frustum-culled near-edge and above/below waterline level/upward inward/outward glass/porthole perspectives exterior reference parity bounded sorted geometry");
    }

    private static void checkBounds(BufferBuilder buffer) {
        // Every quad needs four vertices, so a count not divisible by 4 means a quad was left
        // unfinished.
        if (buffer.func_178989_h() % 4 != 0) throw new IllegalStateException("Incomplete pool quad");
        // Position is read as the first three floats of each vertex, at offset 0 within the
        // stride.
        ByteBuffer bytes = buffer.func_178966_f(); int stride = buffer.func_178973_g().func_177338_f();
        // Every vertex position must stay inside the 7x4x7 pool volume
        for (int v = 0; v < buffer.func_178989_h(); v++) for (int axis = 0; axis < 3; axis++) {
            // Positions are pool-local, with a .01 tolerance: an x of 7.005 passes and 7.02
            // throws. NaN or infinite values always throw.
            float p = bytes.getFloat(v * stride + axis * 4); if (!Float.isFinite(p) || p < -.01 || p > (axis == 1 ? 4 : 7) + .01)
                throw new IllegalStateException("Pool vertex escaped its bounds: " + p + " axis=" + axis);
        }
    }
}
