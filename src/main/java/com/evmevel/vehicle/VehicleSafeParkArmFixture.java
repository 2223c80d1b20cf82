/*
 * Builds a test fixture near a base position. It places a real Extender arm through its item,
 * configures the arm as deployed on a fixed channel, then places a chest at the arm's endpoint
 * through the chest item and fills one slot. Each step is checked through a require callback, and
 * the arm must finally report full progress.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Places a configured Extender arm carrying a filled chest on a disposable test fixture. */
public final class VehicleSafeParkArmFixture {
    /**
     * Written into the arm's Channels setting as a decimal string.
     */
    public static final int CHANNEL = 6_154_077;

    private static void need(boolean value, String reason) {
        if (!value) throw new IllegalStateException("Safe Park arm source: " + reason);
    }

    /**
     * Passes need as the callback, so the first failed step throws.
     */
    public static void place(WorldServer world, EntityPlayerMP player, BlockPos base) {
        place(world, player, base, VehicleSafeParkArmFixture::need);
    }

    public static void place(WorldServer world, EntityPlayerMP player,
            BlockPos base, java.util.function.BiConsumer<Boolean, String> require) {
        // Runs only when the evmevel.reprolab system property is set, whatever its value.
        if (System.getProperty("evmevel.reprolab") == null)
            throw new IllegalStateException("Disposable fixture only");
        // The arm is meant to stand at base plus (4,1,-1), with the item used against the
        // neighbouring block from func_177968_d.
        BlockPos at = base.func_177982_a(4, 1, -1);
        // Selecting and filling slot 0 makes the held item read below the Extender.
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.func_70299_a(0, new ItemStack(GearRegistry.GEAR_EXTENDER));
        // Use the production placement branch rather than constructing the gear manually.
        require.accept(player.func_184614_ca().func_77973_b().func_180614_a(player, world, at.func_177968_d(),
                EnumHand.MAIN_HAND, EnumFacing.NORTH, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                "real Extender item on retained iron backing");
        GearTileEntity arm = (GearTileEntity) world.func_175625_s(at);
        require.accept(arm != null && arm.rebuild() && arm.mountDirection() == EnumFacing.NORTH,
                "placed one-section NORTH Extender forms");
        // The settings are read, edited and written back through configure.
        arm.operator(player);
        NBTTagCompound settings = arm.settings();
        settings.func_74768_a("Trigger", 1);
        settings.func_74778_a("Channels", Integer.toString(CHANNEL));
        settings.func_74780_a("ActiveExtension", 2.0D);
        settings.func_74757_a("Deployed", true);
        arm.configure(settings);

        // The chest item is used on the arm's own position, but the chest is looked up at
        // at.func_177978_c().
        player.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150486_ae));
        require.accept(player.func_184614_ca().func_77973_b().func_180614_a(player, world, at,
                EnumHand.MAIN_HAND, EnumFacing.NORTH, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                "real ordinary chest item on arm endpoint");
        TileEntityChest chest = (TileEntityChest) world.func_175625_s(at.func_177978_c());
        require.accept(chest != null, "ordinary payload chest owns contents");
        // Names the chest and puts 7 items in slot 3 as recognisable cargo.
        chest.func_190575_a("Safe Park arm cargo");
        chest.func_70299_a(3, new ItemStack(net.minecraft.init.Items.field_151166_bC, 7));
        require.accept(arm.target() && arm.progress() == 1.0D,
                "unpowered arm starts at real construction endpoint");
    }

    private VehicleSafeParkArmFixture() { }
}
