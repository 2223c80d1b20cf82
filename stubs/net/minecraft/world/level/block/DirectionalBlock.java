// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public abstract class DirectionalBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    protected DirectionalBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Gives null here; abstract in Minecraft, so subclasses must supply a codec.
     */
    @Override protected com.mojang.serialization.MapCodec<? extends DirectionalBlock> codec() { return null; }
}
