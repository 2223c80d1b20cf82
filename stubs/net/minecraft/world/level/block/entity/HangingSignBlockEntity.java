// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class HangingSignBlockEntity extends SignBlockEntity {
    /**
     * The valid-block set is empty, so isValid is always false, unlike the game's hanging sign
     * type.
     */
    public static final BlockEntityType<HangingSignBlockEntity> TYPE = net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, "hanging_sign", new BlockEntityType<>(HangingSignBlockEntity::new, java.util.Set.of(), null));
    public HangingSignBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }
    @Override public int getTextLineHeight() { return 9; }
    @Override public int getMaxTextLineWidth() { return 60; }
}
