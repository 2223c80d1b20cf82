/*
 * Keeps the state of one glass block: its glass settings, texture-join settings, two
 * contained-fluid slots, and a published snapshot of settings, geometry and visual that is handed
 * to the renderer as model data. Loading checks the saved tag first; any failure leaves the entity
 * inert with default settings, and the original tag is held in retained so that saving writes it
 * back unchanged. Item placement goes through a throwaway candidate entity: prepareItem builds a
 * Prepared snapshot, which is then either installed with installItem or kept with
 * retainPlacementRecovery. Changes call NativeGlassService.invalidate and NativeFluidWorld.queue
 * so the service and the fluid world rebuild their view.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.fluid.ContainedFluidHost;
import com.evmevel.neoforge.fluid.NativeFluidRenderSnapshot;
import com.evmevel.neoforge.fluid.NativeFluidSlots;
import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.fluids.FluidStack;

public final class NativeGlassEntity extends BlockEntity implements ContainedFluidHost, TextureJoinOwner {
    public static final String RECOVERY = "GlassRecoverySnapshot";
    public static final String PLACEMENT_RECOVERY = "GlassPlacementRecovery";
    public record Publication(NativeGlassSettings settings, NativeGlassGeometry.Snapshot geometry, NativeFlatGlassVisual visual) {}
    public static final ModelProperty<Publication> GLASS = new ModelProperty<>();
    private NativeGlassSettings settings;
    private TextureJoinSettings textureJoin = TextureJoinSettings.DEFAULT;
    @Override public TextureJoinSettings textureJoin() {
        // When the glass settings have join turned off, callers get the disabled form of the
        // stored join, while the stored value stays as it is.
        return settings != null && !settings.glass().join ? textureJoin.disabled() : textureJoin;
    }
    @Override public void setTextureJoin(TextureJoinSettings next) {
        // Compares with the effective value, so setting an already-disabled join to its disabled
        // form does nothing.
        if (textureJoin().equals(next)) return;
        textureJoin = Objects.requireNonNull(next);
        ProgrammableGlassSettings g = settings.glass();
        // The join flag inside the glass settings follows the new direction: a direction of 0
        // turns join off and any other value turns it on. All other settings fields are copied
        // across unchanged.
        settings = new NativeGlassSettings(new ProgrammableGlassSettings(g.shade, g.material, g.layout, g.stretch, g.tint,
                g.framed, g.size, next.direction != 0, g.panelFacing, g.legacySize),
                settings.frames(), settings.playback(), settings.vehicleDisplay(), settings.navigationChannels());
        NativeGlassService.invalidate(this); setChanged(); NativeFluidWorld.queue(this);
        // Flag 2 sends the change to clients without a neighbour update.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }
    /**
     * Copy of the last loaded tag with its loaded fields removed. saveAdditional merges it back in
     * first, so keys this class does not read still survive a save.
     */
    private CompoundTag retained = new CompoundTag();
    private NativeFluidSlots fluids = new NativeFluidSlots();
    /**
     * Volatile, so threads other than the one that publishes always see the latest reference to
     * publication and modelData.
     */
    private volatile Publication publication;
    private volatile ModelData modelData;
    private NativeFluidRenderSnapshot fluidRender = NativeFluidRenderSnapshot.EMPTY;
    /**
     * Goes up only when the boxes, facing or near distance change. modelRevision goes up on every
     * publish.
     */
    private long geometryRevision;
    private long modelRevision;
    /**
     * Set when a load fails or a placement is held for recovery. An inert entity is not available,
     * gives no light, and saves only its retained tag.
     */
    private boolean inert;
    private boolean unloading;
    private ItemStack forcedRemoval = ItemStack.EMPTY;
    NativeGlassService.Group group;

    public NativeGlassEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Defaults come from reading an empty tag, with a legacy size of 1, so settings is set
        // before the first publish.
        settings = NativeGlassSettings.read(new CompoundTag()).resolveLegacySize(1);
        // Forced, so publication is never null once the constructor returns.
        publishLocal(NativeGlassService.straight(this), true);
    }

    public NativeGlassSettings settings() { return settings; }
    public Publication publication() { return publication; }
    public NativeFlatGlassVisual visual() { return publication.visual; }
    public boolean inert() { return inert; }
    public boolean available() { return !inert && !unloading && !isRemoved(); }
    void resolveSize() {
        // Only settings still marked legacySize take their size from the block state's SIZE
        // property. The change is marked dirty only on a server.
        if (!settings.glass().legacySize) return;
        settings = settings.resolveLegacySize(getBlockState().getValue(NativeGlassBlock.SIZE));
        if (level instanceof ServerLevel) setChanged();
    }

    void publishLocal(Publication next, boolean force) {
        Publication before = publication;
        // Skips the publish when not forced and NativeGlassService.same finds the new snapshot
        // equal to the current one.
        if (!force && before != null && NativeGlassService.same(before, next)) return;
        if (before == null || !before.geometry.boxes().equals(next.geometry.boxes())
                || before.geometry.scalar().facing != next.geometry.scalar().facing
                || before.geometry.scalar().near != next.geometry.scalar().near) geometryRevision++;
        publication = next; modelRevision++;
        // Model data is rebuilt each time so that it holds the new publication together with the
        // current fluid render snapshot.
        modelData = ModelData.builder().with(GLASS, next).with(NativeFluidRenderSnapshot.DATA, fluidRender).build();
        // Before the fluid world has installed this entity, only the fields are updated and no
        // model refresh or client redraw is requested.
        if (level != null && NativeFluidWorld.installed(this)) {
            requestModelDataUpdate();
            if (level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    void settings(NativeGlassSettings next) {
        // The service is invalidated only when the settings actually differ. An equal value keeps
        // the existing instance.
        if (!settings.same(next)) { settings = next; NativeGlassService.invalidate(this); }
    }

    public boolean configure(NativeGlassSettings next, int stateSize) {
        // Refuses, returning false, unless the call is on the server's own thread, the entity is
        // available and installed, the settings pass NativeGlassService.valid, and stateSize is 0,
        // 1 or 2.
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || !available() || !NativeFluidWorld.installed(this)
                || !NativeGlassService.valid(next) || stateSize < 0 || stateSize > 2) return false;
        settings(next);
        // SIZE is written into the block state only at depth 0, and only when it differs from
        // stateSize.
        if (getBlockState().getValue(NativeGlassBlock.DEPTH) == 0
                && getBlockState().getValue(NativeGlassBlock.SIZE) != stateSize) {
            level.setBlock(worldPosition, getBlockState().setValue(NativeGlassBlock.SIZE, stateSize), 2);
        }
        refreshFluidGeometry();
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        NativeGlassService.changed(this);
        return true;
    }

    /**
     * Rejects a ContainedFluids entry that is not a compound, and Side0 or Side1 entries that are
     * not compounds. A missing entry passes and reads as an empty compound.
     */
    private static void fluidsSupported(CompoundTag tag) {
        if (tag.contains("ContainedFluids") && !tag.contains("ContainedFluids", Tag.TAG_COMPOUND))
            throw new IllegalArgumentException("Unsupported glass fluid envelope");
        CompoundTag data = tag.getCompound("ContainedFluids");
        for (String key : new String[] {"Side0", "Side1"})
            if (data.contains(key) && !data.contains(key, Tag.TAG_COMPOUND))
                throw new IllegalArgumentException("Unsupported glass fluid slot");
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // A pending recovery drop is cleared on every load. The untouched copy of the tag is what
        // gets kept if loading fails.
        forcedRemoval = ItemStack.EMPTY;
        CompoundTag original = tag.copy();
        try {
            NativePlatformComponents.requireSupported(original, registries); fluidsSupported(original);
            // Recovery snapshots and unknown schemas are kept as-is instead of being loaded.
            if ((tag.contains("NeoForgeData") && !tag.contains("NeoForgeData", Tag.TAG_COMPOUND))
                    || tag.contains(RECOVERY) || tag.contains(PLACEMENT_RECOVERY)
                    || (tag.contains("NativeGlassSchema")
                    && (!tag.contains("NativeGlassSchema", Tag.TAG_INT) || tag.getInt("NativeGlassSchema") != 1)))
                throw new IllegalArgumentException("Retained glass owner");
            textureJoin = TextureJoinSettings.read(new ModernHousingTags(tag));
            NativeGlassSettings next = NativeGlassSettings.read(tag);
            // An old tag that has no join direction and has join turned off gets
            // TextureJoinSettings(0, 0) in place of the value just read.
            if (!tag.contains("TextureJoinDirection") && !next.glass().join)
                textureJoin = new TextureJoinSettings(0, 0);
            // The superclass load runs inside the platform guard, and requireSuccessful is checked
            // before the guard closes.
            try (var platform = NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(tag.copy(), registries); platform.requireSuccessful();
            }
            // Only the fields already loaded are removed from retained. Everything else is written
            // back on the next save.
            fluids.read(tag, registries); retained = tag.copy();
            NativePlatformComponents.forgetLoadedFields(retained);
            if (!settings.same(next)) NativeGlassService.invalidate(this);
            settings = settings.same(next) ? settings : next;
            // Only a client honours the inert flag, which comes from getUpdateTag. On a server the
            // flag is always cleared by a successful load.
            inert = level != null && level.isClientSide() && tag.getBoolean("NativeGlassInert");
        } catch (RuntimeException failure) {
            NativeGlassService.invalidate(this); retained = original;
            settings = NativeGlassSettings.read(new CompoundTag()).resolveLegacySize(getBlockState().getValue(NativeGlassBlock.SIZE));
            fluids = new NativeFluidSlots(); fluidRender = NativeFluidRenderSnapshot.EMPTY; inert = true;
        }
        // Republishes when the settings, the inert state, or the ROTATED or DEPTH properties of
        // the block state no longer match the current publication.
        if (publication == null || !publication.settings.same(settings) || publication.visual.inert() != inert
                || publication.visual.pose().rotated != getBlockState().getValue(NativeGlassBlock.ROTATED)
                || publication.visual.pose().depth != getBlockState().getValue(NativeGlassBlock.DEPTH))
            publishLocal(NativeGlassService.straight(this), false);
        NativeFluidWorld.queue(this);
    }

    private void writeFluids(CompoundTag tag) {
        // Keeps unknown keys from the retained ContainedFluids and drops the retained Side0 and
        // Side1. For example, retained {Side0, Extra} leaves {Extra}, which is merged over
        // whatever fluids.write puts under ContainedFluids.
        CompoundTag extra = retained.getCompound("ContainedFluids").copy();
        extra.remove("Side0"); extra.remove("Side1"); fluids.write(tag);
        extra.merge(tag.getCompound("ContainedFluids")); tag.put("ContainedFluids", extra);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Retained data goes in first, so the fields written afterwards replace stale copies of
        // the same keys.
        tag.merge(retained.copy());
        // An inert entity writes only its retained tag, so a failed load saves back exactly what
        // was read.
        if (inert) { NativePlatformComponents.clearForInertSave(this); return; }
        // Writes schema 1, the only value loadAdditional accepts.
        super.saveAdditional(tag, registries); settings.write(tag); textureJoin.write(new ModernHousingTags(tag))
                ; writeFluids(tag); tag.putInt("NativeGlassSchema", 1);
    }

    /**
     * Block state and tag snapshot produced by prepareItem. The snapshot is copied when a Prepared
     * is built, and copied again by each use.
     */
    static final class Prepared {
        final BlockState state;
        final CompoundTag snapshot;
        Prepared(BlockState state, CompoundTag snapshot) { this.state = state; this.snapshot = snapshot.copy(); }
    }

    /**
     * Builds a detached candidate entity, saves its defaults, merges in the generic tag, and loads
     * the result through the normal load path. It then applies the placement policy to the size
     * and settings and returns the state and snapshot to install. An outer tag that holds a
     * recovery snapshot, or a load that leaves the candidate inert, throws.
     */
    static Prepared prepareItem(NativeGlassBlock block, BlockPos pos, BlockState state, CompoundTag generic,
                                CompoundTag outer, int facing, HolderLookup.Provider registries) {
        if (outer != null && (outer.contains(RECOVERY) || outer.contains(PLACEMENT_RECOVERY)))
            throw new IllegalArgumentException("Retained glass item owner");
        NativeGlassEntity candidate = new NativeGlassEntity(block.entityType(), pos, state);
        CompoundTag merged = candidate.saveWithoutMetadata(registries);
        if (generic != null) merged.merge(generic.copy());
        candidate.loadWithComponents(merged, registries);
        if (candidate.inert) throw new IllegalArgumentException("Unsupported glass item owner");
        NativeGlassPlacementPolicy.Result result = NativeGlassPlacementPolicy.place(
                candidate.settings, outer, state.getValue(NativeGlassBlock.SIZE),
                state.getValue(NativeGlassBlock.DEPTH), facing);
        BlockState target = state.setValue(NativeGlassBlock.SIZE, result.stateSize());
        candidate.settings = result.settings(); candidate.setBlockState(target);
        candidate.publishLocal(NativeGlassService.straight(candidate), true);
        return new Prepared(target, candidate.saveWithoutMetadata(registries));
    }

    void installItem(Prepared prepared) {
        // Clears the unloading and removed flags, and sets the target state before loading so the
        // publish check compares against the new ROTATED and DEPTH values. level must already be
        // set.
        unloading = false; clearRemoved(); setBlockState(prepared.state);
        loadWithComponents(prepared.snapshot.copy(), level.registryAccess());
        if (inert) throw new IllegalArgumentException("Failed glass platform installation");
    }

    void retainPlacementRecovery(Prepared prepared) {
        // The snapshot becomes the retained tag, and a second copy is nested under
        // PLACEMENT_RECOVERY. A later load of this data therefore hits the recovery check, throws,
        // and stays inert instead of being applied.
        unloading = false; clearRemoved(); retained = prepared.snapshot.copy();
        retained.put(PLACEMENT_RECOVERY, prepared.snapshot.copy());
        settings = NativeGlassSettings.read(new CompoundTag()).resolveLegacySize(getBlockState().getValue(NativeGlassBlock.SIZE));
        fluids = new NativeFluidSlots(); inert = true; publishLocal(NativeGlassService.straight(this), true);
    }

    void prepareRecoveryDrop(ItemStack stack) { forcedRemoval = stack.copy(); }
    /**
     * Hands the stored stack out once. A second call returns ItemStack.EMPTY.
     */
    ItemStack takeRecoveryDrop() { ItemStack stack = forcedRemoval; forcedRemoval = ItemStack.EMPTY; return stack; }

    /**
     * Fills empty fluid slots as the glass is placed. It first looks at the loaded neighbours
     * across the two placement faces, ignoring empty and gaseous fluids, and falls back to the
     * replaced block's own fluid only when no neighbour gave one. Slots that already hold fluid
     * are never overwritten.
     */
    public void capturePlacementFluids(BlockState previous) {
        if (!available() || !NativeFluidWorld.installed(this)) return;
        refreshFluidGeometry();
        FluidStack fallback = NativeFluidWorld.fromState(previous.getFluidState());
        FluidStack[] boundary = {FluidStack.EMPTY, FluidStack.EMPTY};
        for (Direction direction : fluidPlacementFaces()) {
            BlockPos next = worldPosition.relative(direction);
            if (!NativeFluidWorld.loaded(level, next)) continue;
            FluidStack fluid = NativeFluidWorld.fromState(level.getFluidState(next));
            if (fluid.isEmpty() || NativeFluidWorld.gaseous(fluid)) continue;
            // The side is found by probing a point just outside the face. For NORTH the point is
            // (0.5, 0.5, -0.01). If both faces land on the same side, the later face wins.
            int side = containedFluidSide(0.5D + direction.getStepX() * 0.51D,
                    0.5D + direction.getStepY() * 0.51D, 0.5D + direction.getStepZ() * 0.51D);
            boundary[side] = fluid;
        }
        boolean sides = !boundary[0].isEmpty() || !boundary[1].isEmpty();
        for (int side = 0; side < 2; side++) {
            FluidStack fluid = sides ? boundary[side] : fallback;
            if (!fluid.isEmpty() && !NativeFluidWorld.gaseous(fluid) && !fluids.occupied(side))
                fluids.set(side, fluid, level.registryAccess());
        }
    }
    @Override public boolean acceptsPlacementFluid(int side) { return side == 0 || side == 1; }
    /**
     * The client payload carries settings, join, fluids, the inert flag and the schema, but not
     * the retained tag.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag(); settings.write(tag);
        textureJoin.write(new ModernHousingTags(tag)); fluids.write(tag); tag.putBoolean("NativeGlassInert", inert);
        tag.putInt("NativeGlassSchema", 1); return tag;
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public ModelData getModelData() { return modelData; }
    public CompoundTag recoverySnapshot() { return retained.copy(); }

    @Override public BlockEntity fluidOwner() { return this; }
    @Override public NativeFluidSlots containedFluids() { return fluids; }
    /**
     * The fluid volume comes from the published geometry, so it changes only when a new
     * publication is made.
     */
    @Override public NativeFluidVolume fluidVolumeSnapshot() { return publication.geometry.fluids(); }
    @Override public long fluidGeometryRevision() { return geometryRevision; }
    @Override public long modelDataRevision() { return modelRevision; }
    @Override public int containedFluidSide(double x, double y, double z) {
        // Corner glass blocks take their sides from the corner block's projection. Every other
        // block uses the published geometry.
        return getBlockState().getBlock() instanceof NativeCornerGlassBlock corner
                ? corner.projection(getBlockState()).side(x, y, z)
                : publication.geometry.side(x, y, z);
    }
    @Override public int intrinsicContainedLight() { return inert ? 0 : settings.intrinsicFrameLight(); }
    @Override public boolean fluidActionsAllowed() { return available(); }
    @Override public Direction[] fluidPlacementFaces() {
        Direction facing = NativeGlassService.facing(this);
        return new Direction[] {facing, facing.getOpposite()};
    }
    @Override public NativeFluidRenderSnapshot fluidRenderSnapshot() { return fluidRender; }
    @Override public void publishFluidRenderSnapshot(NativeFluidRenderSnapshot next) {
        fluidRender = Objects.requireNonNull(next);
        // Replaces the model data but leaves modelRevision unchanged. Only publishLocal raises
        // that counter.
        modelData = ModelData.builder().with(GLASS, publication).with(NativeFluidRenderSnapshot.DATA, next).build();
    }
    @Override public void refreshFluidGeometry() { NativeGlassService.refresh(this); }
    @Override public void containedFluidsChanged() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
            NativeFluidWorld.queue(this);
        }
    }

    @Override public void onLoad() { super.onLoad(); unloading = false; NativeGlassService.invalidate(this); NativeFluidWorld.queue(this); }
    /**
     * settings is null only while the superclass constructor runs, so the service and fluid world
     * are not told about that first call.
     */
    @Override public void setBlockState(BlockState state) { super.setBlockState(state); if (settings != null) { NativeGlassService.invalidate(this); NativeFluidWorld.queue(this); } }
    /**
     * unloading is set before retiring, so available() is already false while the service and
     * fluid world let go of this entity.
     */
    @Override public void setRemoved() { unloading = true; NativeGlassService.retire(this); NativeFluidWorld.removed(this); super.setRemoved(); }
    @Override public void onChunkUnloaded() { unloading = true; NativeGlassService.retire(this); NativeFluidWorld.unloaded(this); super.onChunkUnloaded(); }
}
