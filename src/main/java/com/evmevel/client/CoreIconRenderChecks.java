/*
 * Renders each Core design's block item into an offscreen framebuffer at 4x and then 1x scale,
 * saves each strip as a PNG and checks every icon cell. Before drawing, each design must resolve
 * to a registered Core block whose item model has as many quads as the shared mesh has faces.
 * After reading the pixels back, each cell must be nonempty, padded, wide enough and hollow. The
 * finally block restores both matrices and the main framebuffer even when a check throws.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.geometry.CoreMesh;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.opengl.GL11;

final class CoreIconRenderChecks {
static void capture(Minecraft mc, File directory) throws Exception {
capture(mc, directory, 4);
capture(mc, directory, 1);
}

private static void capture(Minecraft mc, File directory, int scale) throws Exception {
// Each icon gets a 20-unit slot; at scale 4 that is 80 pixels, so five designs would make a 400 by
// 80 image.
int cell = 20 * scale;
int h = 20 * scale;
int w = CoreMesh.IDS.size() * cell;
Framebuffer target = new Framebuffer(w, h, true);
GlStateManager.func_179128_n(GL11.GL_PROJECTION);
GlStateManager.func_179094_E();
GlStateManager.func_179096_D();
// The projection spans w / scale by 20 units, so one unit maps to scale pixels, and an item drawn
// at 2,2 covers pixels 2*scale to 18*scale.
GlStateManager.func_179130_a(0.0D, (double) w / scale, 20.0D, 0.0D, -1000.0D, 1000.0D);
GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
GlStateManager.func_179094_E();
try (TurntableRenderState ignored = new TurntableRenderState()) {
target.func_147610_a(true);
GlStateManager.func_179096_D();
// The clear colour is 13, 17, 24 out of 255, which is the 0x0d1118 background the pixel scan
// compares against.
GlStateManager.func_179082_a(13.0F / 255.0F, 17.0F / 255.0F, 24.0F / 255.0F, 1.0F);
GlStateManager.func_179132_a(true);
GlStateManager.func_179086_m(16640);
GlStateManager.func_179126_j();
GlStateManager.func_179141_d();
GlStateManager.func_179092_a(516, 0.1F);
RenderHelper.func_74520_c();
for (int i = 0; i < CoreMesh.IDS.size(); i++) {
String id = CoreMesh.IDS.get(i);
String registry = "evmevel:" + FrameMachineDesign.get(id).block;
net.minecraft.block.Block block = net.minecraft.block.Block.func_149684_b(registry);
need(block instanceof BlockConstructorCore &&
    ((BlockConstructorCore) block).design.equals(id),
    "registered Core block for design " + id + " registry=" + registry);
net.minecraft.item.ItemStack stack = new net.minecraft.item.ItemStack(block);
need(!stack.func_190926_b() && stack.func_77973_b() !=
    net.minecraft.init.Items.field_190931_a,
    "registered nonempty Core item for design " + id + " registry=" + registry);
// The quad list the item model returns with null arguments must match the shared mesh face count,
// so a partial or different model fails.
need(mc.func_175599_af().func_184393_a(stack, null, null)
    .func_188616_a(null, null, 0L).size() == CoreMesh.faces(id).size(),
    "actual item uses complete shared Core scaffold " + registry);
// Icon i is drawn 2 units inside its own 20-unit slot.
mc.func_175599_af().func_180450_b(stack, i * 20 + 2, 2);
}
// glFinish completes all rendering before the framebuffer is read back.
GL11.glFinish();
BufferedImage image = ScreenShotHelper.func_186719_a(w, h, target);
ImageIO.write(image, "png", new File(directory, "core-icons-all13-" + scale + "x.png"));
for (int i = 0; i < CoreMesh.IDS.size(); i++) {
int count = 0;
int minX = cell, maxX = -1, minY = h, maxY = -1;
for (int y = 0; y < h; y++) for (int x = 0; x < cell; x++) {
if ((image.getRGB(i * cell + x, y) & 0xffffff) != 0x0d1118) {
count++;
minX = Math.min(minX, x); maxX = Math.max(maxX, x);
minY = Math.min(minY, y); maxY = Math.max(maxY, y);
}
}
// This needs more than 64 ink pixels at scale 4 and more than 4 at scale 1.
need(count > 4 * scale * scale, "nonempty Core icon " + i);
// The ink must stay between 3 and 17 units, one unit inside the square where the item is drawn, so
// nothing reaches the slot edges.
need(minX >= 3 * scale && maxX < 17 * scale && minY >= 3 * scale && maxY < 17 * scale,
    "all sides retain projected inventory padding " + i + " bounds=" + minX + "," +
    minY + ".." + maxX + "," + maxY);
// At scale 4 this means wider than 44 pixels.
need(maxX - minX + 1 > 11 * scale, "recognizable inventory-width Core " + i +
    " scale=" + scale + " width=" + (maxX - minX + 1));
// A hollow scaffold leaves background pixels inside its bounding box.
need(count < (maxX - minX + 1) * (maxY - minY + 1) * 0.7D,
    "actual hollow scaffold gaps remain visible " + i);
}
need(GL11.glGetError() == GL11.GL_NO_ERROR, "Core item renderer GL state");
System.out.println("[evmevel] core-icons PASS scale=" + scale +
    " all13 actual ItemBlock rendering projected padding and negative space");
} finally {
// Modelview is popped first and then projection, mirroring the pushes; the framebuffer is deleted
// and the main one rebound even after a failed check.
GlStateManager.func_179121_F();
GlStateManager.func_179128_n(GL11.GL_PROJECTION);
GlStateManager.func_179121_F();
GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
target.func_147608_a();
mc.func_147110_a().func_147610_a(true);
}
}

private static void need(boolean value, String text) {
if (!value) throw new IllegalStateException(text);
}
}
