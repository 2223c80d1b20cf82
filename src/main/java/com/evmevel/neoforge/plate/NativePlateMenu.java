/*
 * Server-side dialog handle for a single plate: it holds no slots and only ties an open window to
 * its entity, and edit packets find it through editing.
 */
package com.evmevel.neoforge.plate;

import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativePlateMenu extends AbstractContainerMenu {
    public final NativePlateEntity tile;
    public NativePlateMenu(MenuType<?> type,int window,NativePlateEntity tile){super(type,window);this.tile=tile;}
    public NativePlateMenu(MenuType<?> type,int window,Inventory inventory,BlockPos pos){this(type,window,require(inventory.player,pos));}
    /**
     * Refuses to open for an unloaded chunk or for a block entity of another kind.
     */
    private static NativePlateEntity require(Player player,BlockPos pos){if(player.level().hasChunkAt(pos)&&player.level().getBlockEntity(pos) instanceof NativePlateEntity plate)return plate;throw new IllegalArgumentException("Missing loaded pressure plate");}
    @Override public boolean stillValid(Player player){return !tile.inert()&&NativeConfigurationAccess.canEditDialog(player,tile);}
    /**
     * Returns the menu only on the server thread, and only when it is the player's open plate menu
     * with this window id and is still valid; otherwise returns null.
     */
    public static NativePlateMenu editing(ServerPlayer player,int window){return player.getServer().isSameThread()&&player.containerMenu instanceof NativePlateMenu menu&&menu.containerId==window&&menu.stillValid(player)?menu:null;}
    @Override public ItemStack quickMoveStack(Player player,int slot){return ItemStack.EMPTY;}
}
