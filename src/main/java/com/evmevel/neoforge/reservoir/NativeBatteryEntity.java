/*
 * Block entity for the battery: it stores up to 100000 energy units and exposes them on each side
 * through a configurable power port. A `NativePortRuntime` handles port configuration, neighbour
 * lookups, redstone signal and face appearance. A `NativePowerTransfer` moves energy in and out
 * through that port. The two share the six-entry `capacities` and `grants` arrays and call back
 * into this entity for the stored amount, capacity, legacy rate and inert state. NBT reading
 * validates the stored energy and port policy. When the port keys are absent, it builds a default
 * port configuration instead.
 */
package com.evmevel.neoforge.reservoir;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ports.NativePortData;
import com.evmevel.neoforge.ports.NativePortKind;
import com.evmevel.neoforge.ports.NativePortOwner;
import com.evmevel.neoforge.ports.NativePortRuntime;
import com.evmevel.neoforge.ports.NativePowerTransfer;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.redstone.ChannelList;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class NativeBatteryEntity extends NativeBufferEntity
        implements NativePortOwner, NativeChannelMember {
    public static final int CAPACITY = 100000;
    public static final int RATE = 1000;

    private int energy;
    /**
     * Either 0 or `RATE`; set to `RATE` when loading a save that has no port policy yet, and
     * cleared once the port's transfer settings are edited.
     */
    private int legacyRate;
    /**
     * Bit mask of lit faces, limited to six bits (one per side) when loaded.
     */
    private int lit;
    private int connected;
    private NativePortData.Configuration portConfig;
    /**
     * Six entries shared by reference between the runtime and the transfer so both see the same
     * per-side values.
     */
    private final long[] capacities = new long[6];
    private final long[] grants = new long[6];
    private final NativePortRuntime runtime;
    private final NativePowerTransfer transfer;

    public NativeBatteryEntity(BlockPos pos, BlockState state) {
        super(NativeBufferBindings.BATTERY_ENTITY, pos, state, true);
        portConfig = NativePortData.placed(facing().get3DDataValue());
        // The host's `simulateCapacity` and `transferTick` callbacks read `transfer`, which is
        // assigned only after the runtime exists, so the runtime must not call them while it is
        // being constructed.
        runtime = new NativePortRuntime(new NativePortRuntime.Host() {
            @Override public BlockEntity tile() { return NativeBatteryEntity.this; }
            @Override public NativePortData.Configuration configuration() {
                return portConfig;
            }
            @Override public boolean installed() { return NativeBatteryEntity.this.installed(); }
            @Override public boolean inert() { return NativeBatteryEntity.this.inert(); }
            @Override public int storedUnits() { return energy; }
            @Override public int simulateCapacity(int side, int max) {
                return transfer.simulateCapacity(side, max);
            }
            @Override public Object resolve(BlockPos pos, Direction side) {
                return level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
            }
            @Override public void transferTick() { transfer.tick(); }
            // The connected mask is always replaced, but a negative `lit` means "unchanged": it
            // neither updates the lit mask nor marks contents changed.
            @Override public void appearance(int lit, int connected) {
                NativeBatteryEntity.this.connected = connected;
                if (lit >= 0) {
                    NativeBatteryEntity.this.lit = lit;
                    contentsChanged();
                }
            }
        }, capacities, grants);
        transfer = new NativePowerTransfer(runtime, new NativePowerTransfer.Buffer() {
            @Override public int amount() { return energy; }
            @Override public int capacity() { return CAPACITY; }
            @Override public int legacyRate() { return legacyRate; }
            @Override public boolean inert() { return NativeBatteryEntity.this.inert(); }
            // Every energy movement by the transfer goes through here, so the stored amount and
            // the dirty flag are updated together.
            @Override public void change(int delta) { energy += delta; contentsChanged(); }
        }, capacities, grants);
    }

    public IEnergyStorage energy(Direction side) {
        return transfer.energy(side, true);
    }

    /**
     * While inert the battery reports empty, though the stored `energy` field is kept.
     */
    @Override public int amount() { return inert() ? 0 : energy; }
    @Override public int capacity() { return CAPACITY; }
    public ResourcePortSettings portSettings() { return portConfig.settings(); }
    public int appearanceMask() { return lit; }
    public int connectedMask() { return connected; }

    @Override public BlockEntity portBlockEntity() { return this; }
    @Override public NativePortKind portKind() { return NativePortKind.POWER; }
    @Override public NativePortData.Configuration configuration() { return portConfig; }

    /**
     * Rejects null, a battery without an installed casing, and any housing choice other than -1
     * that the finish catalog does not recognise. An identical configuration returns true without
     * side effects.
     */
    @Override public boolean configure(NativePortData.Configuration next) {
        if (next == null || !installed()
                || next.settings().housingChoice != -1
                        && !ModernFinishCatalog.validChoice(
                                next.settings().housingChoice)) return false;
        if (next.equals(portConfig)) return true;
        ResourcePortSettings old = portConfig.settings();
        ResourcePortSettings policy = next.settings();
        // Changing throughput, pull mode or the face layout drops the legacy rate, so old saves
        // keep their rate only until the transfer policy itself is edited.
        if (old.throughput != policy.throughput || old.pullInputs != policy.pullInputs
                || !Arrays.equals(old.faces(), policy.faces())) legacyRate = 0;
        portConfig = next;
        installCasing(next.settings().housingChoice, 1);
        runtime.configurationChanged(this);
        changed();
        // Capabilities are invalidated so neighbours re-query the energy handler for the new face
        // layout, then neighbours are notified of the change.
        level.invalidateCapabilities(worldPosition);
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        return true;
    }

    /**
     * Keeps the port policy's housing choice in step when the casing is changed elsewhere,
     * preserving redstone mode and channels.
     */
    @Override protected void casingConfigured(int choice) {
        portConfig = new NativePortData.Configuration(
                portConfig.settings().withHousing(choice),
                portConfig.redstoneMode(), portConfig.channels());
    }
    public void neighborChanged() { runtime.neighborChanged(); }

    public static void tick(Level level, BlockPos pos, BlockState state, NativeBatteryEntity owner) {
        // The port runtime ticks before the base buffer's server tick.
        owner.runtime.tick();
        owner.serverTick();
    }

    @Override public void onLoad() { super.onLoad(); runtime.onLoad(this); }
    @Override public void beforeChannelRegistration() { runtime.beforeChannelRegistration(); }
    /**
     * The runtime is released before the superclass unload and removal logic runs.
     */
    @Override public void onChunkUnloaded() { runtime.unload(this); super.onChunkUnloaded(); }
    @Override public void setRemoved() { runtime.unload(this); super.setRemoved(); }

    @Override public BlockEntity channelBlockEntity() { return this; }
    @Override public ChannelList getRedstoneChannels() {
        return inert() ? ChannelList.EMPTY : portConfig.channels();
    }
    @Override public void setChannelLevel(int signal) { runtime.signal(signal); }

    @Override protected void readContents(CompoundTag tag, HolderLookup.Provider registries) {
        // A present but non-int `Energy` tag is an error; an absent one reads as 0.
        if (tag.contains("Energy") && !tag.contains("Energy", net.minecraft.nbt.Tag.TAG_INT)) {
            throw new IllegalArgumentException("Invalid battery contents");
        }
        energy = tag.getInt("Energy");
        if (energy < 0 || energy > CAPACITY) {
            throw new IllegalArgumentException("Oversized battery contents");
        }
        // Port buffer keys belonging to other owner types mean the tag was not written for a
        // battery, so it is refused.
        if (tag.contains("PortEnergy") || tag.contains("PortFluid") || tag.contains("PortItems")) {
            throw new IllegalArgumentException("Battery contains another buffer owner");
        }
        if (tag.contains("PortFaces")) {
            portConfig = NativePortData.read(tag);
            legacyRate = tag.getInt("BatteryLegacyRate");
            // The legacy rate key is optional, but when present it must be an int equal to 0 or
            // `RATE` (1000); an absent key yields 0 from `getInt`.
            if (tag.contains("BatteryLegacyRate") && (!tag.contains(
                    "BatteryLegacyRate", net.minecraft.nbt.Tag.TAG_INT) || legacyRate != 0
                    && legacyRate != RATE)) {
                throw new IllegalArgumentException("Unknown battery legacy rate");
            }
        } else {
            // Without `PortFaces` the whole port policy is taken to be missing, so any single
            // stray port key is treated as a corrupt partial policy.
            for (String key : new String[] { "PortThroughput", "PortPullInputs",
                    "PortOnTexture", "PortRedstoneMode", "PortHousing" }) {
                if (tag.contains(key)) throw new IllegalArgumentException(
                        "Incomplete Battery port policy");
            }
            // Any of these keys marks an existing saved battery, which gets the 1000-per-tick
            // legacy rate; a fresh tag gets 0 throughput.
            boolean saved = tag.contains("Energy") || tag.contains("BlockShape")
                    || tag.contains("NativeBufferSchema");
            legacyRate = saved ? RATE : 0;
            ResourcePortSettings settings = ResourcePortSettings
                    .placed(facing().get3DDataValue())
                    .withTransfer(saved ? RATE : 0L, false,
                            ResourcePortSettings.OnTexture.TRANSFERRING).withHousing(casing());
            // Default policy: faces from the current facing, no pulling, transferring texture,
            // current casing, redstone mode 0 and no channels.
            portConfig = new NativePortData.Configuration(settings,
                    0, ChannelList.EMPTY);
        }
        installCasing(portConfig.settings().housingChoice, 1);
        // Masking with 63 keeps only the six face bits, e.g. a stored 127 loads as 63.
        lit = tag.getInt("PortLitFaces") & 63;
        runtime.loadedData();
    }

    @Override protected void writeContents(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Energy", energy);
        NativePortData.write(tag, portConfig);
        // A zero rate removes the key, and on reload an absent key reads back as 0, so the value
        // round-trips.
        if (legacyRate > 0) tag.putInt("BatteryLegacyRate", legacyRate);
        else tag.remove("BatteryLegacyRate");
        tag.putInt("PortLitFaces", lit);
    }
}
