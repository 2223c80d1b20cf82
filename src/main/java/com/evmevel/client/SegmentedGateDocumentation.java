/*
 * Renders a documentation image series of three segmented gate styles at each step of their
 * motion, writing one PNG per style, motion mode and step. capture saves each test tile's NBT,
 * rewrites its settings and motion fields for every step, and reports the edit through
 * SegmentedGateContexts.changed. It then calls image, which draws into an offscreen framebuffer
 * under an orthographic camera. A finally block restores the tiles, the authored flag and the
 * render pass.
 */
package com.evmevel.client;

import com.evmevel.client.segmented.SegmentedDoorRenderer;
import com.evmevel.client.segmented.SegmentedDoorVisuals;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

final class SegmentedGateDocumentation
{
    /**
     * Expects a door tile at 27 positions, offset x = style*5+column and y = row from base; a
     * missing tile throws before any tile is changed. The LinkedHashMap keeps this order for
     * restoring.
     */
    static void capture(Minecraft mc, BlockPos base, File output) throws Exception
    {
        Map<SegmentedDoorTile,NBTTagCompound> saved = new LinkedHashMap<>();
        for(int style = 0; style < 3; style++)
            for(int column = 0; column < 3; column++)
                for(int row = 0; row < 3; row++)
                {
                    SegmentedDoorTile tile = SegmentedDoorTile.at(mc.field_71441_e,
                        base.func_177982_a(style * 5 + column, row, 0));
                    saved.put(tile, tile.func_189515_b(new NBTTagCompound()));
                }
        boolean authored = SegmentedDoorVisuals.authored;
        int oldPass = MinecraftForgeClient.getRenderPass();
        // One UUID shared by all tiles lets adjacent columns match in movingDriver, so they join
        // as one moving gate.
        UUID motion = UUID.randomUUID();
        SegmentedDoorVisuals.authored = true;
        try
        {
            for(boolean straight : new boolean[]{true, false})
                for(int step = 0; step <= 24; step++)
                {
                    for(SegmentedDoorTile tile : saved.keySet())
                    {
                        SegmentedDoorSettings old = tile.settings;
                        // Direction is forced to 2, and the last argument is 16 when sliding and 4
                        // when bending; other settings are copied from the tile.
                        tile.settings = new SegmentedDoorSettings(2, straight, old.layout,
                            old.activation, old.window, old.shape, old.join, old.glass,
                            old.position, straight ? 16 : 4);
                        tile.from = step / 24D;
                        tile.targetOpen = step > 0;
                        tile.started = mc.field_71441_e.func_82737_E() + 100L;
                        tile.duration = 1_000_000;
                        tile.motionIdentity = motion;
                        // Each edit is reported so cached preparations and window layouts are
                        // rebuilt before the frame is drawn.
                        SegmentedGateContexts.changed(tile);
                    }
                    for(int style = 0; style < 3; style++)
                        image(mc, base, output, style, straight, step);
                }
        }
        finally
        {
            // Reloads and reports every tile even when a frame failed, so the world and its gate
            // cache return to their saved state.
            for(Map.Entry<SegmentedDoorTile,NBTTagCompound> entry : saved.entrySet())
            {
                entry.getKey().func_145839_a(entry.getValue());
                SegmentedGateContexts.changed(entry.getKey());
            }
            SegmentedDoorVisuals.authored = authored;
            ForgeHooksClient.setRenderPass(oldPass);
        }
        // Reached only when every frame was written: 2 modes × 25 steps × 3 styles = 150.
        System.out.println("[evmevel][reprolab] segmented-gate-documentation PASS styles=3"
            + " motions=2 frames=150 installedJoinedRows");
    }

    /**
     * Saves one style as shot_gate_<style>_<slide|bend>_<step>.png; for example, lattice bending
     * at step 7 gives shot_gate_lattice_bend_07.png.
     */
    private static void image(Minecraft mc, BlockPos base, File output, int style,
        boolean straight, int step) throws Exception
    {
        Framebuffer frame = new Framebuffer(480, 300, true);
        // Projection and modelview are pushed before the try; the finally pops them in reverse
        // order, deletes the framebuffer and rebinds the main one.
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-3.6D, 3.6D, -2.8D, 1.7D, -20.0D, 20.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try(TurntableRenderState ignored = new TurntableRenderState())
        {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.125490196F, 0.188235294F, 0.250980392F, 1F);
            // 16640 is GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT (0x4000 | 0x100).
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179129_p();
            GlStateManager.func_179098_w();
            GlStateManager.func_179084_k();
            GlStateManager.func_179141_d();
            // 516 is GL_GREATER, so texels with alpha at or below 0.01 are discarded.
            GlStateManager.func_179092_a(516, 0.01F);
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            GlStateManager.func_179114_b(12F, 1F, 0F, 0F);
            GlStateManager.func_179114_b(18F, 0F, 1F, 0F);
            mc.field_71460_t.func_175072_h();
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            ForgeHooksClient.setRenderPass(0);
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
            SegmentedDoorRenderer renderer = new SegmentedDoorRenderer();
            // Each column is drawn from its tile at height 2 into the one quad buffer, which is
            // drawn once afterwards.
            for(int column = 0; column < 3; column++)
                renderer.renderUncached(SegmentedDoorTile.at(mc.field_71441_e,
                    base.func_177982_a(style * 5 + column, 2, 0)), column, 0D, 0D, 0F, buffer);
            Tessellator.func_178181_a().func_78381_a();
            GL11.glFinish();
            // Any pending GL error fails the capture, so the PASS line is never printed.
            if(GL11.glGetError() != GL11.GL_NO_ERROR)
                throw new AssertionError("Gate documentation GL state");
            ImageIO.write(ScreenShotHelper.func_186719_a(480, 300, frame), "png",
                new File(output, String.format("shot_gate_%s_%s_%02d.png",
                    new String[]{"picket", "industrial", "lattice"}[style],
                    straight ? "slide" : "bend", step)));
        }
        finally
        {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    private SegmentedGateDocumentation()
    {
    }
}
