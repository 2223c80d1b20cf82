/*
 * A wall-mounted reader block that holds a card or chip token, faces the clicked surface and gives
 * a redstone signal while its ON property is set. On placement, FACING comes from the clicked face
 * and ROTATION from the player's heading on floors and ceilings, and then setPlacedBy passes the
 * item's saved channel settings into the block entity. Shapes, drops, clone stacks, signals and
 * scheduled ticks all read the reader entity at the position, and fall back to block-state values
 * or plain results when there is none. Removal pops a recovery item and any held token before the
 * super call runs.
 */
package com.evmevel.neoforge.credentials;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativeMountedControl;
import com.evmevel.neoforge.NativeMountedControlGeometry;
import com.evmevel.neoforge.NativeMountedSwitchBlock;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.persistence.ControlMountSettings;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NativeCredentialReaderBlock extends DirectionalBlock implements EntityBlock, NativeMountedControl, NativeMountedControlGeometry.Profile {
	/**
	 * Picks a data-chip slot or an access-card slot, and feeds the family name, the new entity,
	 * the outline geometry and which items are accepted.
	 */
	private final boolean chip;
	private final Supplier<? extends BlockEntityType<?>> entities;
	private final Supplier<MenuType<NativeCredentialReaderMenu>> menus;

	public NativeCredentialReaderBlock(BlockBehaviour.Properties properties, boolean chip, Supplier<? extends BlockEntityType<?>> entities) {
		// The supplier given here returns null, so openConfiguration passes a null menu type, and
		// the configuration opener refuses it.
		this(properties, chip, entities, () -> null);
	}

	public NativeCredentialReaderBlock(BlockBehaviour.Properties properties, boolean chip, Supplier<? extends BlockEntityType<?>> entities, Supplier<MenuType<NativeCredentialReaderMenu>> menus) {
		// dynamicShape stops the game from caching shapes per state, which is needed because
		// shape() reads offsets from the block entity.
		super(properties.forceSolidOn().noOcclusion().dynamicShape());
		this.chip = chip;
		this.entities = Objects.requireNonNull(entities);
		this.menus = Objects.requireNonNull(menus);
		// All three properties must be added in createBlockStateDefinition, or setValue here
		// throws.
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(NativeMountedSwitchBlock.ON, false).setValue(NativeMountedSwitchBlock.ROTATION, 0));
	}

	@Override
	protected MapCodec<? extends DirectionalBlock> codec() {
		// The codec carries no fields and always yields this instance.
		return MapCodec.unit(this);
	}

	public boolean chip() {
		return chip;
	}

	@Override
	public String mountedFamily() {
		return chip ? "data_chip_slot" : "access_card_slot";
	}

	@Override
	public boolean isMomentary() {
		return false;
	}

	@Override
	public boolean powered(BlockState state) {
		return state.getValue(NativeMountedSwitchBlock.ON);
	}

	@Override
	public BlockState withPowered(BlockState state, boolean on) {
		return state.setValue(NativeMountedSwitchBlock.ON, on);
	}

	@Override
	public Direction supportDirection(BlockState state) {
		// The support is the block behind the face, so a reader facing UP rests on the block below
		// it.
		return state.getValue(FACING).getOpposite();
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, NativeMountedSwitchBlock.ON, NativeMountedSwitchBlock.ROTATION);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new NativeCredentialReaderEntity(entities.get(), pos, state, chip);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		var custom = context.getItemInHand().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		// Stacks that carry recovery or block-entity data refuse to place, because returning null
		// cancels the placement.
		if (custom.contains("NativeReaderRecovery") || custom.contains("BlockEntityTag") || context.getItemInHand().has(DataComponents.BLOCK_ENTITY_DATA))	
			return null;
		var face = context.getClickedFace();
		// On a floor or ceiling the turn follows the player's heading (SOUTH 0, WEST 1, NORTH 2,
		// EAST 3), and a ceiling adds a half turn: facing east on a top face gives 3, while on a
		// bottom face it gives (3+2)&3 = 1. Wall faces always get 0.
		int rotation = face.getAxis() == Direction.Axis.Y ? (context.getHorizontalDirection().get2DDataValue() + (face == Direction.DOWN ? 2 : 0)) & 3 : 0;
		var state = defaultBlockState()
			.setValue(FACING, face)
			.setValue(NativeMountedSwitchBlock.ROTATION, rotation);
		// Checking survival here means that a click with no support behind it places nothing.
		return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		return supported(state, level, pos);
	}

	@Override
	protected boolean canBeReplaced(BlockState state, Fluid fluid) {
		// Fluids never replace the reader.
		return false;
	}

	private VoxelShape shape(BlockState state, BlockGetter world, BlockPos pos, boolean outline) {
		var raw = world.getBlockEntity(pos);
		// With no reader entity, zero offsets and the state's own ROTATION are used.
		var mount = raw instanceof NativeCredentialReaderEntity owner
				? owner.mountSettings()
				: ControlMountSettings.of(0, 0, 0);
		int rotation = raw instanceof NativeCredentialReaderEntity owner
				? owner.mountRotation()
				: state.getValue(NativeMountedSwitchBlock.ROTATION);
		// Only the outline depends on chip; the collision shape takes only the mount settings and
		// rotation.
		return outline ? NativeReaderGeometry.outline(state, mount, rotation, chip) : NativeReaderGeometry.collision(state, mount, rotation);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return shape(state, level, pos, true);
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return shape(state, level, pos, false);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Runs on the server only. getCompound gives an empty tag when the key is absent, so a
		// plain item places with empty settings.
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof NativeCredentialReaderEntity owner)
			owner.place(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound("RedstoneChannelSettings"), state.getValue(NativeMountedSwitchBlock.ROTATION));
	}

	/**
	 * Writes the entity configuration under the same key that setPlacedBy reads, so a picked or
	 * dropped reader places again with its settings. A null owner yields a plain stack.
	 */
	public ItemStack configured(NativeCredentialReaderEntity owner) {
		var stack = new ItemStack(this);
		if (owner != null) {
			var custom = new CompoundTag();
			custom.put("RedstoneChannelSettings", owner.configuration());
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
		}
		return stack;
	}

	@Override
	public ItemStack getCloneItemStack(BlockState state, HitResult hit, LevelReader level, BlockPos pos, Player player) {
		return configured(level.getBlockEntity(pos) instanceof NativeCredentialReaderEntity owner ? owner : null);
	}

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
		var tile = builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
		// An inert reader drops nothing at all.
		if (tile instanceof NativeCredentialReaderEntity owner && owner.inert())
			return List.of();
		return List.of(configured(tile instanceof NativeCredentialReaderEntity owner ? owner : null));
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
		// Comparing blocks skips changes that only alter the state, such as toggling ON, so the
		// token stays inside when power changes.
		if (!state.is(next.getBlock()) && !level.isClientSide && level.getBlockEntity(pos) instanceof NativeCredentialReaderEntity owner) {
			var recovery = owner.recoveryForRemoval(asItem());
			if (!recovery.isEmpty()) Block.popResource(level, pos, recovery);
			var token = owner.takeForRemoval();
			if (!token.isEmpty()) Block.popResource(level, pos, token);
		}
		super.onRemove(state, level, pos, next, moving);
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moving) {
		// Skips the check while the support's chunk is unloaded, so the reader is not dropped for
		// lack of a block it cannot see.
		if (level instanceof ServerLevel server && level.hasChunkAt(pos.relative(supportDirection(state))) && !state.canSurvive(level, pos))
			dropUnsupported(state, server, pos);
	}

	public boolean openConfiguration(Player player, Level level, BlockPos pos) {
		return NativeCredentialReaderConfiguration.open(player, level, pos, menus.get());
	}

	private boolean activate(Level level, BlockPos pos, Player player, InteractionHand hand) {
		// With no reader entity, or no edit rights, the click passes on to default handling.
		if (!(level.getBlockEntity(pos) instanceof NativeCredentialReaderEntity owner) || !NativeConfigurationAccess.canEditDialog(player, owner))
			return false;
		var held = player.getItemInHand(hand);
		// Sneaking or holding the configurizer opens configuration instead of inserting or taking
		// a token.
		if (player.isShiftKeyDown() || held.is(EvmeVelBootstrap.CONFIGURIZER.get()))
			return openConfiguration(player, level, pos);
		// The client predicts the result. With an empty hand it claims the click unless the slot
		// is empty, the hand is the main hand and the off-hand holds an accepted item; returning
		// false then lets the off-hand try. A held item counts only when it is accepted.
		if (level.isClientSide)
			return held.isEmpty()
				? owner.visual().contents().occupied() || hand != InteractionHand.MAIN_HAND || !NativeCredentialItems.accepts(player.getOffhandItem(), chip)
				: NativeCredentialItems.accepts(held, chip);
		return player instanceof ServerPlayer server && owner.interact(server, hand);
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// Success is reported to the client and consumption to the server.
		return activate(level, pos, player, hand) ? ItemInteractionResult.sidedSuccess(level.isClientSide) : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// An empty-hand use is always handled as the main hand.
		return activate(level, pos, player, InteractionHand.MAIN_HAND) ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// Scheduled ticks are handed to the entity, which owns the timing.
		if (level.getBlockEntity(pos) instanceof NativeCredentialReaderEntity owner)
			owner.scheduledTick();
	}

	@Override
	protected boolean isSignalSource(BlockState state) {
		return true;
	}

	@Override
	public int physicalSignal(BlockState state, BlockGetter level, BlockPos pos) {
		// The output is 0 unless ON is set and the entity exists; then it is the entity's
		// physicalLevel, the same on every side and for both strong and weak signals.
		return powered(state) && level.getBlockEntity(pos) instanceof NativeCredentialReaderEntity owner
			? owner.physicalLevel()
			: 0;
	}

	@Override
	protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
		return physicalSignal(state, level, pos);
	}

	@Override
	protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
		return physicalSignal(state, level, pos);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// Only FACING turns; ROTATION is left unchanged.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		return rotate(state, mirror.getRotation(state.getValue(FACING)));
	}
}
