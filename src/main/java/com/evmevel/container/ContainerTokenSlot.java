/*
 * Base container for token slot dialogs: it attaches the inline transmitters for the player and
 * passes machine configuration through to constructor tiles.
 */
package com.evmevel.container;

import com.evmevel.drives.DriveSettings;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.InlineTransmitters;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityTokenSlot;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;

public class ContainerTokenSlot extends Container {
    public final TileEntityTokenSlot tile;
    /**
     * Transmitters are attached with the player entity taken from the inventory.
     */
    public ContainerTokenSlot(InventoryPlayer player, TileEntityTokenSlot tile) { this.tile = tile; InlineTransmitters.attach(this, player.field_70458_d); }
    /**
     * Reports false here; the class is not final, so a subclass can report otherwise.
     */
    public boolean carriedMachine() { return false; }
    /**
     * Only a TileEntityConstructor is configured; any drive settings are applied before the
     * machine settings, with false passed for the flag between surfaces and mask.
     */
    public void configureMachine(EntityPlayerMP actor, NavigationScreenSettings settings, int[] surfaces, int mask, int behavior, ChannelList channels, DriveSettings drive) { if (tile instanceof TileEntityConstructor) { TileEntityConstructor machine = (TileEntityConstructor) tile; if (drive != null) machine.configureDrive(drive); machine.configureMachine(settings, surfaces, false, mask, behavior, channels); } }
    public boolean func_75145_c(EntityPlayer player) { return tile.func_70300_a(player); }
    public ItemStack func_82846_b(EntityPlayer player, int index) { return ItemStack.field_190927_a; }
}
