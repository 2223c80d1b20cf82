/*
 * Block entity for a Ramp that holds its saved choices, incoming and local redstone levels, owner
 * identity and runtime, and that runs either healthy or inert. A load first checks the tag with
 * requireSettingsOnly, the platform component checks and the runtime/owner match, and only then
 * runs the vanilla reader. If any step fails, the Ramp turns inert and saves its original tag back
 * unchanged. Changes to settings or power rebuild the Visual snapshot through publish. Server
 * mutators demand the server thread and either channel authority or an active placement, while the
 * channel system drives registration, incoming levels and controller wake-ups through the
 * NativeChannelMember callbacks.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.redstone.ChannelList;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class NativeRampEntity extends BlockEntity implements NativeChannelMember {
    private final boolean slab;
    /**
     * Raw saved tag. It is merged first on a healthy save so that unknown keys survive, and on an
     * inert save it is the whole output. Load strips the runtime and owner keys from it because
     * the live fields write those.
     */
    private CompoundTag retained = new CompoundTag();
    private NativeRampSettings settings = NativeRampSettings.defaults();
    /**
     * Set when a load is rejected or placement recovery is retained. While it is set, authority,
     * channel membership, item choices and saving fall back to the retained tag.
     */
    private boolean inert;
    /**
     * Last channel level, clamped to 0..15. It is saved and sent to clients only as a boolean, so
     * a level of 7 reloads as 15.
     */
    private int received;
    /**
     * Local redstone power read on registration. It is never saved, so every load and install
     * resets it to 0.
     */
    private int physical;
    /**
     * Volatile so that readers on other threads always see a whole snapshot that publish has
     * replaced.
     */
    private volatile Visual visual;
    /**
     * Cleared whenever the settings change, which leaves it null until installReservations
     * supplies a new view.
     */
    private NativeRampReservations.View reservationView;
    private NativeRampController controller;
    private UUID ownerIdentity;
    /**
     * Runtime read from disk that no controller has adopted yet. A save writes it only while no
     * controller exists.
     */
    private NativeRampRuntime loadedRuntime;
    /** Stack awaiting a server-side recovery drop. */
    private ItemStack recoveryDrop = ItemStack.EMPTY;
    /**
     * Marker added to the retained tag when placement recovery is kept. requireSettingsOnly
     * rejects any incoming tag that carries this key or ITEM_RECOVERY.
     */
    public static final String PLACEMENT_RECOVERY = "NativeRampPlacementRecovery";
    public static final String ITEM_RECOVERY = "RampRecoverySnapshot";

    public NativeRampEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean slab) {
        super(type, pos, state);
        this.slab = slab;
        // Defaults for a fresh entity. A successful load replaces retained with the tag that was
        // read.
        retained.putString("Status", "Retracted");
        retained.putInt("Duration", 60);
        retained.putInt("Length", 1);
        retained.putInt("Facing", 2);
        publish();
    }

    /**
     * Vehicle motion may move only a healthy, inactive Ramp that holds no
     * loaded or controller runtime.
     */
    public final boolean canCarryWithVehicle() {
        return !inert
            && loadedRuntime == null
            && (controller == null || controller.runtimeSnapshot() == null)
            && !getBlockState().getValue(NativeRampBlock.ACTIVE);
    }

    public final NativeRampSettings settings() { return settings; }
    public final Visual visual() { return visual; }
    public final boolean inert() { return inert; }
    public final boolean slab() { return slab; }

    /**
     * Created lazily, and only while the block state belongs to a NativeRampBlock with non-null
     * runtime parts. Otherwise this returns null, and callers such as setChannelLevel skip
     * controller work.
     */
    public final NativeRampController controller() {
        if (controller == null
                && getBlockState().getBlock() instanceof NativeRampBlock block
                && block.runtimeParts() != null) {
            controller = new NativeRampController(this, block.runtimeParts());
        }
        return controller;
    }

    final void commitRuntimeChoices(NativeRampSettings next) {
        // Authority also fails for an inert Ramp, so its settings can never change here.
        if (!authority()) {
            throw new IllegalStateException("Ramp settings require loaded server authority");
        }
        settings = Objects.requireNonNull(next);
        // The old reservation view was built from the previous settings. It stays null until
        // installReservations runs again.
        reservationView = null;
        publish();
        setChanged();
        NativeRedstoneChannels.channelsChanged(this);
        runtimeChanged(true);
    }

    final void runtimeChanged(boolean notify) {
        // The thread check matters because this touches the block model state and sends packets. A
        // client level or another thread throws instead.
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()) {
            throw new IllegalStateException("Ramp runtime publication authority");
        }
        setChanged();
        // The model shows a connection only when a controller exists and reports itself attached.
        NativeRampBlock.updateModelState(this, controller != null && controller.attached());
        if (notify) {
            // Old and new states are the same, so this only pushes the update tag to clients, with
            // no block-state change.
            server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    final UUID ownerIdentity() { return ownerIdentity; }

    /**
     * The identity may only be created by the live block entity actually installed at this
     * position on the server thread. A removed or replaced entity would otherwise mint an owner
     * that no saved runtime could match.
     */
    final UUID ensureOwnerIdentity() {
        if (!(level instanceof ServerLevel server)
                || !server.getServer().isSameThread()
                || inert
                || isRemoved()
                || server.getBlockEntity(worldPosition) != this) {
            throw new IllegalStateException("Ramp owner identity requires its installed server root");
        }
        // Generated once and then persisted. loadAdditional accepts a saved runtime only if its
        // owner equals this value.
        if (ownerIdentity == null) {
            ownerIdentity = UUID.randomUUID();
            setChanged();
        }
        return ownerIdentity;
    }

    final NativeRampRuntime loadedRuntime() { return loadedRuntime; }

    final void adoptedRuntime() {
        // The controller now owns the runtime, so a save takes it from controller.runtimeSnapshot
        // instead.
        loadedRuntime = null;
        setChanged();
    }

    final void clearRuntime(UUID operation) {
        if (loadedRuntime != null) {
            // Only the operation that wrote the loaded runtime may discard it. A mismatch throws,
            // and nothing is cleared.
            if (!loadedRuntime.frame.operation.equals(operation)) {
                throw new IllegalStateException("Foreign Ramp runtime cannot be cleared");
            }
            loadedRuntime = null;
        }
        setChanged();
    }

    final void prepareRecoveryDrop(ItemStack stack) {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()) {
            throw new IllegalStateException("Ramp recovery drop authority");
        }
        // Copied so that later changes to the caller's stack do not alter the pending drop.
        recoveryDrop = stack.copy();
    }

    final ItemStack takeRecoveryDrop() {
        // One-shot hand-off. A second call returns ItemStack.EMPTY until the next
        // prepareRecoveryDrop.
        ItemStack result = recoveryDrop;
        recoveryDrop = ItemStack.EMPTY;
        return result;
    }

    /** Item choices of a healthy Ramp; an inert Ramp has none. */
    public final CompoundTag itemSettings() {
        if (inert) {
            throw new IllegalStateException("Inert Ramp has no ordinary item choices");
        }
        // The facing's 3D data value, for example 2 for NORTH, is passed in so that the choices
        // record the placed orientation.
        return settings.itemChoices(horizontalFacing().get3DDataValue());
    }

    /** Only an inert Ramp exposes its retained recovery snapshot. */
    public final CompoundTag recoverySnapshot() {
        if (!inert) throw new IllegalStateException("Healthy Ramp has no recovery snapshot");
        return retained.copy();
    }

    private void requirePlacementMutation() {
        if (!(level instanceof ServerLevel server)
                || !server.getServer().isSameThread()
                || isRemoved()
                || !NativeStationaryPlacement.mutating(level, worldPosition)) {
            throw new IllegalStateException("Ramp item installation outside placement");
        }
        // Shifting block coordinates by 4 gives chunk coordinates. For example, x = -17 gives
        // chunk -2. getChunkNow returns null for a chunk that is not loaded, and this method
        // rejects that case.
        LevelChunk chunk = server.getChunkSource().getChunkNow(
            worldPosition.getX() >> 4,
            worldPosition.getZ() >> 4
        );
        // This rejects a call made through an entity that was replaced at the same position during
        // placement.
        if (chunk == null || chunk.getBlockEntities().get(worldPosition) != this) {
            throw new IllegalStateException("Ramp item installation on replaced owner");
        }
    }

    /** Loaded server root during placement only. */
    public final void installItemChoices(NativeRampSettings next) {
        requirePlacementMutation();
        if (inert) {
            throw new IllegalStateException("Inert Ramp item installation");
        }
        settings = Objects.requireNonNull(next);
        // Power levels from before the install are dropped. queueInputRefresh then re-registers
        // the channel member, and beforeChannelRegistration reads the local power again.
        physical = 0;
        received = 0;
        reservationView = null;
        publish();
        setChanged();
        queueInputRefresh();
    }

    /** Loaded server root only; item components enter through the real NBT reader. */
    public final void installItemSnapshot(CompoundTag prepared, HolderLookup.Provider registries) {
        requirePlacementMutation();
        if (inert) {
            throw new IllegalStateException("Inert Ramp item installation");
        }
        // This runs through loadAdditional. A rejected tag does not throw there; it leaves the
        // Ramp inert, which the next check detects.
        loadWithComponents(prepared.copy(), registries);
        if (inert) {
            throw new IllegalArgumentException("Prepared Ramp item failed installation");
        }
        physical = 0;
        received = 0;
        reservationView = null;
        publish();
        setChanged();
        queueInputRefresh();
    }

    /** Makes the Ramp inert, retaining the prepared tag as its recovery state. */
    public final void retainPlacementRecovery(CompoundTag prepared) {
        requirePlacementMutation();
        // Authorization is revoked before the fields reset, so no runtime keeps acting on a Ramp
        // that is becoming inert.
        NativeRampAuthorization.revoke(this);
        retained = Objects.requireNonNull(prepared).copy();
        retained.putBoolean(PLACEMENT_RECOVERY, true);
        inert = true;
        settings = NativeRampSettings.defaults();
        physical = 0;
        received = 0;
        reservationView = null;
        // Channel registration is removed so that getRedstoneChannels and setChannelLevel no
        // longer see this member.
        NativeRedstoneChannels.unregister(this);
        publish();
        setChanged();
    }

    public final Direction horizontalFacing() {
        // A state without FACING, for example a different block left at this position, falls back
        // to NORTH.
        return getBlockState().hasProperty(NativeRampBlock.FACING)
            ? getBlockState().getValue(NativeRampBlock.FACING)
            : Direction.NORTH;
    }

    /** Scan direction from the Ramp block state, else the horizontal facing. */
    public final Direction scanFacing() {
        return getBlockState().getBlock() instanceof NativeRampBlock
            ? NativeRampBlock.scanFacing(getBlockState())
            : horizontalFacing();
    }

    public final NativeRampReservations.View reservationView() { return reservationView; }

    void installReservations(NativeRampReservations.View next) {
        if (!authority()) throw new IllegalStateException("Ramp reservation authority");
        reservationView = next;
        // The cast holds because authority passed only for a ServerLevel.
        NativeRampReservations.changed((ServerLevel) level, worldPosition);
    }

    void copiedChannelFooter(ChannelList next) {
        if (!authority()) throw new IllegalStateException("Ramp channel footer authority");
        // Only the channel list changes. The other choices are kept, and channel listeners are
        // told.
        settings = NativeRampConfiguration.withChannels(settings, Objects.requireNonNull(next));
        publish();
        setChanged();
        NativeRedstoneChannels.channelsChanged(this);
    }

    private void publish() {
        visual = new Visual(settings, slab, inert, received, physical);
    }

    private static void emptyList(CompoundTag tag, String key) {
        // A present key passes only as an empty list. A list of another element type yields an
        // empty compound view, so the raw size check catches it. For example, a list holding two
        // ints fails on size 2.
        if (tag.contains(key)
                && (!tag.contains(key, Tag.TAG_LIST)
                    || !tag.getList(key, Tag.TAG_COMPOUND).isEmpty()
                    || ((ListTag) tag.get(key)).size() != 0)) {
            throw new IllegalArgumentException("Deferred Ramp platform ownership " + key);
        }
    }

    private static void requireSettingsOnly(CompoundTag tag) {
        // Only a byte 0 or 1 is accepted. A missing key is allowed.
        if (tag.contains("RampAnalogDeployment")
                && (!tag.contains("RampAnalogDeployment", Tag.TAG_BYTE)
                    || tag.getByte("RampAnalogDeployment") != 0
                        && tag.getByte("RampAnalogDeployment") != 1)) {
            throw new IllegalArgumentException("Ramp analog setting type");
        }
        if (tag.contains(PLACEMENT_RECOVERY) || tag.contains(ITEM_RECOVERY)) {
            throw new IllegalArgumentException("Retained Ramp recovery ownership");
        }
        if (tag.contains("NativeRampSchema")
                && (!tag.contains("NativeRampSchema", Tag.TAG_INT)
                    || tag.getInt("NativeRampSchema") != 1)) {
            throw new IllegalArgumentException("Future native Ramp schema");
        }
        if (tag.contains("ControllerVersion")
                && (!tag.contains("ControllerVersion", Tag.TAG_INT)
                    || tag.getInt("ControllerVersion") > 9)) {
            throw new IllegalArgumentException("Future Ramp schema");
        }
        for (String key : new String[]{"Sources", "Cells", "RampSourceTiles", "RampCanopyBlockers"}) {
            emptyList(tag, key);
        }
        for (String key : new String[]{"Moving", "Open", "RecoveryPending", "RampCanopyWaiting",
                "RampCanopyCommand", "VehicleRampFrozen", "EscalatorRunning", "EscalatorRequested"}) {
            // A missing or non-numeric flag reads as false. Only a set runtime flag is rejected.
            if (tag.getBoolean(key)) {
                throw new IllegalArgumentException("Deferred Ramp runtime " + key);
            }
        }
        if (tag.contains("OriginalState")
                && !"minecraft:air".equals(tag.getString("OriginalState"))) {
            throw new IllegalArgumentException("Deferred Ramp original block");
        }
        if (tag.contains("Original")) {
            if (!tag.contains("Original", Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException("Deferred Ramp original state");
            }
            CompoundTag original = tag.getCompound("Original");
            // An empty compound passes. Otherwise Name must be minecraft:air, the only other key
            // allowed is Properties, and Properties must be an empty compound.
            if (!original.isEmpty() && (
                    !"minecraft:air".equals(original.getString("Name"))
                        || original.getAllKeys().stream().anyMatch(key -> !key.equals("Name") && !key.equals("Properties"))
                        || original.contains("Properties")
                            && (!original.contains("Properties", Tag.TAG_COMPOUND)
                                || !original.getCompound("Properties").isEmpty()))) {
                throw new IllegalArgumentException("Unknown original AIR payload");
            }
        }
        if (tag.contains("ForgeCaps")
                && (!tag.contains("ForgeCaps", Tag.TAG_COMPOUND)
                    || !tag.getCompound("ForgeCaps").isEmpty())) {
            throw new IllegalArgumentException("Opaque external capabilities");
        }
        if (tag.contains("ForgeData") && !tag.contains("ForgeData", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Unknown saved metadata envelope");
        }
        if (tag.contains("TransmitterSchema")) {
            throw new IllegalArgumentException("Deferred transmitter schema");
        }
        // Missing ForgeData reads as an empty compound, so the loop below finds nothing.
        CompoundTag forge = tag.getCompound("ForgeData");
        for (String key : new String[]{"VandorTransmitters", "VandorSharedScreenTransmitter"}) {
            if (forge.contains(key)
                    && (!forge.contains(key, Tag.TAG_COMPOUND) || !forge.getCompound(key).isEmpty())) {
                throw new IllegalArgumentException("Deferred owned transmitter");
            }
        }
    }

    @Override protected void loadAdditional(CompoundTag input, HolderLookup.Provider registries) {
        // Registered before any check, so authorization knows a read is in progress even if the
        // tag is rejected.
        NativeRampAuthorization.reading(this);
        // Every check and the vanilla reader work on copies of this tag, and the copy itself later
        // becomes retained.
        CompoundTag original = input.copy();
        NativeRampSettings next;
        UUID identity = null;
        NativeRampRuntime runtime = null;
        try {
            requireSettingsOnly(original);
            NativePlatformComponents.requireSupported(original, registries);
            next = NativeRampSettings.read(original);
            if (original.contains("NativeRampOwner")) {
                if (!original.hasUUID("NativeRampOwner")) {
                    throw new IllegalArgumentException("Ramp owner UUID type");
                }
                identity = original.getUUID("NativeRampOwner");
            }
            if (original.contains("NativeRampRuntime")) {
                // A runtime requires an owner UUID read just above. It must name that owner and
                // the same normalized root block state, so a runtime saved under another owner or
                // another state is rejected.
                if (!original.contains("NativeRampRuntime", Tag.TAG_COMPOUND)
                        || identity == null) {
                    throw new IllegalArgumentException("Ramp runtime/owner envelope");
                }
                runtime = NativeRampRuntime.read(
                    original.getCompound("NativeRampRuntime"), worldPosition, registries
                );
                if (!identity.equals(runtime.owner)
                        || NativeRampRuntime.normalized(getBlockState()) != runtime.rootState) {
                    throw new IllegalArgumentException("Ramp runtime owner/state differs");
                }
            }
            // The vanilla reader runs only after every check above has passed.
            try (NativePlatformComponents.LoadScope platform =
                     NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(original.copy(), registries);
                // This throws if the platform component load did not finish successfully, which
                // sends the load to the catch branch.
                platform.requireSuccessful();
            }
            NativePlatformComponents.forgetLoadedFields(original);
            // Fields are assigned only after every check and the vanilla reader have succeeded, so
            // a failure never leaves half-loaded settings.
            settings = next;
            ownerIdentity = identity;
            loadedRuntime = runtime;
            retained = original;
            retained.remove("NativeRampRuntime");
            retained.remove("NativeRampOwner");
            // Only a client can become inert from this flag, which comes from getUpdateTag. On the
            // server a successful load is always healthy.
            inert = level != null && level.isClientSide && input.getBoolean("NativeRampInert");
            received = input.getBoolean("ChannelSignal") ? 15 : 0;
        } catch (RuntimeException failure) {
            // A rejected load keeps the raw tag and leaves the Ramp inert without runtime.
            retained = original;
            settings = NativeRampSettings.defaults();
            ownerIdentity = null;
            loadedRuntime = null;
            inert = true;
            received = 0;
        }
        // Applies to both branches: local power and reservations are rebuilt after loading, not
        // restored.
        physical = 0;
        reservationView = null;
        publish();
        if (level instanceof ServerLevel) {
            // On the server, an inert Ramp leaves the channel system, and a healthy one is queued
            // to register again.
            if (inert) NativeRedstoneChannels.unregister(this);
            else NativeRedstoneChannels.queueRegistration(this);
        }
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (inert) {
            // No schema, choices, owner or runtime are written, and super.saveAdditional is
            // skipped, so the saved tag is exactly the retained one.
            NativePlatformComponents.clearForInertSave(this);
            tag.merge(retained.copy());
            return;
        }
        // Retained keys go in first so that the fresh choices and fields below overwrite any stale
        // values.
        tag.merge(retained.copy());
        settings.writeChoices(tag);
        tag.putInt("NativeRampSchema", 1);
        tag.putBoolean("ChannelSignal", received > 0);
        if (ownerIdentity != null) tag.putUUID("NativeRampOwner", ownerIdentity);
        // A live controller's snapshot takes precedence. Before a controller exists, a loaded
        // runtime that has not been adopted is written back so it is not lost.
        NativeRampRuntime runtime = controller == null ? loadedRuntime : controller.runtimeSnapshot();
        if (runtime != null) tag.put("NativeRampRuntime", runtime.write());
        super.saveAdditional(tag, registries);
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client tag carries only choices, schema, inert flag and signal. The owner, runtime
        // and retained keys stay on the server.
        CompoundTag tag = new CompoundTag();
        settings.writeChoices(tag);
        tag.putInt("NativeRampSchema", 1);
        tag.putBoolean("NativeRampInert", inert);
        tag.putBoolean("ChannelSignal", received > 0);
        return tag;
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private boolean authority() {
        // A Ramp has authority only when it is healthy, on the server thread, its level's channel
        // system is open, and its channel membership is active.
        return !inert
            && level instanceof ServerLevel server
            && server.getServer().isSameThread()
            && NativeRedstoneChannels.open(server)
            && isChannelMemberActive();
    }

    @Override public BlockEntity channelBlockEntity() { return this; }
    @Override public ChannelList getRedstoneChannels() {
        // An inert Ramp belongs to no channel, whatever its settings say.
        return inert ? ChannelList.EMPTY : settings.channels();
    }

    @Override public boolean isChannelMemberActive() {
        return !inert && NativeChannelMember.super.isChannelMemberActive();
    }

    public final void queueInputRefresh() {
        if (level instanceof ServerLevel && !inert) {
            NativeRedstoneChannels.queueRegistration(this);
        }
    }

    @Override public void beforeChannelRegistration() {
        // Without authority the call returns quietly, because it arrives through the channel
        // system's scheduling.
        if (!authority()) return;
        NativeRampAuthorization.resumed(this);
        int next = NativeLoadedRedstonePower.level(level, worldPosition);
        // Saving and republishing happen only when the local power actually changed.
        if (next != physical) {
            physical = next;
            publish();
            setChanged();
        }
        NativeRampController runtime = controller();
        if (runtime != null) {
            runtime.resumed();
        } else {
            // With no controller, the model is reset to the detached state.
            NativeRampBlock.updateModelState(this, false);
        }
    }

    @Override public int localSignalLevel(int channel) {
        // The local power is returned for every channel index. Without authority it is 0.
        return authority() ? NativeLoadedRedstonePower.level(level, worldPosition) : 0;
    }

    @Override public void setChannelLevel(int value) {
        if (!authority()) return;
        // Clamped, so 20 becomes 15 and -3 becomes 0. An unchanged value then returns early and
        // notifies nothing.
        value = Math.max(0, Math.min(15, value));
        if (value == received) return;
        received = value;
        publish();
        setChanged();
        NativeRampController runtime = controller();
        if (runtime != null) runtime.inputChanged();
    }

    @Override public void onLoad() {
        super.onLoad();
        // The Ramp joins reservation tracking on every load. setRemoved and onChunkUnloaded take
        // it out again.
        NativeRampReservations.add(this);
        if (level instanceof ServerLevel && !inert) {
            NativeRedstoneChannels.queueRegistration(this);
        }
    }

    @Override public void setRemoved() {
        // Removal and unloading tell authorization different things. Both leave reservations and
        // channels before the vanilla removal runs.
        NativeRampAuthorization.removed(this);
        NativeRampReservations.remove(this);
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.unregister(this);
        }
        super.setRemoved();
    }

    @Override public void onChunkUnloaded() {
        // Unloading is reported separately from removal, for example so a saved runtime can resume
        // on the next load.
        NativeRampAuthorization.unloaded(this);
        NativeRampReservations.remove(this);
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.unregister(this);
        }
        super.onChunkUnloaded();
    }

    /** Immutable snapshot of the Ramp's visible state. */
    public record Visual(NativeRampSettings settings, boolean slab, boolean inert,
                         int receivedPower, int physicalPower) {}
}
