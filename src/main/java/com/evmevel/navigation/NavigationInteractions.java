/*
 * Turns a player's click on a navigation screen, table glass or table plane into a map action
 * number. Each entry first requires an ordinary click, then obtains (u, v) either directly or by
 * intersecting the eye-to-end segment with the surface through hit, and asks the viewport canvas
 * for the action. On the logical client the action goes to the proxy's navigationChanged;
 * otherwise NavigationService.action applies it for the player.
 */
package com.evmevel.navigation;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.items.ModItems;
import com.evmevel.render.ScreenSurface;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityNavigationTable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.Vec3d;

public final class NavigationInteractions {
   private NavigationInteractions() {
   }

   /**
    * Only main-hand clicks by a player who is not sneaking and not holding the configurizer count
    * as map clicks.
    */
   private static boolean ordinary(EntityPlayer player, EnumHand hand) {
      return hand == EnumHand.MAIN_HAND && !player.func_70093_af()
            && player.func_184586_b(hand).func_77973_b() != ModItems.CONFIGURIZER;
   }

   public static boolean screen(TileEntityAnimatedScreenSelector screen, EntityPlayer player, EnumHand hand,
         Vec3d eye, Vec3d ray) {
      if (!ordinary(player, hand)) return false;
      // Tries both sides; the first side with navigation, an available chip and a hit on its quad
      // takes the click.
      for (int side = 0; side < 2; side++) {
         if (!screen.hasNavigation(side)
               || !ScreenChipSupport.navigationAvailable(screen, side)) continue;
         ScreenSurface.Quad quad = RedstoneScreenInteractions.surface(
               screen.func_145831_w().func_180495_p(screen.func_174877_v()), screen, side);
         IBlockState state = screen.func_145831_w().func_180495_p(screen.func_174877_v());
         // Eye and ray are converted with the screen's facing before being tested against the quad
         // corners.
         Vec3d localEye = RedstoneScreenInteractions.local(eye, RedstoneScreenInteractions.facing(state));
         Vec3d localRay = RedstoneScreenInteractions.local(ray, RedstoneScreenInteractions.facing(state));
         // With topRight as the origin and topLeft as the s end, s runs from the right edge
         // leftward and t runs downward; screenUV then converts these for the canvas.
         double[] hit = hit(localEye, localRay, v(quad.topRight), v(quad.topLeft), v(quad.bottomRight));
         if (hit == null) continue;
         hit = NavigationService.screenUV(screen, hit[0], hit[1]);
         int action = NavigationViewport.canvas(NavigationService.owner(screen), side).action(hit[0], hit[1]);
         // Action 7 is consumed without going to the proxy or the service.
         if (action == 7) return true;
         if (NavigationVehicle.physicalWorld(screen.func_145831_w()).field_72995_K) EvmeVel.proxy.navigationChanged(
               NavigationService.owner(screen), action);
         else NavigationService.action(player, screen, side, action);
         return true;
      }
      return false;
   }

   /**
    * Glass clicks arrive with (u, v) already known, so there is no hit test and any ordinary click
    * is consumed.
    */
   public static boolean glass(TileEntity table, EntityPlayer player, EnumHand hand, double u, double v) {
      if (!ordinary(player, hand)) return false;
      int action = NavigationViewport.canvas(table, 0).action(u, v);
      if (NavigationVehicle.physicalWorld(table.func_145831_w()).field_72995_K) EvmeVel.proxy.navigationChanged(table,
            action);
      else NavigationService.action(player, table, 0, action);
      return true;
   }

   private static Vec3d v(ScreenSurface.Vertex vertex) {
      return new Vec3d(vertex.x, vertex.y, vertex.z);
   }

   private static Vec3d v(NavigationLayout.Vec3 vector) {
      return new Vec3d(vector.x, vector.y, vector.z);
   }

   public static boolean table(TileEntityNavigationTable table, EntityPlayer player, EnumHand hand) {
      if (!ordinary(player, hand) || !table.formed()
            || table.screenSettings().texture != NavigationMap.SURFACE) return false;
      Vec3d eye = player.func_174824_e(1.0F);
      // Reach is the player's reach attribute capped at 8 blocks; end is the eye plus the unit
      // look vector from pitch and yaw times that reach.
      double reach = Math.min(8.0D, player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e());
      Vec3d end = eye.func_178787_e(Vec3d.func_189986_a(player.field_70125_A, player.field_70177_z)
            .func_186678_a(reach));
      return table(table, player, hand, eye, end);
   }

   public static boolean table(TileEntityNavigationTable table, EntityPlayer player, EnumHand hand, Vec3d eye,
         Vec3d end) {
      if (!ordinary(player, hand) || !table.formed()
            || table.screenSettings().texture != NavigationMap.SURFACE) return false;
      NavigationLayout.Screen plane = table.navigationPlane();
      double[] hit = hit(eye, end, v(plane.topLeft), v(plane.topRight), v(plane.bottomLeft));
      if (hit == null) return false;
      int action = NavigationViewport.canvas(NavigationService.owner(table), 0).action(hit[0], hit[1]);
      if (NavigationVehicle.physicalWorld(table.func_145831_w()).field_72995_K) EvmeVel.proxy.navigationChanged(
            NavigationService.owner(table), action);
      else NavigationService.action(player, table, 0, action);
      return true;
   }

   /**
    * Intersects the segment from eye to ray with the parallelogram at topLeft spanned by u and v;
    * the segment parameter must be in [0, 1], and s and t are projections onto u and v, exact when
    * u and v are perpendicular. Example: eye (0,0,-1), ray (0,0,1), corners (-1,1,0), (1,1,0),
    * (-1,-1,0) give normal (0,0,-4), denominator -8, distance 0.5 and (s, t) = (0.5, 0.5).
    */
   static double[] hit(Vec3d eye, Vec3d ray, Vec3d topLeft, Vec3d topRight, Vec3d bottomLeft) {
      Vec3d u = topRight.func_178788_d(topLeft);
      Vec3d v = bottomLeft.func_178788_d(topLeft);
      Vec3d normal = u.func_72431_c(v);
      Vec3d delta = ray.func_178788_d(eye);
      double denominator = normal.func_72430_b(delta);
      // A near-zero dot product means the segment runs parallel to the plane.
      if (Math.abs(denominator) < 0.000000001D) return null;
      double distance = normal.func_72430_b(topLeft.func_178788_d(eye)) / denominator;
      if (distance < 0.0D || distance > 1.0D) return null;
      Vec3d point = eye.func_178787_e(delta.func_186678_a(distance)).func_178788_d(topLeft);
      double s = point.func_72430_b(u) / u.func_189985_c();
      double t = point.func_72430_b(v) / v.func_189985_c();
      if (s < 0.0D || s > 1.0D || t < 0.0D || t > 1.0D) return null;
      return new double[] { s, t };
   }
}
