/*
 * Stores and drives one cell of a telescopic landing gear. A root reads its redstone and channel
 * input in deferred, which NativeLegacyUpdates runs, and sets its EXTENDED state from that input
 * or from its column controller. In tick it advances progress toward that state, asking
 * NativeLegacyFootprints to reserve or release helper cells as the depth changes. Helpers carry
 * only the root's identity, settings and an offset, and are checked for orphaning when their
 * deferred work runs. Loading, saving and client sync go through NativeLegacyLandingData, and
 * unreadable data is kept as it was.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.gear.core.LegacyLandingLayout;
import com.evmevel.gear.core.LegacyLandingSettings;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.redstone.ChannelList;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A telescopic landing gear cell. The physical root keeps the settings, the extension progress
 * (0 to 4 blocks) and the footprint of helper cells below it; a helper only records the offset
 * back to its root. The root's EXTENDED state is the target the gear moves toward, 0.05 blocks a
 * tick. Ski roots stacked in a column follow their lowest member, the column's controller.
 *
 * <p>Data that cannot be read leaves the cell inert: it keeps the saved tag unchanged and takes no
 * part in anything. A cell whose tag holds keys this class does not write is not pristine, and is
 * never replaced or removed by footprint changes.
 */
public class NativeLegacyLandingEntity extends BlockEntity implements NativeChannelMember {
    /** The keys NativeLegacyLandingData writes; anything else makes a cell opaque. */
    private static final Set<String> KNOWN = Set.of("id", "x", "y", "z", "components", "ExtensionPixels", "GearSize",
            "RedstoneMode", "RedstoneChannel", "RedstoneChannels", "Progress", "LastSignal", "GearHasOwner",
            "GearOwnerX", "GearOwnerDistance", "GearOwnerZ", "NativeLegacyLandingSchema",
            "NativeLegacyLandingIdentity", "NativeLegacyLandingRevision", "NativeLegacyProxyUpgrade",
            "NeoForgeData", "neoforge:attachments");

    /**
     * A root and its helpers may hold the same Configuration object, since helperOf assigns it
     * directly.
     */
    private NativeLegacyLandingData.Configuration configuration = NativeLegacyLandingData.defaults();
    private float progress;
    /**
     * The powered state last seen; deferred compares against it so that only a change marks the
     * entity dirty.
     */
    private boolean lastSignal;
    /**
     * True for a helper; ownerX, ownerY and ownerZ then give the offset from this cell to its
     * root.
     */
    private boolean owned;
    private int ownerX, ownerY, ownerZ;
    /**
     * Set only by loading; placement, item install and helper setup all clear it.
     */
    private boolean legacy;
    /**
     * Random at construction. Loading replaces it only when the tag carries one, and helpers take
     * their root's.
     */
    private UUID identity = UUID.randomUUID();
    /**
     * Raised on every settings or EXTENDED change, and reset to 0 when an item is installed.
     */
    private long revision;
    private boolean inert;
    private boolean opaque;
    /** The unread tag of an inert cell, written back unchanged. */
    private CompoundTag retained;
    /** A drop chosen while the block was still standing; null when none was prepared. */
    private ItemStack removalDrop;
    /**
     * Channel power clamped to 0..15; any value above 0 counts as powered.
     */
    private int channelLevel;
    /**
     * Starts true so that the first deferred run after load or placement reads the input.
     */
    private boolean inputDirty = true;
    /**
     * Set by queueOverflow; the next tick then runs the deferred work itself.
     */
    private boolean overflowed;
    private NativeLegacyLandingEntity controller;
    /** The level epoch the cached controller was resolved in. */
    long columnEpoch = Long.MIN_VALUE;
    private NativeLegacyShapes.Pose shape;
    /**
     * NaN never equals any progress, so it forces a rebuild, as the size of -1 does.
     */
    private float shapeProgress = Float.NaN;
    private int shapeSize = -1;
    private BlockState shapeState;

    public NativeLegacyLandingEntity(BlockPos pos, BlockState state) {
        super(NativeLegacyLandingBindings.type(state), pos, state);
    }

    public NativeLegacyLandingKind kind() {
        return ((NativeLegacyLandingBlock) getBlockState().getBlock()).kind;
    }

    public boolean inert() { return inert; }

    /** Readable, free of foreign keys and of a pending recovery. */
    public boolean pristine() { return !inert && !opaque; }

    /** A wheel read from data that predates the schema, as the legacy version left it. */
    public boolean importedWheel() { return !inert && legacy && kind() == NativeLegacyLandingKind.WHEEL; }

    /** The live, readable block entity at its own position. */
    public boolean current() {
        // The identity check fails once another block entity has taken this position, even if this
        // one is not yet marked removed.
        return !inert && level != null && !isRemoved() && level.getBlockEntity(worldPosition) == this;
    }

    public UUID identity() { return identity; }

    public NativeLegacyLandingData.Configuration settings() { return configuration; }

    public float progress() { return progress; }

    /** Whether the gear is told to extend; helpers follow their root. */
    public boolean extended() {
        BlockState state = getBlockState();
        // A state without the EXTENDED property counts as retracted.
        return state.hasProperty(NativeLegacyLandingBlock.EXTENDED) && state.getValue(NativeLegacyLandingBlock.EXTENDED);
    }

    /** The distance the gear moves toward: its extension length while extended, 0 otherwise. */
    public float targetDistance() {
        return LegacyLandingSettings.target(extended(), configuration.pixels());
    }

    public boolean owned() { return owned; }

    public boolean physicalRoot() { return !inert && !owned; }

    public BlockPos ownerPos() { return worldPosition.offset(ownerX, ownerY, ownerZ); }

    /** The root this cell belongs to (itself for a root), or null when ownership does not verify. */
    public NativeLegacyLandingEntity physical() {
        return level == null ? null : NativeLegacyLandingBlock.owner(level, worldPosition);
    }

    /** Whether the helper records this root's position and kind as its owner. */
    public boolean ownHelper(NativeLegacyLandingEntity helper) {
        // This must be a readable root, and the helper a readable owned cell of the same block
        // whose recorded offset lands exactly here.
        return helper != null && helper != this && physicalRoot() && helper.owned && !helper.inert
                && helper.ownerPos().equals(worldPosition) && helper.getBlockState().getBlock() == getBlockState().getBlock();
    }

    /** Makes this fresh cell a helper of root, sharing its identity and settings. */
    void helperOf(NativeLegacyLandingEntity root) {
        BlockPos offset = root.getBlockPos().subtract(worldPosition);
        // The offset is checked before any field changes, so a refusal leaves the fresh cell
        // untouched. For a root at (0,64,0) and this cell at (0,62,0), the offset is (0,2,0).
        if (!LegacyLandingLayout.ownerOffset(offset.getX(), offset.getY(), offset.getZ())) {
            throw new IllegalArgumentException("Telescopic helper outside its owner's footprint");
        }
        owned = true;
        ownerX = offset.getX();
        ownerY = offset.getY();
        ownerZ = offset.getZ();
        identity = root.identity;
        configuration = root.configuration;
        legacy = false;
        progress = 0F;
    }

    public NativeLegacyLandingEntity controller() { return controller; }

    void controller(NativeLegacyLandingEntity value) { controller = value; }

    /** The solid geometry of the current pose, rebuilt when progress, size or state change. */
    NativeLegacyShapes.Pose shape() {
        // Block states are compared by reference, since each state is a shared instance.
        if (shape == null || shapeProgress != progress || shapeSize != configuration.size() || shapeState != getBlockState()) {
            shape = NativeLegacyShapes.pose(this);
            shapeProgress = progress;
            shapeSize = configuration.size();
            shapeState = getBlockState();
        }
        return shape;
    }

    // Placement and removal

    /** Takes the placed item's settings; a new gear starts retracted with its own identity. */
    void installItem(CompoundTag choices) {
        // The settings are checked before anything is assigned, so a refused item leaves the cell
        // as it was.
        NativeLegacyLandingData.State read = NativeLegacyLandingData.read(choices.getCompound("LegacyLandingSettings"));
        if (!NativeLegacyLandingData.configurable(kind(), read.configuration())) {
            throw new IllegalArgumentException("Unsupported telescopic settings");
        }
        configuration = read.configuration();
        progress = 0F;
        lastSignal = false;
        owned = false;
        ownerX = ownerY = ownerZ = 0;
        legacy = false;
        // A fresh identity keeps a placed gear distinct from the one its item came from.
        identity = UUID.randomUUID();
        revision = 0L;
        opaque = false;
        setChanged();
    }

    /** Starts tracking the placed root and reads its input. */
    void placed() {
        // Only a readable root on the server is tracked; helpers and client copies return at once.
        if (!(level instanceof ServerLevel) || !physicalRoot()) return;
        NativeLegacyUpdates.watch(this);
        NativeRedstoneChannels.channelsChanged(this);
        // Input is marked dirty before queueing, so the queued deferred run reads the power at the
        // new position.
        inputDirty = true;
        NativeLegacyUpdates.queue(this);
        sync();
    }

    /**
     * A placement or footprint change that could not be undone leaves this cell inert, keeping the
     * original data and the recovery details for an operator.
     */
    void failRecovery(CompoundTag original, CompoundTag details) {
        // The details go under LegacyLandingRecovery, the key loadAdditional checks first, so the
        // cell stays inert after reloading.
        CompoundTag kept = original == null ? new CompoundTag() : original.copy();
        kept.put("LegacyLandingRecovery", details == null ? new CompoundTag() : details.copy());
        retained = kept;
        inert = true;
        opaque = true;
        setChanged();
    }

    /**
     * A null drop is stored as EMPTY, so removalDrop() returns null only when no drop was
     * prepared.
     */
    void prepareRemoval(ItemStack drop) { removalDrop = drop == null ? ItemStack.EMPTY : drop.copy(); }

    ItemStack removalDrop() { return removalDrop; }

    /** The item carries the settings under LegacyLandingSettings, as placement reads them. */
    void writeItem(ItemStack item) {
        CompoundTag settings = new CompoundTag();
        // Written under the same LegacyLandingSettings key that installItem reads, so the item
        // carries the settings to the next placement.
        NativeLegacyLandingData.configuration(settings, configuration);
        CompoundTag data = new CompoundTag();
        data.put("LegacyLandingSettings", settings);
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    // Control

    /** A player's toggle on the controller: the column extends or retracts. */
    public boolean target(Player actor, boolean extend) {
        // Only the live root changes state; tick then moves progress, and column members follow.
        if (!current() || !physicalRoot()) return false;
        setExtended(extend);
        NativeLegacyUpdates.queue(this);
        return true;
    }

    /**
     * New settings from the dialog or a copy. The footprint is reserved for the new size and reach
     * first; a footprint that cannot be reserved refuses the change.
     */
    public boolean configure(ServerPlayer actor, NativeLegacyLandingData.Configuration next) {
        if (next == null || !current() || !physicalRoot() || !NativeLegacyLandingData.configurable(kind(), next)) return false;
        // Equal settings succeed without touching the footprint or the revision.
        if (next.equals(configuration)) return true;
        // The footprint must cover whichever is deeper, the current extension or the new target,
        // capped at 4 blocks. At progress 2.5 with a new retracted target of 0, it reserves 2.5,
        // so cells in use are not given back.
        float reach = Math.max(progress, LegacyLandingSettings.target(extended(), next.pixels()));
        try {
            // If the reservation throws, configuration stays unchanged and false is returned.
            NativeLegacyFootprints.prepare(this, next, Math.min(4F, reach)).install();
        } catch (IllegalArgumentException refused) {
            return false;
        }
        // Compared before assignment, so channel registrations are refreshed only when the list
        // actually differs.
        boolean channels = !next.channels().equals(configuration.channels());
        configuration = next;
        revision++;
        if (channels) NativeRedstoneChannels.channelsChanged(this);
        inputDirty = true;
        NativeLegacyUpdates.queue(this);
        sync();
        return true;
    }

    void inputChanged() {
        inputDirty = true;
    }

    void queueOverflow() {
        overflowed = true;
    }

    /** Work queued by neighbour, chunk and channel changes, run within the per-tick budget. */
    void deferred() {
        // Skips client levels and cells that were replaced or turned inert after being queued.
        if (!current() || !(level instanceof ServerLevel world)) return;
        if (owned) {
            // A helper's only deferred work is the orphan check on its root.
            NativeLegacyFootprints.orphan(this);
            return;
        }
        // The column is refreshed first, so controller is current before deciding whose signal
        // counts.
        NativeLegacyColumns.refresh(this);
        if (inputDirty) {
            inputDirty = false;
            // Either local redstone or any channel power counts as a signal.
            boolean powered = NativeLegacyLandingBlock.localPower(world, worldPosition) > 0 || channelLevel > 0;
            if (powered != lastSignal) {
                lastSignal = powered;
                setChanged();
            }
            // Only a controller follows its signal; the other members follow the controller.
            if (configuration.mode() != 0 && (controller == null || controller == this)) {
                // With mode 0 this branch is skipped, so only target() changes EXTENDED; otherwise
                // automaticTarget maps the mode and signal to the new state.
                setExtended(LegacyLandingSettings.automaticTarget(configuration.mode(), powered));
            }
        }
        NativeLegacyAutomaticConversion.loaded(this);
    }

    /** Server tick of a root: follow the column, move toward the target and keep the footprint. */
    void tick() {
        if (!current() || !physicalRoot() || !(level instanceof ServerLevel)) return;
        // Overflow from the update budget is caught up here, before conversion and movement.
        if (overflowed) {
            overflowed = false;
            deferred();
        }
        NativeLegacyAutomaticConversion.tick(this);
        // A member adopts its controller's EXTENDED state when the two differ; a removed or inert
        // controller is ignored.
        if (controller != null && controller != this && !controller.isRemoved() && !controller.inert()
                && controller.extended() != extended()) {
            setExtended(controller.extended());
        }
        float target = targetDistance();
        if (progress == target) return;
        // A reservation is made only when the target reaches a deeper layer than the current
        // progress. If it is blocked, progress holds for this tick and the reservation is retried
        // next tick.
        if (target > progress && LegacyLandingLayout.depth(target, configuration.size())
                > LegacyLandingLayout.depth(progress, configuration.size())) {
            // Extending deeper: the cells it will reach are reserved before it moves.
            try {
                NativeLegacyFootprints.prepare(this, configuration, target).install();
            } catch (IllegalArgumentException blocked) {
                return;
            }
        }
        float next = LegacyLandingSettings.advance(progress, target);
        // shrink is true when this step moves inward and the new depth is shallower than the
        // deeper of the old progress and the target.
        boolean shrink = next < progress && LegacyLandingLayout.depth(next, configuration.size())
                < LegacyLandingLayout.depth(Math.max(progress, target), configuration.size());
        progress = next;
        // Cells are released only once the target is reached, not on each inward step.
        if (shrink && next == target) {
            // Fully retracted to a shallower depth: the cells it left are given back.
            try {
                NativeLegacyFootprints.prepare(this, configuration, next).install();
            } catch (IllegalArgumentException retained) {
                // The helpers stay until a later change can clear them.
            }
        }
        sync();
    }

    private void setExtended(boolean extend) {
        BlockState state = getBlockState();
        if (level == null || !state.hasProperty(NativeLegacyLandingBlock.EXTENDED)
                || state.getValue(NativeLegacyLandingBlock.EXTENDED) == extend) return;
        BlockState next = state.setValue(NativeLegacyLandingBlock.EXTENDED, extend);
        // The toggle is written inside withoutCleanup with UPDATE_CLIENTS only, so neighbours get
        // no block update from it.
        NativeLegacyFootprints.withoutCleanup(level, worldPosition,
                () -> level.setBlock(worldPosition, next, Block.UPDATE_CLIENTS));
        // The cached state is updated too, so extended() reads the new value at once.
        setBlockState(next);
        revision++;
        setChanged();
    }

    private void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // Redstone channels

    @Override public BlockEntity channelBlockEntity() { return this; }

    @Override public ChannelList getRedstoneChannels() {
        // Helpers and inert cells report no channels, so only roots take part in a channel.
        return physicalRoot() ? configuration.channels() : ChannelList.EMPTY;
    }

    @Override public void setChannelLevel(int value) {
        // Clamped before comparing: 20 and 15 both store 15, and -3 stores 0; an unchanged level
        // does nothing.
        int bounded = Math.max(0, Math.min(15, value));
        if (bounded == channelLevel) return;
        channelLevel = bounded;
        inputDirty = true;
        // Queued only on the server; on a client the value is stored and marked dirty but not
        // acted on.
        if (level instanceof ServerLevel) NativeLegacyUpdates.queue(this);
    }

    @Override public boolean isChannelMemberActive() {
        return physicalRoot() && NativeChannelMember.super.isChannelMemberActive();
    }

    // Life cycle

    @Override public void onLoad() {
        super.onLoad();
        // Roots register for updates and channels and read their input; helpers are only queued,
        // for the orphan check in deferred.
        if (level instanceof ServerLevel && physicalRoot()) {
            NativeLegacyUpdates.watch(this);
            NativeRedstoneChannels.queueRegistration(this);
            inputDirty = true;
            NativeLegacyUpdates.queue(this);
        } else if (level instanceof ServerLevel && owned && !inert) {
            NativeLegacyUpdates.queue(this);
        }
    }

    @Override public void setRemoved() {
        // Removal and chunk unload both drop the channel registration and the queued updates, so
        // neither keeps a stale entity.
        NativeRedstoneChannels.unregister(this);
        NativeLegacyUpdates.remove(this);
        super.setRemoved();
    }

    @Override public void onChunkUnloaded() {
        NativeRedstoneChannels.unregister(this);
        NativeLegacyUpdates.remove(this);
        super.onChunkUnloaded();
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A saved recovery keeps the cell inert across reloads, with the whole tag retained.
        if (tag.contains("LegacyLandingRecovery")) {
            retained = tag.copy();
            inert = true;
            opaque = true;
            return;
        }
        try {
            NativeLegacyLandingData.State read = NativeLegacyLandingData.read(tag);
            configuration = read.configuration();
            progress = read.progress();
            lastSignal = read.lastSignal();
            owned = read.owned();
            ownerX = read.ownerX();
            ownerY = read.ownerY();
            ownerZ = read.ownerZ();
            legacy = read.legacy();
            if (read.identity() != null) identity = read.identity();
            revision = read.revision();
            inert = false;
            retained = null;
            // Any key outside KNOWN marks the cell opaque, so footprint changes leave it alone
            // although it still works.
            opaque = !KNOWN.containsAll(tag.getAllKeys());
        } catch (IllegalArgumentException unreadable) {
            // read throws before any field is assigned, so the cell keeps its defaults, stays
            // inert and saves this tag back.
            retained = tag.copy();
            inert = true;
            opaque = true;
        }
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (inert) {
            // An inert cell saves only its retained tag and skips the base save, so its data goes
            // back as it was loaded.
            tag.merge(retained == null ? new CompoundTag() : retained.copy());
            return;
        }
        super.saveAdditional(tag, registries);
        // A legacy cell saves no identity, so on each load it keeps the random one made at
        // construction.
        NativeLegacyLandingData.write(tag, new NativeLegacyLandingData.State(configuration,
                LegacyLandingSettings.progress(progress), lastSignal, owned, ownerX, ownerY, ownerZ, legacy,
                legacy ? null : identity, revision));
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same data as a save, without the id and position metadata.
        return saveWithoutMetadata(registries);
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
