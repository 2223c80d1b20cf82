/*
 * Permission checks for block configuration. Editing needs the position to be free of any arm
 * transaction lock on top of the conditions for keeping a dialog open; configuring at all needs a
 * set player capability flag or the configurizer in the main hand.
 */
package com.evmevel.items;

import com.evmevel.gear.ArmTransactions;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class ConfigurationAccess {
    private ConfigurationAccess() {}

    public static boolean canEditDialog(EntityPlayer player, World world, BlockPos pos) {
        return !ArmTransactions.locked(world, pos) && canKeepDialogOpen(player, world, pos);
    }

    // In range within 8 blocks, or near an owned part of the device.
    public static boolean canKeepDialogOpen(EntityPlayer player, World world, BlockPos pos) {
        // The player must be non-null, pass two state checks, be in the same world as the
        // position, and that position must be loaded before the distance test runs. After that,
        // two further player-and-world checks must pass.
        return player != null && !player.field_70128_L && !player.func_175149_v()
                && player.field_70170_p == world && world.func_175667_e(pos)
                && (player.func_174818_b(pos) <= 64.0D
                || MovingDeviceConfiguration.nearOwnedPart(
                player, world.func_175625_s(pos)))
                && player.func_175151_a(pos, EnumFacing.UP, player.func_184614_ca())
                && world.func_175660_a(player, pos);
    }

    public static boolean canConfigure(EntityPlayer player) {
        return player.field_71075_bZ.field_75098_d
                || player.func_184586_b(EnumHand.MAIN_HAND).func_77973_b()
                == ModItems.CONFIGURIZER;
    }
}
