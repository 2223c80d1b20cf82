/*
 * Base container for redstone channel members, also extended by the trapdoor and space door
 * containers; it fetches the tile from channelTile() on every call rather than storing it.
 */
package com.evmevel.container;

import com.evmevel.redstone.RedstoneChannelMember;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;

public class ContainerRedstoneChannel extends Container {

    public final RedstoneChannelMember member;

    public ContainerRedstoneChannel(RedstoneChannelMember member) {
        this.member = member;
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        TileEntity tile = member.channelTile();
        // Clauses short-circuit in order, so the world null check guards the later func_145831_w()
        // calls.
        return tile.func_145831_w() != null
                && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile
                && player.func_174818_b(tile.func_174877_v()) <= 64.0D
                && player.func_175151_a(tile.func_174877_v(), EnumFacing.UP,
                        player.func_184614_ca())
                && tile.func_145831_w().func_175660_a(player, tile.func_174877_v());
    }
}
