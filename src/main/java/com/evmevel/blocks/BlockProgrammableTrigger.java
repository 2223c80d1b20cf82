/*
 * Trigger variant of the programmable block. Its only change is the tile: the legacy tile factory
 * returns a TileEntityProgrammableTrigger, which holds the trigger behaviour.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityProgrammableTrigger;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * The programmable trigger: a programmable block whose artwork follows its redstone level, taken
 * from its channels and from the blocks around it. Its dialog is the trigger screen.
 */
public class BlockProgrammableTrigger extends BlockProgrammableBlock {
    public BlockProgrammableTrigger(String name) {
        super(name);
    }

    @Override
    public TileEntity func_149915_a(World world, int meta) {
        return new TileEntityProgrammableTrigger();
    }
}
