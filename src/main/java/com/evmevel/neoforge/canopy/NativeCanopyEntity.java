/*
 * Block entity for one canopy block. It holds the canopy's settings, its links (anchor, pair,
 * footprint and motion state), a retained NBT snapshot, and a published draw/collision snapshot.
 * Loading checks the tag first; if any check throws, the entity falls back to fresh defaults, goes
 * inert and keeps the original tag so later saves write it back. Each mutator replaces settings or
 * links, sets pending and publishes an unresolved snapshot. A later prepared() call installs the
 * resolved Publication. The server increments motionRevision in notifyChanged, and clients ignore
 * update tags whose revision is not newer.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.redstone.ChannelList;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/** Native canopy persistence, state, links and channel membership. */
public final class NativeCanopyEntity extends BlockEntity implements NativeChannelMember {
    /** Terrain-shape model-data property for the regular glass canopy. */
    public static final ModelProperty<NativeCanopyRenderSnapshot> TERRAIN = new ModelProperty<>();
    /**
     * Read from render code through getModelData and replaced whole by publishUnresolved and
     * prepared. It stays EMPTY unless the kind is regular_canopy_glass and the publication draws.
     */
    private volatile ModelData modelData = ModelData.EMPTY;
    public static final String MOTION_REVISION = "NativeCanopyMotionRevision";
    /**
     * Any tag that contains this key is rejected by loadAdditional, so a reloaded recovery
     * snapshot keeps the entity inert.
     */
    public static final String RECOVERY = "CanopyRecoverySnapshot";
    /**
     * When true in a loaded tag, initialized becomes false and the load is rejected. Inert saves
     * of an uninitialized entity write it back.
     */
    public static final String UNINITIALIZED = "CanopyUninitialized";
    public static final String PLACEMENT_ITEM = "CanopyPlacementItem";

    /**
     * Swapped as one object through a volatile field, so readers never see draw, collision and
     * motion values from different updates. Unresolved publications carry null geometry and
     * resolved=false.
     */
    public record Publication(NativeCanopyRenderSnapshot visual, NativeCanopyGeometry.Snapshot geometry,
            float progress, boolean targetOpen, boolean waiting, boolean draws, boolean resolved, boolean inert) {}

    final NativeCanopyControl.State control = new NativeCanopyControl.State();
    boolean channelPowered;
    boolean suppressHarvest;
    private final String kind;
    private NativeCanopySettings settings = NativeCanopySettings.fresh();
    private NativeCanopyLinks links;
    /**
     * The last loaded or recovery tag. Saves merge it first, so unknown keys survive; while inert
     * it is the whole saved content.
     */
    private CompoundTag retained = new CompoundTag();
    private volatile Publication publication;
    private volatile long motionRevision;
    /**
     * False until a long revision is loaded or bumped. Until then staleUpdate accepts every
     * update.
     */
    private boolean revisionKnown;
    /**
     * Starts true. Only a successful server-side load, helperOf or configurationRole clear it.
     */
    private boolean inert = true;
    private boolean initialized;
    private boolean unloading;
    private boolean removing;
    /**
     * True while publication is out of date and waits for prepared().
     */
    private boolean pending = true;
    /**
     * Makes the first prepared() after a load send a change notification.
     */
    private boolean announceLoad = true;
    private boolean topologyPending = true;
    /**
     * contacts is a 4-bit mask, and roofContacts is kept as a subset of it.
     */
    private int contacts, roofContacts;

    public NativeCanopyEntity(BlockEntityType<?> type, BlockPos position, BlockState state, String subtypeId) {
        super(type, position, state);
        kind = subtypeId;
        NativeCanopyModels.builtin().dimensions(kind);
        links = NativeCanopyLinks.read(new CompoundTag(), position);
        // Publishing here means publication is never null, even before any load.
        publishUnresolved();
    }

    @Override
    public ModelData getModelData() { return modelData; }

    /** Native schema identity. */
    public String kind() { return kind; }
    /** Current native settings. */
    public NativeCanopySettings settings() { return settings; }
    /** Current native linkage. */
    public NativeCanopyLinks links() { return links; }
    /** Latest lock-free draw and collision publication. */
    public Publication publication() { return publication; }
    /** Whether this entity is held inert. */
    public boolean inert() { return inert; }
    /** Whether this entity is live, loaded and not being removed. */
    public boolean available() { return !inert && !unloading && !removing && !isRemoved(); }
    /** Copy of the retained snapshot. */
    public CompoundTag recoverySnapshot() { return retained.copy(); }

    /** Placement facing used for drawing and footprint derivation. */
    public Direction facing() {
        // Falls back to NORTH for states that lack a horizontal facing.
        return getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
    }
    /**
     * Model width times the joined width when paired. For example, width 3 with joinedWidth 2
     * gives 6.
     */
    private int localWidth() {
        return NativeCanopyModels.builtin().dimensions(kind).width()
                * (links.pair() == null ? 1 : links.joinedWidth());
    }
    /** Effective width; secondary entities mirror their resolved owner. */
    public int width() {
        // Outside a level no owner can be resolved, so the local width is used.
        if (level != null) {
            NativeCanopyEntity owner = NativeCanopyLifecycle.owner(this);
            if (owner != this) return owner.localWidth();
        }
        return localWidth();
    }
    /**
     * Only a block that is its own anchor and its own pair (or has none) draws, and never while it
     * is being removed.
     */
    private boolean localDraws() {
        return !removing && (links.anchor() == null || links.anchor().equals(worldPosition))
                && (links.pair() == null || links.pair().equals(worldPosition));
    }
    private void publishUnresolved() {
        int width = localWidth();
        // Visual width is capped at 9, the same limit that loadAdditional enforces.
        NativeCanopyRenderSnapshot visual = new NativeCanopyRenderSnapshot(kind, facing().get3DDataValue(),
                Math.min(9, width), contacts, roofContacts,
                links.centered(), settings);
        publication = new Publication(visual, null, links.progress(), links.open(), links.waiting(),
                localDraws(), false, inert);
        modelData = kind.equals("regular_canopy_glass") && publication.draws()
                ? ModelData.builder().with(TERRAIN, visual).build() : ModelData.EMPTY;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Transient control and power state is cleared before parsing, so state from before the
        // load does not carry over.
        control.reset();
        channelPowered = false;
        suppressHarvest = false;
        // Untouched copy, kept as retained whether the load succeeds or fails.
        CompoundTag original = tag.copy();
        initialized = !tag.getBoolean(UNINITIALIZED);
        try {
            NativePlatformComponents.requireSupported(original, registries);
            // A revision stored under any non-long type is rejected rather than read as 0.
            if (tag.contains(MOTION_REVISION)
                    && !tag.contains(MOTION_REVISION, Tag.TAG_LONG)) {
                throw new IllegalArgumentException("Unsupported canopy motion revision");
            }
            // Rejects uninitialized tags, a non-compound NeoForgeData, any recovery snapshot, and
            // a schema that is present but not the int 1.
            if (!initialized || tag.contains("NeoForgeData") && !tag.contains("NeoForgeData", Tag.TAG_COMPOUND)
                    || tag.contains(RECOVERY)
                    || tag.contains("NativeCanopySchema") && (!tag.contains("NativeCanopySchema", Tag.TAG_INT)
                        || tag.getInt("NativeCanopySchema") != 1)) {
                throw new IllegalArgumentException("Unsupported canopy owner");
            }
            // Parsed into locals so a later throw leaves the current fields untouched.
            NativeCanopySettings nextSettings = NativeCanopySettings.read(tag);
            NativeCanopyLinks nextLinks = NativeCanopyLinks.read(tag, worldPosition);
            // For example, model width 3 with joinedWidth 4 gives 12, which is over 9 and
            // rejected.
            if (NativeCanopyModels.builtin().dimensions(kind).width()
                    * (nextLinks.pair() == null ? 1 : nextLinks.joinedWidth())
                    > 9) {
                throw new IllegalArgumentException("Unsupported canopy group width");
            }
            try (NativePlatformComponents.LoadScope platform = NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(tag.copy(), registries);
                // Throws into the catch below when platform component loading did not succeed.
                platform.requireSuccessful();
            }
            motionRevision = tag.getLong(MOTION_REVISION);
            revisionKnown = tag.contains(MOTION_REVISION, Tag.TAG_LONG);
            settings = nextSettings;
            links = nextLinks;
            retained = original;
            NativePlatformComponents.forgetLoadedFields(retained);
            // On the server a successful load is always live. A client copies the server's inert
            // flag from the update tag.
            inert = level != null && level.isClientSide && tag.getBoolean("NativeCanopyInert");
        } catch (RuntimeException failure) {
            retained = original;
            settings = NativeCanopySettings.fresh();
            links = NativeCanopyLinks.read(new CompoundTag(), worldPosition);
            inert = true;
        }
        // Read even after a failed load. For example, CanopyMask 0b10110 gives 0b0110, and
        // CanopyRoofMask 0b0011 is then cut to 0b0010. With no roof mask, the roof equals
        // contacts.
        contacts = tag.contains("CanopyMask", Tag.TAG_INT)
                ? tag.getInt("CanopyMask") & 0b1111 : 0;
        roofContacts = tag.contains("CanopyRoofMask", Tag.TAG_INT)
                ? tag.getInt("CanopyRoofMask") & contacts : contacts;
        topologyPending = true;
        pending = true;
        publishUnresolved();
    }

    /**
     * The link keys are removed first because saves merge retained beforehand. A key that
     * links.write omits would otherwise keep its stale retained value.
     */
    private void writeOwn(CompoundTag tag) {
        for (String key : new String[]
                {"Anchor", "AnchorOffset", "Pair", "PairOffset", "CanopyFootprint"}) tag.remove(key);
        settings.write(tag);
        links.write(tag, worldPosition, publication.visual().mask(), publication.visual().roof(), width());
        tag.putInt("NativeCanopySchema", 1);
        tag.putLong(MOTION_REVISION, motionRevision);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.merge(retained.copy());
        // Inert saves write only the retained content. Skipping the superclass save and writeOwn
        // stops the fallback defaults from overwriting the kept tag.
        if (inert) {
            if (!initialized) tag.putBoolean(UNINITIALIZED, true);
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        writeOwn(tag);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        writeOwn(tag);
        tag.putBoolean("NativeCanopyInert", inert);
        tag.putBoolean(UNINITIALIZED, !initialized);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Comparing by subtraction keeps ordering correct across long overflow. For example, with a
     * known revision 5, an incoming 5 is stale and 6 is accepted. Once a revision is known, a tag
     * without one counts as stale.
     */
    private boolean staleUpdate(CompoundTag tag) {
        if (!revisionKnown) return false;
        if (!tag.contains(MOTION_REVISION)) return true;
        return tag.contains(MOTION_REVISION, Tag.TAG_LONG)
                && tag.getLong(MOTION_REVISION) - motionRevision <= 0;
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        // Empty packet tags are ignored instead of being loaded as a reset.
        if (!tag.isEmpty() && !staleUpdate(tag)) loadWithComponents(tag, registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        if (!staleUpdate(tag)) loadWithComponents(tag, registries);
    }
    /**
     * Redstone channel registration is queued only on the server. Topology is queued on both
     * sides.
     */
    @Override public void onLoad() { super.onLoad(); NativeCanopyTargets.add(this);
        NativeCanopyTopology.queue(level, worldPosition);
        announceLoad = true;
        unloading = false; pending = true;
        if (level != null && !level.isClientSide) NativeRedstoneChannels.queueRegistration(this);
    }
    /**
     * Teardown runs before super.setRemoved(). The client-removal hook runs here but not on chunk
     * unload.
     */
    @Override public void setRemoved() { NativeCanopyTopology.queue(level, worldPosition);
        NativeCanopyNotifications.changed(this); NativeCanopyLifecycle.clientRemoving(this);
        NativeCanopyTargets.remove(this); NativeCanopySweeps.retire(this);
        NativeCanopyCloseService.retire(this); unloading = true; pending = false;
        NativeRedstoneChannels.unregister(this); super.setRemoved(); }
    @Override public void onChunkUnloaded() { NativeCanopyTopology.queue(level, worldPosition);
        NativeCanopyTargets.remove(this); NativeCanopySweeps.retire(this);
        NativeCanopyCloseService.retire(this); NativeCanopyNotifications.changed(this);
        unloading = true; pending = false;
        NativeRedstoneChannels.unregister(this); super.onChunkUnloaded(); }
    @Override public void setBlockState(BlockState state) { super.setBlockState(state);
        // The null check skips republishing while links is still unset.
        if (links != null) { topologyPending = true; NativeCanopyTopology.queue(level, worldPosition); pending = true; publishUnresolved(); } }

    @Override public BlockEntity channelBlockEntity() { return this; }
    @Override public ChannelList getRedstoneChannels() {
        // Channels are exposed only while the block is available, drawing, opening and has
        // redstone enabled; otherwise the list is empty.
        return available() && publication.draws() && NativeCanopyControl.opening(this)
                && settings.data().redstone ? settings.data().channels : ChannelList.EMPTY;
    }
    @Override public boolean isChannelMemberActive() { return available() && NativeCanopyLifecycle.installed(this); }
    @Override public int localSignalLevel(int channel) { return NativeCanopyControl.localPower(this); }
    /**
     * Any positive channel level counts as powered.
     */
    @Override public void setChannelLevel(int value) { channelPowered = value > 0; NativeCanopyControl.refreshPower(this); }
    @Override public void beforeChannelRegistration() { NativeCanopyControl.refreshPower(this); }
    void markRemoving() { removing(true); }
    boolean removing() { return removing; }
    /**
     * Saves the current full state before switching to inert. The retained tag then carries
     * UNINITIALIZED, so later saves reproduce it and reloads reject it.
     */
    void uninitializedRemnant() {
        CompoundTag original = saveWithoutMetadata(level.registryAccess());
        initialized = false;
        inert = true;
        retained = original;
        retained.putBoolean(UNINITIALIZED, true);
        links = NativeCanopyLinks.read(new CompoundTag(), worldPosition);
        publishUnresolved();
        setChanged();
    }
    void removing(boolean value) { removing = value; publishUnresolved(); }

    /** Apply the prepared placement state and snapshot, then the item's settings. */
    void installItem(NativeCanopyPlacement.Prepared prepared) {
        // Removal flags are cleared before loading, so the entity counts as available again.
        unloading = false;
        removing = false;
        clearRemoved();
        setBlockState(prepared.state());
        loadWithComponents(prepared.initialSnapshot(), level.registryAccess());
        // A rejected initial snapshot leaves the entity inert, and this turns that into a failed
        // placement.
        if (inert) throw new IllegalArgumentException("Failed canopy platform installation");
        placementChoices(prepared.settings());
    }
    /** Keep the placement snapshot and item so a failed placement can be recovered. */
    void retainPlacementRecovery(NativeCanopyPlacement.Prepared prepared, CompoundTag item) {
        initialized = true;
        unloading = false;
        removing = false;
        clearRemoved();
        // Storing RECOVERY makes any reload of this tag fail, so the entity stays inert until
        // recovery. The item copy feeds placementRecoveryItem.
        retained = prepared.snapshot();
        retained.put(RECOVERY, prepared.snapshot());
        retained.put(PLACEMENT_ITEM, item.copy());
        settings = NativeCanopySettings.fresh();
        links = NativeCanopyLinks.read(new CompoundTag(), worldPosition);
        inert = true;
        pending = true;
        publishUnresolved();
    }
    /** Apply item choices and derive the footprint from them. */
    void placementChoices(NativeCanopySettings next) {
        settings = next;
        // Supported kinds and space visors are centered, but only supported kinds are hollow.
        boolean centered = CanopySettingsData.supports(kind) || kind.startsWith("space_visor_");
        boolean hollow = CanopySettingsData.supports(kind);
        NativeCanopyLinks baseline = links;
        NativeCanopyLinks fresh = new NativeCanopyLinks(baseline.anchor(), baseline.pair(),
                baseline.joinedWidth(), centered, hollow, baseline.footprint(), baseline.released(),
                baseline.waiting(), baseline.open(), baseline.progress(), baseline.powerKnown(),
                baseline.lastPower(), baseline.lastPolarity());
        // Any footprint already in baseline is reused as is; otherwise cells are derived from the
        // new settings.
        List<BlockPos> cells = NativeCanopyFootprint.cells(kind, worldPosition, facing(), settings, fresh);
        // The entity becomes its own anchor when its position is inside the footprint. Released
        // indices are cleared because they referred to the old cell list.
        links = new NativeCanopyLinks(cells.contains(worldPosition) ? worldPosition : fresh.anchor(),
                fresh.pair(), fresh.joinedWidth(), centered, hollow, cells, Set.of(),
                fresh.waiting(), fresh.open(), fresh.progress(), fresh.powerKnown(),
                fresh.lastPower(), fresh.lastPolarity());
        pending = true;
        publishUnresolved();
    }
    /** Turn this entity into a helper anchored at the parent. */
    void helperOf(NativeCanopyEntity parent) {
        topologyPending = true;
        initialized = true;
        inert = false;
        // The settings object is shared with the parent rather than copied.
        settings = parent.settings;
        NativeCanopyLinks baseline = parent.links;
        // Anchored at the parent with width 1, no pair and no footprint, and motion state reset to
        // closed at progress 0.
        links = new NativeCanopyLinks(parent.getBlockPos(), null, 1, baseline.centered(),
                baseline.hollow(), null, Set.of(), false, false, 0.0F, false, false, false);
        pending = true;
        publishUnresolved();
    }
    /** Stage new settings without committing a revision. */
    void stageSettings(NativeCanopySettings next) {
        topologyPending = true;
        settings = next;
        pending = true;
        publishUnresolved();
    }

    /** Adopt the owner's anchor and centering. */
    void configurationRole(NativeCanopyEntity owner) {
        initialized = true;
        inert = false;
        links = new NativeCanopyLinks(owner.getBlockPos(), links.pair(), links.joinedWidth(),
                owner.links().centered(), links.hollow(), links.footprint(), links.released(),
                links.waiting(), links.open(), links.progress(), links.powerKnown(),
                links.lastPower(), links.lastPolarity());
        pending = true;
        publishUnresolved();
    }
    /** Replace the footprint with the given cells. */
    void configurationFootprint(List<BlockPos> cells) {
        links = new NativeCanopyLinks(links.anchor(), links.pair(), links.joinedWidth(), links.centered(),
                links.hollow(), List.copyOf(cells), Set.of(), links.waiting(), links.open(),
                links.progress(), links.powerKnown(), links.lastPower(), links.lastPolarity());
        pending = true;
        publishUnresolved();
    }
    /** Apply configured settings and mark the canopy hollow. */
    void configurationSettings(NativeCanopySettings next) {
        topologyPending = true;
        settings = next;
        links = new NativeCanopyLinks(links.anchor(), links.pair(), links.joinedWidth(),
                links.centered(), true, links.footprint(), links.released(), links.waiting(),
                links.open(), links.progress(), links.powerKnown(), links.lastPower(),
                links.lastPolarity());
        pending = true;
        publishUnresolved();
    }
    /** Keep the given snapshot for recovery and hold this entity inert. */
    void retainConfigurationRecovery(CompoundTag snapshot) {
        retained = snapshot.copy();
        // A RECOVERY already in the snapshot is kept, so the earliest recovery state wins.
        if (!retained.contains(RECOVERY)) retained.put(RECOVERY, snapshot.copy());
        initialized = true;
        links = NativeCanopyLinks.read(new CompoundTag(), worldPosition);
        inert = true;
        pending = true;
        publishUnresolved();
        setChanged();
    }
    /** The retained placement item, or empty if none can be read. */
    public ItemStack placementRecoveryItem() {
        if (!retained.contains(PLACEMENT_ITEM, Tag.TAG_COMPOUND) || level == null) return ItemStack.EMPTY;
        try {
            // Any failure to rebuild the stack yields EMPTY instead of throwing.
            return NativeInventoryItems.modern(retained.getCompound(PLACEMENT_ITEM), level.registryAccess());
        } catch (RuntimeException failure) {
            return ItemStack.EMPTY;
        }
    }
    public boolean initialized() { return initialized; }
    /** Stage new links, marking topology dirty when the grouping changes. */
    void stageLinks(NativeCanopyLinks next) {
        // Only grouping changes (anchor, pair, joined width, released cells) need topology work.
        // Motion-only changes do not.
        if (!Objects.equals(links.anchor(), next.anchor()) || !Objects.equals(links.pair(), next.pair())
                || links.joinedWidth() != next.joinedWidth()
                || !links.released().equals(next.released())) topologyPending = true;
        links = next;
        pending = true;
        publishUnresolved();
    }
    /** Bump the revision on the server and broadcast the change. */
    void notifyChanged() {
        NativeCanopyTopology.queue(level, worldPosition);
        if (level != null && !level.isClientSide) {
            // Only the server advances the revision, which is what client staleness checks compare
            // against.
            motionRevision++;
            revisionKnown = true;
        }
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        NativeCanopyNotifications.changed(this);
    }
    void topologyDirty() { topologyPending = true; pending = true; }
    boolean topologyPending() { return topologyPending; }
    /**
     * Always clears topologyPending, but republishes only when a mask actually changed.
     */
    void contacts(NativeCanopyTopology.Masks next) {
        topologyPending = false;
        if (contacts != next.mask() || roofContacts != next.roof()) {
            contacts = next.mask();
            roofContacts = next.roof();
            publishUnresolved();
        }
    }
    boolean pending() { return pending; }
    void prepared(Publication next) {
        publication = next;
        modelData = kind.equals("regular_canopy_glass") && next.draws()
                ? ModelData.builder().with(TERRAIN, next.visual()).build() : ModelData.EMPTY;
        pending = false;
        if (announceLoad) {
            announceLoad = false;
            NativeCanopyNotifications.changed(this);
        }
        // Only the client, and only for the terrain-modelled glass kind, refreshes model data and
        // re-renders the block.
        if (kind.equals("regular_canopy_glass") && level != null && level.isClientSide) {
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }
}
