/*
 * Renders a small test vehicle (a stone block, a pilot seat and a controller) into an offscreen
 * 256x256 framebuffer twice: once with the controller's plain NBT, and once with a copy whose
 * ForgeData carries one serialized painting. The two renders must differ in at least 1000 pixels,
 * and no world entity may share the painting's UUID. The origin block is then swapped, and the
 * painting is drawn once through the vanilla entity renderer in the vehicle's view and once
 * through VehiclePaintingRenderer; the two images must match exactly. Matrix stacks pushed up
 * front are popped in the outer finally, which also frees the framebuffer, rebinds the main one
 * and reloads RenderGroundVehicle.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.lwjgl.opengl.GL11;

final class VehiclePaintingRenderChecks {
  static void run(Minecraft mc, File output) throws Exception {
    Block controller = Block.func_149684_b("evmevel:vehicle_controller");
    TileEntity tile = controller.createTileEntity(mc.field_71441_e, controller.func_176223_P());
    // The position set here is read back as the controller cell's position when each structure is
    // built, so the painting data and the cell agree on where the controller sits.
    tile.func_174878_a(new BlockPos(3, 0, 0));
    NBTTagCompound nativeData = tile.func_189515_b(new NBTTagCompound());
    // The painting hangs at (0,0,1), beside the stone block at the origin, so it falls inside the
    // vehicle's cells.
    EntityPainting painting = new EntityPainting(mc.field_71441_e, new BlockPos(0, 0, 1), EnumFacing.SOUTH, "Kebab");
    NBTTagList paintings = new NBTTagList();
    paintings.func_74742_a(painting.func_189511_e(new NBTTagCompound()));
    // Same controller data, but carrying the painting in its ForgeData.
    NBTTagCompound carried = nativeData.func_74737_b();
    NBTTagCompound forge = carried.func_74775_l("ForgeData");
    forge.func_74782_a("VandorVehiclePaintings", paintings);
    carried.func_74782_a("ForgeData", forge);
    // Its 256x256 size must match the size passed to every screenshot read below.
    Framebuffer frame = new Framebuffer(256, 256, true);
    // Two matrices are pushed here, and the outer finally pops exactly these two in reverse order;
    // adding a push here needs a matching pop there.
    GlStateManager.func_179128_n(5889);
    GlStateManager.func_179094_E();
    GlStateManager.func_179096_D();
    GlStateManager.func_179130_a(-0.75D, 0.75D, -0.75D, 0.75D, -16.0D, 16.0D);
    GlStateManager.func_179128_n(5888);
    GlStateManager.func_179094_E();
    EntityGroundVehicle craft = new EntityGroundVehicle(mc.field_71441_e);
    // The vehicle is placed far from the world's content. The chained assignments below copy the
    // new coordinates into the two other fields of each axis, so no stale earlier position
    // disagrees with it.
    craft.func_70107_b(10000.0D, 200.0D, 10000.0D);
    craft.field_70142_S = craft.field_70169_q = craft.field_70165_t;
    craft.field_70137_T = craft.field_70167_r = craft.field_70163_u;
    craft.field_70136_U = craft.field_70166_s = craft.field_70161_v;
    // This state closes at the end of the try block, before the outer finally pops the matrices.
    try (TurntableRenderState saved = new TurntableRenderState()) {
      BufferedImage[] images = new BufferedImage[2];
      RenderGroundVehicle renderer = new RenderGroundVehicle(mc.func_175598_ae());
      // Sample 0 renders the plain controller, sample 1 the one carrying a painting.
      for (int sample = 0; sample < 2; sample++) {
        // The structure is rebuilt for each sample. The only difference is the controller cell's
        // NBT: plain for sample 0, carrying the painting for sample 1. The seat is at (2,0,0),
        // facing north, with gear count 1.
        VehicleStructure structure = new VehicleStructure(Arrays.asList(
            new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150348_b.func_176223_P(), null),
            new VehicleStructure.Cell(new BlockPos(2, 0, 0), ModBlocks.PILOT_SEAT.func_176223_P(), null),
            new VehicleStructure.Cell(tile.func_174877_v(), controller.func_176223_P(), sample == 0 ? nativeData : carried)),
            new BlockPos(2, 0, 0), EnumFacing.NORTH, 1);
        craft.install(structure);
        frame.func_147610_a(true);
        GlStateManager.func_179096_D();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179082_a(0.125F, 0.188F, 0.25F, 1.0F);
        GlStateManager.func_179086_m(16640);
        GlStateManager.func_179126_j();
        GlStateManager.func_179106_n();
        GlStateManager.func_179098_w();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        RenderGroundVehicle.beginFrame();
        renderer.func_76986_a(craft, -0.5D, -0.5D, -2.0D, 0.0F, 1.0F);
        // Waits for drawing to finish so the screenshot reads completed pixels.
        GL11.glFinish();
        images[sample] = ScreenShotHelper.func_186719_a(256, 256, frame);
      }
      // Counts differing pixels out of 65,536. The threshold of 1000 is about 1.5% of the frame.
      int changed = 0;
      for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++)
        if (images[0].getRGB(x, y) != images[1].getRGB(x, y)) changed++;
      // The image is written before the threshold check, so it is kept even when the check fails.
      ImageIO.write(images[1], "png", new File(output, "shot_vehicle_carried_painting.png"));
      if (changed < 1000) throw new IllegalStateException("Carried painting was not visibly rendered: " + changed);
      // Only copies held by the renderer may show the painting; a world entity with the same UUID
      // would mean a duplicate was spawned.
      for (Entity entity : mc.field_71441_e.field_72996_f)
        if (entity.func_110124_au().equals(painting.func_110124_au()))
          throw new IllegalStateException("Painting visualization registered a native world entity");
      // Swap the origin block for a light source so the painting picks up snapshot lighting.
      List<VehicleStructure.Cell> luminous = new ArrayList<>();
      for (VehicleStructure.Cell cell : craft.structure.cells) luminous.add(cell.pos.equals(BlockPos.field_177992_a)
          ? new VehicleStructure.Cell(cell.pos, Blocks.field_150426_aN.func_176223_P(), null) : cell);
      // Only the origin cell changes; seat, facing and gear count are carried over unchanged.
      craft.install(new VehicleStructure(luminous, craft.structure.seat, craft.structure.facing, craft.structure.gearCount));
      BufferedImage[] lighting = new BufferedImage[2];
      // Saved so the finally block can restore the manager's world whichever sample fails.
      World previousWorld = mc.func_175598_ae().field_78722_g;
      try {
        // Sample 0 uses the vanilla painting render, sample 1 the vehicle painting renderer.
        for (int sample = 0; sample < 2; sample++) {
          frame.func_147610_a(true);
          GlStateManager.func_179096_D();
          // This pass does not go through RenderGroundVehicle, so its camera offset is applied
          // here directly.
          GlStateManager.func_179137_b(-0.5D, -0.5D, -2.0D);
          GlStateManager.func_179082_a(0.125F, 0.188F, 0.25F, 1.0F);
          GlStateManager.func_179086_m(16640);
          GlStateManager.func_179140_f();
          GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
          // Paired with the call in the finally block, which undoes it even if rendering throws.
          mc.field_71460_t.func_180436_i();
          // Sample 0 points the manager and the original painting at the vehicle's view and
          // renders that painting directly. Sample 1 restores the manager's world first, because
          // VehiclePaintingRenderer.render switches it to the view itself.
          if (sample == 0) {
            mc.func_175598_ae().field_78722_g = craft.view;
            painting.field_70170_p = craft.view;
            mc.func_175598_ae().func_188391_a(painting, painting.field_70165_t, painting.field_70163_u,
                painting.field_70161_v, painting.field_70177_z, 1.0F, false);
          } else {
            mc.func_175598_ae().field_78722_g = previousWorld;
            VehiclePaintingRenderer.render(craft, 1.0F);
          }
          GL11.glFinish();
          lighting[sample] = ScreenShotHelper.func_186719_a(256, 256, frame);
        }
      } finally {
        mc.func_175598_ae().field_78722_g = previousWorld;
        painting.field_70170_p = mc.field_71441_e;
        mc.field_71460_t.func_175072_h();
      }
      int lightMismatch = 0;
      for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++)
        if (lighting[0].getRGB(x, y) != lighting[1].getRGB(x, y)) lightMismatch++;
      ImageIO.write(lighting[1], "png", new File(output, "shot_vehicle_painting_light.png"));
      // Any single differing pixel fails, because both paths should draw the same model with the
      // same light.
      if (lightMismatch > 0)
        throw new IllegalStateException("Carried painting differs from native model using snapshot light: " + lightMismatch);
      System.out.println("[evmevel][reprolab] vehicle-painting-render PASS actual-native-model changed-pixels="
          + changed + " inert-client-visual no-native-entity-duplicate snapshot-light-native-parity");
    } finally {
      // Pops the modelview matrix while that mode is current, then switches to the projection
      // matrix to pop it, and ends back in modelview mode.
      GlStateManager.func_179121_F();
      GlStateManager.func_179128_n(5889);
      GlStateManager.func_179121_F();
      GlStateManager.func_179128_n(5888);
      frame.func_147608_a();
      mc.func_147110_a().func_147610_a(true);
      // Undoes whatever cached state the test renders left in RenderGroundVehicle.
      RenderGroundVehicle.reload();
    }
  }
}
