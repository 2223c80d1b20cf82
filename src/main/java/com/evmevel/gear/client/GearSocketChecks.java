/*
 * Runs client-side render checks for the gear arm blocks and throws IllegalStateException at the
 * first one that fails. run calls constructionBounds first, so a mesh fault stops the checks
 * before any offscreen GL work. constructionBounds builds a one-cell display structure for each
 * arm block and mount face, renders it, and checks that no vertex lies on the payload side of the
 * cell. run then bakes the socket model and requires exactly one down-facing housing quad. Last,
 * it renders the underside at widths 1 and 2, writes each image into the output directory, and
 * counts the pixels that differ from the background.
 */
package com.evmevel.gear.client;

import com.evmevel.client.TurntableRenderState;
import com.evmevel.gear.ArmOrientation;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;

import javax.imageio.ImageIO;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.model.IModel;
import net.minecraftforge.client.model.ModelLoaderRegistry;

import org.lwjgl.opengl.GL11;

/** Rendering checks for arm construction meshes and the Extender underside. */
final class GearSocketChecks {
  static void run(Minecraft mc, File output) throws Exception {
    constructionBounds(mc);
    IModel model = ModelLoaderRegistry.getModel(
      new ResourceLocation("evmevel:block/gear/socket"));
    // Sprites are resolved from the block atlas by the texture location string, so a sprite
    // missing from the atlas shows up in the icon-name check below.
    IBakedModel baked = model.bake(model.getDefaultState(), DefaultVertexFormats.BLOCK,
      texture -> mc.getTextureMapBlocks().getAtlasSprite(texture.toString()));
    int bottom = 0;
    // The null cullface holds the quads that are never culled, and the six faces hold the rest, so
    // this loop sees every quad once. Matching uses quad.getFace(), the quad's own facing, so a
    // down quad counts whichever list it sits in.
    for (EnumFacing cullface : new EnumFacing[] {null, EnumFacing.DOWN, EnumFacing.UP,
                                                  EnumFacing.NORTH, EnumFacing.SOUTH,
                                                  EnumFacing.WEST, EnumFacing.EAST}) {
      for (BakedQuad quad : baked.getQuads(null, cullface, 0L)) {
        if (quad.getFace() == EnumFacing.DOWN) {
          if (!quad.getSprite().getIconName().equals("evmevel:blocks/gear/housing")) {
            throw new IllegalStateException("Extender bottom uses missing or wrong native housing sprite");
          }
          bottom++;
        }
      }
    }
    // Both zero and more than one down-facing quad fail.
    if (bottom != 1) {
      throw new IllegalStateException("Extender moving socket requires exactly one native bottom cap, got " + bottom);
    }

    // Render the underside at both widths and require it to cover enough of
    // the cleared background.
    for (int size : new int[] {1, 2}) {
      // 256×256 offscreen target with a depth buffer, so the depth test below has something to
      // test against.
      Framebuffer frame = new Framebuffer(256, 256, true);
      GlStateManager.matrixMode(GL11.GL_PROJECTION);
      GlStateManager.pushMatrix();
      GlStateManager.loadIdentity();
      // The half-width grows with the model width: 0.4 for size 1 and 0.8 for size 2. This keeps
      // the scaled model at the same share of the frame, so one pixel threshold serves both
      // widths.
      GlStateManager.ortho(-0.4 * size, 0.4 * size, -0.4 * size, 0.4 * size, -10, 10);
      GlStateManager.matrixMode(GL11.GL_MODELVIEW);
      GlStateManager.pushMatrix();
      try (TurntableRenderState s = new TurntableRenderState()) {
        frame.bindFramebuffer(true);
        GlStateManager.loadIdentity();
        GlStateManager.depthMask(true);
        // 32/48/64 is the 0x203040 that the pixel count treats as empty background.
        GlStateManager.clearColor(32 / 255f, 48 / 255f, 64 / 255f, 1f);
        GlStateManager.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GlStateManager.setActiveTexture(OpenGlHelper.defaultTexUnit);
        GlStateManager.enableTexture2D();
        GlStateManager.enableDepth();
        GlStateManager.depthFunc(GL11.GL_LEQUAL);
        GlStateManager.enableAlpha();
        // Fragments with alpha 0.1 or less are discarded, so transparent texels leave the
        // background showing and count as open.
        GlStateManager.alphaFunc(GL11.GL_GREATER, 0.1f);
        GlStateManager.disableLighting();
        GlStateManager.disableCull();
        GlStateManager.disableBlend();
        mc.entityRenderer.disableLightmap();
        mc.getTextureManager().bindTexture(TextureMap.LOCATION_BLOCKS_TEXTURE);
        // Orient the model's local +Y tip toward the camera and its body
        // side away from it.
        GlStateManager.rotate(-90f, 1f, 0f, 0f);
        BufferBuilder buffer = Tessellator.getInstance().getBuffer();
        buffer.setTranslation(0, 0, 0);
        buffer.begin(GL11.GL_QUADS, DefaultVertexFormats.BLOCK);
        // The model is scaled in X and Z by the width, and the X/Z offsets are minus half the
        // width, matching the projection range that grows with size.
        GearModels.draw("socket", GearRenderer.Affine.scaleXZ(size),
                        -0.5 * size, -0.1875, -0.5 * size, 0xF000F0, buffer, false);
        Tessellator.getInstance().draw();
        // Waits until the GPU has finished drawing before the framebuffer is read back.
        GL11.glFinish();
        BufferedImage image = ScreenShotHelper.createScreenshot(256, 256, frame);
        ImageIO.write(image, "png", new File(output, "shot_extender_bottom_" + size + ".png"));
        // Alpha is masked off, so only RGB difference from the background counts. The 18,000
        // threshold is about 27% of the 65,536 pixels.
        int ink = 0;
        for (int y = 0; y < 256; y++) {
          for (int x = 0; x < 256; x++) {
            if ((image.getRGB(x, y) & 0xFFFFFF) != 0x203040) ink++;
          }
        }
        if (ink < 18_000) {
          throw new IllegalStateException("Native Extender underside visibly open size=" + size + " pixels=" + ink);
        }
      } finally {
        // These run even when a check throws. The modelview is popped first, then the projection,
        // which reverses the push order. Rendering is then pointed back at the game framebuffer.
        GlStateManager.popMatrix();
        GlStateManager.matrixMode(GL11.GL_PROJECTION);
        GlStateManager.popMatrix();
        GlStateManager.matrixMode(GL11.GL_MODELVIEW);
        frame.deleteFramebuffer();
        mc.getFramebuffer().bindFramebuffer(true);
      }
    }
    System.out.println("[evmevel][reprolab] extender-bottom PASS native down-facing housing quad and actual below-tip FBO pixels at both widths");
  }

  /**
   * For each of the four arm blocks and all six mount faces (24 cases), this builds a fully
   * deployed controller from NBT inside a VehicleWorld view. It renders the controller with
   * GearRenderer into a standalone buffer and projects every vertex onto the arm's forward axis.
   */
  private static void constructionBounds(Minecraft mc) {
    int cases = 0;
    for (GearBlock definition : new GearBlock[] {GearRegistry.GEAR_EXTENDER,
                                                GearRegistry.LARGE_GEAR_EXTENDER,
                                                GearRegistry.GEAR_SWING_ARM,
                                                GearRegistry.LARGE_GEAR_SWING_ARM}) {
      for (EnumFacing mount : EnumFacing.values()) {
        IBlockState state = definition.getDefaultState().withProperty(GearBlock.ASSEMBLED, true);
        GearTileEntity fresh = (GearTileEntity) definition.createTileEntity(mc.world, state);
        // The position is set before writeToNBT, so the saved payload carries the origin
        // coordinates that match its cell.
        fresh.setPos(BlockPos.ORIGIN);
        NBTTagCompound payload = fresh.writeToNBT(new NBTTagCompound());
        // These overrides make the tile a deployed controller: progress and extension at 1, foot
        // kind NONE, mode ROTATE for swing arms and EXTEND otherwise, and a single foot in the
        // cell directly below.
        payload.setBoolean("GearController", true);
        payload.setInteger("GearHeight", 1);
        payload.setString("GearKind", GearTopology.FootKind.NONE.name());
        payload.setString("GearMode", definition.kind() == GearBlock.Kind.SWING_ARM ? "ROTATE" : "EXTEND");
        payload.setBoolean("GearOperational", true);
        payload.setBoolean("GearTargetDeployed", true);
        payload.setDouble("GearProgress", 1);
        payload.setString("ArmMountDirection", mount.name());
        payload.setDouble("ArmActiveExtension", 1);
        NBTTagList feet = new NBTTagList();
        feet.appendTag(new NBTTagIntArray(new int[] {0, -1, 0}));
        payload.setTag("GearFeet", feet);
        VehicleStructure structure = VehicleStructure.display(Collections.singletonList(
          new VehicleStructure.Cell(BlockPos.ORIGIN, state, payload)));
        VehicleWorld view = new VehicleWorld(mc.world, structure);
        GearTileEntity controller = (GearTileEntity) view.getTileEntity(BlockPos.ORIGIN);
        // A fixture that did not assemble would render a different mesh, so it is rejected before
        // the bounds are measured.
        if (!controller.isOperational() || controller.assembly() == null
            || controller.assembly().kind() != GearTopology.FootKind.NONE) {
          throw new IllegalStateException("Construction mesh fixture lacks complete operational NONE assembly");
        }
        BufferBuilder buffer = new BufferBuilder(65536);
        VertexFormat format = DefaultVertexFormats.BLOCK;
        buffer.begin(GL11.GL_QUADS, format);
        new GearRenderer().renderUncached(controller, 0, 0, 0, 1, buffer);
        buffer.finishDrawing();
        if (buffer.getVertexCount() == 0) {
          throw new IllegalStateException("Empty constructed arm mesh " + definition.getRegistryName() + mount);
        }
        ByteBuffer raw = buffer.getByteBuffer();
        Vec3d forward = ArmOrientation.vector(mount, 0, 1, 0);
        double minimum = Double.POSITIVE_INFINITY;
        for (int vertex = 0; vertex < buffer.getVertexCount(); vertex++) {
          // The stride comes from the vertex format. In the BLOCK format the position is the first
          // three floats, at byte offsets 0, 4 and 8.
          int at = vertex * format.getSize();
          double x = raw.getFloat(at) - 0.5;
          double y = raw.getFloat(at + 4) - 0.5;
          double z = raw.getFloat(at + 8) - 0.5;
          // Shifts to the cell centre, projects onto forward, then shifts back, so 0 is the cell
          // face opposite the arm direction. For example, with forward (0,1,0) a vertex at y =
          // −0.2 gives canonicalY −0.2 and fails. The 1e-5 tolerance absorbs float rounding.
          double canonicalY = x * forward.x + y * forward.y + z * forward.z + 0.5;
          minimum = Math.min(minimum, canonicalY);
          if (canonicalY < -1e-5) {
            throw new IllegalStateException("Construction arm mesh intrudes into adjacent payload cell "
                                            + definition.getRegistryName() + mount + " canonicalY=" + canonicalY);
          }
        }
        cases++;
      }
    }
    System.out.println("[evmevel][reprolab] arm-construction-mesh PASS cases=" + cases
                       + " actual emitted small/Large extender+swing vertices six mounts remain inside arm side of payload boundary");

  }

  private GearSocketChecks() {
  }
}
