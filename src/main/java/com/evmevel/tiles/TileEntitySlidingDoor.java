package com.evmevel.tiles;

import com.evmevel.redstone.RedstoneChannelMember;

import net.minecraft.tileentity.TileEntity;

/** A door tile that joins redstone channels. */
public abstract class TileEntitySlidingDoor extends TileEntity implements RedstoneChannelMember {
}
