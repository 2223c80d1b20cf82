/*
 * Checks the Port Hull housing texture end to end. It finds the texture's index among the built-in
 * IDs, types a search into a HousingTextureList, and clicks the single row left. It then loads the
 * 64 by 64 source PNG and draws its block-atlas sprite into a 64 by 64 offscreen framebuffer.
 * Every read-back RGBA byte must match the source pixel within 1, or need throws. The finally
 * block restores both matrix stacks and the main framebuffer binding, and a PNG of the drawn
 * framebuffer goes to the output folder.
 */
package com.evmevel.client;

import com.evmevel.tiles.ScreenHousingTextures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Picks the filtered Port Hull entry, renders its 64×64 atlas sprite, and compares the read-back pixels with the source texture. */
final class PortHullPickerChecks {
  private static void need(boolean ok, String why) {
    if (!ok) throw new IllegalStateException("Port Hull picker: " + why);
  }

  static void run(Minecraft mc, File out) throws Exception {
    int choice = -1;
    // Keeps the last matching index among the built-in entries; choice stays -1 if none matches,
    // which fails the next check.
    for (int i = 0; i < ScreenHousingTextures.BUILTIN_COUNT; i++) {
      if (ScreenHousingTextures.IDS[i].equals("port_hull")) choice = i;
    }
    need(choice >= 0 && ScreenHousingTextures.category(choice).equals("Hull")
        && ScreenHousingTextures.generalTexture(choice), "append-only generic Hull entry");

    HousingTextureList list = new HousingTextureList(20, 40, 220, -1, 8);
    // Focuses the search through searchClick, then types the query one key at a time as a user
    // would.
    list.searchClick(25, 47, 0);
    for (char ch : "resource_ports/port_hull".toCharArray()) list.searchKey(ch, 0);
    // The private row list, read by reflection, must contain exactly the one index, so the search
    // filters out every other entry.
    varFieldCheck(list, choice);
    // The click must both hit a row and leave that index selected.
    need(list.click(35, 73, 0) && list.selected() == choice, "real filtered row selects Port Hull");

    BufferedImage source;
    try (InputStream in = mc.getResourceManager().getResource(new ResourceLocation(
        "evmevel", "textures/blocks/resource_ports/port_hull.png")).getInputStream()) {
      source = ImageIO.read(in);
    }
    need(source.getWidth() == 64 && source.getHeight() == 64, "established block resolution");

    TextureMap atlas = mc.getTextureMapBlocks();
    TextureAtlasSprite sprite = atlas.getAtlasSprite(ScreenHousingTextures.fullTexture(choice));
    need(sprite != atlas.getMissingSprite() && sprite.getIconWidth() == 64
        && sprite.getIconHeight() == 64, "actual atlas sprite");

    Framebuffer fb = new Framebuffer(64, 64, true);
    GlStateManager.matrixMode(GL11.GL_PROJECTION);
    GlStateManager.pushMatrix();
    GlStateManager.loadIdentity();
    // Top edge 0 and bottom 64 make y grow downward, matching image rows in the quad below.
    GlStateManager.ortho(0, 64, 64, 0, -1, 1);
    GlStateManager.matrixMode(GL11.GL_MODELVIEW);
    GlStateManager.pushMatrix();
    try (TurntableRenderState state = new TurntableRenderState()) {
      fb.bindFramebuffer(true);
      GlStateManager.loadIdentity();
      GlStateManager.disableDepth();
      GlStateManager.disableLighting();
      GlStateManager.disableFog();
      GlStateManager.disableBlend();
      GlStateManager.disableAlpha();
      GlStateManager.disableCull();
      GlStateManager.enableTexture2D();
      GlStateManager.color(1f, 1f, 1f, 1f);
      mc.entityRenderer.disableLightmap();
      mc.getTextureManager().bindTexture(TextureMap.LOCATION_BLOCKS_TEXTURE);
      BufferBuilder b = Tessellator.getInstance().getBuffer();
      b.setTranslation(0, 0, 0);
      // Mode 7 is GL_QUADS. Each screen corner gets the matching sprite corner, so the top row at
      // y 0 samples minV.
      b.begin(7, DefaultVertexFormats.POSITION_TEX);
      b.pos(0, 64, 0).tex(sprite.getMinU(), sprite.getMaxV()).endVertex();
      b.pos(64, 64, 0).tex(sprite.getMaxU(), sprite.getMaxV()).endVertex();
      b.pos(64, 0, 0).tex(sprite.getMaxU(), sprite.getMinV()).endVertex();
      b.pos(0, 0, 0).tex(sprite.getMinU(), sprite.getMinV()).endVertex();
      Tessellator.getInstance().draw();

      ByteBuffer px = BufferUtils.createByteBuffer(64 * 64 * 4);
      // glReadPixels fills rows from the bottom of the framebuffer, which is why image row y is
      // read at buffer row 63 - y.
      GL11.glReadPixels(0, 0, 64, 64, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
      for (int y = 0; y < 64; y++) {
        for (int x = 0; x < 64; x++) {
          // Example: pixel (0, 0) is read at byte (63 * 64 + 0) * 4 = 16128.
          int p = ((63 - y) * 64 + x) * 4, rgb = source.getRGB(x, y);
          for (int c = 0; c < 4; c++) {
            // getRGB packs ARGB, so channel c 0, 1 and 2 shift by 16, 8 and 0 for red, green and
            // blue, and alpha at c 3 shifts by 24.
            need(Math.abs((px.get(p + c) & 255) - ((rgb >>> (c == 3 ? 24 : 16 - c * 8)) & 255)) <= 1,
                "uploaded pixel " + x + "," + y + "," + c);
          }
        }
      }
      ImageIO.write(ScreenShotHelper.createScreenshot(64, 64, fb), "png",
          new File(out, "port-hull-atlas.png"));
    } finally {
      // The modelview stack is current here and is popped first, then projection, then modelview
      // is made current again.
      GlStateManager.popMatrix();
      GlStateManager.matrixMode(GL11.GL_PROJECTION);
      GlStateManager.popMatrix();
      GlStateManager.matrixMode(GL11.GL_MODELVIEW);
      fb.deleteFramebuffer();
      // Rebinds the main framebuffer so later drawing does not go to the deleted one.
      mc.getFramebuffer().bindFramebuffer(true);
    }
    // 16384 is 64 * 64 pixels times 4 channels.
    System.out.println("[evmevel][reprolab] port-hull-picker PASS real search/row selection/Hull category and 16384 uploaded GPU components");
  }

  private static void varFieldCheck(HousingTextureList list, int choice) throws Exception {
    Field f = HousingTextureList.class.getDeclaredField("rows");
    f.setAccessible(true);
    need(((List<?>) f.get(list)).equals(Collections.singletonList(choice)),
        "search isolates supplied Hull face");
  }

  private PortHullPickerChecks() {}
}
