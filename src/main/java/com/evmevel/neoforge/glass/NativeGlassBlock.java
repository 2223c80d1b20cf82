/*
 * Defines a glass block whose shapes, ray hits and drops come from its block entity when one is
 * present. Without an entity, it falls back to a straight panel built from the rotated and depth
 * state properties. Clicks go to the flat display or the configuration menu, and placement is
 * delegated to the glass service. The block passes light through, takes its light level from the
 * fluid world, and notifies the fluid world on placement, neighbour updates and removal. Breaking
 * an inert panel stores a recovery drop on the entity in playerWillDestroy; onRemove then pops
 * that drop and retires the entity before the superclass runs.
 */
package com.evmevel.neoforge.glass;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeAuthoredBlockRay;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.render.LegacyBoxTrace;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Transparent solid block.
 */
@SuppressWarnings("deprecation")
public class NativeGlassBlock extends Block
    implements EntityBlock, NativeAuthoredBlockRay {

  /**
   * Block-state properties: rotation picks the panel's axis, while depth and size each take 0 to
   * 2. The default state is unrotated, depth 0, size 1.
   */
  public static final BooleanProperty ROTATED = BooleanProperty.create("rotated");
  public static final IntegerProperty DEPTH = IntegerProperty.create("depth", 0, 2);
  public static final IntegerProperty SIZE = IntegerProperty.create("size", 0, 2);

  private final Supplier<BlockEntityType<?>> type;
  private final MapCodec<NativeGlassBlock> codec;

  public NativeGlassBlock(BlockBehaviour.Properties properties, Supplier<BlockEntityType<?>> type) {
    // forceSolidOn marks the block as solid for game logic, dynamicShape stops the state from
    // caching its shapes, which here depend on the block entity, and noOcclusion keeps it from
    // hiding neighbouring faces.
    super(properties.forceSolidOn().dynamicShape().noOcclusion());
    // The entity type is kept as a supplier and resolved only when entityType() is called.
    this.type = Objects.requireNonNull(type);
    // The codec rebuilds the block from properties using the same entity type supplier.
    this.codec = simpleCodec(p -> new NativeGlassBlock(p, type));
    registerDefaultState(stateDefinition
        .any()
        .setValue(ROTATED, false)
        .setValue(DEPTH, 0)
        .setValue(SIZE, 1));
  }

  public BlockEntityType<?> entityType() {
    return type.get();
  }

  /** Subclasses supply their menu type; the base block has none. */
  protected MenuType<NativeGlassMenu> menuType() {
    return null;
  }

  /** Opens the configuration menu for the glass at the given position. */
  public final boolean openConfiguration(Player player, Level world, BlockPos pos) {
    return NativeGlassConfiguration.open(player, world, pos, menuType());
  }

  @Override
  protected InteractionResult useWithoutItem(
      BlockState state,
      Level world,
      BlockPos pos,
      Player player,
      BlockHitResult hit) {
    // Flat panels give the display the first claim on the click. After that, a creative player
    // opens the configuration on a flat panel, or on any other panel by sneaking. sidedSuccess
    // reports success on the client and consume on the server.
    if (NativeGlassDisplay.isFlat(state) && NativeGlassDisplay.use(world, pos, player)) {
      return InteractionResult.sidedSuccess(world.isClientSide);
    }
    if (player.isCreative()
        && (NativeGlassDisplay.isFlat(state) || player.isShiftKeyDown())
        && openConfiguration(player, world, pos)) {
      return InteractionResult.sidedSuccess(world.isClientSide);
    }
    return InteractionResult.PASS;
  }

  @Override
  protected ItemInteractionResult useItemOn(
      ItemStack stack,
      BlockState state,
      Level world,
      BlockPos pos,
      Player player,
      InteractionHand hand,
      BlockHitResult hit) {
    // Off-hand uses skip straight to the default interaction, so the configurizer only works from
    // the main hand.
    if (hand == InteractionHand.OFF_HAND) {
      return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    // Holding the configurizer opens the menu in any game mode, and a refused open reports FAIL.
    if (stack.is(EvmeVelBootstrap.CONFIGURIZER.get())) {
      return openConfiguration(player, world, pos)
          ? ItemInteractionResult.SUCCESS
          : ItemInteractionResult.FAIL;
    }
    return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
  }

  @Override
  protected MapCodec<? extends Block> codec() {
    return codec;
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
    b.add(ROTATED, DEPTH, SIZE);
  }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    // The entity type comes from the supplier at the moment the block entity is created.
    return new NativeGlassEntity(entityType(), pos, state);
  }

  /** The placement state is chosen by the glass service. */
  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    return NativeGlassService.placement(this, context);
  }

  public static NativeGlassGeometry.Snapshot geometry(
      BlockState state, BlockGetter level, BlockPos pos) {
    // A placed glass entity supplies its published geometry. Without one at this position, the
    // shape is a straight panel built from ROTATED and DEPTH.
    return level.getBlockEntity(pos) instanceof NativeGlassEntity host
        ? host.publication().geometry()
        : NativeGlassGeometry.straight(
            state.getValue(ROTATED), state.getValue(DEPTH));
  }

  /**
   * Traces the ray against the block's scalar geometry in block-local coordinates.
   */
  @Override
  public BlockHitResult traceAuthored(
      BlockState state, BlockGetter level, BlockPos pos, Vec3 start, Vec3 end) {
    // The scalar trace works in block-local space, so both ray ends are shifted by the block
    // origin: a start at world x 10.5 in a block at x 10 is traced at 0.5.
    LegacyBoxTrace.Hit hit =
        geometry(state, level, pos)
            .scalar()
            .trace(
                start.x - pos.getX(),
                start.y - pos.getY(),
                start.z - pos.getZ(),
                end.x - pos.getX(),
                end.y - pos.getY(),
                end.z - pos.getZ());
    // A miss returns null. A hit is shifted back to world space, its face index is turned into a
    // Direction with from3DDataValue, and the result is marked as not inside the block.
    return hit == null
        ? null
        : new BlockHitResult(
            new Vec3(hit.x + pos.getX(), hit.y + pos.getY(), hit.z + pos.getZ()),
            Direction.from3DDataValue(hit.face),
            pos,
            false);
  }

  @Override
  protected VoxelShape getShape(
      BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    return geometry(state, level, pos).selection();
  }

  @Override
  protected VoxelShape getCollisionShape(
      BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    return geometry(state, level, pos).collision();
  }

  @Override
  protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
    // An empty occlusion shape, together with an empty support shape and zero light block, means
    // the block hides no faces, blocks no light and offers no sturdy face to support other blocks.
    return Shapes.empty();
  }

  @Override
  protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
    return Shapes.empty();
  }

  @Override
  protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
    return 0;
  }

  @Override
  public boolean hasDynamicLightEmission(BlockState state) {
    // Marking emission as dynamic makes the game ask getLightEmission with the position, which it
    // needs in order to read the fluid world's light there.
    return true;
  }

  @Override
  public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
    return NativeFluidWorld.light(level, pos);
  }

  @Override
  protected RenderShape getRenderShape(BlockState state) {
    return RenderShape.MODEL;
  }

  @Override
  protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
    super.onPlace(state, level, pos, old, moving);
    // The fluid world is told only after the default placement handling has run.
    NativeFluidWorld.blockChanged(level, pos);
  }

  @Override
  protected void neighborChanged(
      BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
    // Every neighbour change is forwarded to the fluid world, and the default neighbour handling
    // is not called.
    NativeFluidWorld.blockChanged(level, pos);
  }

  /** Block-pick returns an item built from the placed glass entity, if there is one. */
  @Override
  public ItemStack getCloneItemStack(
      BlockState state, HitResult hit, LevelReader world, BlockPos pos, Player player) {
    // If the block entity is missing or of another type, null is passed as the owner.
    return NativeGlassItem.pick(
        this, world.getBlockEntity(pos) instanceof NativeGlassEntity owner ? owner : null, state);
  }

  @Override
  protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
    // The broken block's entity comes from the loot parameters. Exactly one stack, built by
    // NativeGlassItem.drop, is returned instead of the default loot.
    var raw = context.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
    return List.of(
        NativeGlassItem.drop(
            this, raw instanceof NativeGlassEntity owner ? owner : null, state));
  }

  @Override
  public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
    // Only on the server: an inert panel broken by a creative player, or by one who cannot harvest
    // it, gets a recovery drop picked from its entity. Otherwise EMPTY is passed, so every
    // server-side break sets the entity's recovery drop.
    if (!world.isClientSide && world.getBlockEntity(pos) instanceof NativeGlassEntity owner) {
      var replacement =
          owner.inert()
              && (player.isCreative() || !state.canHarvestBlock(world, pos, player))
                  ? NativeGlassItem.pick(this, owner, state)
                  : ItemStack.EMPTY;
      owner.prepareRecoveryDrop(replacement);
    }
    return super.playerWillDestroy(world, pos, state, player);
  }

  @Override
  protected void onRemove(
      BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
    // Runs only when the block type changes, so changes of rotated, depth or size within this
    // block are ignored here.
    if (!state.is(next.getBlock())) {
      if (level.getBlockEntity(pos) instanceof NativeGlassEntity host) {
        // The recovery drop is popped only on the server, only for an inert host, and not while
        // NativeGlassItem reports a mutation at this position.
        if (!level.isClientSide
            && !NativeGlassItem.mutating(level, pos)
            && host.inert()) {
          var drop = host.takeRecoveryDrop();
          if (!drop.isEmpty()) popResource(level, pos, drop);
        }
        // The host is retired before super.onRemove, which removes the block entity when the block
        // changes.
        NativeGlassService.retire(host);
      }
      NativeFluidWorld.blockChanged(level, pos);
    }
    super.onRemove(state, level, pos, next, moving);
  }
}
