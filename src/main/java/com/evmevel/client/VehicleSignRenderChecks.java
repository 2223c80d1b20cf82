/*
 * Runs a visual check once 80 ticks have passed. It builds a two-cell vehicle holding a blank sign
 * and a pilot seat, places it far from the world origin and renders it twice into an off-screen
 * 256x256 framebuffer, the second time with sign text set. The two frames are compared pixel by
 * pixel. An IllegalStateException is thrown when fewer than 40 pixels differ or when rendering
 * alters the camera coordinates held on TileEntityRendererDispatcher; otherwise the texted frame
 * is saved as a PNG and a pass line is printed. The finally block restores the view entity, camera
 * fields, both matrix stacks and the main framebuffer, and tick then runs the painting check as
 * well.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;

import org.lwjgl.opengl.GL11;

final class VehicleSignRenderChecks {
    /**
     * The counter is never reset here, so tick returns false for the first 79 calls, and every
     * call from the 80th onward runs both checks and returns true.
     */
    private static int ticks;

    static boolean tick(Minecraft minecraft, File shots) throws Exception {
        if (++ticks < 80) return false;
        run(minecraft, shots);
        VehiclePaintingRenderChecks.run(minecraft, shots);
        return true;
    }

    static void run(Minecraft minecraft, File shots) throws Exception {
        NBTTagCompound nbt = new NBTTagCompound();
        nbt.func_74778_a("id", "minecraft:sign");
        nbt.func_74768_a("x", 0); nbt.func_74768_a("y", 0); nbt.func_74768_a("z", 0);
        // All four sign lines start as empty JSON text components, so the first frame shows a
        // blank sign.
        for (int i = 1; i <= 4; i++) nbt.func_74778_a("Text" + i, "{\"text\":\"\"}");
        // The sign sits at the origin cell with its NBT, and the pilot seat sits at (2, 0, 0), the
        // position also passed to the structure.
        VehicleStructure structure = new VehicleStructure(Arrays.asList(
                new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150472_an.func_176223_P(), nbt),
                new VehicleStructure.Cell(new BlockPos(2, 0, 0), ModBlocks.PILOT_SEAT.func_176223_P(), null)),
                new BlockPos(2, 0, 0), EnumFacing.NORTH, 1);

        EntityGroundVehicle craft = new EntityGroundVehicle(minecraft.field_71441_e);
        craft.install(structure);
        // The vehicle is moved to (10000, 200, 10000) and its previous-position fields are copied
        // from the current ones, so old and current coordinates match.
        craft.func_70107_b(10000D, 200D, 10000D);
        craft.field_70142_S = craft.field_70169_q = craft.field_70165_t;
        craft.field_70137_T = craft.field_70167_r = craft.field_70163_u;
        craft.field_70136_U = craft.field_70166_s = craft.field_70161_v;

        Entity previousCamera = minecraft.func_175606_aa();
        // Temporary view entity placed just in front of the distant vehicle.
        EntityArmorStand probeCamera = new EntityArmorStand(minecraft.field_71441_e);
        // The probe sits 0.5, 0.75 and 2.0 blocks from the vehicle; the render call later uses the
        // negated offsets.
        probeCamera.func_70107_b(craft.field_70165_t + 0.5D,
                craft.field_70163_u + 0.75D, craft.field_70161_v + 2.0D);
        minecraft.func_175607_a(probeCamera);
        Framebuffer framebuffer = new Framebuffer(256, 256, true);
        // Narrow orthographic projection; both matrices are restored in finally.
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-0.75D, 0.75D, -0.75D, 0.75D, -16D, 16D);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        // The dispatcher's camera fields are saved so the finally block can put them back whatever
        // happens.
        double oldCameraX = TileEntityRendererDispatcher.field_147554_b;
        double oldCameraY = TileEntityRendererDispatcher.field_147555_c;
        double oldCameraZ = TileEntityRendererDispatcher.field_147552_d;
        try (TurntableRenderState originalState = new TurntableRenderState()) {
            RenderGroundVehicle renderer = new RenderGroundVehicle(minecraft.func_175598_ae());
            BufferedImage[] frames = new BufferedImage[2];
            // The sign is read back from the vehicle's own view at the origin cell, so the text
            // set below changes the tile that is actually rendered.
            TileEntitySign sign = (TileEntitySign) craft.view.func_175625_s(BlockPos.field_177992_a);
            for (int i = 0; i < frames.length; i++) {
                framebuffer.func_147610_a(true);
                GlStateManager.func_179096_D();
                GlStateManager.func_179132_a(true);
                GlStateManager.func_179082_a(0.125F, 0.188F, 0.25F, 1F);
                GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT
                        | GL11.GL_DEPTH_BUFFER_BIT);
                GlStateManager.func_179126_j();
                GlStateManager.func_179106_n();
                GlStateManager.func_179098_w();
                GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
                // Every frame sets the camera fields to the vehicle's world position, and they are
                // checked after rendering; any change counts as a leak.
                TileEntityRendererDispatcher.field_147554_b = 10000D;
                TileEntityRendererDispatcher.field_147555_c = 200D;
                TileEntityRendererDispatcher.field_147552_d = 10000D;
                // Second frame differs from the first only by the sign text.
                if (i == 1) {
                    sign.field_145915_a[0] = new TextComponentString("SAMPLE WORKS");
                    sign.field_145915_a[1] = new TextComponentString("CARRIED SIGN");
                }
                RenderGroundVehicle.beginFrame();
                renderer.func_76986_a(craft, -0.5D, -0.75D, -2D, 0F, 1F);
                // glFinish makes sure drawing has completed before the framebuffer is read into an
                // image.
                GL11.glFinish();
                frames[i] = ScreenShotHelper.func_186719_a(256, 256, framebuffer);
                if (TileEntityRendererDispatcher.field_147554_b != 10000D
                        || TileEntityRendererDispatcher.field_147555_c != 200D
                        || TileEntityRendererDispatcher.field_147552_d != 10000D)
                    throw new IllegalStateException("Carried tile renderer leaked local camera coordinates");
            }
            // Counts differing pixels over the full 256x256 frame; at least 40 must change for the
            // sign text to count as visible.
            int changed = 0;
            for (int y = 0; y < 256; y++)
                for (int x = 0; x < 256; x++)
                    if (frames[0].getRGB(x, y) != frames[1].getRGB(x, y)) changed++;
            // The image is written before the threshold check, so a failing frame is also saved
            // for inspection.
            ImageIO.write(frames[1], "png", new File(shots, "shot_vehicle_carried_sign_text.png"));
            if (changed < 40) throw new IllegalStateException("Carried sign glyphs are not visible: changed pixels="
                    + changed);
            System.out.println("[evmevel][reprolab] vehicle-sign-render PASS "
                    + "distant-world-origin real-native-glyphs changed-pixels=" + changed
                    + " static-camera-restored");
        } finally {
            // Restores the original view entity and camera fields, then the pushed matrices for
            // both modes, deletes the probe framebuffer and rebinds the main one.
            minecraft.func_175607_a(previousCamera);
            TileEntityRendererDispatcher.field_147554_b = oldCameraX;
            TileEntityRendererDispatcher.field_147555_c = oldCameraY;
            TileEntityRendererDispatcher.field_147552_d = oldCameraZ;
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            framebuffer.func_147608_a();
            minecraft.func_147110_a().func_147610_a(true);
            // The vehicle renderer is reloaded after the probe frames are drawn.
            RenderGroundVehicle.reload();
        }
    }
}
