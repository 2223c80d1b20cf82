/*
 * Keeps up to four module stacks in a rack block and turns them into bitmasks for occupancy,
 * per-slot kind and render visibility. It exposes a battery energy port on the face opposite
 * FACING, and joins redstone channels both as a transmitter (Output) and as one receiver per
 * Autopilot slot. Each server-side change first passes installed(), then unregisters receivers,
 * edits items, calls derive(), re-registers, and finishes with changed() and outputChanged().
 * Clients get a public snapshot without item stacks, which readVisual filters by epoch and
 * revision before applying it. A load that fails validation leaves the rack inert and keeps the
 * raw tag so it can be written back.
 */
package com.evmevel.neoforge.rack;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.gear.NativeGearHolds;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.rack.AutopilotModuleSettings;
import com.evmevel.rack.BatteryChargeBar;
import com.evmevel.rack.ModuleRackGeometry;
import com.evmevel.rack.ModuleRackPolicy;
import com.evmevel.redstone.ChannelList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class NativeRackEntity extends BlockEntity {
    /**
     * Immutable render snapshot stored in ModelData by publish(); the shorter constructors default
     * batteryLevels to 0 and powerOut to false.
     */
    public record Visual(int occupied, int kinds, int visible, int housing, boolean inert, int batteryLevels, boolean powerOut) {
        public Visual(int occupied, int kinds, int visible, int housing, boolean inert) {
            this(occupied, kinds, visible, housing, inert, 0, false);
        }
        public Visual(int occupied, int kinds, int visible, int housing, boolean inert,
                int batteryLevels) {
            this(occupied, kinds, visible, housing, inert, batteryLevels, false);
        }
    }

    /**
     * Client-side hook that readVisual calls after each applied snapshot, passing the masks and
     * insert sequences from before the update, plus whether it was a full connection snapshot.
     */
    public interface ClientUpdates {
        void updated(NativeRackEntity tile, int previousOccupied, int previousKinds,
                long[] previousInserted, boolean initial);
    }

    /**
     * Defaults to a no-op; it is public and non-final, so other code can assign a listener.
     */
    public static ClientUpdates CLIENT_UPDATES = (tile, occupied, kinds, inserted, initial) -> { };

    public static final ModelProperty<Visual> VISUAL = new ModelProperty<>();
    /**
     * Shared counter, so each rack instance gets a distinct, increasing epoch that clients use to
     * tell a new server entity from further updates of the same one.
     */
    private static final AtomicLong EPOCHS = new AtomicLong();
    private final long epoch = EPOCHS.incrementAndGet();
    /**
     * Client only: epoch of the server entity whose snapshot was last applied; 0 until a snapshot
     * carrying RackEpoch arrives.
     */
    private long receivedEpoch;
    /**
     * Bumped by changed() through next(); clients drop snapshots whose revision is not newer than
     * this one.
     */
    private long revision;
    private final ItemStack[] items = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
            ItemStack.EMPTY};
    /**
     * Per-slot insert counter, advanced on every insert; configureModule requires the caller's
     * expected value, so a request aimed at a module since replaced is refused.
     */
    private final long[] inserted = new long[4];
    /**
     * Autopilot settings per slot, filled from the stacks by derive() on the server and from
     * ModuleConfig tags on the client.
     */
    private final AutopilotModuleSettings[] publicModules =
            new AutopilotModuleSettings[4];
    private final Receiver[] receivers = {new Receiver(0), new Receiver(1), new Receiver(2), new Receiver(3)};
    public final Output output = new Output();
    private NativeRackData.Transmission transmission = NativeRackData.Transmission.fresh();
    /**
     * -1 means no housing; any other value must pass ModernFinishCatalog.validChoice.
     */
    private int housing = -1;
    /**
     * Bit n is set when slot n holds a module.
     */
    private int occupied;
    private int kinds;
    /**
     * Render mask, always a subset of occupied.
     */
    private int visible;
    /**
     * Redstone power at this position, cached by ensurePhysical() until physicalReady is cleared.
     */
    private int physical;
    private int publicBatteryLevels;
    private int publicBatteryEnergy;
    /**
     * Set when energy moved but no bar pixel changed; tick() then sends the deferred update on a
     * game time that is a multiple of 5.
     */
    private boolean pendingBatterySync;
    private boolean emit;
    /**
     * Set when loading fails; mutators, ports, channels and drops then do nothing, and saves write
     * back only the retained tag.
     */
    private boolean inert;
    private boolean physicalReady;
    private boolean forcedRecovery;
    private boolean transferred;
    /**
     * Loaded tag minus the keys this class rewrites; merged into every save so that keys it does
     * not handle survive a save cycle.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * Replaced as a whole by publish(); volatile so threads that read it see the latest reference.
     */
    private volatile Visual visual;
    private volatile ModelData model;
    public long serialized;
    public long visualPackets;
    /**
     * Client battery levels from before the last readVisual, in the same packed format as
     * publicBatteryLevels.
     */
    private int previousBatteryPixels; private boolean powerOut;

    public NativeRackEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super((BlockEntityType) type, pos, state);
        // Runs before any load, so visual and model are never null.
        publish();
    }

    public Visual visual() { return visual; }
    @Override public ModelData getModelData() { return model; }
    public boolean inert() { return inert; }
    public void forceRecovery(boolean enabled) { forcedRecovery = enabled; }
    /**
     * Reads and clears the flag in one call, so a forced recovery is consumed once.
     */
    public boolean takeRecovery() { boolean value = forcedRecovery; forcedRecovery = false; return value; }
    public int housing() { return housing; }
    public boolean emits() { return emit; }
    public int occupied() { return occupied; }
    public int kinds() { return kinds; }
    public int visible() { return visible; }
    /**
     * Pulls this slot's kind out of the packed kinds mask; kind 2 is treated as an Autopilot
     * module and kind 3 as a battery.
     */
    public int kind(int slot) { return ModuleRackPolicy.flightSlotKind(kinds, slot); }
    public long sequence(int slot) {
        return ModuleRackGeometry.validSlot(slot) ? inserted[slot] : 0;
    }
    /**
     * On a client that has received a snapshot this is the server entity's epoch; otherwise it is
     * this instance's own epoch.
     */
    public long incarnation() { return receivedEpoch > 0 ? receivedEpoch : epoch; }
    public NativeRackData.Transmission transmission() { return transmission; }
    public AutopilotModuleSettings moduleSettings(int slot) {
        if (kind(slot) != 2) throw new IllegalArgumentException("No Autopilot module");
        // Clients have no item stacks, so they read the synced settings copy; the server reads the
        // settings straight from the stack.
        return level != null && level.isClientSide ? publicModules[slot] : NativeRackData.settings(items[slot]);
    }
    public ItemStack module(int slot) {
        // Returns a copy, so callers cannot change the stored stack.
        return ModuleRackGeometry.validSlot(slot) ? items[slot].copy() : ItemStack.EMPTY;
    }
    public List<ItemStack> ownedModuleDrops() {
        ArrayList<ItemStack> result = new ArrayList<>();
        // Copies every non-empty slot; an inert rack yields nothing.
        if (!inert) for (ItemStack stack : items) if (!stack.isEmpty()) result.add(stack.copy());
        return List.copyOf(result);
    }
    public boolean powerOut() { return powerOut; }
    public void setPowerOut(boolean enabled) {
        // Setting the current value again returns early, so the revision is not bumped and no
        // packet is sent.
        if (!installed() || inert || powerOut == enabled) return;
        powerOut = enabled; changed();
    }

    /**
     * Only the back face (the opposite of FACING) gets a port, and only while the rack is
     * installed and not inert; every other case returns null.
     */
    public IEnergyStorage powerPort(Direction direction) {
        if (direction == null || direction != getBlockState().getValue(NativeRackBlock.FACING).getOpposite()
                || !installed() || inert) return null;
        return batteryPort;
    }

    /**
     * The transfer direction follows powerOut: in input mode the port only accepts energy, in
     * output mode it only gives energy. Capacity counts 10000 for each stack that
     * NativeBatteryModule.valid accepts.
     */
    private final IEnergyStorage batteryPort = new IEnergyStorage() {
        public int receiveEnergy(int request, boolean simulate) {
            return powerOut ? 0 : transferBattery(request, simulate, true);
        }
        public int extractEnergy(int request, boolean simulate) {
            return powerOut ? transferBattery(request, simulate, false) : 0;
        }
        public int getEnergyStored() { return batteryEnergy(); }
        public int getMaxEnergyStored() {
            int capacity = 0;
            for (ItemStack stack : items) if (NativeBatteryModule.valid(stack))
                capacity += 10000;
            return capacity;
        }
        public boolean canReceive() { return installed() && !inert && !powerOut; }
        public boolean canExtract() { return installed() && !inert && powerOut; }
    };

    /**
     * Server tick: first flushes a deferred battery sync, then, in output mode, pushes at most
     * 1000 energy per tick into the energy capability behind the rack.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, NativeRackEntity tile) {
        if (tile.pendingBatterySync && level.getGameTime() % 5L == 0) {
            tile.changed();
        }
        if (!tile.powerOut || !tile.installed() || tile.inert || tile.batteryEnergy() == 0) return;
        Direction outward = state.getValue(NativeRackBlock.FACING).getOpposite();
        BlockPos target = pos.relative(outward);
        // Stops when the target position is not loaded according to NativeFluidWorld.loaded, so
        // the push never touches an unloaded neighbour.
        if (!NativeFluidWorld.loaded(level, target)) return;
        IEnergyStorage neighbour = level.getCapability(Capabilities.EnergyStorage.BLOCK, target, outward.getOpposite());
        if (neighbour == null || !neighbour.canReceive()) return;
        // Both sides are simulated first. Example: the rack can give 600, the neighbour would
        // accept 400, so 400 is really inserted and exactly the amount the neighbour took is then
        // extracted from the rack.
        int available = tile.transferBattery(1000, true, false);
        int accepted = neighbour.receiveEnergy(available, true);
        if (accepted > 0) tile.transferBattery(neighbour.receiveEnergy(Math.min(available, accepted), false), false, false);
    }

    /** Six bits per slot; the client reads the synced levels, the server the module stacks. */
    public int batteryPixels(int slot) {
        // Picks this slot's six-bit field out of the packed levels.
        return BatteryChargeBar.unpack(level != null && level.isClientSide ? publicBatteryLevels : batteryLevels(), slot);
    }
    public int previousBatteryPixels(int slot) {
        return BatteryChargeBar.unpack(previousBatteryPixels, slot);
    }

    /**
     * Packs the bar height for each slot into bits slot*6 to slot*6+5, with each module measured
     * against 10000; slot 2, for example, fills bits 12 to 17.
     */
    public int batteryLevels() {
        int packed = 0;
        for (int slot = 0; slot < 4; slot++) {
            packed |= BatteryChargeBar.pixels(NativeBatteryModule.energy(items[slot]),
                    10000) << slot * 6;
        }
        return packed;
    }

    /**
     * Counts slots whose kind is 3 and allows 10000 energy for each one.
     */
    public int batteryCapacity() {
        int count = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (kind(slot) == 3) count++;
        }
        return count * 10000;
    }

    public int batteryEnergy() {
        // Clients sum the synced BatteryCharge values in readVisual; the server sums the energy of
        // the stacks.
        if (level != null && level.isClientSide) return publicBatteryEnergy;
        int total = 0;
        for (ItemStack stack : items) total += NativeBatteryModule.energy(stack);
        return total;
    }

    /**
     * Walks the slots in order, asking each for whatever is still missing from the request; a
     * negative request counts as 0. Example: for a request of 1000, slot 0 gives 300 and slot 1 is
     * then asked for 700. The store flag selects moving energy into the modules rather than out of
     * them.
     */
    public int transferBattery(int request, boolean simulate, boolean store) {
        if (!installed() || inert) return 0;
        int oldFill = batteryLevels();
        int total = 0;
        for (ItemStack stack : items) {
            total += NativeBatteryModule.transfer(stack, Math.max(0, request) - total, simulate, store);
        }
        // A real transfer always marks the chunk dirty, but sends a client update at once only
        // when a bar pixel changed; otherwise it sets the deferred sync flag.
        if (!simulate && total > 0) {
            setChanged();
            if (oldFill != batteryLevels()) changed();
            else pendingBatterySync = true;
        }
        return total;
    }

    /**
     * True only on the server thread while redstone channels are open, the entity is not removed
     * and no ramp, transfer, gear or placement hold covers it. The loaded chunk must also map this
     * position to this exact instance, so an entity that has been replaced cannot change state.
     */
    private boolean installed() {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || !NativeRedstoneChannels.open(server) || isRemoved() || held()) return false;
        LevelChunk chunk = server.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
        return chunk != null && chunk.getBlockEntities().get(worldPosition) == this;
    }

    private boolean held() {
        return NativeRampHeldOwners.blocked(level, worldPosition)
                || NativeTransferHolds.reserved(level, worldPosition)
                || NativeGearHolds.reserved(level, worldPosition)
                || NativeStationaryPlacement.mutating(level, worldPosition);
    }

    /**
     * Wraps from Long.MAX_VALUE to 1 rather than to 0, so 0 keeps meaning "never advanced";
     * readVisual accepts this wrap as newer.
     */
    private static long next(long value) { return value == Long.MAX_VALUE ? 1 : value + 1; }

    /**
     * Rebuilds occupied and kinds from the item stacks, and resets the render mask to show every
     * occupied slot.
     */
    private void derive() {
        kinds = 0;
        occupied = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (items[slot].isEmpty()) continue;
            occupied |= 1 << slot;
            kinds |= ModuleRackPolicy.flightSlot(slot, NativeRackData.kind(items[slot]));
            publicModules[slot] = kind(slot) == 2
                    ? NativeRackData.settings(items[slot]) : null;
        }
        visible = occupied;
    }

    private void publish() {
        // Clients use the synced battery levels because they hold no module stacks.
        visual = new Visual(occupied, kinds, visible, housing, inert,
                level != null && level.isClientSide ? publicBatteryLevels : batteryLevels(), powerOut);
        model = ModelData.builder().with(VISUAL, visual).build();
        // Requests a model refresh only when this instance is the block entity registered in the
        // level.
        if (level != null && level.isClientSide && level.getBlockEntity(worldPosition) == this) requestModelDataUpdate();
    }

    /**
     * Clears the deferred battery flag because the full update sent here already includes the
     * current charge; flag 2 sends the block update to clients.
     */
    private void changed() {
        pendingBatterySync = false;
        revision = next(revision);
        setChanged();
        publish();
        visualPackets++;
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    public boolean insert(int slot, ItemStack source, boolean creative) {
        // Refuses while not installed, when inert, for an invalid slot, or when the slot is
        // already taken.
        if (!installed() || inert || !ModuleRackGeometry.validSlot(slot) || !items[slot].isEmpty()) return false;
        // Rejects stacks of kind 0, battery stacks that fail NativeBatteryModule.valid, and stacks
        // that NativeInventoryItems.containedOwnership reports.
        if (NativeRackData.kind(source) == 0
                || NativeRackData.kind(source) == 3 && !NativeBatteryModule.valid(source)
                || NativeInventoryItems.containedOwnership(source)) return false;
        // Only one item enters the rack; the source loses one item unless the creative flag is
        // set.
        ItemStack owned = source.copyWithCount(1);
        if (NativeRackData.kind(owned) == 2) {
            NativeRackData.settings(owned);
            NativeRackData.placed(owned);
        }
        // Receivers must leave the channels before the slot changes, because their channel list is
        // read from the current module settings; they rejoin after derive().
        unregisterReceivers();
        items[slot] = owned;
        if (!creative) source.shrink(1);
        inserted[slot] = next(inserted[slot]);
        derive();
        registerReceivers();
        changed();
        outputChanged();
        return true;
    }

    public ItemStack extract(int slot) {
        // Hands back the stored stack itself, not a copy, because the slot no longer owns it.
        if (!installed() || inert || !ModuleRackGeometry.validSlot(slot) || items[slot].isEmpty()) return ItemStack.EMPTY;
        unregisterReceivers();
        ItemStack owned = items[slot];
        items[slot] = ItemStack.EMPTY;
        derive();
        registerReceivers();
        changed();
        outputChanged();
        return owned;
    }

    /** Empties the rack without drops and marks it as transferred. */
    public void clearForTransfer() {
        if (!installed() || inert) throw new IllegalStateException("Rack transfer owner changed");
        unregisterReceivers();
        Arrays.fill(items, ItemStack.EMPTY);
        derive();
        transferred = true;
        setChanged();
    }

    public boolean transferred() { return transferred; }

    /**
     * Returns copies of the modules and empties the slots without sending a visual update; an
     * uninstalled or inert rack returns an empty list.
     */
    public List<ItemStack> drain() {
        if (!installed() || inert) return List.of();
        unregisterReceivers();
        List<ItemStack> result = ownedModuleDrops();
        Arrays.fill(items, ItemStack.EMPTY);
        derive();
        setChanged();
        outputChanged();
        return result;
    }

    public boolean configure(int nextHousing, boolean nextEmit, NativeRackData.Transmission nextTransmission) {
        // Housing must be -1 or a valid finish choice, and the transmission must not be null.
        if (!installed() || inert || nextTransmission == null || nextHousing < -1
                || nextHousing >= 0 && !ModernFinishCatalog.validChoice(nextHousing)) return false;
        // An unchanged configuration counts as success without bumping the revision.
        if (nextHousing == housing && nextEmit == emit && nextTransmission.equals(transmission)) return true;
        housing = nextHousing;
        emit = nextEmit;
        transmission = nextTransmission;
        changed();
        // The output's channel list comes from the transmission, so the channel registry is told
        // about the change before the output level is refreshed.
        NativeRedstoneChannels.channelsChanged(output);
        outputChanged();
        return true;
    }

    public boolean configureModule(int slot, long expectedSequence, AutopilotModuleSettings next) {
        // The expected sequence must equal the slot's current insert counter, so a module removed
        // and inserted again in between is not reconfigured.
        if (!installed() || inert || next == null || kind(slot) != 2
                || inserted[slot] != expectedSequence) return false;
        unregisterReceivers();
        NativeRackData.configure(items[slot], next);
        derive();
        registerReceivers();
        changed();
        return true;
    }

    /**
     * Clips the mask to occupied slots; example: occupied 0b0101 and next 0b0111 give visible
     * 0b0101. It changes only local render state, with no revision bump; on the client it triggers
     * a re-render.
     */
    public void renderMask(int next) {
        next &= occupied;
        if (visible == next) return;
        visible = next;
        publish();
        if (level != null && level.isClientSide && level.getBlockEntity(worldPosition) == this)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    private void outputChanged() {
        if (!(level instanceof ServerLevel server)) return;
        NativeRedstoneChannels.outputChanged(output);
        // A local transmission also notifies the block's neighbours so direct redstone readers
        // update.
        if (transmission.local()) server.updateNeighborsAt(worldPosition, getBlockState().getBlock());
    }

    private void unregisterReceivers() {
        if (!(level instanceof ServerLevel)) return;
        for (Receiver receiver : receivers) NativeRedstoneChannels.unregister(receiver);
    }

    private void registerReceivers() {
        // Queues only slots of kind 2; an inert rack queues none.
        if (!(level instanceof ServerLevel) || inert) return;
        for (int slot = 0; slot < 4; slot++) {
            if (kind(slot) == 2) NativeRedstoneChannels.queueRegistration(receivers[slot]);
        }
    }

    private void ensurePhysical() {
        if (!physicalReady && level instanceof ServerLevel server) {
            physical = NativeLoadedRedstonePower.level(server, worldPosition);
            physicalReady = true;
        }
    }

    /**
     * Re-reads the physical power, then feeds each Autopilot receiver its last wireless level
     * again, so its signal is recomputed against the new physical value.
     */
    public void neighborChanged() {
        if (!installed() || inert) return;
        physicalReady = false;
        ensurePhysical();
        for (int slot = 0; slot < receivers.length; slot++) {
            if (kind(slot) == 2) receivers[slot].setChannelLevel(receivers[slot].wireless);
        }
    }

    @Override public void onLoad() {
        super.onLoad();
        // Forces a fresh read of the physical power when the channels next register.
        physicalReady = false;
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.queueRegistration(output);
            registerReceivers();
        }
    }

    private void unload() {
        unregisterReceivers();
        if (level instanceof ServerLevel) NativeRedstoneChannels.unregister(output);
    }

    @Override public void setRemoved() { unload(); super.setRemoved(); }
    @Override public void onChunkUnloaded() { unload(); super.onChunkUnloaded(); }

    /**
     * Channel transmitter for the whole rack: when emit is on, every channel gets the signal level
     * that ModuleRackPolicy derives from the occupancy mask.
     */
    public final class Output implements NativeChannelMember {
        @Override public BlockEntity channelBlockEntity() { return NativeRackEntity.this; }
        @Override public ChannelList getRedstoneChannels() {
            return inert ? ChannelList.EMPTY : transmission.channels();
        }
        @Override public ChannelList transmittedChannels() { return getRedstoneChannels(); }
        /**
         * Range -1 is reported while inert.
         */
        @Override public int transmissionRange() { return inert ? -1 : transmission.range(); }
        @Override public int localSignalLevel(int channel) {
            return !inert && emit ? ModuleRackPolicy.signalLevel(occupied) : 0;
        }
        /**
         * The rack only transmits on this member, so received levels are ignored.
         */
        @Override public void setChannelLevel(int signalLevel) { }
        @Override public void beforeChannelRegistration() { ensurePhysical(); }
    }

    /**
     * One listener per slot; it has channels only while that slot holds an Autopilot module, taken
     * from that module's settings.
     */
    private final class Receiver implements NativeChannelMember {
        private final int slot; private int wireless;
        Receiver(int slot) { this.slot = slot; }
        @Override public BlockEntity channelBlockEntity() { return NativeRackEntity.this; }
        @Override public ChannelList getRedstoneChannels() {
            return inert || kind(slot) != 2
                    ? ChannelList.EMPTY : moduleSettings(slot).channels;
        }
        @Override public void beforeChannelRegistration() { ensurePhysical(); }
        @Override public void setChannelLevel(int signalLevel) {
            // Clamps to the redstone range 0 to 15; the module sees a signal when either the
            // physical or the wireless level is above 0, and the entity is marked dirty only when
            // NativeRackData.signal returns true.
            wireless = Math.max(0, Math.min(15, signalLevel));
            if (kind(slot) == 2 && !inert
                    && NativeRackData.signal(items[slot], physical > 0 || wireless > 0)) setChanged();
        }
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        serialized++;
        // The retained keys go in first, so every key written below overrides them.
        tag.merge(retained.copy());
        // An inert rack writes only the retained original tag and skips the base save.
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        tag.putInt("NativeRackSchema", 1);
        ListTag list = new ListTag();
        for (int slot = 0; slot < 4; slot++) {
            if (!items[slot].isEmpty()) list.add(NativeRackData.writeItem(items[slot], slot, registries));
        }
        tag.put("Items", list);
        if (housing >= 0) tag.putInt("RackHousing", housing); else tag.remove("RackHousing");
        if (emit) tag.putBoolean("RackEmit", true); else tag.remove("RackEmit");
        tag.putBoolean("RackPowerOut", powerOut);
        NativeRackData.transmission(tag, transmission);
        visualData(tag);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // A client receiving the public snapshot through the normal load path is handled as a full
        // snapshot.
        if (level != null && level.isClientSide && tag.getBoolean("RackPublic")) {
            readVisual(tag, true);
            return;
        }
        // Every check runs before any field changes, so a failing tag leaves the previous state
        // and then the inert fallback.
        CompoundTag copy = tag.copy();
        try {
            NativePlatformComponents.requireSupported(copy, registries);
            if (tag.contains("ForgeCaps") && (!tag.contains("ForgeCaps", Tag.TAG_COMPOUND)
                    || !tag.getCompound("ForgeCaps").isEmpty()))
                throw new IllegalArgumentException("Unsupported legacy Rack capabilities");
            if (tag.contains("RackPowerOut") && (!tag.contains("RackPowerOut", Tag.TAG_BYTE)
                    || tag.getByte("RackPowerOut") < 0 || tag.getByte("RackPowerOut") > 1))
                throw new IllegalArgumentException("Rack power direction");
            if (tag.contains("NativeRackSchema") && (!tag.contains("NativeRackSchema", Tag.TAG_INT)
                    || tag.getInt("NativeRackSchema") != 1))
                throw new IllegalArgumentException("Future Rack schema");
            if (tag.contains("RackHousing") && !tag.contains("RackHousing", Tag.TAG_INT)
                    || tag.contains("RackEmit") && (!tag.contains("RackEmit", Tag.TAG_BYTE)
                    || tag.getByte("RackEmit") < 0 || tag.getByte("RackEmit") > 1))
                throw new IllegalArgumentException("Rack settings types");
            for (String key : List.of("Revision", "Insert0", "Insert1", "Insert2", "Insert3")) {
                if (tag.contains(key) && (!tag.contains(key, Tag.TAG_LONG) || tag.getLong(key) < 0))
                    throw new IllegalArgumentException("Rack sequence type");
            }
            if (tag.contains("Items") && (!(tag.get("Items") instanceof ListTag source) || !source.isEmpty()
                    && source.getElementType() != Tag.TAG_COMPOUND
                    || source.size() > 4))
                throw new IllegalArgumentException("Rack module list");
            ItemStack[] modules = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
            boolean[] occupiedSlots = new boolean[4];
            for (Tag entry : tag.getList("Items", Tag.TAG_COMPOUND)) {
                CompoundTag part = (CompoundTag) entry;
                if (!part.contains("Slot", Tag.TAG_BYTE)) throw new IllegalArgumentException("Rack module slot type");
                // The slot byte is read unsigned, so a negative byte becomes 128 or more and fails
                // the range check; a second entry for the same slot is also rejected.
                int slot = part.getByte("Slot") & 0xFF;
                if (slot >= occupiedSlots.length || occupiedSlots[slot])
                    throw new IllegalArgumentException("Rack module slot");
                occupiedSlots[slot] = true;
                modules[slot] = NativeRackData.readItem(part, registries);
            }
            int nextHousing = tag.contains("RackHousing") ? tag.getInt("RackHousing") : -1;
            if (nextHousing < -1 || nextHousing >= 0 && !ModernFinishCatalog.validChoice(nextHousing))
                throw new IllegalArgumentException("Rack housing");
            NativeRackData.Transmission bank = NativeRackData.transmission(tag);
            // The base load runs inside a platform guard; requireSuccessful throws if that load
            // did not succeed, which sends control to the inert path.
            try (NativePlatformComponents.LoadScope guard = NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(copy, registries);
                guard.requireSuccessful();
            }
            System.arraycopy(modules, 0, items, 0, items.length);
            housing = nextHousing;
            emit = tag.getBoolean("RackEmit");
            powerOut = tag.getBoolean("RackPowerOut");
            transmission = bank;
            revision = Math.max(0, tag.getLong("Revision"));
            for (int slot = 0; slot < inserted.length; slot++) inserted[slot] = Math.max(0, tag.getLong("Insert" + slot));
            // Strips the keys this class writes itself, so the retained copy only carries keys it
            // does not handle.
            retained = copy;
            for (String key : List.of("Items", "RackHousing", "RackEmit", "ModuleMask",
                    "ModuleKinds", "Revision", "Insert0", "Insert1", "Insert2", "Insert3",
                    "NativeRackSchema")) retained.remove(key);
            NativePlatformComponents.forgetLoadedFields(retained);
            inert = false;
            derive();
        } catch (RuntimeException failure) {
            // The whole original tag is kept, so saving an inert rack writes it back unchanged.
            retained = copy;
            inert = true;
            Arrays.fill(items, ItemStack.EMPTY);
            visible = kinds = occupied = 0;
        }
        // Both paths force a fresh read of the power and rebuild the visual snapshot.
        physicalReady = false;
        publish();
    }

    /**
     * Writes the client-facing fields: ModuleKinds only when it differs from the blank default,
     * the charge of each battery slot, the revision and the insert counters.
     */
    private void visualData(CompoundTag tag) {
        tag.putInt("ModuleMask", occupied);
        if (kinds != ModuleRackPolicy.blankKinds(occupied)) tag.putInt("ModuleKinds", kinds);
        else tag.remove("ModuleKinds");
        for (int slot = 0; slot < 4; slot++) {
            if (kind(slot) == 3) {
                tag.putInt("BatteryCharge" + slot, NativeBatteryModule.energy(items[slot]));
            }
        }
        tag.putLong("Revision", revision);
        for (int slot = 0; slot < inserted.length; slot++) tag.putLong("Insert" + slot, inserted[slot]);
    }

    /**
     * Builds the public snapshot with no item stacks; RackPublic sends the client load into
     * readVisual, and only Autopilot slots add their public settings.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        visualData(tag);
        tag.putBoolean("RackPublic", true);
        tag.putLong("RackEpoch", epoch);
        tag.putInt("RackHousing", housing);
        tag.putBoolean("RackEmit", emit);
        tag.putBoolean("RackPowerOut", powerOut);
        tag.putBoolean("NativeRackInert", inert);
        NativeRackData.transmission(tag, transmission);
        for (int slot = 0; slot < 4; slot++) {
            if (kind(slot) == 2) {
                tag.put("ModuleConfig" + slot, NativeRackData.publicSettings(moduleSettings(slot)));
            }
        }
        return tag;
    }

    private void readVisual(CompoundTag tag, boolean connectionSnapshot) {
        // Missing or negative values count as 0, which turns the epoch and revision checks below
        // off.
        long snapshotEpoch = Math.max(0, tag.getLong("RackEpoch"));
        long nextRevision = Math.max(0, tag.getLong("Revision"));
        // A snapshot from an older entity than the one already applied is dropped.
        if (snapshotEpoch > 0 && receivedEpoch > 0 && snapshotEpoch < receivedEpoch) return;
        boolean generationChanged = snapshotEpoch > 0 && snapshotEpoch != receivedEpoch;
        // Within the same entity, older revisions are dropped, except the wrap from Long.MAX_VALUE
        // to 1; an equal revision is a duplicate and is dropped as well.
        if (!generationChanged && receivedEpoch > 0 && nextRevision < revision
                && (revision != Long.MAX_VALUE || nextRevision != 1)) return;
        if (!generationChanged && receivedEpoch > 0 && nextRevision == revision) return;
        // On a new entity the previous masks and sequences are reported as empty, so the listener
        // treats every module as new.
        int oldOccupied = generationChanged ? 0 : occupied;
        int oldKinds = generationChanged ? 0 : kinds;
        long[] olds = generationChanged ? new long[4] : inserted.clone();
        previousBatteryPixels = publicBatteryLevels;
        // Masks keep 4 occupancy bits and 12 kind bits, matching four slots.
        occupied = tag.getInt("ModuleMask") & 0xf;
        kinds = tag.contains("ModuleKinds") ? tag.getInt("ModuleKinds") & 0xfff
                : ModuleRackPolicy.blankKinds(occupied);
        // Full snapshots show every module; live updates keep the current render mask.
        visible = connectionSnapshot ? occupied : visible & occupied;
        housing = tag.getInt("RackHousing");
        emit = tag.getBoolean("RackEmit");
        powerOut = tag.getBoolean("RackPowerOut");
        inert = tag.getBoolean("NativeRackInert");
        transmission = NativeRackData.transmission(tag);
        revision = nextRevision;
        if (snapshotEpoch > 0) receivedEpoch = snapshotEpoch;
        // Client battery totals and bars are rebuilt only from the battery slots named in the
        // snapshot.
        publicBatteryLevels = 0; publicBatteryEnergy = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (kind(slot) == 3) {
                int energy = tag.getInt("BatteryCharge" + slot);
                publicBatteryEnergy += energy;
                publicBatteryLevels |= BatteryChargeBar.pixels(energy,
                        10000) << slot * 6;
            }
        }
        for (int slot = 0; slot < 4; slot++) {
            inserted[slot] = Math.max(0, tag.getLong("Insert" + slot));
            publicModules[slot] = kind(slot) == 2
                    ? NativeRackData.settings(tag.getCompound("ModuleConfig" + slot)) : null;
        }
        publish();
        // The listener runs after publish(), so it sees the new visual state.
        CLIENT_UPDATES.updated(this, oldOccupied, oldKinds, olds, connectionSnapshot);
        // Refreshes the block only when this instance is the one registered in the level.
        if (level != null && level.isClientSide && level.getBlockEntity(worldPosition) == this)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }
    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // A connection-time snapshot, so every occupied module is shown.
        readVisual(tag, true);
    }
    @Override public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider registries) {
        // A live update, so the current render mask is kept.
        readVisual(packet.getTag(), false);
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag, so live updates carry the same public snapshot.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
