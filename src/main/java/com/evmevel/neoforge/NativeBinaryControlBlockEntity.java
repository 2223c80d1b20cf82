/*
 * Block entity for a mounted redstone control that stores a local on/off state, a selected channel
 * list, the latched subset of it, per-channel levels, transmission settings and mount orientation.
 * The channel network pushes active channels or levels in through applyLinkedChannels and
 * applyLinkedLevels, which recompute the latch, copy it into the block's powered property and
 * schedule neighbor updates through notifyPhysical. A direct toggle goes the other way, through
 * setLocalOn into NativeRedstoneChannels. Every logical change passes through changed(), which
 * marks the entity for saving, rebuilds the Visual snapshot read by getModelData and sends a
 * client update. Loading sets registrationPending and queues registration, and
 * beforeChannelRegistration then checks support and seeds the state from the block once.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.redstone.NativeChannelLatch;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;
import com.evmevel.persistence.ControlLatchData;
import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.persistence.PowerLeverSize;
import com.evmevel.persistence.RedstoneData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/** Local control-power state with optional channel-latch behavior. */
public class NativeBinaryControlBlockEntity extends BlockEntity implements NativeChannelLatch,
        ControlLatchData.LevelLookup {
    /** Immutable renderer-visible state. */
    public record Visual(ControlMountSettings mount, int rotation, int size) {
        /**
         * Uses size 0, the same value visualSize reports for controls without a power-lever size.
         */
        public Visual(ControlMountSettings mount, int rotation) {
            this(mount, rotation, 0);
        }
    }

    /**
     * Key under which getModelData publishes the current Visual to the client model.
     */
    public static final ModelProperty<Visual> VISUAL = new ModelProperty<>();

    /**
     * Selected channels; the mutators in this class keep latched within this list.
     */
    private ChannelList channels = ChannelList.EMPTY;
    private ChannelList latched = ChannelList.EMPTY;
    private ChannelList transmission = ChannelList.EMPTY;
    /**
     * Per-channel levels last pushed by the network; a direct toggle and placement clear them.
     */
    private final Map<Integer, Integer> levels = new HashMap<>();
    private boolean localOn;
    /**
     * False until localOn has been set from the network, a toggle, placement or the block state;
     * beforeChannelRegistration seeds it while false.
     */
    private boolean initialized;
    /**
     * Whether this control also drives physical neighbors; a change here triggers notifyPhysical.
     */
    private boolean local = true;
    /**
     * Lets beforeChannelRegistration run its support and seeding checks once after each load.
     */
    private boolean registrationPending = true;
    private int rotation;
    /**
     * Transmission radius; placement resets it to 16.
     */
    private int range = 16;
    /**
     * Raw stored size; getPowerLeverSize uses it only when PowerLeverSize.hasSavedValue accepts it
     * and otherwise falls back to the block default.
     */
    private int powerLeverSize = -1;
    private ControlMountSettings mount = ControlMountSettings.of(0, 0, 0);
    /**
     * Replaced as a whole and never mutated; volatile so any thread calling getModelData sees the
     * most recent snapshot.
     */
    private volatile Visual visual = new Visual(mount, 0);
    /** Preserve saved tags that this block entity does not interpret. */
    private CompoundTag retained = new CompoundTag();

    public NativeBinaryControlBlockEntity(BlockPos position, BlockState state) {
        this(EvmeVelBootstrap.BINARY_CONTROL_ENTITY.get(), position, state);
    }

    protected NativeBinaryControlBlockEntity(BlockEntityType<?> type, BlockPos position, BlockState state) {
        super(type, position, state);
        // Replaces the field-initializer snapshot with one that includes the lever size from the
        // block.
        visual = new Visual(mount, rotation, visualSize());
    }

    @Override
    public boolean isChannelMemberActive() {
        // Only take part in channels while the block is still a mounted control.
        return getBlockState().getBlock() instanceof NativeMountedControl
                && NativeChannelLatch.super.isChannelMemberActive();
    }

    @Override
    public BlockEntity channelBlockEntity() {
        return this;
    }

    @Override
    public ChannelList getRedstoneChannels() {
        return channels;
    }

    @Override
    public ChannelList transmittedChannels() {
        return transmission;
    }

    public ChannelList transmissionChannels() {
        return transmission;
    }

    @Override
    public int transmissionRange() {
        return range;
    }

    public boolean localRedstone() {
        return local;
    }

    public ControlMountSettings mountSettings() {
        return mount;
    }

    public int mountRotation() {
        return rotation;
    }

    /** Apply the block-entity half of the copied controller mount orientation. */
    public void configureCopiedRotation(int value) {
        // floorMod keeps the rotation in 0..3, e.g. -1 becomes 3 and 5 becomes 1; changed() runs
        // only when the value really differs.
        int next = Math.floorMod(value, 4);
        if (rotation != next) {
            rotation = next;
            changed();
        }
    }

    private int visualSize() {
        // Only controls that support a power-lever size report one to the renderer.
        return supportsPowerLeverSize() ? getPowerLeverSize() : 0;
    }

    public boolean supportsSignalControl() {
        return false;
    }

    public boolean isSelectableControlType() {
        return false;
    }

    public int getControlType() {
        return 0;
    }

    public int getLowLimit() {
        return 5;
    }

    public int getHighLimit() {
        return 15;
    }

    public boolean supportsPowerLeverSize() {
        // A negative default size from the block marks a control that has no lever sizing.
        return getBlockState().getBlock() instanceof NativeMountedControl control
                && control.defaultPowerLeverSize() >= 0;
    }

    public boolean isTwinPowerLever() {
        return getBlockState().getBlock() instanceof NativeMountedControl control && control.isTwinPowerLever();
    }

    public int getPowerLeverSize() {
        // A stored size wins; otherwise the block default, or 0 when the block is not a mounted
        // control or has no default.
        if (PowerLeverSize.hasSavedValue(powerLeverSize)) return powerLeverSize;
        return getBlockState().getBlock() instanceof NativeMountedControl control
                && control.defaultPowerLeverSize() >= 0
                ? control.defaultPowerLeverSize()
                : 0;
    }

    public boolean setPowerLeverSize(int size) {
        // Returns false with no change for unsupported controls or invalid sizes; an unchanged
        // valid size still returns true without notifying.
        if (!supportsPowerLeverSize() || !PowerLeverSize.valid(size)) return false;
        if (powerLeverSize != size) {
            powerLeverSize = size;
            changed();
        }
        return true;
    }

    /** Atomically commit the targeted part and size edited as one power-lever proposal. */
    public boolean configurePowerLever(ControlMountSettings next, int size) {
        // Every check runs before any field is assigned, so mount and size change together or not
        // at all; unlike setPowerLeverSize it notifies even when nothing differs.
        if (next == null || !supportsPowerLeverSize() || !PowerLeverSize.valid(size)
                || !ControlMountSettings.valid(next.height, next.tilt, next.direction)) return false;
        mount = next;
        powerLeverSize = size;
        changed();
        return true;
    }

    public boolean isLocalOn() {
        return localOn;
    }

    @Override
    public boolean latchOn() {
        return localOn;
    }

    @Override
    public ChannelList latchedChannels() {
        return latched;
    }

    @Override
    public int latchedLevel(int channel) {
        return ControlLatchData.level(levels, latched, channel);
    }

    @Override
    public int localSignalLevel(int channel) {
        return ControlLatchData.localLevel(isChannelLatch(), localOn, this, channel);
    }

    public int getOutputLevel() {
        return ControlLatchData.outputLevel(localOn, channels, this);
    }

    @Override
    public boolean isChannelLatch() {
        return getBlockState().getBlock() instanceof NativeMountedControl block && !block.isMomentary();
    }

    @Override
    public void setChannelLevel(int ignored) {}

    /** Persist and synchronize a logical change without releasing neighbor updates. */
    protected final void changed() {
        // The Visual is rebuilt before requestModelDataUpdate so the model sees the new values;
        // UPDATE_CLIENTS syncs clients but sends no neighbor updates, which stay with
        // notifyPhysical.
        setChanged();
        visual = new Visual(mount, rotation, visualSize());
        requestModelDataUpdate();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Copy latch power into the block state's powered property. */
    protected boolean linkedState() {
        // Only server-side latching controls are synced; momentary controls keep managing their
        // own powered property.
        if (level == null || level.isClientSide
                || !(getBlockState().getBlock() instanceof NativeMountedControl block) || block.isMomentary()) {
            return false;
        }
        BlockState state = getBlockState();
        // Returns false without a setBlock when the property already matches.
        if (block.powered(state) == localOn) return false;
        level.setBlock(worldPosition, block.withPowered(state, localOn), Block.UPDATE_CLIENTS);
        return true;
    }

    /** Schedule physical output after direct driver propagation has settled. */
    public void notifyPhysical() {
        // Neighbor updates are always deferred until the current signal batch has settled.
        if (NativeSignalUpdateBatch.isActive()) {
            // Inside an open batch, the emit is queued to run after its signals.
            NativeSignalUpdateBatch.afterSignals(this, this::emitPhysical);
        } else {
            // Outside a batch, one is opened just to queue the emit, so emitPhysical always runs
            // after signal propagation.
            NativeSignalUpdateBatch.apply(() -> NativeSignalUpdateBatch.afterSignals(this, this::emitPhysical));
        }
    }

    private void emitPhysical() {
        if (level == null || level.isClientSide || !isChannelMemberActive()) return;
        Block source = getBlockState().getBlock();
        // Notifies all six neighbors and, for each conductor among them, the six blocks around it;
        // the control itself is among those, reached back through the conductor.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = worldPosition.relative(direction);
            // Positions in unloaded chunks are skipped.
            if (!level.hasChunkAt(neighbor)) continue;
            level.neighborChanged(neighbor, source, worldPosition);
            if (level.getBlockState(neighbor).isRedstoneConductor(level, neighbor)) {
                for (Direction through : Direction.values()) {
                    BlockPos target = neighbor.relative(through);
                    if (level.hasChunkAt(target)) level.neighborChanged(target, source, neighbor);
                }
            }
        }
    }

    @Override
    public void applyLinkedLatch(boolean on) {
        // On latches every selected channel; off latches none.
        applyLinkedChannels(on ? channels : ChannelList.EMPTY);
    }

    /** Update latch state and the powered property; report whether physical output changed. */
    private boolean updateLinkedChannels(ChannelList active) {
        // Momentary controls ignore network channel updates.
        if (level == null || level.isClientSide || !isChannelLatch()) return false;
        // Captured first so the result can report an output change caused by the new latch.
        int before = getOutputLevel();
        // Example: channels {1,2} with active {2,3} latch {2} and stay off; active {1,2,3} latches
        // {1,2} and turns on.
        ChannelList next = active.intersect(channels);
        boolean dirty = !latched.equals(next);
        latched = next;
        // An empty selection is never on.
        boolean on = !channels.isEmpty() && latched.containsAll(channels);
        // While not initialized, the first network push commits even when the values already
        // match.
        if (localOn != on || !initialized || dirty) {
            localOn = on;
            initialized = true;
            changed();
        }
        // linkedState may repair a stale powered property even when the latch itself did not
        // change.
        boolean repaired = linkedState();
        return repaired || before != getOutputLevel();
    }

    @Override
    public void applyLinkedChannels(ChannelList active) {
        if (updateLinkedChannels(active)) notifyPhysical();
    }

    @Override
    public void applyLinkedLevels(Map<Integer, Integer> next) {
        int previous = getOutputLevel();
        // Compared before the map is replaced; the entries are copied, so the caller's map is not
        // kept.
        boolean dirty = !levels.equals(next);
        levels.clear();
        levels.putAll(next);
        // The channels active in the level map drive the latch the same way as a channel push.
        boolean physical = updateLinkedChannels(NativeChannelLatch.activeChannels(next));
        // A change in levels alone still needs saving and syncing, since updateLinkedChannels only
        // notifies on latch changes.
        if (dirty) changed();
        // previous was captured before the levels changed, so a level-only change in output still
        // reaches neighbors.
        if (physical || previous != getOutputLevel()) notifyPhysical();
    }

    /** Commit direct local activation. */
    public void setLocalOn(boolean value) {
        // Skip redundant updates, unless an off state still has latched channels to clear.
        if (localOn == value && initialized && (value || latched.isEmpty())) return;
        // A direct toggle drops network levels and latches either the whole selection or nothing.
        levels.clear();
        localOn = value;
        latched = value ? channels : ChannelList.EMPTY;
        initialized = true;
        changed();
        if (level != null && !level.isClientSide) {
            // A latching control with channels broadcasts level 15 or 0 to the network; other
            // controls report a plain output change.
            if (isChannelLatch() && !channels.isEmpty()) {
                NativeRedstoneChannels.latchLevelChanged(this, value ? 15 : 0);
            } else {
                NativeRedstoneChannels.outputChanged(this);
            }
        }
    }

    /** Keep latched channels within the new selection. */
    private void setChannels(ChannelList next) {
        if (channels.equals(next)) return;
        // When on, the latch follows the whole new selection; when off, only surviving channels
        // stay, e.g. latched {1,2} with next {2,3} gives {2}.
        latched = localOn ? next : latched.intersect(next);
        channels = next;
        changed();
    }

    /** Set the mount without notifying. */
    protected final void setMountValue(ControlMountSettings next) {
        // Does not call changed(), so the caller must save and sync.
        mount = next;
    }

    /** Allow subclasses to read the mount from differently named tags. */
    protected ControlMountSettings readSavedMount(ModernHousingTags tag) {
        // The current mount values serve as defaults for tags that are absent.
        return ControlMountSettings.read(tag, mount.height, mount.tilt, mount.direction);
    }

    /** Hook for subclasses when the channel selection changes. */
    protected void transmissionChannelsChanged(ChannelList previous, int previousOutput) {}

    /** Apply authored side, tilt, and orientation without touching redstone assignment. */
    public boolean configureMount(ControlMountSettings next) {
        // Before the entity has a level any non-null mount is accepted; in a world only a block
        // that is still a mounted control takes it.
        if (next == null
                || level != null && !(getBlockState().getBlock() instanceof NativeMountedControl)) return false;
        mount = next;
        changed();
        return true;
    }

    /** Apply transmission channels, range and local output. */
    public boolean configureTransmission(ChannelList next, int radius, boolean nativeOutput) {
        // Invalid settings return false with no change; identical settings return true as a no-op.
        if (!TransmissionSettings.validConfiguration(next, radius)) return false;
        if (next.equals(transmission) && radius == range && nativeOutput == local
                && next.equals(channels)) {
            return true;
        }
        // On a server the whole update runs inside NativeRedstoneChannels.batch; elsewhere it runs
        // directly.
        Runnable apply = () -> {
            ChannelList previousChannels = channels;
            // Captured before any change so transmissionChannelsChanged gets the prior selection
            // and output.
            int previousOutput = getOutputLevel();
            // Unregistered before the transmission changes; channelsChanged re-announces the
            // entity afterwards.
            if (level instanceof ServerLevel) NativeRedstoneChannels.unregister(this);
            transmission = next;
            range = radius;
            boolean before = local;
            local = nativeOutput;
            // Mirror the settings into the retained transmission record.
            CompoundTag forge = retained.getCompound("ForgeData");
            CompoundTag all = forge.getCompound("VandorTransmission");
            CompoundTag settings = new CompoundTag();
            // saveAdditional merges retained into the saved tag and loadAdditional reads
            // transmission, range and local from this path, so this record is what persists them.
            settings.putIntArray("Channels", next.toArray());
            settings.putInt("Range", radius);
            settings.putBoolean("Local", nativeOutput);
            all.put("main", settings);
            forge.put("VandorTransmission", all);
            retained.put("ForgeData", forge);
            // The selected channels are also set to the transmission list.
            setChannels(next);
            if (level instanceof ServerLevel) NativeRedstoneChannels.channelsChanged(this);
            if (!previousChannels.equals(channels)) transmissionChannelsChanged(previousChannels, previousOutput);
            changed();
            // Only a change of the local flag needs a physical neighbor update here.
            if (before != local) notifyPhysical();
        };
        if (level instanceof ServerLevel server) NativeRedstoneChannels.batch(server, apply);
        else apply.run();
        return true;
    }

    public CompoundTag configuration() {
        CompoundTag result = new CompoundTag();
        // The first channel is written as "Channel", which place and applyImplicitComponents use
        // as the fallback when the list is missing or malformed.
        result.putInt("Channel", channels.first());
        result.putIntArray("RedstoneChannels", channels.toArray());
        ControlMountSettings.write(new ModernHousingTags(result), mount.height, mount.tilt, mount.direction);
        // Size is included only for controls that support it.
        if (supportsPowerLeverSize()) result.putInt("PowerLeverSize", getPowerLeverSize());
        return result;
    }

    /** Apply copied settings to a newly placed control. */
    public void place(CompoundTag settings, int ownRotation) {
        // Preserve custom data, but drop the outgoing placement's channels and private
        // transmission contract before applying a different selected bundle.
        CompoundTag forge = retained.getCompound("ForgeData");
        CompoundTag all = forge.getCompound("VandorTransmission");
        CompoundTag main = all.getCompound("main");
        main.remove("Channels");
        main.remove("Range");
        main.remove("Local");
        // Empty compounds are pruned at each level so no empty records are left in saved data.
        if (main.isEmpty()) all.remove("main");
        else all.put("main", main);
        if (all.isEmpty()) forge.remove("VandorTransmission");
        else forge.put("VandorTransmission", all);
        if (forge.isEmpty()) retained.remove("ForgeData");
        else retained.put("ForgeData", forge);
        // Fallback is a single channel from "Channel", clamped to at least 0, e.g. -3 becomes 0.
        channels = readChannels(settings, "RedstoneChannels", ChannelList.of(Math.max(0, settings.getInt("Channel"))));
        // The new transmission mirrors the selection, with range 16 and local output on.
        transmission = channels;
        range = 16;
        local = true;
        levels.clear();
        latched = ChannelList.EMPTY;
        // A placed control starts off with nothing latched; initialized is set so
        // beforeChannelRegistration won't seed from the block state.
        localOn = false;
        initialized = true;
        powerLeverSize = -1;
        if (supportsPowerLeverSize() && settings.contains("PowerLeverSize", Tag.TAG_INT)
                && PowerLeverSize.valid(settings.getInt("PowerLeverSize"))) {
            powerLeverSize = settings.getInt("PowerLeverSize");
        }
        rotation = Math.floorMod(ownRotation, 4);
        // Missing mount fields default to 0.
        mount = ControlMountSettings.read(new ModernHousingTags(settings), 0, 0, 0);
        // Cleared so beforeChannelRegistration skips its load-time checks for this placement,
        // which announces itself through channelsChanged below.
        registrationPending = false;
        changed();
        if (level != null && !level.isClientSide) NativeRedstoneChannels.channelsChanged(this);
    }

    @Override
    public void beforeChannelRegistration() {
        // Runs only on a server and only while a load is pending.
        if (!registrationPending || !(level instanceof ServerLevel server)) return;
        registrationPending = false;
        BlockState state = server.getBlockState(worldPosition);
        if (!(state.getBlock() instanceof NativeMountedControl block)) return;
        BlockPos support = worldPosition.relative(block.supportDirection(state));
        // Only enforce the support rule when the neighboring chunk has already loaded.
        if (server.hasChunkAt(support) && !state.canSurvive(server, worldPosition)) {
            block.dropUnsupported(state, server, worldPosition);
            return;
        }
        if (!initialized) {
            // Seeds the latch from the block's powered property when nothing saved or pushed has
            // set it.
            localOn = block.powered(state);
            latched = localOn ? channels : ChannelList.EMPTY;
            initialized = true;
            // Only marks the entity for saving; no client update is sent.
            setChanged();
        }
        if (block.isMomentary() && block.powered(state)) {
            // A momentary control found powered gets a block tick scheduled 20 ticks later.
            server.scheduleTick(worldPosition, state.getBlock(), 20);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Each load re-arms the registration checks; the server also queues registration.
        registrationPending = true;
        if (level != null && !level.isClientSide) NativeRedstoneChannels.queueRegistration(this);
    }

    @Override
    public void setRemoved() {
        // Unregistering on removal and on chunk unload makes the channel network drop this entity
        // in both cases.
        NativeRedstoneChannels.unregister(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        NativeRedstoneChannels.unregister(this);
        super.onChunkUnloaded();
    }

    /** Read the channel list, falling back when it is absent or malformed. */
    private static ChannelList readChannels(CompoundTag tag, String key, ChannelList fallback) {
        try {
            // A missing or wrongly typed key, or a list that ChannelList.of rejects with
            // IllegalArgumentException, yields the fallback.
            return tag.contains(key, Tag.TAG_INT_ARRAY)
                    ? ChannelList.of(tag.getIntArray(key))
                    : fallback;
        } catch (IllegalArgumentException malformed) {
            return fallback;
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The copy minus the id, position, component and loader keys keeps unknown tags for
        // saveAdditional to write back.
        retained = tag.copy();
        for (String key : List.of("id", "x", "y", "z", "components", "NeoForgeData", "neoforge:attachments")) {
            retained.remove(key);
        }
        ModernHousingTags primitive = new ModernHousingTags(tag);
        RedstoneData.Source data = RedstoneData.Source.read(primitive);
        // Falls back to the single channel stored in the redstone source data.
        channels = readChannels(tag, "RedstoneChannels", ChannelList.of(data.channel));
        localOn = data.localOn;
        initialized = data.initialized;
        rotation = data.mountRotation;
        mount = readSavedMount(primitive);
        powerLeverSize = PowerLeverSize.readSaved(
                tag.contains("PowerLeverSize", Tag.TAG_INT), tag.getInt("PowerLeverSize"));
        // The levels map is passed in alongside the loaded channels and on state.
        latched = ControlLatchData.read(primitive, channels, localOn, levels);
        // Missing compounds come back empty, so each contains check below fails and the default
        // applies; transmission then falls back to channels.
        CompoundTag configured = tag.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main");
        transmission = TransmissionSettings.readChannels(
                configured.contains("Channels", Tag.TAG_INT_ARRAY),
                configured.getIntArray("Channels"), channels);
        range = TransmissionSettings.readRange(
                configured.contains("Range", Tag.TAG_INT),
                configured.getInt("Range"), true);
        local = TransmissionSettings.readLocal(
                configured.contains("Local", Tag.TAG_BYTE),
                configured.getBoolean("Local"), true);
        // Each reload re-runs the registration checks.
        registrationPending = true;
        visual = new Visual(mount, rotation, visualSize());
        requestModelDataUpdate();
        if (level != null) {
            // A client reload triggers a re-render; a server reload queues registration, while a
            // load before the level is set leaves that to onLoad.
            if (level.isClientSide) {
                level.sendBlockUpdated(
                        worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            } else {
                NativeRedstoneChannels.queueRegistration(this);
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Retained tags are merged first so the fields written after them overwrite stale copies
        // of the same keys.
        tag.merge(retained);
        ModernHousingTags primitive = new ModernHousingTags(tag);
        new RedstoneData.Source(channels.first(), localOn, initialized, rotation).write(primitive);
        tag.putIntArray("RedstoneChannels", channels.toArray());
        ControlMountSettings.write(primitive, mount.height, mount.tilt, mount.direction);
        ControlLatchData.write(primitive, channels, latched, this);
        // Persist the size as an ordinary number. An absent field means that the control
        // has not been resized and follows its block's default.
        if (PowerLeverSize.hasSavedValue(powerLeverSize)) {
            tag.putInt("PowerLeverSize", powerLeverSize);
        } else {
            tag.remove("PowerLeverSize");
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        CompoundTag wrapper = new CompoundTag();
        // Stored under a wrapper key in CUSTOM_DATA so applyImplicitComponents can find it on
        // placement.
        wrapper.put("RedstoneChannelSettings", configuration());
        components.set(DataComponents.CUSTOM_DATA, CustomData.of(wrapper));
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        CustomData data = input.get(DataComponents.CUSTOM_DATA);
        // Without custom data or the wrapper key, nothing changes.
        if (data == null) return;
        CompoundTag wrapper = data.copyTag();
        if (!wrapper.contains("RedstoneChannelSettings", Tag.TAG_COMPOUND)) return;
        CompoundTag settings = wrapper.getCompound("RedstoneChannelSettings");
        // Same channel fallback as place: the clamped "Channel" value.
        channels = readChannels(settings, "RedstoneChannels", ChannelList.of(Math.max(0, settings.getInt("Channel"))));
        transmission = channels;
        if (supportsPowerLeverSize() && settings.contains("PowerLeverSize", Tag.TAG_INT)
                && PowerLeverSize.valid(settings.getInt("PowerLeverSize"))) {
            powerLeverSize = settings.getInt("PowerLeverSize");
        }
        mount = ControlMountSettings.read(new ModernHousingTags(settings), 0, 0, 0);
        // Only the visual snapshot is rebuilt; no save, sync or network update runs here, unlike
        // place.
        visual = new Visual(mount, rotation, visualSize());
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full saved data, including retained tags.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public ModelData getModelData() {
        // Hands the current Visual snapshot to the client model.
        return ModelData.builder().with(VISUAL, visual).build();
    }
}
