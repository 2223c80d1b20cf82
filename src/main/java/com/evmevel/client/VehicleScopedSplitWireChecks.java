/*
 * Installs a Netty outbound handler on the integrated server's connection to the first player and
 * records the decoded vehicle packets of types 3 and 6 sent on the evmevel channel. verify then
 * flushes the event loop, fails if any recorded packet carries either staged split scope, requires
 * at least one of each type, and removes the handler. Records and any decode failure are shared
 * between the channel's event loop and the calling thread.
 */
package com.evmevel.client;

import com.evmevel.network.PacketHandler;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleScopedSplitRecoveryChecks;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.SPacketCustomPayload;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

/** Synchronous proof against the real integrated Forge/FML pipeline. */
final class VehicleScopedSplitWireChecks {
    /**
     * Filled on the channel event loop and read in verify; access is synchronized on the list
     * itself.
     */
    private static final List<Seen> PACKETS = new ArrayList<>();
    private static Channel channel;
    /**
     * First payload byte that marks vehicle packets, learned from a sample packet in install.
     */
    private static int discriminator;
    /**
     * Set by the handler on the event loop and read by verify on the caller thread, hence
     * volatile.
     */
    private static volatile String failure;

    /**
     * Holds the type, server tick, token as owner and association generation as scope of one sent
     * packet.
     */
    private static final class Seen {
        final int type;
        final long tick;
        final UUID owner;
        final UUID scope;
        Seen(VehicleNetwork.Packet p) {
            type = p.type;
            tick = p.serverTick;
            owner = p.token;
            scope = p.associationGeneration;
        }
    }

    /** Registers an outbound probe on the integrated server's player connection. */
    static void install(Minecraft mc) throws Exception {
        // Encodes a sample type-6 packet to read its leading discriminator byte, then releases the
        // payload buffer.
        FMLProxyPacket sample = (FMLProxyPacket) PacketHandler.INSTANCE
                .getPacketFrom(new VehicleNetwork.Packet(6));
        try {
            discriminator = sample.payload().getUnsignedByte(sample.payload().readerIndex());
        } finally {
            sample.payload().release();
        }
        // Fetches the player's server-side channel on the server thread and waits for it.
        channel = mc.func_71401_C().func_175586_a(() -> ((EntityPlayerMP)
                        mc.func_71401_C().func_184103_al().func_181057_v().get(0))
                        .field_71135_a.field_147371_a.channel()).get();
        // Adds the probe on the channel's own event loop; sync waits until it is in the pipeline.
        channel.eventLoop().submit(() -> channel.pipeline().addLast("vandor_scoped_split_wire",
                new ChannelOutboundHandlerAdapter() {
            @Override public void write(ChannelHandlerContext context, Object message,
                    ChannelPromise promise) throws Exception {
                ByteBuf o = null;
                String name = null;
                if (message instanceof FMLProxyPacket) {
                    o = ((FMLProxyPacket) message).payload();
                    name = ((FMLProxyPacket) message).channel();
                } else if (message instanceof SPacketCustomPayload) {
                    o = ((SPacketCustomPayload) message).func_180735_b();
                    name = ((SPacketCustomPayload) message).func_149169_c();
                }
                // The payload must come from the evmevel channel, hold more than one byte and
                // start with the discriminator; the second byte is the packet type.
                if (o != null && "evmevel".equals(name)
                        && o.readableBytes() > 1
                        && o.getUnsignedByte(o.readerIndex()) == discriminator) {
                    int type = o.getUnsignedByte(o.readerIndex() + 1);
                    if (type == 3 || type == 6) {
                        // The duplicate has its own reader index, so decoding leaves the outgoing
                        // buffer's position unchanged.
                        ByteBuf copy = o.duplicate();
                        copy.skipBytes(1);
                        VehicleNetwork.Packet packet = new VehicleNetwork.Packet();
                        packet.fromBytes(copy);
                        synchronized (PACKETS) {
                            // A packet that fails to decode, or a list already at 8192 entries,
                            // records a failure instead of a record.
                            if (!packet.valid) failure = "actual outbound Source/STATE failed roundtrip";
                            else if (PACKETS.size() >= 8192) failure = "outbound probe bound";
                            else PACKETS.add(new Seen(packet));
                        }
                    }
                }
                // Every message is forwarded unchanged, whether or not it was recorded.
                context.write(message, promise);
            }
        })).sync();
    }

    /** Fails if either staged split generation crossed the wire before rollback. */
    static void verify() throws Exception {
        // An empty task on the event loop finishes only after the tasks queued before it, so
        // earlier writes have been seen.
        channel.eventLoop().submit(() -> {}).sync();
        if (failure != null) throw new IllegalStateException(failure);
        int snapshots = 0, states = 0;
        UUID first = VehicleScopedSplitRecoveryChecks.firstScope();
        UUID second = VehicleScopedSplitRecoveryChecks.secondScope();
        synchronized (PACKETS) {
            for (Seen p : PACKETS) {
                if (Objects.equals(p.scope, first) || Objects.equals(p.scope, second)) {
                    throw new IllegalStateException("Staged split generation leaked before "
                            + "second-output rollback: type=" + p.type
                            + " wireTick=" + p.tick
                            + " owner=" + p.owner + " generation=" + p.scope
                            + " journalTick=" + VehicleScopedSplitRecoveryChecks.journalTick()
                            + " rollbackTick="
                            + VehicleScopedSplitRecoveryChecks.rollbackTick());
                }
                // Type 3 counts as a Source snapshot; every other recorded type, which can only be
                // 6, counts as STATE.
                if (p.type == 3) ++snapshots;
                else ++states;
            }
        }
        if (states == 0 || snapshots == 0) throw new IllegalStateException(
                "Probe must observe real recovery Source and STATE, Source=" + snapshots
                        + " STATE=" + states);
        // The probe is removed only on success; any earlier throw leaves it installed.
        channel.eventLoop().submit(() -> channel.pipeline().remove(
                "vandor_scoped_split_wire")).sync();
        System.out.println("[evmevel][reprolab] scoped-split-wire PASS"
                + " SourceFragments=" + snapshots + " STATE=" + states
                + " noStagedGeneration/sameTickNotUUIDOrder");
    }

    private VehicleScopedSplitWireChecks() {}
}
