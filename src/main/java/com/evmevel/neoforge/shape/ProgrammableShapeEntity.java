/*
 * Keeps the appearance and the contained-fluid state of a programmable slab or stair block. A
 * change enters through applyShape, or through apply from the dialog. It is checked and stored,
 * then publishShapeChange rebuilds the immutable Appearance snapshot, refreshes, and queues the
 * block with NativeFluidWorld. Fluid geometry is cached by refreshFluidGeometry against the block
 * state and a geometry key, and each rebuild bumps a revision counter. The appearance and fluid
 * render snapshots are volatile references, and getModelData hands them to rendering.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.ProgrammableBlockEntity;
import com.evmevel.neoforge.fluid.ContainedFluidHost;
import com.evmevel.neoforge.fluid.NativeFluidRenderSnapshot;
import com.evmevel.neoforge.fluid.NativeFluidSlots;
import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.persistence.StairState;
import com.evmevel.render.HousingTexturePolicy;
import com.evmevel.ui.ProgrammableBlockDialog;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public class ProgrammableShapeEntity extends ProgrammableBlockEntity implements ContainedFluidHost {
	public static final ModelProperty<Appearance> APPEARANCE = new ModelProperty<>();
	public record Appearance(ProgrammableBlockDialog.State housing, int sideTexture, StairState stairs) {
		public int textureForFace(int local) {
			// A per-face override wins only when faces are enabled and that face holds a
			// non-negative choice; otherwise the choice falls back to the main and side textures.
			if (housing.facesEnabled && housing.face(local) >= 0) return housing.face(local);
			return HousingTexturePolicy.baseChoice(local, housing.mainTexture, sideTexture, true);
		}

		public boolean valid() {
			if (housing == null || stairs == null) return false;
			// Layout must be 0, 1 or 2; a side texture of -1 means none and is accepted without a
			// catalog lookup.
			if (!StairState.valid(stairs.tread, stairs.roll) || housing.layout < 0 || housing.layout > 2
					|| !ModernFinishCatalog.validChoice(housing.mainTexture)
					|| sideTexture != -1 && !ModernFinishCatalog.validChoice(sideTexture)) return false;
			// Each of the six faces must be -1 (no override) or a valid catalog choice.
			for (int i = 0; i < 6; i++) if (housing.face(i) != -1 && !ModernFinishCatalog.validChoice(housing.face(i))) return false;
			return true;
		}
	}

	private final NativeFluidSlots fluids = new NativeFluidSlots();
	/**
	 * Starts as the initial volume; its solids are also the fallback box list for blocks that are
	 * neither slab nor stairs.
	 */
	private static final NativeFluidVolume EMPTY_VOLUME =
			NativeFluidVolume.build(List.of(new AABB(0, 0, 0, 1, 1, 1)), NativeFluidVolume.SINGLE_SIDE);
	/**
	 * These fields are volatile, so a snapshot reference replaced on one thread is seen as a whole
	 * by readers on other threads.
	 */
	private volatile NativeFluidVolume volume = EMPTY_VOLUME;
	private volatile NativeFluidRenderSnapshot fluidRender = NativeFluidRenderSnapshot.EMPTY;
	/**
	 * volumeState and volumeSettings together form the cache key of the current volume.
	 */
	private BlockState volumeState;
	private long volumeSettings;
	/**
	 * Incremented on every volume rebuild, so holders of an older volume can tell that it is
	 * stale.
	 */
	private long geometryRevision;
	private final boolean stair;
	private StairState stairState = new StairState(8, 0);
	private volatile Appearance appearance;

	public ProgrammableShapeEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean stair) {
		this(type, pos, state, stair, defaults());
	}

	protected ProgrammableShapeEntity(
			BlockEntityType<?> type,
			BlockPos pos,
			BlockState state,
			boolean stair,
			ProgrammableBlockDialog.State initial) {
		super(type, pos, state, initial);
		this.stair = stair;
		// Field initializers run only after super returns, so the appearance is built here, once
		// settings() and stairState exist.
		appearance = new Appearance(settings(), sideTexture(), stairState);
	}

	public final boolean isStair() {
		return stair;
	}

	public final StairState stairState() {
		return stairState;
	}

	@Override
	public final NativeFluidSlots containedFluids() {
		return fluids;
	}

	public final Appearance appearance() {
		return appearance;
	}

	private void publishAppearance() {
		appearance = new Appearance(settings(), sideTexture(), stairState);
		appearancePublished();
	}

	/**
	 * Hook for subclasses, called after every new Appearance is stored; it does nothing here.
	 */
	protected void appearancePublished() {}

	/** Publishes a geometry-and-texture change that can affect both render and native fluid state. */
	protected final void publishShapeChange() {
		publishAppearance();
		refresh();
		NativeFluidWorld.queue(this);
	}

	/** Applies a complete shape result on the server thread; an invalid one leaves the stored state intact. */
	public boolean applyShape(Appearance next) {
		// A null level passes the thread check, so a block entity that has not been placed can be
		// configured directly. Inside a level, only calls on the server's own thread are accepted.
		if (next == null || !next.valid() || level != null
				&& (level.isClientSide || level.getServer() == null || !level.getServer().isSameThread())) return false;
		// The side is normalized to its stored form first, so the change test compares like with
		// like; any negative value becomes -1.
		int side = next.sideTexture < 0 ? -1 : ModernFinishCatalog.storedChoice(next.sideTexture);
		// This is computed before any field is written, so it reflects the old state.
		boolean changed = sideTexture() != side || stairState.tread != next.stairs.tread || stairState.roll != next.stairs.roll;
		setSideTexture(side);
		if (stairState.tread != next.stairs.tread || stairState.roll != next.stairs.roll) stairState = next.stairs;
		// updateSettings reports whether the housing differed, and that result joins the change
		// test.
		boolean housingChanged = updateSettings(next.housing);
		// An identical reapply returns true but skips publishing, so it causes no re-render and no
		// fluid requeue.
		if (changed || housingChanged) publishShapeChange();
		return true;
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		// Stairs and fluids are read before super.loadAdditional, so any appearance published
		// during the superclass load (via housingLoaded) sees the loaded stair state.
		stairState = StairState.read(new ModernHousingTags(tag));
		fluids.read(tag, registries);
		super.loadAdditional(tag, registries);
		NativeFluidWorld.queue(this);
	}

	@Override
	public void apply(ProgrammableBlockDialog.State value) {
		// Dialog edits keep the current side texture and stairs, and pass through the same
		// validation and thread checks as applyShape.
		applyShape(new Appearance(value, sideTexture(), stairState));
	}

	@Override
	protected void housingLoaded() {
		publishAppearance();
	}

	@Override
	public ModelData getModelData() {
		return super.getModelData().derive()
				.with(APPEARANCE, appearance)
				.with(NativeFluidRenderSnapshot.DATA, fluidRender)
				.build();
	}

	// ContainedFluidHost implementation.
	@Override public BlockEntity fluidOwner() { return this; }
	@Override public NativeFluidVolume fluidVolumeSnapshot() { return volume; }
	@Override public NativeFluidRenderSnapshot fluidRenderSnapshot() { return fluidRender; }
	@Override public void publishFluidRenderSnapshot(NativeFluidRenderSnapshot snapshot) {
		fluidRender = Objects.requireNonNull(snapshot);
	}
	@Override public long fluidGeometryRevision() { return geometryRevision; }
	/**
	 * Every point reports side 0.
	 */
	@Override public int containedFluidSide(double x, double y, double z) { return 0; }
	@Override public void containedFluidsChanged() { refresh(); }

	/**
	 * Subclasses can override the key; any change to it forces refreshFluidGeometry to rebuild.
	 */
	protected long fluidGeometryKey() { return stairState.packed(); }

	protected List<AABB> fluidSolidBoxes(BlockState state, long key) {
		if (state.getBlock() instanceof NativeProgrammableSlab) return NativeProgrammableSlab.solidBoxes(state);
		// For stairs, the packed stair state is narrowed to int and passed to the box builder.
		if (state.getBlock() instanceof NativeProgrammableStairs) return NativeProgrammableStairs.solidBoxes(state, (int) key);
		return EMPTY_VOLUME.solids();
	}

	protected NativeFluidVolume.Side fluidSidePartition() { return NativeFluidVolume.SINGLE_SIDE; }

	@Override
	public void refreshFluidGeometry() {
		BlockState state = getBlockState();
		long key = fluidGeometryKey();
		// Block states are shared instances in Minecraft, so a reference comparison detects a
		// state change; an unchanged state and key keep the cached volume and revision.
		if (volumeState == state && volumeSettings == key) return;
		volume = NativeFluidVolume.build(fluidSolidBoxes(state, key), fluidSidePartition());
		volumeState = state;
		volumeSettings = key;
		geometryRevision++;
	}

	@Override public void onLoad() { super.onLoad(); NativeFluidWorld.queue(this); }
	/**
	 * The host is deregistered from the fluid world before the superclass marks it removed.
	 */
	@Override public void setRemoved() { NativeFluidWorld.removed(this); super.setRemoved(); }
	@Override public void onChunkUnloaded() { NativeFluidWorld.unloaded(this); super.onChunkUnloaded(); }

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		// Stair and fluid data go into the same tag after the superclass data, matching what
		// loadAdditional reads.
		StairState.write(new ModernHousingTags(tag), stairState.tread, stairState.roll);
		fluids.write(tag);
	}
}
