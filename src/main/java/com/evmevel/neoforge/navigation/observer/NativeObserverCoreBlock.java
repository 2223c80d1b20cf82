/*
 * Core block of an observer multiblock, with one instance per design. Its state holds a horizontal
 * facing and a formed flag, which legacyState and legacyMeta pack into a small integer. It creates
 * a NativeObserverEntity, ticks it on the server only, sends clicks to
 * NativeObserverBindings.interact and neighbour changes to the entity. It drops nothing while
 * formed or while its entity owns recovery.
 */
package com.evmevel.neoforge.navigation.observer;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

public final class NativeObserverCoreBlock extends BaseEntityBlock {
  public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
  public static final BooleanProperty FORMED = BooleanProperty.create("formed");
  /**
   * Set once at construction from the design list during registration.
   */
  public final NativeObserverDesigns.Design design;

  NativeObserverCoreBlock(NativeObserverDesigns.Design design, BlockBehaviour.Properties properties) {
    super(properties);
    this.design = design;
    // New states start facing north and unformed.
    registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FORMED, false));
  }

  public BlockState legacyState(int meta) {
    // Bits 0-1 hold the 2D facing value and bit 2 the formed flag; meta 6 gives 6 & 3 = 2, which
    // is north, and 6 & 4 set, so formed.
    return defaultBlockState().setValue(FACING, Direction.from2DDataValue(meta & 3)).setValue(FORMED, (meta & 4) != 0);
  }

  public int legacyMeta(BlockState state) {
    // Inverse of legacyState: north and formed give 2 | 4 = 6.
    return state.getValue(FACING).get2DDataValue() | (state.getValue(FORMED) ? 4 : 0);
  }

  @Override protected MapCodec<? extends BaseEntityBlock> codec() { return MapCodec.unit(this); }

  @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING, FORMED);
  }

  @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
    // Faces the placing player, the opposite of their horizontal look direction.
    return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
  }

  /**
   * BaseEntityBlock renders invisible by default, so MODEL is needed for the block to show.
   */
  @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

  @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new NativeObserverEntity(pos, state); }

  @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
    // Null on the client, so the entity ticks only on the server; the helper also yields null for
    // any type other than ENTITY.
    return level.isClientSide ? null
        : createTickerHelper(type, NativeObserverBindings.ENTITY,
            (tickLevel, tickPos, tickState, entity) -> NativeObserverEntity.tick(tickLevel, tickPos, tickState,
                (NativeObserverEntity) entity));
  }

  @Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
      Player player, InteractionHand hand, BlockHitResult hit) {
    // A held block item skips this block's use so the item's own placement can run.
    if (stack.getItem() instanceof BlockItem) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    // On false the interaction passes on to useWithoutItem, which runs interact again with the
    // main hand.
    return NativeObserverBindings.interact(player, level, pos, hand) ? ItemInteractionResult.SUCCESS
        : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
  }

  @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
    return NativeObserverBindings.interact(player, level, pos, InteractionHand.MAIN_HAND)
        ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
  }

  @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
    // Runs only on the server and only when the tile here is an observer entity.
    if (!level.isClientSide && level.getBlockEntity(pos) instanceof NativeObserverEntity owner) owner.changed();
  }

  @Override protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
    BlockEntity raw = context.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
    // Since && binds tighter than ||, a formed state drops nothing on its own, as does any entity
    // that owns recovery.
    if (state.getValue(FORMED) || raw instanceof NativeObserverEntity owner && owner.ownsRecovery())
      return List.of();
    return super.getDrops(state, context);
  }

  @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
    super.onRemove(state, level, pos, next, moving);
  }
}
