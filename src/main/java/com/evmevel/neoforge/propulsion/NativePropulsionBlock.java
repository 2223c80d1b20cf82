/*
 * Implements one propulsion engine block, with its behaviour fixed by a PropulsionDefinition
 * parsed from the block id. Block state carries FACING and POWERED, and one selection/collision
 * shape per facing is precomputed in the constructor. Player interaction either opens the
 * configuration menu or triggers manual use on the block entity. Drops and pick-block stacks are
 * built by NativePropulsionItem from the entity. Placement, neighbour and shape updates queue the
 * position with NativePropulsionService, and removal retires the entity. Rotating a wedge that
 * faces up or down swaps it for the sibling block whose corner matches the rotation.
 */
package com.evmevel.neoforge.propulsion;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.propulsion.PropulsionDefinition;
import com.evmevel.propulsion.PropulsionPlacement;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NativePropulsionBlock extends BaseEntityBlock {
	public static final DirectionProperty FACING = BlockStateProperties.FACING;
	public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
	private final Function<String, NativePropulsionBlock> variants;
	private final PropulsionDefinition definition;
	private final Supplier<BlockEntityType<NativePropulsionEntity>> entities;
	/**
	 * Indexed by Direction.get3DDataValue(), which runs 0..5; every slot is filled in the
	 * constructor before any getShape call.
	 */
	private final VoxelShape[] shapes = new VoxelShape[6];

	public NativePropulsionBlock(String id, BlockBehaviour.Properties properties,
			Supplier<BlockEntityType<NativePropulsionEntity>> entities) {
		// A null variants function makes variant() fall back to the block registry.
		this(id, properties, entities, null);
	}

	public NativePropulsionBlock(String id, BlockBehaviour.Properties properties,
			Supplier<BlockEntityType<NativePropulsionEntity>> entities,
			Function<String, NativePropulsionBlock> variants) {
		// The block is forced solid but does not occlude, never suffocates, never blocks view, and
		// has a shape that depends on state.
		super(properties.forceSolidOn().noOcclusion().dynamicShape().isSuffocating((state, world, pos) -> false)
				.isViewBlocking((state, world, pos) -> false));
		definition = PropulsionDefinition.of(id);
		this.entities = entities;
		this.variants = variants;
		// The default facing comes from the definition's 3D data value, and engines start out
		// powered.
		registerDefaultState(((BlockState) stateDefinition.any())
				.setValue(FACING, Direction.from3DDataValue(definition.defaultFacing)).setValue(POWERED, true));
		for (Direction face : Direction.values()) {
			// The bounds array holds minX, minY, minZ, maxX, maxY, maxZ, computed from the
			// definition's depth and this face.
			double[] bounds = PropulsionPlacement.bounds(definition.depth, face.get3DDataValue());
			shapes[face.get3DDataValue()] = Shapes.box(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
		}
	}

	final BlockEntityType<NativePropulsionEntity> entityType() {
		// The supplier is read on every call rather than stored as a type at construction.
		return entities.get();
	}

	/**
	 * Lookup order is this block for its own id, then the supplied function, then the registry
	 * under "evmevel". Null means the id is not a propulsion block.
	 */
	final NativePropulsionBlock variant(String id) {
		if (definition.id.equals(id)) return this;
		// Once a function is supplied, its result is returned as is, null included, and the
		// registry is never consulted.
		if (variants != null) return variants.apply(id);
		Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("evmevel", id));
		return block instanceof NativePropulsionBlock value ? value : null;
	}

	final Item familyItem() {
		// Resolves the family's item block id through variant(). If nothing resolves, the result
		// is AIR.
		NativePropulsionBlock base = variant(NativePropulsionPlacement.item(definition));
		return base == null ? Items.AIR : base.asItem();
	}

	public final PropulsionDefinition definition() {
		return definition;
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		// The codec carries no fields and always yields this exact block instance.
		return MapCodec.unit(this);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, POWERED);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return entities.get().create(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state,
			BlockEntityType<T> type) {
		// Only the client level gets a ticker, which drives NativePropulsionTicks.client. The
		// server returns null, so this block adds no per-tick server work.
		return world.isClientSide ? createTickerHelper(type, entities.get(),
				(level, pos, current, owner) -> NativePropulsionTicks.client(owner)) : null;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The engine faces the clicked face, and POWERED keeps its default of true.
		return defaultBlockState().setValue(FACING, context.getClickedFace());
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		return shapes[((Direction) state.getValue(FACING)).get3DDataValue()];
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		return getShape(state, world, pos, context);
	}

	protected MenuType<NativePropulsionMenu> menuType() {
		// The base block has no menu type, so openConfiguration returns false unless a subclass
		// supplies one.
		return null;
	}

	public final boolean openConfiguration(Player player, Level world, BlockPos pos) {
		return NativePropulsionConfiguration.open(player, world, pos, menuType());
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player,
			BlockHitResult hit) {
		// Work happens only on the server, in a loaded area, with an engine entity present.
		// Sneaking opens the configuration only in creative mode and otherwise does nothing.
		// Without sneaking, the owner handles manual use. The result is sided success either way.
		if (!world.isClientSide && NativePropulsionService.loaded(world, pos) && world.getBlockEntity(pos) instanceof NativePropulsionEntity owner) {
			if (player.isShiftKeyDown()) {
				if (player.isCreative()) openConfiguration(player, world, pos);
			} else {
				owner.manualUse(player);
			}
		}
		return InteractionResult.sidedSuccess(world.isClientSide);
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
			Player player, InteractionHand hand, BlockHitResult hit) {
		// Off-hand clicks report success straight away, so they never reach the configurizer check
		// or useWithoutItem.
		if (hand == InteractionHand.OFF_HAND) return ItemInteractionResult.SUCCESS;
		if (stack.is(EvmeVelBootstrap.CONFIGURIZER.get())) {
			// Holding the configurizer succeeds or fails exactly as openConfiguration does. Any
			// other item falls through to useWithoutItem below.
			return openConfiguration(player, world, pos) ? ItemInteractionResult.SUCCESS : ItemInteractionResult.FAIL;
		}
		return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
	}

	@Override
	public boolean hasDynamicLightEmission(BlockState state) {
		// Declaring dynamic emission makes the game query getLightEmission per position instead of
		// caching one value per state.
		return true;
	}

	@Override
	public int getLightEmission(BlockState state, BlockGetter world, BlockPos pos) {
		return NativeFluidWorld.light(world, pos);
	}

	@Override
	protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter world, BlockPos pos) {
		// An empty support shape gives the block no sturdy face for other blocks to rest on or
		// attach to.
		return Shapes.empty();
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	public ItemStack getCloneItemStack(BlockState state, HitResult hit, LevelReader world, BlockPos pos,
			Player player) {
		return NativePropulsionItem.pick(this, world.getBlockEntity(pos) instanceof NativePropulsionEntity owner ? owner : null);
	}

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
		BlockEntity raw = context.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
		// The drop is always exactly one stack, built with the entity when the loot context
		// supplies one and with null otherwise.
		return List.of(NativePropulsionItem.drop(this, raw instanceof NativePropulsionEntity owner ? owner : null));
	}

	@Override
	public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
		if (!world.isClientSide && world.getBlockEntity(pos) instanceof NativePropulsionEntity owner) {
			// A recovery stack is stored only when the engine is inert and the player is in
			// creative mode or cannot harvest the block. In every other case it is cleared to
			// EMPTY. onRemove later pops whatever is stored.
			owner.prepareRecoveryDrop(owner.inert() && (player.isCreative() || !state.canHarvestBlock(world, pos, player))
					? NativePropulsionItem.pick(this, owner)
					: ItemStack.EMPTY);
		}
		return super.playerWillDestroy(world, pos, state, player);
	}

	@Override
	protected void onPlace(BlockState state, Level world, BlockPos pos, BlockState previous, boolean moving) {
		super.onPlace(state, world, pos, previous, moving);
		// Queued after the super call, so the service sees the block already in place.
		NativePropulsionService.queue(world, pos);
	}

	@Override
	protected void neighborChanged(BlockState state, Level world, BlockPos pos, Block block, BlockPos fromPos,
			boolean moving) {
		// A redstone output update is sent only on the server for a loaded, available engine, but
		// the position is queued on both sides.
		if (world instanceof ServerLevel && NativePropulsionService.loaded(world, pos)
				&& world.getBlockEntity(pos) instanceof NativePropulsionEntity owner && owner.available()) {
			NativeRedstoneChannels.outputChanged(owner);
		}
		NativePropulsionService.queue(world, pos);
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction side, BlockState neighbor, LevelAccessor world,
			BlockPos pos, BlockPos other) {
		// Only real Level instances are queued; other LevelAccessor implementations are skipped.
		if (world instanceof Level level) NativePropulsionService.queue(level, pos);
		return state;
	}

	@Override
	protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState next, boolean moving) {
		// State-only changes such as FACING or POWERED keep the same block and skip this branch.
		// Only a real block change drops the recovery stack and retires the entity.
		if (state.getBlock() != next.getBlock() && NativePropulsionService.loaded(world, pos) && world.getBlockEntity(pos) instanceof NativePropulsionEntity owner) {
			// The recovery stack is spawned only on the server, when the position is not being
			// changed through NativePropulsionItem and the engine is inert. An empty stack spawns
			// nothing.
			if (!world.isClientSide && !NativePropulsionItem.mutating(world, pos) && owner.inert()) {
				ItemStack recovery = owner.takeRecoveryDrop();
				if (!recovery.isEmpty()) Block.popResource(world, pos, recovery);
			}
			// Retiring happens on both sides, whether or not a drop was spawned.
			NativePropulsionService.retire(owner);
		}
		super.onRemove(state, world, pos, next, moving);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		Direction face = state.getValue(FACING);
		// A wedge (shape 2) facing up or down cannot turn around its own axis. Its corner is
		// rotated by the rotation's ordinal instead (NONE 0, CLOCKWISE_90 1, CLOCKWISE_180 2,
		// COUNTERCLOCKWISE_90 3), and the matching wedge block replaces this one, keeping facing
		// and POWERED.
		if (definition.shape == 2 && face.getAxis() == Direction.Axis.Y) {
			int corner = PropulsionPlacement.rotateCorner(definition.corner, face.get3DDataValue(), rotation.ordinal());
			NativePropulsionBlock target = variant(PropulsionDefinition.wedgeId(definition.family, corner));
			if (target != null) return target.defaultBlockState().setValue(FACING, face).setValue(POWERED, state.getValue(POWERED));
		}
		// If no sibling wedge resolves, this path runs, and an up or down facing stays unchanged
		// under rotation.
		return state.setValue(FACING, rotation.rotate(face));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// The mirror is expressed as the rotation that Mirror gives for the current facing, so
		// wedges also go through the corner swap above.
		return rotate(state, mirror.getRotation(state.getValue(FACING)));
	}
}
