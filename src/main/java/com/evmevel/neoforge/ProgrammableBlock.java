/*
 * Block for a programmable cube that faces one of six directions and owns a
 * ProgrammableBlockEntity. When placed against another block of the same kind it copies that
 * block's facing; otherwise it faces the placing player. Rotation and mirroring only turn that
 * facing. Picking the block copies the entity's data into the item, and a sneaking use without an
 * item is handed to CubeConfiguration.open. localTextureFace turns a world side into a texture
 * slot index relative to the facing.
 */
package com.evmevel.neoforge;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class ProgrammableBlock extends DirectionalBlock implements
    EntityBlock {
  public static final MapCodec<ProgrammableBlock> CODEC =
      simpleCodec(ProgrammableBlock::new);

  public ProgrammableBlock(Properties properties) {
    super(properties);
    // NORTH is the default until placement sets a facing.
    registerDefaultState(stateDefinition.any().setValue(FACING,
        Direction.NORTH));
  }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new ProgrammableBlockEntity(pos, state);
  }

  @Override
  protected MapCodec<? extends DirectionalBlock> codec() {
    return CODEC;
  }

  @Override
  protected void createBlockStateDefinition(
      StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING);
  }

  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    // Stepping from the placement position against the clicked face lands on the block that was
    // clicked; placing onto another programmable block continues its facing, otherwise the front
    // turns toward the placing player.
    var against = context.getLevel().getBlockState(
        context.getClickedPos().relative(context.getClickedFace().getOpposite()));
    return defaultBlockState().setValue(FACING, against.is(this) ?
        against.getValue(FACING) :
        context.getHorizontalDirection().getOpposite());
  }

  @Override
  protected BlockState rotate(BlockState state, Rotation rotation) {
    return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
  }

  @Override
  protected BlockState mirror(BlockState state, Mirror mirror) {
    // Mirroring is expressed as the rotation that maps the current facing onto its mirror image,
    // so it reuses rotate.
    return rotate(state,
        mirror.getRotation(state.getValue(FACING)));
  }

  @Override
  public ItemStack getCloneItemStack(BlockState state, HitResult target,
                                     LevelReader level, BlockPos pos,
                                     Player player) {
    var stack = new ItemStack(this);
    // Without a matching entity the stack is a plain item with no saved settings.
    if (level.getBlockEntity(pos) instanceof ProgrammableBlockEntity tile) {
      tile.saveToItem(stack, level.registryAccess());
    }
    return stack;
  }

  @Override
  protected InteractionResult useWithoutItem(BlockState state, Level level,
                                             BlockPos pos, Player player,
                                             BlockHitResult hit) {
    // Without sneaking, or when open returns false, PASS lets normal handling continue;
    // sidedSuccess gives success on the client and consume on the server.
    return player.isShiftKeyDown() &&
        CubeConfiguration.open(player, level, pos) ?
        InteractionResult.sidedSuccess(level.isClientSide) :
        InteractionResult.PASS;
  }

  /**
   * Slots are 0 down, 1 up, 2 north, 3 south, 4 west, 5 east in the block's own frame. For
   * example, facing SOUTH turns world NORTH into local SOUTH (slot 3), facing EAST turns world
   * NORTH counter-clockwise into WEST (slot 4), and NORTH facing maps sides unchanged.
   */
  public static int localTextureFace(Direction world, Direction facing) {
    if (world == Direction.DOWN) return 0;
    if (world == Direction.UP) return 1;
    // Vertical sides have already returned, so world is horizontal here and each turn stays
    // horizontal; UP and DOWN facings are turned the same way as EAST.
    var local = switch (facing) {
      case SOUTH -> world.getOpposite();
      case WEST -> world.getClockWise();
      case EAST, UP, DOWN -> world.getCounterClockWise();
      default -> world;
    };
    return switch (local) {
      case NORTH -> 2;
      case SOUTH -> 3;
      case WEST -> 4;
      case EAST -> 5;
      default -> throw new IllegalArgumentException();
    };
  }
}
