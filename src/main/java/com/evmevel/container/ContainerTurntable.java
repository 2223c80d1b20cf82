/*
 * Backs the turntable controller dialog. resolve opens it only for a loaded controller that passes
 * the keep-open check, and update authorizes the player and then runs one of five numbered
 * operations.
 */
package com.evmevel.container;

import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.tiles.WorldActionAuthorization;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class ContainerTurntable extends Container {
    public final TileEntityTurntableController tile;
    public ContainerTurntable(TileEntityTurntableController tile) { this.tile = tile; }
    /**
     * Returns null when the position is not loaded, holds no controller, or the player fails the
     * keep-open check.
     */
    public static ContainerTurntable resolve(EntityPlayer player, World world, int x, int y, int z) { if (!world.func_175667_e(new BlockPos(x, y, z))) return null; TileEntity raw = world.func_175625_s(new BlockPos(x, y, z)); if (!(raw instanceof TileEntityTurntableController)) return null; ContainerTurntable result = new ContainerTurntable((TileEntityTurntableController) raw); return result.func_75145_c(player) ? result : null; }
    public boolean func_75145_c(EntityPlayer player) { return !tile.func_145837_r() && player.field_70170_p == tile.func_145831_w() && tile.func_145831_w().func_175667_e(tile.func_174877_v()) && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile && ConfigurationAccess.canEditDialog(player, tile.func_145831_w(), tile.func_174877_v()); }
    /**
     * Authorization runs before any operation. Any nonzero operation clears the stored error
     * first. Operation 0 saves settings, 1 scans, 2 restores, 3 saves then scans, and 4 turns to
     * the double stored under Angle. Any other number only authorizes and clears the error.
     */
    public void update(EntityPlayerMP player, int operation, NBTTagCompound values) throws Exception { if (!func_75145_c(player)) return; WorldActionAuthorization.authorize(tile, player); if (operation != 0) tile.clearError(); if (operation == 0) tile.settings(values); else if (operation == 1) tile.requestScan(player); else if (operation == 2) tile.requestRestore(player); else if (operation == 3) { tile.settings(values); tile.requestScan(player); } else if (operation == 4) tile.turnTo(values.func_74769_h("Angle")); }
    public ItemStack func_82846_b(EntityPlayer player, int index) { return ItemStack.field_190927_a; }
}
