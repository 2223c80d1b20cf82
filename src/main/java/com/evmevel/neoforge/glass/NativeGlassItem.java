/*
 * Block item that carries glass settings in item data and places glass with a prepared block
 * entity. The static readers pull the settings compound out of custom data, while itemSettings and
 * pick write it back so picked or dropped items can reproduce a block. place runs permission and
 * position checks, then prepares the state and entity from the stack. It hands staging, rollback,
 * install and recovery to NativeStationaryPlacement.commit through a Hooks object. Updates, sound,
 * game event and advancement trigger follow only after a successful commit.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.tiles.GlassTextures;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

public class NativeGlassItem extends BlockItem {
	public static final String CONFIGURATION = "ProgrammableGlassSettings";
	public static final String GENERIC = "BlockEntityTag";

	public NativeGlassItem(NativeGlassBlock block, Properties properties) {
		super(block, properties);
	}

	/**
	 * Returns a copy of the nested compound, or null when there is no custom data or no compound
	 * under CONFIGURATION.
	 */
	public static CompoundTag configuration(ItemStack stack) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data == null)
			return null;
		CompoundTag root = data.copyTag();
		return root.contains(CONFIGURATION, Tag.TAG_COMPOUND) ? root.getCompound(CONFIGURATION).copy() : null;
	}

	/**
	 * The block entity data component takes precedence over a BlockEntityTag compound kept in
	 * custom data.
	 */
	public static CompoundTag genericConfiguration(ItemStack stack) {
		if (stack.has(DataComponents.BLOCK_ENTITY_DATA))
			return stack.get(DataComponents.BLOCK_ENTITY_DATA).copyTag();
		CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
		if (custom == null)
			return null;
		CompoundTag root = custom.copyTag();
		return root.contains(GENERIC, Tag.TAG_COMPOUND) ? root.getCompound(GENERIC).copy() : null;
	}

	public static String sourceModel(ItemStack stack) {
		CompoundTag tag = configuration(stack);
		// Size is clamped to 0..1, so a stored 5 reads as 1; with no tag the defaults are size 1,
		// shade 0, tint 1 and framed.
		int size = tag == null ? 1 : Math.max(0, Math.min(1, tag.getInt("Size")));
		int shade = tag == null ? 0 : GlassTextures.clamp(tag.getInt("Shade"));
		int tint = tag != null && tag.contains("Tint", Tag.TAG_INT) ? GlassTextures.clampTint(tag.getInt("Tint")) : 1;
		// Framed counts as true unless the key exists and holds false.
		return NativeFlatGlassAssets.item(size, shade, tint, tag == null || !tag.contains("Framed") || tag.getBoolean("Framed"));
	}

	private static ItemStack configured(Item item, CompoundTag choices) {
		ItemStack stack = new ItemStack(item);
		CompoundTag root = new CompoundTag();
		root.put(CONFIGURATION, choices.copy());
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
		return stack;
	}

	/**
	 * Writes the same Size, Shade, Tint and Framed keys sourceModel reads, along with display,
	 * navigation, frame and playback fields.
	 */
	public static CompoundTag itemSettings(NativeGlassSettings settings, int size) {
		CompoundTag tag = new CompoundTag();
		ProgrammableGlassSettings g = settings.glass();
		NativeGlassDisplay.writeChoice(tag, settings.vehicleDisplay());
		NativeGlassNavigation.writeChannels(tag, settings.navigationChannels());
		tag.putInt("Size", size);
		tag.putInt("Shade", g.shade);
		tag.putBoolean("Join", g.join);
		tag.putInt("Tint", g.tint);
		tag.putInt("Material", g.material);
		tag.putBoolean("Stretch", g.stretch);
		tag.putInt("LayoutMode", g.textureLayout());
		tag.putBoolean("Framed", g.framed);
		settings.frames().write(new ModernHousingTags(tag));
		tag.putByte("GlassPlaybackMode", (byte) settings.playback().mode());
		tag.putByte("GlassPlaybackSpeed", (byte) settings.playback().speed());
		return tag;
	}

	public static ItemStack pick(NativeGlassBlock block, NativeGlassEntity owner, BlockState state) {
		// An inert entity stores its recovery snapshot in the stack rather than its settings.
		if (owner != null && owner.inert()) {
			CompoundTag tag = new CompoundTag();
			tag.put("GlassRecoverySnapshot", owner.recoverySnapshot());
			return configured(block.asItem(), tag);
		}
		// Without an entity, default settings are resolved against the block state's SIZE, which
		// is also the size written.
		NativeGlassSettings settings = owner == null ? NativeGlassSettings.read(new CompoundTag())
				.resolveLegacySize(state.getValue(NativeGlassBlock.SIZE)) : owner.settings();
		return configured(block.asItem(), itemSettings(settings, owner == null
				? state.getValue(NativeGlassBlock.SIZE) : settings.glass().size));
	}

	public static ItemStack drop(NativeGlassBlock block, NativeGlassEntity owner, BlockState state) {
		// Only inert glass drops a configured stack; otherwise the drop carries no settings.
		return owner != null && owner.inert() ? pick(block, owner, state) : new ItemStack(block);
	}

	public static boolean mutating(Level level, BlockPos pos) {
		return NativeStationaryPlacement.mutating(level, pos);
	}

	/**
	 * UPDATE_KNOWN_SHAPE keeps staging from triggering neighbour shape updates; the full
	 * notification happens in place after commit.
	 */
	protected boolean stage(Level world, BlockPos pos, BlockState state) {
		return world.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
	}

	protected boolean restore(Level world, BlockPos pos, BlockState old) {
		return world.setBlock(pos, old, Block.UPDATE_KNOWN_SHAPE);
	}

	private static NativeGlassEntity recover(Level world, BlockPos pos, NativeGlassBlock block,
			NativeGlassEntity.Prepared prepared) {
		// The state must still be the prepared one by identity; any other state means the
		// placement did not hold.
		if (world.getBlockState(pos) != prepared.state)
			return null;
		NativeGlassEntity owner = world.getBlockEntity(pos) instanceof NativeGlassEntity host ? host : null;
		if (owner == null) {
			owner = new NativeGlassEntity(block.entityType(), pos, prepared.state);
			world.setBlockEntity(owner);
			// Null when the level did not keep the new entity at this position.
			if (world.getBlockEntity(pos) != owner)
				return null;
		}
		owner.retainPlacementRecovery(prepared);
		owner.setChanged();
		return owner;
	}

	@Override
	public InteractionResult place(BlockPlaceContext context) {
		Level world = context.getLevel();
		Player player = context.getPlayer();
		ItemStack stack = context.getItemInHand();
		BlockPos pos = context.getClickedPos();
		NativeGlassBlock block = (NativeGlassBlock) getBlock();
		// All checks run before the world is touched, so a failure leaves nothing to undo.
		if (player == null || stack.isEmpty() || !context.canPlace() || !NativeFluidWorld.loaded(world, pos)
				|| world.isOutsideBuildHeight(pos)
				|| !world.mayInteract(player, pos) || !player.mayUseItemAt(pos, context.getClickedFace(), stack)
				|| !NativeFluidWorld.open(world))
			return InteractionResult.FAIL;
		BlockState old = world.getBlockState(pos);
		// Refuses to replace a block that has or reports a block entity.
		if (old.hasBlockEntity() || world.getBlockEntity(pos) != null || !old.canBeReplaced(context))
			return InteractionResult.FAIL;
		NativeGlassEntity.Prepared prepared;
		try {
			BlockState state = block.getStateForPlacement(context);
			if (state == null || !canPlace(context, state))
				return InteractionResult.FAIL;
			prepared = NativeGlassEntity.prepareItem(block, pos, state, genericConfiguration(stack),
					configuration(stack), player.getDirection().getOpposite().get2DDataValue(), world.registryAccess());
			// prepareItem may return a different state, so placement legality is checked again on
			// the result.
			if (!canPlace(context, prepared.state))
				return InteractionResult.FAIL;
		} catch (IllegalArgumentException invalid) {
			return InteractionResult.FAIL;
		}
		// The client reports success without changing the world; only the server commits.
		if (world.isClientSide)
			return InteractionResult.SUCCESS;
		// Copied before commit so setPlacedBy and the advancement trigger see the stack as it was
		// before commit received it.
		ItemStack placed = stack.copy();
		if (!NativeStationaryPlacement.commit(world, pos, old, prepared.state, player, stack,
				new NativeStationaryPlacement.Hooks<NativeGlassEntity>() {
			@Override
			public boolean stage() {
				return NativeGlassItem.this.stage(world, pos, prepared.state);
			}

			@Override
			public boolean restore() {
				return NativeGlassItem.this.restore(world, pos, old);
			}

			@Override
			public NativeGlassEntity owner() {
				return world.getBlockEntity(pos) instanceof NativeGlassEntity host ? host : null;
			}

			@Override
			public void install(NativeGlassEntity owner) {
				owner.installItem(prepared);
				owner.capturePlacementFluids(old);
			}

			@Override
			public NativeGlassEntity retainRecovery() {
				return NativeGlassItem.recover(world, pos, block, prepared);
			}

			@Override
			public String label() {
				return "Glass";
			}
		}))
			return InteractionResult.FAIL;
		NativeGlassEntity owner = (NativeGlassEntity) world.getBlockEntity(pos);
		NativeFluidWorld.changed(owner);
		// Full update from the old state to the prepared one, with the vanilla recursion limit of
		// 512.
		world.markAndNotifyBlock(pos, world.getChunkAt(pos), old, prepared.state, Block.UPDATE_ALL, 512);
		prepared.state.getBlock().setPlacedBy(world, pos, prepared.state, player, placed);
		SoundType sound = prepared.state.getSoundType(world, pos, player);
		// Volume (v+1)/2 and pitch times 0.8, as in vanilla block item placement.
		world.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
				(sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
		world.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
		if (player instanceof ServerPlayer server)
			CriteriaTriggers.PLACED_BLOCK.trigger(server, pos, placed);
		return InteractionResult.CONSUME;
	}
}
