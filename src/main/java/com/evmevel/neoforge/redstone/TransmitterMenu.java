package com.evmevel.neoforge.redstone;

import com.evmevel.neoforge.NativeHeldToolMenu;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.redstone.ChannelList;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public final class TransmitterMenu extends NativeHeldToolMenu {
	public TransmitterMenu(int id, Inventory inventory, InteractionHand hand) {
		// The menu stays valid only while the held item passes NativeTransmitterItem::valid.
		super(EvmeVelBootstrap.TRANSMITTER_MENU.get(), id, inventory, hand, NativeTransmitterItem::valid);
	}

	/** Returns whether the menu was still valid for the player and the held item was configured. */
	public boolean configure(Player player, ChannelList channels) {
		// Checked first so a closed menu or a swapped item is never written to.
		if (!stillValid(player)) return false;
		NativeTransmitterItem.configure(heldStack(), channels);
		// Sends the updated stack to the player after the change.
		synchronizeTool(player);
		return true;
	}
}
