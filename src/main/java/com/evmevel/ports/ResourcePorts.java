/*
 * Holds the three port blocks, registers each port tile class under its id, and opens a port's
 * configuration screen for a player who may edit it.
 */
package com.evmevel.ports;

import com.evmevel.EvmeVel;
import com.evmevel.items.ConfigurationAccess;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.GameRegistry;

public final class ResourcePorts {

    public static final ResourcePortBlock POWER = new ResourcePortBlock(ResourcePortBlock.Kind.POWER);
    public static final ResourcePortBlock FLUID = new ResourcePortBlock(ResourcePortBlock.Kind.FLUID);
    public static final ResourcePortBlock MATTER = new ResourcePortBlock(ResourcePortBlock.Kind.MATTER);
    public static final ResourcePortBlock[] BLOCKS = new ResourcePortBlock[]{POWER, FLUID, MATTER};

    private ResourcePorts() {}

    public static void registerTiles() {
        GameRegistry.registerTileEntity(PowerPortTile.class, "evmevel:power_port");
        GameRegistry.registerTileEntity(FluidPortTile.class, "evmevel:fluid_port");
        GameRegistry.registerTileEntity(MatterPortTile.class, "evmevel:matter_port");
    }

    /**
     * Returns false unless the position is loaded, holds a non-inert ResourcePortTile and the
     * player may edit it. The GUI call runs only when world.field_72995_K is false, but true is
     * returned either way.
     */
    public static boolean open(EntityPlayer player, World world, BlockPos pos) {
        if (!world.func_175667_e(pos) || !(world.func_175625_s(pos) instanceof ResourcePortTile)
                || ((ResourcePortTile) world.func_175625_s(pos)).inert()
                || !ConfigurationAccess.canEditDialog(player, world, pos)) return false;
        if (!world.field_72995_K) player.openGui(EvmeVel.instance, 31, world,
                pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        return true;
    }
}
