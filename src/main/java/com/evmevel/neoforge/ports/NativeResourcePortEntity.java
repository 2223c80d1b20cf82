/*
 * Abstract block entity base for resource ports that owns the port configuration, per-face
 * capacity and grant arrays, and a NativePortRuntime that drives ticking, neighbor lookup and
 * transfer. The runtime calls back through an anonymous Host into subclass hooks such as resolve,
 * storedUnits, simulateCapacity and transferTick, and reports appearance changes back. Server-side
 * loading checks the persisted tag, and any RuntimeException leaves the tile inert, keeping the
 * incoming tag to write back on save. Every visual change republishes an immutable Visual and
 * ModelData and, on the server, pushes an update tag to clients.
 */
package com.evmevel.neoforge.ports;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.redstone.ChannelList;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public abstract class NativeResourcePortEntity extends BlockEntity
        implements NativeChannelMember, NativePortOwner {
    /**
     * Tag key that loadAdditional refuses, so a server-side load of a tag holding it leaves the
     * tile inert.
     */
    public static final String RECOVERY = "NativePortPlacementRecovery";
    /**
     * One-shot flag: takeRecovery returns it and clears it, so a set value is seen by a single
     * caller.
     */
    private boolean forcedRecovery;
    public static final ModelProperty<Visual> VISUAL = new ModelProperty<>();

    /**
     * lit is a six-face bit mask; both load paths mask it with 63.
     */
    public record Visual(ResourcePortSettings settings, int lit, boolean inert) {
    }

    public final NativePortKind kind;
    protected NativePortData.Configuration config;
    /**
     * Tag keys carried over from the last load and merged into each save, so keys this class does
     * not write still survive a save.
     */
    private CompoundTag retained = new CompoundTag();
    /** True only while this tile is materializing persisted state. */
    protected boolean loading;
    private boolean inert;
    /**
     * One slot per face. The same array instances are handed to the runtime, which works on them
     * directly.
     */
    protected final long[] capacities = new long[6];
    protected final long[] grants = new long[6];
    private final NativePortRuntime runtime;
    private int lit;
    private int connectedMask;
    /**
     * Replaced as a whole by publish, so a render thread reading it sees a complete record, never
     * a half-updated one.
     */
    private volatile Visual visual;
    private volatile ModelData model;

    public long neighborLookups;
    public long capabilityRefreshes;
    public long serializationCount;
    public long visualPackets;
    public long serverTicks;

    final void forceRecovery(boolean value) {
        forcedRecovery = value;
    }

    final boolean takeRecovery() {
        boolean v = forcedRecovery;
        forcedRecovery = false;
        return v;
    }

    protected NativeResourcePortEntity(BlockPos pos, BlockState state, NativePortKind kind) {
        super(NativePortBindings.ENTITIES.get(kind), pos, state);
        this.kind = kind;
        // The initial configuration is derived from the block's FACING value as a 3D data index (0
        // to 5).
        config = NativePortData.placed(state.getValue(NativePortBlock.FACING).get3DDataValue());
        runtime = new NativePortRuntime(new NativePortRuntime.Host() {
            @Override public BlockEntity tile() { return NativeResourcePortEntity.this; }
            @Override public NativePortData.Configuration configuration() { return config; }
            @Override public boolean installed() { return NativeResourcePortEntity.this.installed(); }
            @Override public boolean inert() { return inert; }
            @Override public int storedUnits() { return NativeResourcePortEntity.this.storedUnits(); }
            @Override public int simulateCapacity(int slot, int remaining) { return NativeResourcePortEntity.this.simulateCapacity(slot, remaining); }
            @Override public Object resolve(BlockPos neighbor, Direction face) { return NativeResourcePortEntity.this.resolve(neighbor, face); }
            @Override public void transferTick() { NativeResourcePortEntity.this.transferTick(); }
            // connected is always stored, but a negative litMask leaves lit unchanged and sends
            // nothing to clients.
            @Override public void appearance(int litMask, int connected) {
                connectedMask = connected;
                if (litMask >= 0) {
                    lit = litMask;
                    sync();
                }
            }
            @Override public void ticked() { serverTicks++; }
            @Override public void lookedUp() { neighborLookups++; }
            @Override public void refreshed() { capabilityRefreshes++; }
        }, capacities, grants);
        // Publishing here means getModelData is non-null from construction; level is still null,
        // so no model update is requested.
        publish();
    }

    public ResourcePortSettings settings() { return config.settings(); }
    @Override public NativePortData.Configuration configuration() { return config; }
    @Override public boolean inert() { return inert; }
    /** Immutable render identity, published across threads. */
    public Visual visual() { return visual; }
    public int connectedMask() { return connectedMask; }
    @Override public ModelData getModelData() { return model; }

    private void publish() {
        visual = new Visual(settings(), lit, inert);
        model = ModelData.builder().with(VISUAL, visual).build();
        // Only a client has a renderer to notify; on the server the new ModelData is just stored.
        if (level != null && level.isClientSide) {
            requestModelDataUpdate();
        }
    }

    /** True only on the server thread while this tile is the live, unreserved owner of its loaded position. */
    protected final boolean installed() {
        // Rejects off-thread or client calls, removed tiles, and positions currently held by
        // placement, transfer or ramp reservations.
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || isRemoved()
                || NativeStationaryPlacement.mutating(level, worldPosition)
                || NativeTransferHolds.reserved(level, worldPosition)
                || NativeRampHeldOwners.foreignToCellReservation(level, worldPosition)) return false;
        // getChunkNow does not load chunks; the shift turns block coordinates into chunk
        // coordinates, e.g. x = -17 gives chunk -2. Identity checks make sure this exact instance
        // and state are what the chunk holds.
        var chunk = server.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
        return chunk != null && chunk.getBlockEntities().get(worldPosition) == this
                && chunk.getBlockState(worldPosition) == getBlockState();
    }

    protected final boolean transferAllowed() {
        return runtime.transferAllowed();
    }

    public final void neighborChanged() {
        runtime.neighborChanged();
    }

    public final void invalidateNeighbors() {
        runtime.invalidateNeighbors();
    }

    protected final Object neighbor(int slot) {
        return runtime.neighbor(slot);
    }

    @Override
    public BlockEntity portBlockEntity() { return this; }

    @Override
    public NativePortKind portKind() { return kind; }

    protected final boolean input(int slot) { return runtime.input(slot); }
    protected final boolean output(int slot) { return runtime.output(slot); }

    @Override
    public final boolean configure(NativePortData.Configuration next) {
        // A housingChoice of -1 skips the catalog check; any other value must be a valid catalog
        // choice.
        if (next == null || inert || !installed()
                || next.settings().housingChoice != -1
                        && !ModernFinishCatalog.validChoice(next.settings().housingChoice)) return false;
        // An equal configuration reports success without marking dirty, syncing or touching
        // neighbors.
        if (next.equals(config)) return true;
        config = next;
        // The runtime sees the new configuration first; then the tile is marked dirty, synced, its
        // capabilities invalidated so cached lookups are refetched, and neighbors updated.
        runtime.configurationChanged(this);
        setChanged();
        sync();
        level.invalidateCapabilities(worldPosition);
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        return true;
    }

    protected abstract Object resolve(BlockPos pos, Direction side);
    protected abstract boolean compatible(Object resource, boolean electric);
    protected abstract int storedUnits();
    protected abstract int simulateCapacity(int slot, int available);
    protected final NativePortRuntime runtime() { return runtime; }
    protected final long availableOutput() { return runtime.availableOutput(); }
    protected final int boundedOutput(int incremental) { return runtime.boundedOutput(incremental); }
    protected final int boundedOutput(int face, int incremental) { return runtime.boundedOutput(face, incremental); }
    protected final void transferred(int slot, long amount, boolean output) { runtime.transferred(slot, amount, output); }
    protected final void allocate(long units) { runtime.allocate(units); }
    protected abstract void transferTick();
    protected abstract void writeContents(CompoundTag tag, HolderLookup.Provider registries);
    protected abstract void readContents(CompoundTag tag, HolderLookup.Provider registries);

    /**
     * Static ticker entry point; all per-tick work happens in the runtime.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, NativeResourcePortEntity port) {
        port.runtime.tick();
    }

    /**
     * The counter increments even on the client or before a level is set; only a server sends the
     * block update, with flag 2.
     */
    private void sync() {
        publish();
        visualPackets++;
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        level.sendBlockUpdated(worldPosition, state, state, 2);
    }

    @Override public void onLoad() { super.onLoad(); runtime.onLoad(this); }

    @Override public void beforeChannelRegistration() { runtime.beforeChannelRegistration(); }

    /**
     * The runtime is unloaded before the base removal runs; onChunkUnloaded follows the same
     * order.
     */
    @Override public void setRemoved() {
        runtime.unload(this);
        super.setRemoved();
    }

    @Override public void onChunkUnloaded() {
        runtime.unload(this);
        super.onChunkUnloaded();
    }

    @Override public BlockEntity channelBlockEntity() { return this; }

    /**
     * An inert tile exposes no redstone channels, so it takes no part in channel signalling.
     */
    @Override public ChannelList getRedstoneChannels() { return inert ? ChannelList.EMPTY : config.channels(); }

    @Override public void setChannelLevel(int mask) { runtime.signal(mask); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        serializationCount++;
        // Retained keys are merged first, so anything written below overwrites them; merging a
        // copy keeps retained itself unchanged.
        tag.merge(retained.copy());
        // An inert tile writes only what it retained, skipping base data, schema and contents.
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        tag.putInt("NativePortSchema", 1);
        tag.putString("NativePortKind", kind.id);
        NativePortData.write(tag, config);
        writeContents(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Client loads skip all checks; lit is masked to six bits, e.g. 0x7F becomes 0x3F.
        if (level != null && level.isClientSide) {
            config = NativePortData.read(tag);
            lit = tag.getInt("PortLitFaces") & 63;
            inert = tag.getBoolean("NativePortInert");
            publish();
            return;
        }
        // Subclasses can check loading during readContents to tell a restore from a live change.
        loading = true;
        try {
            // The untouched copy is what the base class loads and what becomes retained on
            // success.
            CompoundTag original = tag.copy();
            NativePlatformComponents.requireSupported(original, registries);
            // ForgeCaps is accepted only as an empty compound (tag type 10).
            if (tag.contains("ForgeCaps") && (!tag.contains("ForgeCaps", 10) || !tag.getCompound("ForgeCaps").isEmpty()))
                throw new IllegalArgumentException("Unsupported legacy port capabilities");
            if (tag.contains(RECOVERY))
                throw new IllegalArgumentException("Retained port placement recovery");
            // When present, the schema must be an int (tag type 3) equal to 1, and the stored kind
            // id must match this port.
            if (tag.contains("NativePortSchema") && (!tag.contains("NativePortSchema", 3)
                    || tag.getInt("NativePortSchema") != 1
                    || !tag.getString("NativePortKind").equals(kind.id)))
                throw new IllegalArgumentException("Unsupported resource port schema");
            // PortFaces marks a full configuration; without it, any other configuration key means
            // the data is partial and is refused.
            if (tag.contains("PortFaces")) config = NativePortData.read(tag);
            else for (String key : List.of("PortThroughput","PortPullInputs","PortOnTexture","PortRedstoneMode","PortHousing","RedstoneChannels"))
                if (tag.contains(key)) throw new IllegalArgumentException("Incomplete port configuration");
            // requireSuccessful runs inside the guard's scope, so a failed base load throws into
            // the catch below.
            try (var guard = NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(original, registries);
                guard.requireSuccessful();
            }
            // Each buffer key must match the kind: POWER expects PortEnergy, FLUID expects
            // PortFluid, and any other kind expects PortItems. A FLUID port holding PortItems is
            // refused.
            for (String key : List.of("PortEnergy","PortFluid","PortItems"))
                if (tag.contains(key) && !key.equals(kind == NativePortKind.POWER ? "PortEnergy" : kind == NativePortKind.FLUID ? "PortFluid" : "PortItems"))
                    throw new IllegalArgumentException("Resource buffer belongs to another port kind");
            if (kind != NativePortKind.MATTER && tag.contains("Items")) throw new IllegalArgumentException("Unexpected legacy item owner");
            readContents(tag, registries);
            // Buffer keys and fields already loaded are stripped from retained, so save writes
            // them once, from current contents.
            retained = original;
            for (String key : List.of("PortEnergy","PortFluid","PortItems")) retained.remove(key);
            if (kind == NativePortKind.MATTER) retained.remove("Items");
            NativePlatformComponents.forgetLoadedFields(retained);
            inert = false;
        } catch (RuntimeException exception) {
            retained = tag.copy();
            inert = true;
        } finally {
            loading = false;
            runtime.loadedData();
            publish();
        }
    }

    /**
     * After applying the tag, a client sends itself a block update so the changed model is
     * re-rendered.
     */
    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        config = NativePortData.read(tag);
        lit = tag.getInt("PortLitFaces") & 63;
        inert = tag.getBoolean("NativePortInert");
        publish();
        if (level != null && level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, 2);
        }
    }

    @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) { handleUpdateTag(packet.getTag(), registries); }
    /**
     * Only configuration, lit faces and the inert flag reach clients; stored contents are not
     * included.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        NativePortData.write(tag, config);
        tag.putInt("PortLitFaces", lit);
        tag.putBoolean("NativePortInert", inert);
        return tag;
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
