/*
 * Wraps the APU carried inside a moving craft: it keeps the block's parsed state, rebuilds a saved
 * cell only after something changed, and publishes fuel and power levels to redstone channels.
 * generate, supply, setInlet and changed clear the cached cell so saved rewrites it on next use.
 * publish lazily creates a detached block entity as channel anchor and pushes both outputs at the
 * craft's current world position; close unregisters them.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.apu.NativeApuBlock;
import com.evmevel.neoforge.apu.NativeApuState;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** APU state and redstone channel outputs carried by a moving craft. */
final class NativeVehicleApu {
    /**
     * Source cell whose tile data, position and block state every rebuilt cell starts from.
     */
    final NativeRawCell original;
    final NativeApuState state;
    /**
     * Null means stale; it starts as the original so an unchanged APU saves exactly as loaded.
     */
    private NativeRawCell cached;
    private final Output fuel = new Output(true), power = new Output(false);
    private boolean inlet;
    private BlockEntity channelAnchor;

    NativeVehicleApu(NativeRawCell original, HolderLookup.Provider registries) {
        this.original = original;
        this.state = NativeApuState.read(original.tile(), registries);
        this.cached = original;
    }

    boolean inlet() { return inlet; }
    void setInlet(boolean value) {
        if (inlet != value) cached = null;
        inlet = value;
    }

    boolean generate(long tick, boolean signal) {
        int fuelBefore = state.fuel(), energyBefore = state.energy();
        boolean runningBefore = state.running();
        state.generate(tick, signal);
        // Only a real change in fuel, energy or running state invalidates the cache, and the
        // result tells the caller whether anything changed.
        boolean changed = fuelBefore != state.fuel() || energyBefore != state.energy()
                || runningBefore != state.running();
        if (changed) cached = null;
        return changed;
    }

    int supply(long tick, int requested, boolean simulate) {
        int supplied = state.supply(tick, requested, simulate);
        // Simulated or zero supplies leave the cache valid.
        if (!simulate && supplied > 0) cached = null;
        return supplied;
    }

    void changed() { cached = null; }
    /**
     * Bit 0 is running and bit 1 the inlet; e.g. running with the inlet set gives 3.
     */
    int appearance() { return (state.running() ? 1 : 0) | (inlet ? 2 : 0); }

    NativeRawCell saved(HolderLookup.Provider registries) {
        if (cached != null) return cached;
        CompoundTag tag = original.tile();
        // Current state is written into the original's tile tag, and the block state mirrors
        // running and inlet.
        state.write(tag, registries);
        BlockState look = original.state.setValue(NativeApuBlock.RUNNING, state.running())
                .setValue(NativeApuBlock.INLET, inlet);
        return cached = new NativeRawCell(original.pos, look, tag, NativeVehicleStructure.LIMITS.tileBytes());
    }

    void publish(NativeGroundVehicle craft) {
        if (channelAnchor == null) {
            // No anchor is made while neither channel list is configured.
            if (state.settings().power().isEmpty() && state.settings().fuel().isEmpty()) return;
            channelAnchor = ((NativeApuBlock) original.state.getBlock()).newBlockEntity(original.pos, original.state);
            channelAnchor.setLevel(craft.level());
        }
        // The position is recomputed on each call, so a moving craft reports position changes.
        BlockPos at = BlockPos.containing(NativeVehicleObservers.worldPoint(craft, original.pos));
        power.publish(craft, at);
        fuel.publish(craft, at);
    }

    void close() {
        if (channelAnchor == null) return;
        power.unregister();
        fuel.unregister();
        channelAnchor = null;
    }

    private final class Output implements NativeChannelMember {
        private final boolean tank;
        private ChannelList channels = ChannelList.EMPTY;
        private BlockPos pos = BlockPos.ZERO;
        private int level;
        private NativeGroundVehicle owner;

        Output(boolean tank) { this.tank = tank; }

        void publish(NativeGroundVehicle craft, BlockPos at) {
            // tank selects the fuel side, otherwise power.
            var next = tank ? state.settings().fuel() : state.settings().power();
            int nextLevel = tank ? state.fuelLevel() : state.powerLevel();
            // An empty channel list withdraws this output.
            if (next.isEmpty()) {
                unregister();
                return;
            }
            // Only the most significant change is reported: new channels over a move, a move over
            // a level change; e.g. moving while the level changed sends only positionChanged.
            boolean configured = !channels.equals(next), moved = !pos.equals(at), changedLevel = level != nextLevel;
            channels = next;
            pos = at;
            level = nextLevel;
            owner = craft;
            if (configured) NativeRedstoneChannels.channelsChanged(this);
            else if (moved) NativeRedstoneChannels.positionChanged(this);
            else if (changedLevel) NativeRedstoneChannels.outputChanged(this);
        }

        void unregister() {
            // Clearing owner makes the member inactive even before the registry drops it.
            if (!channels.isEmpty()) NativeRedstoneChannels.unregister(this);
            channels = ChannelList.EMPTY;
            owner = null;
        }

        @Override public BlockEntity channelBlockEntity() { return channelAnchor; }
        @Override public BlockPos channelPosition() { return pos; }
        /**
         * Transmit only: it listens on no channels, ignores incoming levels, and sends the same
         * level on every configured channel within 16 blocks.
         */
        @Override public ChannelList getRedstoneChannels() { return ChannelList.EMPTY; }
        @Override public ChannelList transmittedChannels() { return channels; }
        @Override public int transmissionRange() { return 16; }
        @Override public void setChannelLevel(int value) {}
        @Override public int localSignalLevel(int channel) { return level; }
        /**
         * Active only while the owning craft is set, admitted, alive and not escrowed by
         * NativeVehicleTransfer.
         */
        @Override public boolean isChannelMemberActive() {
            return owner != null && owner.admitted() && owner.isAlive()
                    && !NativeVehicleTransfer.escrowed(owner);
        }
    }
}
