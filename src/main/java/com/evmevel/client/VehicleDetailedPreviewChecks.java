/*
 * Checks the detailed vehicle preview end to end and throws IllegalStateException on the first
 * failed condition. A three-block structure, one of them a chest holding private NBT, is turned
 * into preview NBT and read back. The same preview goes through a controller save and reload and
 * through a client update tag. Chest sampling is checked for wood colours with no magenta, mesh
 * builds are counted across repeated renders, and an oversized preview must fail with IOException.
 * render draws a shape offscreen and, given a file, checks its colours and writes a PNG.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.VehiclePreview;
import com.evmevel.vehicle.VehicleShape;
import com.evmevel.vehicle.VehicleStructure;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.BlockChest;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;

/** Rendered textured state, material-derived colour, content-free sync and bounded transport. */
final class VehicleDetailedPreviewChecks {
    /**
     * Incremented by every need call, passing or not, and printed in the final pass line.
     */
    private static int checks;

    private static void need(boolean ok, String label) {
        checks++;
        if (!ok) {
            throw new IllegalStateException("detailed preview: " + label);
        }
    }

    static void run(Minecraft mc, File output) throws Exception {
        // Placed on the chest cell so the round trip below can show that no cell keeps tile data.
        NBTTagCompound privateCargo = new NBTTagCompound();
        privateCargo.func_74778_a("PrivateInventory", "must not reach preview");
        List<VehicleStructure.Cell> buildCells = Arrays.asList(
                new VehicleStructure.Cell(
                        BlockPos.field_177992_a,
                        Blocks.field_150486_ae.func_176223_P(),
                        privateCargo),
                new VehicleStructure.Cell(
                        BlockPos.field_177992_a.func_177974_f(),
                        Blocks.field_150333_U.func_176223_P(),
                        null),
                new VehicleStructure.Cell(
                        BlockPos.field_177992_a.func_177984_a(),
                        Blocks.field_150340_R.func_176223_P(),
                        null));
        VehicleStructure built = VehicleStructure.display(buildCells);
        NBTTagCompound preview = VehiclePreview.of(built);
        VehicleStructure read = VehiclePreview.read(preview);
        // All three cells must survive: the chest at the origin, one block east and one block up.
        need(read.cells.size() == 3, "preview cell round trip");
        for (VehicleStructure.Cell cell : read.cells) {
            need(!cell.hasTileData(), "no inventory/capability/private NBT");
        }
        TileEntityVehicleController controller =
                new TileEntityVehicleController();
        controller.shape = VehicleShape.of(built);
        controller.preview = preview;
        // The controller is saved and loaded into a fresh one, and the raw VehiclePreview bytes
        // must be identical.
        NBTTagCompound savedController = controller.func_189515_b(new NBTTagCompound());
        TileEntityVehicleController restored =
                new TileEntityVehicleController();
        restored.func_145839_a(savedController);
        need(Arrays.equals(
                preview.func_74770_j("VehiclePreview"),
                restored.preview.func_74770_j("VehiclePreview")),
                "controller save/reload");
        // The client update tag is loaded into a third controller, as a remote client would
        // receive it.
        NBTTagCompound sync = controller.func_189517_E_();
        TileEntityVehicleController remote =
                new TileEntityVehicleController();
        remote.func_145839_a(sync);
        need(VehicleShapeRenderer.controller(remote) != null,
                "client controller update material sample");
        // A second call must return the very same sample object, not an equal copy.
        need(VehicleShapeRenderer.controller(remote) == VehicleShapeRenderer.controller(remote),
                "status reuses immutable sample");

        // Sample every horizontal facing of both chest blocks; magenta pixels
        // would mean the missing-texture sprite instead of the wood artwork.
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            // Two chest blocks times four horizontal facings gives eight samples, each needing
            // over 20 wood pixels and no magenta.
            for (Block chestBlock : new Block[]{
                    Blocks.field_150486_ae, Blocks.field_150447_bR}) {
                VehicleStructure chest = VehicleStructure.display(
                        Collections.singletonList(new VehicleStructure.Cell(
                                BlockPos.field_177992_a,
                                chestBlock.func_176223_P().func_177226_a(
                                        BlockChest.field_176459_a, facing),
                                null)));
                VehiclePreviewSampler.Sample chestSample =
                        VehiclePreviewSampler.sample(chest);
                need(chestSample != null,
                        "chest sample " + chestBlock + " " + facing);
                int wood = 0;
                int missingno = 0;
                for (int color : chestSample.colors) {
                    // Zero entries are left out of both counts.
                    if (color == 0) {
                        continue;
                    }
                    int red = (color >> 16) & 255;
                    int green = (color >> 8) & 255;
                    int blue = color & 255;
                    // A brown such as (139,90,43) counts as wood: red over 65 and red > green >
                    // blue.
                    if (red > 65 && red > green && green > blue) {
                        wood++;
                    }
                    // Magenta such as (248,0,248) is counted here; this test uses 150 on red and
                    // blue, render uses 170.
                    if (red > 150 && blue > 150 && green < 60) {
                        missingno++;
                    }
                }
                need(wood > 20 && missingno == 0,
                        "entity chest artwork without missingno "
                                + wood + "/" + missingno);
            }
        }
        VehicleShape rendered =
                VehicleShapeRenderer.shape(built);
        VehicleShape controllerRendered = VehicleShapeRenderer.controller(remote);
        // Mesh build count before the two PNG renders; each render must add exactly one build.
        int builds = VehicleShapeRenderer.meshBuilds;
        render(mc, rendered, new File(
                output, "vehicle-detailed-controller.png"));
        render(mc, controllerRendered, new File(
                output, "vehicle-detailed-status.png"));
        int afterStatic = VehicleShapeRenderer.meshBuilds;
        need(afterStatic == builds + 2, "both consumers build detailed meshes");
        // Thirty more frames with no file only draw, and must not build any mesh.
        for (int frame = 0; frame < 30; frame++) {
            render(mc, controllerRendered, null);
        }
        need(VehicleShapeRenderer.meshBuilds == afterStatic,
                "animation never rebuilds geometry");

        // A preview larger than the transport limit must be rejected.
        NBTTagCompound oversized = preview.func_74737_b();
        // 12001 bytes replace the preview payload on a copy, leaving the original for the final
        // byte count.
        oversized.func_74773_a("VehiclePreview",
                new byte[12001]);
        try {
            VehiclePreview.read(oversized);
            // need(false) throws IllegalStateException, which this catch does not take, so a read
            // that succeeds fails the run.
            need(false, "oversized transport rejected");
        } catch (IOException expected) {
            need(true, "bounded transport");
        }
        System.out.println("[evmevel] vehicle-detailed-preview PASS checks="
                + checks + " controller/status material sampling "
                + "chest/trapped four facings save/update/no-private-NBT "
                + "mesh reuse bytes=" + preview.func_74770_j(
                        "VehiclePreview").length);
    }

    /**
     * Uses a fresh 320 by 200 framebuffer per call; png may be null to draw without reading pixels
     * back.
     */
    private static void render(Minecraft mc, VehicleShape shape, File png) throws Exception {
        Framebuffer fb = new Framebuffer(320, 200, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Top and bottom are passed as 200 and 0, so y runs down from the top-left corner in
        // framebuffer pixels.
        GlStateManager.func_179130_a(0.0D, 320.0D, 200.0D, 0.0D, -100.0D, 100.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (TurntableRenderState state = new TurntableRenderState()) {
            fb.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179082_a(0.08F, 0.12F, 0.16F, 1.0F);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179106_n();
            VehicleShapeRenderer.draw(
                    shape, 160.0F, 100.0F, 290.0F, 170.0F, 35.0D);
            // Only calls with a file read back pixels, check them and write the PNG.
            if (png != null) {
                java.awt.image.BufferedImage image =
                        ScreenShotHelper.func_186719_a(320, 200, fb);
                int gold = 0;
                int missingno = 0;
                for (int y = 0; y < 200; y++) {
                    for (int x = 0; x < 320; x++) {
                        int pixel = image.getRGB(x, y);
                        int r = (pixel >> 16) & 255;
                        int g = (pixel >> 8) & 255;
                        int b = pixel & 255;
                        // A gold like (220,180,60) counts: red over 100, green over 80 and blue 60
                        // under 0.6 × 180 = 108.
                        if (r > 100 && g > 80 && b < g * 0.6D) gold++;
                        if (r > 170 && b > 170 && g < 60) missingno++;
                    }
                }
                need(gold > 50 && missingno == 0, "rendered material colors/gold no missingno");
                ImageIO.write(image, "png", png);
            }
        } finally {
            // Runs even when need throws, so later renders start with the matrix modes and the
            // client framebuffer bound as before.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            fb.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }
}
