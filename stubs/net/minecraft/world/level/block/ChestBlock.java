// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class ChestBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public ChestBlock(BlockBehaviour.Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(TYPE, ChestType.SINGLE).setValue(WATERLOGGED, false)); }
    @Override protected com.mojang.serialization.MapCodec<ChestBlock> codec() { return null; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, TYPE, WATERLOGGED); }
    /** Side towards the other half of a double chest. */
    public static net.minecraft.core.Direction getConnectedDirection(BlockState state) {
        net.minecraft.core.Direction f = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? f.getClockWise() : f.getCounterClockWise();
    }
    /**
     * Ignores ignoreBlocked and never returns null for a chest blocked by a block or a sitting cat
     * above it, unlike Minecraft, where such a chest yields no container unless ignoreBlocked is
     * set.
     */
    public static net.minecraft.world.Container getContainer(ChestBlock block, BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, boolean ignoreBlocked) {
        if (!(level.getBlockEntity(pos) instanceof net.minecraft.world.Container own)) return null;
        if (state.getValue(TYPE) == ChestType.SINGLE) return own;
        net.minecraft.core.BlockPos other = pos.relative(getConnectedDirection(state));
        BlockState os = level.getBlockState(other);
        if (os.is(block) && os.getValue(TYPE) != ChestType.SINGLE && os.getValue(TYPE) != state.getValue(TYPE) && os.getValue(FACING) == state.getValue(FACING)
                && level.getBlockEntity(other) instanceof net.minecraft.world.Container second)
            return state.getValue(TYPE) == ChestType.RIGHT ? new net.minecraft.world.CompoundContainer(own, second) : new net.minecraft.world.CompoundContainer(second, own);
        return own;
    }
    /** Opens the chest's menu (both halves of a double chest) on the server. */
    @Override protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (level.isClientSide) return net.minecraft.world.InteractionResult.SUCCESS;
        net.minecraft.world.Container container = getContainer(this, state, level, pos, false);
        if (container instanceof net.minecraft.world.CompoundContainer) player.openMenu(new net.minecraft.world.SimpleMenuProvider((id, inventory, p) -> net.minecraft.world.inventory.ChestMenu.sixRows(id, inventory, container), net.minecraft.network.chat.Component.translatable("container.chestDouble")));
        else if (getMenuProvider(state, level, pos) != null) player.openMenu(getMenuProvider(state, level, pos));
        return net.minecraft.world.InteractionResult.CONSUME;
    }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }
    @Override public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, BlockState state) { return new net.minecraft.world.level.block.entity.ChestBlockEntity(pos, state); }
}
