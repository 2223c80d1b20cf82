/*
 * Opens the glass configuration menu only after checking that a menu type exists, that the player
 * may edit here, that an available glass entity is present and that the block is glass. Once these
 * checks pass, the client returns true without opening anything. The server opens the menu on its
 * own thread and sends the position as extra data.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

/** Opens the glass configuration menu for the placed block entity. */
public final class NativeGlassConfiguration {
  public static boolean open(
      Player player, Level level, BlockPos pos, MenuType<NativeGlassMenu> menuType) {
    if (menuType == null
        || !NativeConfigurationAccess.canEdit(player, level, pos)
        || !(level.getBlockEntity(pos) instanceof NativeGlassEntity owner)
        || !owner.available()
        || !(level.getBlockState(pos).getBlock() instanceof NativeGlassBlock)) return false;
    if (level.isClientSide) return true;
    // Off the server thread, or when the player is not a server player on the server side, nothing
    // opens and false is returned.
    if (player instanceof ServerPlayer server && server.getServer().isSameThread()) {
      server.openMenu(
          new SimpleMenuProvider(
              (id, inventory, p) -> new NativeGlassMenu(menuType, id, owner),
              Component.literal("Programmable Glass")),
          (RegistryFriendlyByteBuf buf) -> buf.writeBlockPos(pos));
      return true;
    }
    return false;
  }

  private NativeGlassConfiguration() {}
}
