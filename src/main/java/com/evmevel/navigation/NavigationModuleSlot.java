/*
 * Handles clicks on a navigation table's module bay, which holds one data module. surface builds
 * the bay's hit rectangle on the module face. Both activate overloads check the click and the held
 * item, and use performs the insert or removal on the server and then syncs the player's
 * inventory.
 */
package com.evmevel.navigation;

import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityNavigationTable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.Vec3d;

public final class NavigationModuleSlot {
   public static final double Y = 0.125D;
   public static final double HEIGHT = 0.21875D;
   public static final double WIDTH = 0.75D;
   public static final double FRONT = 0.058D;

   private NavigationModuleSlot() {
   }

   public static MachineMountSurface surface(TileEntityNavigationTable table) {
      if (!table.hasModuleBay()) return null;
      // Bay centre in block-local coordinates: x 0.5, y 0.125 + 0.21875 / 2 = 0.234375, depth
      // FRONT; it is then rotated to the module facing and offset by the block position.
      Vec3d local = new Vec3d(0.5D, Y + HEIGHT * 0.5D, FRONT);
      local = MachineMountSurface.rotate(local, table.moduleFacing(), 1.0D, 1.0D);
      Vec3d center = local.func_178787_e(new Vec3d(table.func_174877_v()));
      return new MachineMountSurface(center, table.moduleFacing(), WIDTH, HEIGHT);
   }

   public static boolean activate(TileEntityNavigationTable table, EntityPlayer player, EnumHand hand) {
      if (player.func_70093_af() || player.func_184586_b(hand).func_77973_b() == ModItems.CONFIGURIZER) return false;
      MachineMountSurface surface = surface(table);
      if (surface == null || !surface.hit(player)) return false;
      ItemStack held = player.func_184586_b(hand);
      // Only an empty hand or a navigation data module may use the bay.
      if (!held.func_190926_b() && !NavigationModuleData.item(held)) return false;
      return use(table, player, hand);
   }

   public static boolean activate(TileEntityNavigationTable table, EntityPlayer player, EnumHand hand, Vec3d eye, Vec3d end) {
      if (player.func_70093_af() || player.func_184586_b(hand).func_77973_b() == ModItems.CONFIGURIZER) return false;
      MachineMountSurface surface = surface(table);
      if (surface == null || !surface.hit(eye, end)) return false;
      ItemStack held = player.func_184586_b(hand);
      if (!held.func_190926_b() && !NavigationModuleData.item(held)) return false;
      return use(table, player, hand);
   }

   private static boolean use(TileEntityNavigationTable table, EntityPlayer player, EnumHand hand) {
      ItemStack held = player.func_184586_b(hand);
      // The client side and spectators report the click as handled but change nothing.
      if (NavigationVehicle.physicalWorld(table.func_145831_w()).field_72995_K) return true;
      if (player.func_175149_v()) return true;
      // Tables carried on a vehicle use the vehicle's edit rule; fixed tables need the player near
      // a display member and allowed to edit its dialog.
      boolean authorized = NavigationVehicle.carried(table) ? NavigationVehicle.edit(player, table)
            : table.nearDisplayMember(player)
                  && ConfigurationAccess.canEditDialog(player, table.func_145831_w(),
                        table.func_174877_v());
      if (!authorized || ArmTransactions.locked(table.func_145831_w(),
            table.func_174877_v())) return true;
      TileEntityNavigationTable storage = table.moduleStorage();
      if (storage == null) return true;
      // An empty hand takes the module into the inventory, dropping it if there is no room; a held
      // module installs a one-item copy only into an empty bay and is not used up in creative
      // mode. A module held over an occupied bay does nothing.
      if (held.func_190926_b()) {
         ItemStack removed = storage.takeModule();
         if (!removed.func_190926_b() && !player.field_71071_by.func_70441_a(removed))
            player.func_71019_a(removed, false);
      } else if (storage.storedModule().func_190926_b()) {
         ItemStack stored = held.func_77946_l();
         stored.func_190920_e(1);
         storage.installModule(stored);
         if (!player.field_71075_bZ.field_75098_d) held.func_190918_g(1);
         NavigationService.recordSources(table.reader());
      }
      // Marks the inventory changed and pushes container changes so the client sees the result.
      player.field_71071_by.func_70296_d();
      player.field_71069_bz.func_75142_b();
      return true;
   }
}
