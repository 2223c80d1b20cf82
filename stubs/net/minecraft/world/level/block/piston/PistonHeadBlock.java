// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class PistonHeadBlock extends DirectionalBlock {
    public PistonHeadBlock(BlockBehaviour.Properties properties) { super(properties); }
}
