/*
 * Provides a slotless container for the resource port dialog. When the tile is a battery, it
 * mirrors the stored amount to clients through a single window property. Every settings change it
 * applies is rechecked against the player's right to keep the dialog open and to edit it.
 */
package com.evmevel.ports;

import com.evmevel.container.WindowPropertyDeltas;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.vehicle.VehicleService;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.IContainerListener;
import net.minecraft.item.ItemStack;

public final class ResourcePortContainer extends Container {

    public final ResourcePortTile tile;
    public final int[] batteryValues = new int[1];
    private final WindowPropertyDeltas<IContainerListener> batteryDeltas = new WindowPropertyDeltas<>(
            (listener, id, value) -> listener.func_71112_a(this, id, value));
    @Override
    public void func_75142_b() {
        super.func_75142_b();
        if (tile instanceof TileEntityBattery) {
            batteryValues[0] = ((TileEntityBattery) tile).stored();
            for (IContainerListener listener : field_75149_d) {
                batteryDeltas.sendChanges(listener, batteryValues);
            }
        }
    }

    @Override
    public void func_82847_b(IContainerListener listener) {
        // Drops the removed listener's tracked state from the deltas helper as well.
        super.func_82847_b(listener);
        batteryDeltas.removeListener(listener);
    }

    @Override
    public void func_75137_b(int id, int value) {
        // On the client, incoming property updates are written into batteryValues.
        WindowPropertyDeltas.receive(batteryValues, id, value);
    }
    public ResourcePortContainer(ResourcePortTile tile) {
        this.tile = tile;
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        // Stays open only while the tile is live and not inert, lives in the player's world at a
        // loaded position that still maps to this exact tile, and the player may keep the dialog
        // open.
        return tile != null && !tile.inert() && !tile.func_145837_r() && tile.func_145831_w() != null
                && tile.func_145831_w() == player.field_70170_p
                && tile.func_145831_w().func_175667_e(tile.func_174877_v())
                && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile
                && ConfigurationAccess.canKeepDialogOpen(player, tile.func_145831_w(), tile.func_174877_v());
    }

    public void update(EntityPlayerMP player, ResourcePortSettings settings, int mode, ChannelList channels) {
        // Both the open check and the edit permission are evaluated again for every update, so a
        // player who loses access between packets changes nothing.
        if (!func_75145_c(player)
                || !ConfigurationAccess.canEditDialog(player, tile.func_145831_w(), tile.func_174877_v())) {
            return;
        }
        VehicleService.permission(player, tile.func_174877_v());
        tile.configure(settings, mode, channels);
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        return ItemStack.field_190927_a;
    }
}
