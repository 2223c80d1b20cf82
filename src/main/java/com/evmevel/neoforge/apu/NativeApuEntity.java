/*
 * Hosts an auxiliary power unit's generator state in the world, with a fluid inlet on the side the
 * block state selects, an energy outlet facing down, and two redstone channel transmitters that
 * report energy and fuel levels. Each capability call and the tick pass through installed(), so
 * nothing runs while the entity is inert, unloading, removed, off the server thread, held by
 * transfer, vehicle or ramp code, or no longer the chunk's entity at this position. Each tick
 * probes the inlet neighbour, generates from redstone or channel input, pushes energy downward,
 * and calls changed() to mark the entity dirty and republish both outputs. Loading keeps the raw
 * tag in retained and falls back to an inert entity on any RuntimeException; saving merges
 * retained back before writing.
 */
package com.evmevel.neoforge.apu;

import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.neoforge.vehicle.NativeVehicleTransfer;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class NativeApuEntity extends BlockEntity implements NativeChannelMember {
    private NativeApuState generator = new NativeApuState();
    /**
     * Raw copy of the last loaded tag, merged into each save so keys this entity does not write
     * itself are kept.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * Set only when loadAdditional failed; installed() then refuses all service, and saves write
     * back just the retained tag.
     */
    private boolean inert;
    private boolean unloading;
    private boolean connected;
    /**
     * Signal from the channel system, used as the activation input only when the activation
     * channel list is non-empty.
     */
    private int channelLevel;
    /**
     * MIN_VALUE marks "never checked", so the first tick always probes the inlet neighbour.
     */
    private long lastInletCheck = Long.MIN_VALUE;
    private final Output power = new Output(false);
    private final Output fuel = new Output(true);

    NativeApuEntity(BlockPos pos, BlockState state) {
        super(NativeApuBindings.ENTITY, pos, state);
    }

    public boolean inert() {
        return inert;
    }

    public int fuelAmount() {
        return generator.fuel();
    }

    public int energyAmount() {
        return generator.energy();
    }

    public boolean running() {
        return generator.running();
    }

    public boolean inletConnected() {
        return connected;
    }

    public NativeApuState.Settings settings() {
        return generator.settings();
    }

    boolean installed() {
        if (inert
                || unloading
                || isRemoved()
                || !(level instanceof ServerLevel server)
                ||!server.getServer().isSameThread()
                || NativeTransferHolds.reserved(level, worldPosition)
                || NativeVehicleTransfer.holdsScreenChannels(server, worldPosition)
                || NativeRampHeldOwners.blocked(level, worldPosition)) {
            return false;
        }
        // Chunk coordinates are block coordinates shifted right by 4; getChunkNow yields null for
        // an unloaded chunk, and the identity check rejects a stale entity that the chunk has
        // already replaced.
        LevelChunk chunk = server.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
        return chunk != null && chunk.getBlockEntities().get(worldPosition) == this;
    }

    /**
     * Settings are stored first so that the channel registry and both outputs, when notified next,
     * read the new channel lists; an output whose list became empty is unregistered.
     */
    boolean configure(NativeApuState.Settings settings) {
        if (!installed()) {
            return false;
        }
        generator.configure(settings);
        NativeRedstoneChannels.channelsChanged(this);
        power.register();
        fuel.register();
        setChanged();
        return true;
    }

    IFluidHandler fluid(Direction side) {
        // The handler re-checks installed() on each call through the supplier, so a neighbour
        // holding on to it is refused once this entity unloads or is removed.
        if (side == NativeApuBlock.inlet(getBlockState()) && installed()) {
            return generator.inlet(this::installed, this::changed);
        }
        return null;
    }

    /**
     * Extract-only energy view; extraction shares the generator's 80-per-tick budget with the push
     * in tick().
     */
    private final IEnergyStorage outlet = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            if (!installed()) {
                return 0;
            }
            int supplied = generator.supply(level.getGameTime(), amount, simulate);
            if (!simulate && supplied > 0) {
                changed();
            }
            return supplied;
        }

        @Override
        public int getEnergyStored() {
            return installed() ? generator.energy() : 0;
        }

        @Override
        public int getMaxEnergyStored() {
            // Matches the 20000 cap that NativeApuState enforces when reading saved energy.
            return 20000;
        }

        @Override
        public boolean canExtract() {
            return installed();
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    };

    IEnergyStorage energy(Direction side) {
        return side == Direction.DOWN && installed() ? outlet : null;
    }

    static void tick(Level level, BlockPos pos, BlockState state, NativeApuEntity owner) {
        if (!owner.installed()) {
            return;
        }
        long now = level.getGameTime();
        // Probes at most once per 20 game ticks: last check at 100 skips ticks 101 to 119 and
        // probes again at 120.
        if (owner.lastInletCheck == Long.MIN_VALUE || now - owner.lastInletCheck >= 20L) {
            owner.lastInletCheck = now;
            Direction side = NativeApuBlock.inlet(state);
            BlockPos adjacent = pos.relative(side);
            // An unloaded neighbour chunk counts as disconnected without querying its capability.
            owner.connected = level.hasChunkAt(adjacent)
                    && level.getCapability(Capabilities.FluidHandler.BLOCK, adjacent, side.getOpposite()) != null;
        }
        int beforeEnergy = owner.generator.energy();
        int beforeFuel = owner.generator.fuel();
        ChannelList activation = owner.generator.settings().activation();
        // An empty activation list means the unit follows ordinary redstone power at its own
        // position; otherwise only the channel level counts.
        boolean powered = activation.isEmpty()
                ? NativeLoadedRedstonePower.level(level, pos) > 0
                : owner.channelLevel > 0;
        owner.generator.generate(now, powered);
        // Simulates first, then executes only what the sink accepted; if a neighbour already
        // extracted 50 this tick, at most 30 is offered.
        int offered = owner.generator.supply(now, 80, true);
        if (offered > 0 && level.hasChunkAt(pos.below())) {
            IEnergyStorage sink = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos.below(), Direction.UP);
            if (sink != null && sink.canReceive()) {
                int accepted = sink.receiveEnergy(offered, false);
                owner.generator.supply(now, accepted, false);
            }
        }
        // A running unit counts as changed every tick; publish() itself skips unchanged signal
        // levels.
        if (owner.generator.running()
                || owner.generator.energy() != beforeEnergy
                || owner.generator.fuel() != beforeFuel) {
            owner.changed();
        }
        BlockState appearance = state
                .setValue(NativeApuBlock.RUNNING, owner.generator.running())
                .setValue(NativeApuBlock.INLET, owner.connected);
        // Flag 2 sends the new state to clients; the setBlock is skipped when neither property
        // changed.
        if (state != appearance) {
            level.setBlock(pos, appearance, 2);
        }
    }

    private void changed() {
        setChanged();
        power.publish();
        fuel.publish();
    }

    @Override
    public BlockEntity channelBlockEntity() {
        return this;
    }

    @Override
    public ChannelList getRedstoneChannels() {
        // These are the channels this entity listens to for activation, not the ones it transmits
        // on.
        return generator.settings().activation();
    }

    @Override
    public void setChannelLevel(int value) {
        channelLevel = value;
    }

    @Override
    public boolean isChannelMemberActive() {
        return installed();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Cleared before registration is queued, since unloadChannels leaves it set.
        unloading = false;
        refreshChannels();
    }

    public void refreshChannels() {
        NativeRedstoneChannels.queueRegistration(this);
        NativeRedstoneChannels.queueRegistration(power);
        NativeRedstoneChannels.queueRegistration(fuel);
    }

    private void unloadChannels() {
        // Set first so that installed() already fails while the channel members are being
        // unregistered.
        unloading = true;
        NativeRedstoneChannels.unregister(this);
        NativeRedstoneChannels.unregister(power);
        NativeRedstoneChannels.unregister(fuel);
    }

    @Override
    public void setRemoved() {
        unloadChannels();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        unloadChannels();
        super.onChunkUnloaded();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Copied before validation so that even a rejected tag is written back unchanged by
        // saveAdditional.
        retained = tag.copy();
        try {
            NativePlatformComponents.requireSupported(tag, registries);
            try (NativePlatformComponents.LoadScope guard = NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(tag, registries);
                guard.requireSuccessful();
            }
            generator = NativeApuState.read(tag, registries);
            NativePlatformComponents.forgetLoadedFields(retained);
            inert = false;
        } catch (RuntimeException malformed) {
            // A failed load leaves an empty generator and an inert entity instead of propagating
            // the exception.
            generator = new NativeApuState();
            inert = true;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Retained keys go in first so that generator.write below overwrites its own keys with
        // current values.
        tag.merge(retained.copy());
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        generator.write(tag, registries);
    }

    /**
     * Transmit-only channel member: it listens to no channels, ignores incoming levels, and
     * reports the same level for every channel index within range 16.
     */
    private final class Output implements NativeChannelMember {
        private final boolean tank;
        private int published;

        Output(boolean tank) {
            this.tank = tank;
        }

        @Override
        public BlockEntity channelBlockEntity() {
            return NativeApuEntity.this;
        }

        @Override
        public ChannelList getRedstoneChannels() {
            return ChannelList.EMPTY;
        }

        @Override
        public void setChannelLevel(int level) {
        }

        @Override
        public ChannelList transmittedChannels() {
            return tank ? generator.settings().fuel() : generator.settings().power();
        }

        @Override
        public int transmissionRange() {
            return 16;
        }

        @Override
        public int localSignalLevel(int channel) {
            return tank ? generator.fuelLevel() : generator.powerLevel();
        }

        @Override
        public boolean isChannelMemberActive() {
            return installed() && !transmittedChannels().isEmpty();
        }

        void register() {
            // An output with no channels is unregistered rather than kept registered with an empty
            // list.
            if (transmittedChannels().isEmpty()) {
                NativeRedstoneChannels.unregister(this);
            } else {
                NativeRedstoneChannels.channelsChanged(this);
            }
        }

        void publish() {
            // Published is updated even when no channels are set; a later channel change is
            // covered by register() through channelsChanged.
            int level = localSignalLevel(0);
            if (level == published) {
                return;
            }
            published = level;
            if (!transmittedChannels().isEmpty()) {
                NativeRedstoneChannels.outputChanged(this);
            }
        }
    }
}
