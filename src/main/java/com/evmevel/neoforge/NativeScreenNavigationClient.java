/*
 * On client setup, installs the navigation callback that finds a tab's owning screen and forwards
 * slot actions for its block position. render() draws the navigation canvas of a selected slot by
 * building a matrix from canvas pixels onto the content quad and handing it to
 * NativeNavigationClient. Grouped screens are drawn once, stretched across the whole group.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.navigation.NavigationCanvas;
import com.evmevel.neoforge.screen.NativeScreenChipGroups;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenNavigation;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.ScreenFamily;

import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeScreenNavigationClient {
 @SubscribeEvent
 public static void setup(FMLClientSetupEvent event) {
  // enqueueWork defers the assignment to the main thread; the callback reports true even when no
  // owner is found.
  event.enqueueWork(() -> NativeScreenNavigation.CLIENT = (pointer, tab, slot, code) -> {
   NativeScreenEntity owner = NativeScreenNavigation.owner(tab);
   if (owner != null) NativeNavigationClient.action(owner.getBlockPos(), slot, code);
   return true;
  });
 }
 public static void render(NativeScreenEntity screen, int slot, ScreenSurface.Quad content,
   Matrix4fc pixelToOwner, PoseStack poses, MultiBufferSource buffers) {
  // Unselected slots draw nothing.
  if (!NativeScreenNavigation.selected(screen, slot)) return;
  NavigationCanvas c = NativeScreenNavigation.canvas(screen, slot);
  Matrix4f ui = new Matrix4f();
  if (screen.family() == ScreenFamily.SCREEN) {
   NativeScreenChipGroups.Group group = NativeScreenChipGroups.group(screen);
   // Screens without a group, or that are not the group's owner, return here.
   if (group == null || !group.owner().equals(screen.getBlockPos())) return;
   // Only the group owner draws; the canvas spans every column and row of the group.
   double span = content.topRight.x - content.topLeft.x + (group.columns() - 1) * 16D;
   // For example, 2 columns and 3 rows add 16 to the span and 32 to the top.
   double top = content.topRight.y + (group.rows() - 1) * 16D;
   // m00 is negative, so canvas x 0 lands at the right edge of the group and x = width lands at
   // topLeft.x; y runs from the top down to bottomRight.y. The 0.02 offset along the normal lifts
   // the canvas off the surface.
   ui.zero()
    .m00((float) (-span / c.width))
    .m11((float) ((content.bottomRight.y - top) / c.height)).m22(content.nz)
    .m30((float) (content.topRight.x + (group.columns() - 1) * 16D))
    .m31((float) (top + content.ny * .02F))
    .m32((float) (content.topRight.z + content.nz * .02F)).m33(1F);
  } else NativeOverlayCanvas.uiMatrix(content, c.width, c.height, ui);
  // The ui matrix is applied first, then pixelToOwner, then the current pose.
  Matrix4f matrix = new Matrix4f(poses.last().pose()).mul(pixelToOwner).mul(ui);
  NativeNavigationClient.draw(screen.getBlockPos(), slot, c, matrix, buffers);
 }
 private NativeScreenNavigationClient() {}
}
