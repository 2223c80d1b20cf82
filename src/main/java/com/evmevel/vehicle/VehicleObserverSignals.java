/*
 * Mirrors observer constructors on a moving vehicle as receive-only members of the redstone
 * channel registry, each placed at its current world position. update is called repeatedly with
 * the current hull and payload observers. Inside one transfer bracket it registers new ones,
 * reports channel or position changes, and unregisters any that were not passed this time. close
 * unregisters every receiver at once.
 */
package com.evmevel.vehicle;

import com.evmevel.navigation.NavigationVehicle;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityConstructor;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** Makes registered Observers act as vehicle-space receivers without mutating their static channel lists. */
final class VehicleObserverSignals {
    /**
     * An identity map, so two observers that are equal by equals() still get separate receivers.
     */
    private final Map<TileEntityConstructor, Receiver> receivers = new IdentityHashMap<>();

    void update(World world, List<TileEntityConstructor> hull, List<TileEntityConstructor> payload) {
        // Nothing is tracked and nothing is offered, so the transfer bracket is skipped entirely.
        if (receivers.isEmpty() && hull.isEmpty() && payload.isEmpty()) return;
        RedstoneChannels.beginTransfer(world);
        // The finally block makes sure endTransfer runs even if tracking throws.
        try {
            for (TileEntityConstructor observer : hull) {
                // Hull observers are tracked only while live, while payload observers are always
                // tracked; a hull observer that stops being live is swept below unless it is also
                // in the payload.
                if (VehicleResources.live(observer)) track(world, observer);
            }
            for (TileEntityConstructor observer : payload) track(world, observer);
            // Mark and sweep: receivers not marked during this pass are unregistered and removed,
            // and marked ones are reset for the next pass.
            Iterator<Receiver> entries = receivers.values().iterator();
            while (entries.hasNext()) {
                Receiver receiver = entries.next();
                if (!receiver.seen) {
                    RedstoneChannels.unregister(receiver);
                    entries.remove();
                } else receiver.seen = false;
            }
        } finally {
            RedstoneChannels.endTransfer(world);
        }
    }

    private void track(World world, TileEntityConstructor observer) {
        BlockPos local = observer.func_174877_v();
        // The block centre (+0.5 on each axis) is mapped through NavigationVehicle.point and
        // rounded back to a BlockPos.
        BlockPos position = new BlockPos(NavigationVehicle.point(observer.func_145831_w(),
                new Vec3d(local).func_72441_c(0.5D, 0.5D, 0.5D), local));
        Receiver receiver = receivers.get(observer);
        if (receiver == null) {
            // A new receiver clears the observer's channel signal and refreshes its inputs before
            // registering, so it starts unpowered.
            receiver = new Receiver(world, observer, position);
            receivers.put(observer, receiver);
            observer.setChannelSignal(false);
            observer.refreshInputs();
            RedstoneChannels.register(receiver);
        } else {
            boolean moved = !position.equals(receiver.position);
            // The position is stored before any notification, so the registry sees the new spot. A
            // channel change takes priority over a move, and a move is reported only when the
            // observer has channels.
            receiver.position = position;
            ChannelList channels = observer.getRedstoneChannels();
            if (!channels.equals(receiver.channels)) {
                ChannelList previous = receiver.channels;
                receiver.channels = channels;
                RedstoneChannels.channelChanged(receiver, previous);
            } else if (moved && !channels.isEmpty()) RedstoneChannels.positionChanged(receiver);
        }
        receiver.seen = true;
    }

    /**
     * After close, the next update registers every observer again from scratch.
     */
    void close() {
        for (Receiver receiver : receivers.values()) RedstoneChannels.unregister(receiver);
        receivers.clear();
    }

    private static final class Receiver implements RedstoneChannelMember {
        /**
         * A blank tile bound to the vehicle's world stands in as the member's tile, so the
         * registry never works with the observer tile itself.
         */
        private final TileEntity anchor = new TileEntity() { };
        private final TileEntityConstructor observer;
        private BlockPos position;
        private ChannelList channels;
        private boolean seen;

        Receiver(World world, TileEntityConstructor observer, BlockPos position) {
            anchor.func_145834_a(world);
            this.observer = observer;
            this.position = position;
            channels = observer.getRedstoneChannels();
        }

        @Override public TileEntity channelTile() { return anchor; }
        @Override public BlockPos channelPosition() { return position; }
        @Override public boolean isChannelMemberActive() { return VehicleResources.live(observer); }
        /**
         * Receive-only member: it transmits no channels, has a range of -1 and no local signal,
         * refuses channel edits, and forwards incoming power to the observer.
         */
        @Override public int getRedstoneChannel() { return channels.first(); }
        @Override public ChannelList getRedstoneChannels() { return channels; }
        @Override public ChannelList transmittedChannels() { return ChannelList.EMPTY; }
        @Override public int transmissionRange() { return -1; }
        @Override public void setRedstoneChannel(int ignored) { throw new UnsupportedOperationException(); }
        @Override public boolean hasLocalRedstoneSignal() { return false; }
        @Override public void setChannelSignal(boolean powered) { observer.setChannelSignal(powered); }
    }
}
