/*
 * Places trapdoor blocks from an item stack and turns the stack's saved configuration into
 * normalized trapdoor settings. `configuration` reads the block-entity data component first and
 * otherwise a nested compound under `CONFIGURATION` in custom data, which is the form `pick`
 * writes from a tile. `choices` merges only whitelisted keys over fresh defaults and forces the
 * placement position. `place` validates and builds the final state, then on the server hands
 * staging, rollback, install and recovery to `NativeStationaryPlacement.commit` through hooks.
 * Neighbour notification, `setPlacedBy`, inheritance, sound, game event and the advancement
 * trigger run only after that commit succeeds.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import java.util.Set;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

public class NativeTrapdoorItem extends BlockItem {
	/**
	 * Key of the compound inside custom data that holds the trapdoor configuration, as written by
	 * `pick` and read back by `configuration`.
	 */
	public static final String CONFIGURATION = "BlockEntityTag";
	public static final String RECOVERY = "TrapdoorPlacementRecovery";
	/**
	 * When this key is present in a stack's configuration, `place` refuses the stack outright.
	 */
	public static final String OPAQUE_RECOVERY = "TrapdoorRecoverySnapshot";

	public NativeTrapdoorItem(NativeTrapdoorBlock block, Properties properties) {
		super(block, properties);
	}

	public static boolean mutating(Level level, BlockPos position) {
		return NativeStationaryPlacement.mutating(level, position);
	}

	/**
	 * Returns a copy, so callers may edit the result without touching the stack; block-entity data
	 * wins over custom data, and null means neither holds a configuration (10 is the NBT compound
	 * type id).
	 */
	public static CompoundTag configuration(ItemStack stack) {
		CustomData nativeData = stack.get(DataComponents.BLOCK_ENTITY_DATA);
		if (nativeData != null) return nativeData.copyTag();
		CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
		if (custom == null) return null;
		CompoundTag root = custom.copyTag();
		return root.contains(CONFIGURATION, 10) ? root.getCompound(CONFIGURATION).copy() : null;
	}

	public static int housingTexture(ItemStack stack) {
		CompoundTag raw = configuration(stack);
		// 3 is the NBT int type id; a missing or non-int value falls back to the default texture,
		// and a present one is passed through `storedChoice`.
		return raw != null && raw.contains("housingTexture", 3) ? ModernFinishCatalog.storedChoice(raw.getInt("housingTexture")) : NativeTrapdoorSettings.defaultTexture();
	}

	/**
	 * A null tile yields a plain stack. When the tile needs opaque recovery, its item settings are
	 * replaced by a compound holding only the recovery snapshot, so `place` will refuse the
	 * resulting stack.
	 */
	public static ItemStack pick(Item item, NativeTrapdoorEntity tile) {
		ItemStack stack = new ItemStack(item);
		if (tile != null) {
			CompoundTag root = new CompoundTag();
			CompoundTag configuration = tile.itemSettings();
			if (tile.opaqueRecoveryRequired()) {
				configuration = new CompoundTag();
				configuration.put(OPAQUE_RECOVERY, tile.recoverySnapshot());
			}
			root.put(CONFIGURATION, configuration);
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
		}
		return stack;
	}

	/**
	 * Only these keys are copied from stack data into the fresh settings in `choices`; any other
	 * key on the stack is ignored.
	 */
	private static final Set<String> KEYS = Set.of(
		"housingTexture", "TrapdoorPosition", "TrapdoorCoverFacing",
		"TrapdoorTileTexture", "TrapdoorTextureLayout", "TrapdoorCover",
		"TrapdoorSliding", "TrapdoorSlideIntoWall", "TrapdoorSlideOverSurface",
		"TrapdoorTrigger", "RedstoneChannel", "RedstoneChannels",
		"DiagonalHingeSide", "DiagonalRotationFlipped",
		"DiagonalHalfHeight", "DiagonalFullWidth");

	/**
	 * `explicitFacing` is non-null only when the stack data carried an int `TrapdoorCoverFacing`.
	 */
	public record Choices(NativeTrapdoorSettings settings, Direction explicitFacing) {
	}

	public static Choices choices(CompoundTag raw, boolean diagonal, int position) {
		return choices(raw, diagonal, position, Direction.NORTH);
	}

	/**
	 * Builds the fresh base by reading defaults from an empty tag and re-serializing them with the
	 * given facing, so a stack without data still yields complete settings.
	 */
	public static Choices choices(CompoundTag raw, boolean diagonal, int position, Direction freshFacing) {
		NativeTrapdoorSettings defaults = NativeTrapdoorSettings.read(new CompoundTag(), diagonal);
		CompoundTag fresh = new NativeTrapdoorSettings(defaults.choices(), defaults.channels(), freshFacing.get2DDataValue(),
			0, false, diagonal).item(true);
		return choices(raw, diagonal, position, fresh);
	}

	/**
	 * `freshBase` is copied first so the caller's tag is never modified.
	 */
	public static Choices choices(CompoundTag raw, boolean diagonal, int position, CompoundTag freshBase) {
		CompoundTag fresh = freshBase.copy();
		if (raw != null) {
			CompoundTag selected = new CompoundTag();
			for (String key : KEYS) {
				if (raw.contains(key)) selected.put(key, raw.get(key).copy());
			}
			// Position is written before the merge, so for a regular trapdoor a stored
			// `TrapdoorPosition` wins: stored 2 with clicked 0 gives 2.
			fresh.putInt("TrapdoorPosition", position);
			fresh.merge(selected);
		} else {
			fresh.putInt("TrapdoorPosition", position);
		}
		// Diagonal trapdoors always take the computed position, so in that case stored 2 with
		// clicked 0 gives 0.
		if (diagonal) fresh.putInt("TrapdoorPosition", position);
		NativeTrapdoorSettings normalized = NativeTrapdoorSettings.read(fresh, diagonal);
		// The explicit facing comes from the normalized settings rather than the raw value, so it
		// is always a valid horizontal direction.
		return new Choices(normalized,
			raw != null && raw.contains("TrapdoorCoverFacing", 3) ? Direction.from2DDataValue(normalized.facing()) : null);
	}

	/** Sets the state with the known-shape flag only, so no neighbour or client updates are sent. */
	protected boolean stage(Level level, BlockPos pos, BlockState state) {
		return level.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
	}

	/**
	 * Puts the previous state back with the same minimal flag as `stage`; it serves as the
	 * commit's restore hook.
	 */
	protected boolean restore(Level level, BlockPos pos, BlockState old) {
		return level.setBlock(pos, old, Block.UPDATE_KNOWN_SHAPE);
	}

	/** Recovery installs the item choices only; placement fluids are not captured here. */
	private static NativeTrapdoorEntity recovery(Level level, BlockPos pos, NativeTrapdoorBlock block, BlockState state, Choices choices) {
		// Identity check: if anything replaced the staged state, no recovery tile is made.
		if (level.getBlockState(pos) != state) return null;
		BlockEntity raw = level.getBlockEntity(pos);
		NativeTrapdoorEntity owner = raw instanceof NativeTrapdoorEntity tile ? tile : null;
		// Creates the tile when none exists, and gives up if the level did not keep the new entity
		// at this position.
		if (owner == null) {
			owner = new NativeTrapdoorEntity(block.entityType(), pos, state);
			level.setBlockEntity(owner);
			if (level.getBlockEntity(pos) != owner) return null;
		}
		owner.installItemChoices(choices.settings());
		owner.retainPlacementRecovery();
		owner.setChanged();
		return owner;
	}

	@Override
	public InteractionResult place(BlockPlaceContext context) {
		Level level = context.getLevel();
		Player player = context.getPlayer();
		ItemStack stack = context.getItemInHand();
		NativeTrapdoorBlock block = (NativeTrapdoorBlock) getBlock();
		BlockPos pos = context.getClickedPos();
		// Every permission and world check fails before the world is touched.
		if (player == null || stack.isEmpty() || !context.canPlace() || !level.hasChunkAt(pos)
			|| level.isOutsideBuildHeight(pos) || !level.mayInteract(player, pos)
			|| !player.mayUseItemAt(pos, context.getClickedFace(), stack)) return InteractionResult.FAIL;
		// On the server, placement also requires the redstone channel store to be open.
		if (level instanceof ServerLevel server && !NativeRedstoneChannels.open(server)) return InteractionResult.FAIL;

		BlockState old = level.getBlockState(pos);
		// Placement never replaces a block that has or claims a block entity, or a non-replaceable
		// state.
		if (old.hasBlockEntity() || level.getBlockEntity(pos) != null || !old.canBeReplaced(context)) return InteractionResult.FAIL;
		BlockState initial = block.getStateForPlacement(context);
		if (initial == null) return InteractionResult.FAIL;
		CompoundTag raw = configuration(stack);
		// Stacks produced by `pick` from a tile needing opaque recovery stop here.
		if (raw != null && raw.contains(OPAQUE_RECOVERY)) return InteractionResult.FAIL;
		Vec3 hit = NativeTrapdoorPlacement.hit(context);
		// Diagonal blocks derive their mode from the context plus stored data; regular ones derive
		// it from the clicked face and the vertical hit coordinate.
		int position = block.diagonal() ? NativeTrapdoorPlacement.contextMode(context, raw) : NativeTrapdoorPlacement.regularPosition(context.getClickedFace(), (float)hit.y);
		// The placement state's facing becomes the fresh default, so it is used unless the stack
		// stores a cover facing.
		Choices choices = choices(raw, block.diagonal(), position, initial.getValue(NativeTrapdoorBlock.FACING));
		BlockState prepared = initial;
		if (!block.diagonal()) {
			// Only regular trapdoors are adjusted: position 2 means the top half and any other
			// value the bottom half; a stored facing overrides the placement one, and cover mode
			// forces the trapdoor open.
			prepared = prepared.setValue(NativeTrapdoorBlock.HALF, choices.settings().choices().position == 2 ? Half.TOP : Half.BOTTOM);
			if (choices.explicitFacing() != null) prepared = prepared.setValue(NativeTrapdoorBlock.FACING, choices.explicitFacing());
			if (choices.settings().choices().cover) prepared = prepared.setValue(NativeTrapdoorBlock.OPEN, true);
		}
		BlockState state = prepared;
		// `canPlace` is checked against the fully adjusted state, not the initial one.
		if (!canPlace(context, state)) return InteractionResult.FAIL;
		// The client reports success without changing the world; only the server commits.
		if (level.isClientSide) return InteractionResult.SUCCESS;

		// Inheritance is captured before the commit, while the world still shows the pre-placement
		// surroundings.
		NativeTrapdoorFormation.Inheritance inherited = NativeTrapdoorFormation.captureInheritance(context, raw);
		// Snapshot taken before the live stack goes to the commit; it feeds `setPlacedBy` and the
		// advancement trigger.
		ItemStack placedStack = stack.copy();
		boolean committed = NativeStationaryPlacement.commit(level, pos, old, state, player, stack,
			new NativeStationaryPlacement.Hooks<NativeTrapdoorEntity>() {
				@Override public boolean stage() {
					return NativeTrapdoorItem.this.stage(level, pos, state);
				}

				@Override public boolean restore() {
					return NativeTrapdoorItem.this.restore(level, pos, old);
				}

				@Override public NativeTrapdoorEntity owner() {
					return level.getBlockEntity(pos) instanceof NativeTrapdoorEntity tile ? tile : null;
				}

				@Override public void install(NativeTrapdoorEntity owner) {
					owner.installItemChoices(choices.settings());
					// Records the replaced state for fluid handling on the normal path.
					owner.capturePlacementFluids(old);
				}

				@Override public NativeTrapdoorEntity retainRecovery() {
					return recovery(level, pos, block, state, choices);
				}

				@Override public String label() {
					return "Trapdoor";
				}
			});
		if (!committed) return InteractionResult.FAIL;
		// Staging used only the known-shape flag, so the full neighbour and client update is sent
		// here, once the commit has succeeded.
		level.markAndNotifyBlock(pos, level.getChunkAt(pos), old, state, Block.UPDATE_ALL, Block.UPDATE_LIMIT);
		block.setPlacedBy(level, pos, state, player, placedStack);
		// The tile is looked up again, and inheritance is applied only if one is present.
		NativeTrapdoorEntity owner = NativeTrapdoorEntity.at(level, pos);
		if (owner != null) NativeTrapdoorFormation.inherit(owner, inherited);
		SoundType sound = state.getSoundType(level, pos, player);
		// Volume is averaged with 1 and pitch is scaled by 0.8, for example volume 1.0 and pitch
		// 1.0 give 1.0 and 0.8.
		level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1f) / 2f, sound.getPitch() * .8f);
		level.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
		if (player instanceof ServerPlayer server) CriteriaTriggers.PLACED_BLOCK.trigger(server, pos, placedStack);
		return InteractionResult.CONSUME;
	}
}
