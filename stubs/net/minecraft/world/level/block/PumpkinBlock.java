// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Shears do not carve it here, unlike vanilla.
 */
public class PumpkinBlock extends Block {
    public PumpkinBlock(BlockBehaviour.Properties properties) { super(properties); }
}
