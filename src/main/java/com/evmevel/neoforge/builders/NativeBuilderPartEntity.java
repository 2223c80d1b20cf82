/*
 * Block entity for a builder frame part. It stores its controller as an offset, and may also store
 * the controller's UUID key and a legacy frame flag. owner(BlockPos) links the part, and root()
 * checks the controller again on every call, returning null unless this part is live, the
 * controller is loaded, formed and keyed the same, and the part lies inside its layout. Loading
 * checks the tag layout, and any exception leaves the part inert while keeping the whole tag in
 * retained. Saving merges retained back in, so keys this class does not handle are carried through
 * a save.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Frame part that refers to its controller by a local offset. */
public final class NativeBuilderPartEntity extends BlockEntity {
	private BlockPos offset = BlockPos.ZERO;
	private UUID key;
	/**
	 * Null for modern parts; for legacy parts it is the frame flag their saved cell must match.
	 */
	private Boolean legacyMatter;
	/**
	 * Kept as read rather than recomputed, so a legacy packing is written back in the same format.
	 */
	private long savedOffset;
	private boolean inert = true;
	/**
	 * Tag entries carried between load and save: the whole original tag when loading failed, and
	 * otherwise the keys left after this class's own keys are stripped.
	 */
	private CompoundTag retained = new CompoundTag();

	public NativeBuilderPartEntity(BlockPos position, BlockState state) {
		super(NativeBuilderBindings.PART_ENTITY, position, state);
	}
	public boolean inert() { return inert; }
	public BlockPos owner() { return worldPosition.offset(offset); }

	public void owner(BlockPos position) {
		offset = position.subtract(worldPosition);
		savedOffset = offset.asLong();
		legacyMatter = null;
		// Offsets are limited to 16 blocks on each axis and must not be zero, the same bounds
		// readOffset enforces.
		if (Math.abs(offset.getX()) > 16 || Math.abs(offset.getY()) > 16 || Math.abs(offset.getZ()) > 16
			|| offset.equals(BlockPos.ZERO)) {
			throw new IllegalArgumentException("Builder part offset");
		}
		// The key is refreshed only when the controller is loaded; otherwise it keeps its previous
		// value.
		if (level != null && NativeBuilderFormation.loaded(level, position)
			&& level.getBlockEntity(position) instanceof NativeBuilderEntity owner) key = owner.key();
		inert = false;
		setChanged();
	}

	public NativeBuilderEntity root() {
		if (inert || isRemoved() || level == null || !NativeBuilderFormation.loaded(level, worldPosition)
			|| level.getBlockEntity(worldPosition) != this
			|| !NativeBuilderFormation.loaded(level, owner())
			|| !(level.getBlockEntity(owner()) instanceof NativeBuilderEntity root)
			|| root.inert() || !root.formed() || key != null && !key.equals(root.key())
			|| worldPosition.equals(owner())) return null;
		CoreLayout shape = root.layout();
		BlockPos local = worldPosition.subtract(root.getBlockPos());
		if (!NativeBuilderFormation.contains(shape, local)) return null;
		// A legacy part resolves only under a design with legacy support and only when its cell's
		// frame flag equals the saved flag.
		return legacyMatter != null && (!NativeLegacyBuilderData.supports(root.design())
			|| NativeBuilderFormation.frameAt(shape, local) != legacyMatter) ? null : root;
	}
	// The controller's Maxwell inlet for this part, or null when the part is not linked.
	IFluidHandler maxwellInlet(Direction side) { NativeBuilderEntity root = root(); return root == null ? null : root.maxwellInlet(this, side); }

	@Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		// Retained keys are merged first, so keys written afterwards overwrite any with the same
		// name.
		tag.merge(retained.copy());
		// An inert part clears platform components and saves only what was retained.
		if (inert) {
			NativePlatformComponents.clearForInertSave(this);
			return;
		}
		super.saveAdditional(tag, registries);
		// savedOffset is written rather than offset, so the packing matches what was read.
		tag.putLong("ConstructorOwner", savedOffset);
		if (legacyMatter != null) tag.putBoolean("ConstructorMatter", legacyMatter);
		if (key != null) tag.putUUID("BuilderOwner", key);
	}
	@Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		CompoundTag original = tag.copy();
		try {
			NativePlatformComponents.requireSupported(original, registries);
			if (tag.contains("ForgeCaps") && (!tag.contains("ForgeCaps", Tag.TAG_COMPOUND)
				|| !tag.getCompound("ForgeCaps").isEmpty())) {
				throw new IllegalArgumentException("Unsupported legacy part capabilities");
			}
			// Validation runs before any field changes, so a rejected tag leaves no partial state.
			NativeConstructorFrame.validatePart(tag, true);
			BlockPos restored = readOffset(tag);
			try (NativePlatformComponents.LoadScope guard = NativePlatformComponents.guardLoad(this)) {
				super.loadAdditional(original, registries);
				guard.requireSuccessful();
			}
			offset = restored;
			savedOffset = tag.getLong("ConstructorOwner");
			legacyMatter = tag.contains("ConstructorMatter") ? tag.getBoolean("ConstructorMatter") : null;
			key = tag.hasUUID("BuilderOwner") ? tag.getUUID("BuilderOwner") : null;
			retained = original;
			// Identity and reference keys are stripped because save writes them again.
			for (String name : List.of("id", "x", "y", "z", "ConstructorOwner", "BuilderOwner",
				"ConstructorMatter", "ForgeCaps")) retained.remove(name);
			NativePlatformComponents.forgetLoadedFields(retained);
			inert = false;
		} catch (RuntimeException invalid) {
			offset = BlockPos.ZERO;
			savedOffset = 0;
			legacyMatter = null;
			key = null;
			inert = true;
			retained = original;
		}
	}
	static BlockPos readOffset(CompoundTag tag) {
		// ConstructorOwner must be a long, and BuilderOwner, when present, must be a UUID.
		if (!tag.contains("ConstructorOwner", Tag.TAG_LONG)
			|| (tag.contains("BuilderOwner") && !tag.hasUUID("BuilderOwner"))) {
			throw new IllegalArgumentException("Builder part reference schema");
		}
		long packed = tag.getLong("ConstructorOwner");
		BlockPos position = BlockPos.of(packed);
		if (tag.contains("ConstructorMatter")) {
			// Legacy tags must hold a byte of 0 or 1 and must not also carry BuilderOwner.
			if (tag.contains("BuilderOwner") || !tag.contains("ConstructorMatter", Tag.TAG_BYTE)
				|| tag.getByte("ConstructorMatter") < 0 || tag.getByte("ConstructorMatter") > 1) {
				throw new IllegalArgumentException("Legacy builder part reference schema");
			}
			// Legacy parts pack the offset as signed X (top 26 bits), Y (12 bits), Z (low 26 bits).
			position = new BlockPos((int) (packed >> 38), (int) (packed << 26 >> 52), (int) (packed << 38 >> 38));
		}
		if (position.equals(BlockPos.ZERO) || Math.abs(position.getX()) > 16
			|| Math.abs(position.getY()) > 16 || Math.abs(position.getZ()) > 16) {
			throw new IllegalArgumentException("Builder part reference bounds");
		}
		return position;
	}
	@Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		// An inert part sends an empty tag, so clients see no owner reference.
		if (!inert) {
			tag.putLong("ConstructorOwner", savedOffset);
			if (legacyMatter != null) tag.putBoolean("ConstructorMatter", legacyMatter);
			if (key != null) tag.putUUID("BuilderOwner", key);
		}
		return tag;
	}
	@Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
