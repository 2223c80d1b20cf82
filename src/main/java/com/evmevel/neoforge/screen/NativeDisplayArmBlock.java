/*
 * Places a console screen block against the face of a supporting block and records that face in
 * MOUNT. Its horizontal facing comes from the held item's saved configuration or, failing that,
 * points back toward the placer. A neighbour update from the support's side turns the block into
 * air once that support no longer offers a sturdy face. The block draws nothing and has empty
 * outline and collision shapes, so hits and collisions for the arm come from NativeDisplayArmShape
 * through NativeDisplayArmTargets.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.screen.ScreenFamily;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeDisplayArmBlock extends NativeScreenBlock {
 /**
  * Names the clicked face of the support, pointing away from it, so the support sits on the
  * opposite side; all six directions are allowed.
  */
 public static final DirectionProperty MOUNT =
 DirectionProperty.create("mount");

 NativeDisplayArmBlock(BlockBehaviour.Properties properties) {
  super(ScreenFamily.CONSOLE, properties,
  EvmeVelBootstrap.PROGRAMMABLE_ENTITY, NativeScreenRegistrations.MENU);
  // UP means the arm stands on the block below it.
  registerDefaultState(defaultBlockState().setValue(MOUNT, Direction.UP));
 }

 /**
  * Only the four horizontal directions, which matches placedFacing accepting data values 2 to 5
  * alone.
  */
 @Override protected DirectionProperty facingProperty() {
  return HORIZONTAL_FACING;
 }

 @Override
 protected void createBlockStateDefinition(
 StateDefinition.Builder<Block, BlockState> builder ) {
  builder.add(HORIZONTAL_FACING, MOUNT);
 }

 @Override
 public BlockState getStateForPlacement(BlockPlaceContext context) {
  // The configuration may be null or lack arm data; placedFacing then returns the fallback, the
  // opposite of the player's horizontal look direction, so the front faces the placer.
  CompoundTag data =
  NativeScreenItemSettings.configuration(context.getItemInHand());
  Direction facing = NativeDisplayArmData.placedFacing(data,
  context.getHorizontalDirection().getOpposite());
  // Clicking the top of a block gives MOUNT UP; clicking a wall's south face gives SOUTH.
  return defaultBlockState().setValue(HORIZONTAL_FACING, facing)
  .setValue(MOUNT, context.getClickedFace());
 }

 @Override protected boolean canSurvive(
 BlockState state, LevelReader level, BlockPos pos ) {
  Direction face = state.getValue(MOUNT);
  // For MOUNT NORTH the support is the block one step south, and its north face, the one touching
  // the arm, must be sturdy.
  BlockPos support = pos.relative(face.getOpposite());
  return level.getBlockState(support).isFaceSturdy(
  level, support, face );
 }

 @Override
 protected BlockState updateShape( BlockState state,
 Direction side, BlockState neighbor,
 LevelAccessor level, BlockPos pos, BlockPos other ) {
  // Survival is rechecked only for updates from the support's side; every other update goes to the
  // parent logic.
  return side == state.getValue(MOUNT).getOpposite() &&
   !canSurvive(state, level, pos) ? Blocks.AIR.defaultBlockState() :
   super.updateShape(
   state, side, neighbor, level, pos, other );
 }

 @Override protected BlockState rotate(
 BlockState state, Rotation rotation ) {
  // Rotation turns only horizontal directions, so UP and DOWN mounts stay as they are while a wall
  // mount turns with the facing.
  return super.rotate(state, rotation).setValue(
  MOUNT, rotation.rotate(state.getValue(MOUNT)) );
 }

 @Override protected BlockState mirror(
 BlockState state, Mirror mirror ) {
  // Mirroring sets both properties directly instead of going through the parent, so facing and
  // mount flip the same way.
  return state.setValue(HORIZONTAL_FACING, mirror.mirror(
   state.getValue(HORIZONTAL_FACING))).setValue(MOUNT,
  mirror.mirror(state.getValue(MOUNT)));
 }

 /**
  * Nothing is drawn for the block itself, and the empty shapes below leave nothing for vanilla
  * targeting or collision.
  */
 @Override protected RenderShape getRenderShape(BlockState state) {
  return RenderShape.INVISIBLE;
 }

 @Override protected VoxelShape getShape(
 BlockState state, BlockGetter level, BlockPos pos,
 CollisionContext context ) {
  return Shapes.empty();
 }

 @Override protected VoxelShape getCollisionShape(
 BlockState state, BlockGetter level, BlockPos pos,
 CollisionContext context ) {
  return Shapes.empty();
 }
}
