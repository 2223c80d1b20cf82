/*
 * Renders contained water into an offscreen 128 by 128 framebuffer through a very narrow
 * perspective and counts the centre pixels that differ from an empty baseline capture. It looks up
 * at a water-filled slab from just below its surface, then looks from inside a glass pane's water
 * towards the pane and away from it. Each check compares changed pixels with a threshold, and
 * three of the captures are written as PNG files to the output directory. The camera entity, the
 * camera offset, the GL attributes, the matrices and the world cell are restored in finally,
 * whether or not a check throws.
 */
package com.evmevel.client;

import com.mojang.authlib.GameProfile;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.WaterloggedParts;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

final class FluidWaterlineChecks {
    /**
     * Checks run in order and share one tile position and one baseline image; the first check that
     * fails throws and skips the rest.
     */
    static void run(Minecraft mc, File output) throws Exception {
        BlockPos pos = new BlockPos(350, 48, 146);
        Framebuffer frame = new Framebuffer(128, 128, true);
        // The current view entity is kept so it can be put back after the probe has stood in for
        // it.
        Entity old = mc.func_175606_aa();
        EntityOtherPlayerMP probe = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(UUID.fromString("902d3aee-c01d-4ae4-b74d-54925cd02690"), "WaterlineProbe"));
        // the camera offset of the render view entity lives in a private static field
        Field cameraField = ReflectionHelper.findField(ActiveRenderInfo.class, "position", "field_178811_e");
        // The static camera offset is saved here and restored in finally, because it is
        // overwritten below.
        Object oldCamera = cameraField.get(null);
        // Saves the GL attribute state so that the enable and disable calls made below are undone
        // in finally.
        GL11.glPushAttrib(1048575);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Half-widths of 0.006 at a near plane of 0.01 give a very narrow view, so the centre
        // pixels show only a small patch of the surface around the aim point.
        GL11.glFrustum(-0.006D, 0.006D, -0.006D, 0.006D, 0.01D, 4.0D);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        try {
            mc.field_71441_e.func_180501_a(pos, ModBlocks.PROGRAMMABLE_SLAB.func_176223_P(), 2);
            TileEntity tile = mc.field_71441_e.func_175625_s(pos);
            WaterloggedParts.data(tile).set(0, new FluidStack(FluidRegistry.WATER, 1000));
            // The surface height is sampled at the slab's centre column, which is the point the
            // upward view aims at.
            double top = ContainedFluidHeights.height(mc.field_71441_e, pos, FluidRegistry.WATER, 0.5D, 0.5D);
            frame.func_147610_a(true);
            GlStateManager.func_179126_j();
            GlStateManager.func_179106_n();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.16F, 0.18F, 0.20F, 1.0F);
            GlStateManager.func_179086_m(16640);
            // Taken after clearing and before any water is drawn, this capture is the reference
            // every later pixel count is compared against.
            BufferedImage baseline = ScreenShotHelper.func_186719_a(128, 128, frame);
            // look straight up at the free surface from just below it
            GlStateManager.func_179114_b(-90.0F, 1.0F, 0.0F, 0.0F);
            // Puts the eye 0.02 below the free surface at the centre column.
            GlStateManager.func_179137_b(-0.5D, -top + 0.02D, -0.5D);
            WaterloggedRenderer.render(tile, 0, 0, 0);
            BufferedImage below = ScreenShotHelper.func_186719_a(128, 128, frame);
            int below64 = 0;
            // The centre window is 32 by 32, that is 1024 pixels, so at least 900 must change,
            // which is roughly 88 percent.
            for (int x = 48; x < 80; x++) for (int y = 48; y < 80; y++) if (below.getRGB(x, y) != baseline.getRGB(x, y)) below64++;
            if (below64 < 900) throw new IllegalStateException("Free water surface disappears from immediately below: " + below64);
            // The image is written only after the threshold passes.
            ImageIO.write(below, "png", new File(output, "contained-waterline-underside.png"));

            mc.field_71441_e.func_180501_a(pos, Block.func_149684_b("evmevel:programmable_glass").func_176223_P().func_177226_a(BlockGlassWall.DEPTH, 0), 2);
            tile = mc.field_71441_e.func_175625_s(pos);
            WaterloggedParts.data(tile).set(0, new FluidStack(FluidRegistry.WATER, 1000));
            // Sampled at z 0.25, which is the position the in-water camera uses below.
            top = ContainedFluidHeights.height(mc.field_71441_e, pos, FluidRegistry.WATER, 0.5D, 0.25D);
            boolean inside = false;
            // Cell boxes are block-local, so the test point uses local coordinates: it must fall
            // inside a side-0 cell, 0.04 below the top.
            for (WaterloggedParts.Cell cell : WaterloggedParts.volume(mc.field_71441_e, pos).cells) if (cell.side == 0 && cell.box.func_72318_a(new Vec3d(0.5D, top - 0.04D, 0.25D))) inside = true;
            if (!inside) throw new IllegalStateException("Forward-view fixture camera must be inside stored water");
            // The probe's feet are set one eye height lower so that its eyes sit at the test
            // point.
            probe.func_70107_b(pos.func_177958_n() + 0.5D, pos.func_177956_o() + top - 0.04D - probe.func_70047_e(), pos.func_177952_p() + 0.25D);
            // Previous positions are made equal to the current ones so any interpolation between
            // ticks keeps the probe still.
            probe.field_70169_q = probe.field_70165_t;
            probe.field_70167_r = probe.field_70163_u;
            probe.field_70166_s = probe.field_70161_v;
            // The offset is set to the probe's eye height, so the camera sits at the eyes with no
            // extra shift.
            cameraField.set(null, new Vec3d(0.0D, probe.func_70047_e(), 0.0D));
            mc.func_175607_a(probe);
            // from inside the water, facing the glass pane
            GlStateManager.func_179096_D();
            GlStateManager.func_179114_b(180.0F, 0.0F, 1.0F, 0.0F);
            GlStateManager.func_179137_b(-0.5D, -top + 0.04D, -0.25D);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16640);
            WaterloggedRenderer.render(tile, 0, 0, 0);
            BufferedImage forward = ScreenShotHelper.func_186719_a(128, 128, frame);
            int film = 0;
            for (int x = 48; x < 80; x++) for (int y = 48; y < 80; y++) if (forward.getRGB(x, y) != baseline.getRGB(x, y)) film++;
            // The image is written before the check, so it exists even when this check fails.
            ImageIO.write(forward, "png", new File(output, "contained-waterline-forward.png"));
            // Any changed centre pixel counts as a false film on the pane, so this check requires
            // the count to be exactly zero.
            if (film != 0) throw new IllegalStateException("Water paints a false surface on the glass pane: " + film);

            // from inside the water, facing away from the pane towards the open air side
            GlStateManager.func_179096_D();
            // With no rotation, the view keeps its default direction, opposite to the forward view
            // that was turned 180 degrees.
            GlStateManager.func_179137_b(-0.5D, -top + 0.04D, -0.25D);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16640);
            WaterloggedRenderer.render(tile, 0, 0, 0);
            BufferedImage outward = ScreenShotHelper.func_186719_a(128, 128, frame);
            int boundary = 0;
            for (int x = 48; x < 80; x++) for (int y = 48; y < 80; y++) if (outward.getRGB(x, y) != baseline.getRGB(x, y)) boundary++;
            ImageIO.write(outward, "png", new File(output, "contained-waterline-outward-air.png"));
            // This uses the same 900 of 1024 threshold as the underside view.
            if (boundary < 900) throw new IllegalStateException("Free water-air boundary disappears from inside: " + boundary);
        } finally {
            mc.func_175607_a(old);
            cameraField.set(null, oldCamera);
            mc.field_71441_e.func_175698_g(pos);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            GL11.glPopAttrib();
            // The offscreen buffer is freed and the game's main framebuffer is bound again, so
            // later drawing does not go to a deleted target.
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
        }
        System.out.println("[evmevel][reprolab] fluid-waterline PASS actual perspective pixels below free top and outward water-air boundary; no false water film on glass pane");
    }
}
