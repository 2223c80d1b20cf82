/*
 * Container menu for one programmable block: it binds to the block entity at the given position
 * and stays open while NativeConfigurationAccess.canEdit allows the player to edit that entity.
 */
package com.evmevel.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class ProgrammableMenu extends AbstractContainerMenu {
  public final ProgrammableBlockEntity tile;

  public ProgrammableMenu(int id, Inventory inventory, BlockPos pos) {
    super(EvmeVelBootstrap.PROGRAMMABLE_MENU.get(), id);
    // A missing or different block entity throws rather than opening an unbound menu.
    if (!(inventory.player.level()
        .getBlockEntity(pos) instanceof ProgrammableBlockEntity entity)) {
      throw new IllegalArgumentException("Missing programmable block");
    }
    tile = entity;
  }

  public static boolean canConfigure(Player player) {
    return NativeConfigurationAccess.canConfigure(player);
  }

  @Override
  public boolean stillValid(Player player) {
    return NativeConfigurationAccess.canEdit(player, tile);
  }

  /**
   * Returning an empty stack makes shift-click move nothing.
   */
  @Override
  public ItemStack quickMoveStack(Player player, int index) {return ItemStack.EMPTY;}
}
