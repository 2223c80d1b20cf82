/*
 * Counts outbound custom-payload messages on the "evmevel" channel by test phase, direction and
 * message type, along with their payload bytes. `install` learns the packet discriminators, then
 * adds a pass-through Netty handler to the client and the integrated server connection. `phase`
 * and `dump` first wait for both event loops to finish queued writes, so each message is counted
 * under the phase that was current when it was written.
 */
package com.evmevel.client;

import com.evmevel.coupler.MessageCoupler;
import com.evmevel.network.MessageGearMotion;
import com.evmevel.network.PacketHandler;
import com.evmevel.vehicle.VehicleNetwork;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.concurrent.atomic.AtomicLongArray;

import net.minecraft.client.Minecraft;
import net.minecraft.network.play.client.CPacketCustomPayload;
import net.minecraft.network.play.server.SPacketCustomPayload;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

final class CouplerWireProbe {
    private static final String[] PHASES = {"motion", "gui-open", "gui-edit", "channel-input", "manual-input"};
    private static final String[] TYPES = {"coupler-config", "vehicle-tile", "vehicle-snapshot", "gear-motion", "vehicle-state", "other"};
    /**
     * Sized 5 phases x 2 directions x 6 types = 60 slots, shared by both channels' event loops
     * through atomic updates.
     */
    private static final AtomicLongArray counts = new AtomicLongArray(PHASES.length * 2 * TYPES.length);
    private static final AtomicLongArray bytes = new AtomicLongArray(PHASES.length * 2 * TYPES.length);
    /**
     * Volatile because the test thread writes it while event-loop threads read it.
     */
    private static volatile int phase;
    private static Channel client;
    private static Channel server;
    private static int vehicleId;
    private static int couplerId;
    private static int gearId;

    /**
     * Encodes a sample message and reads its first payload byte without moving the reader index,
     * then releases the buffer.
     */
    private static int discriminator(IMessage message) {
        FMLProxyPacket packet = (FMLProxyPacket)PacketHandler.INSTANCE.getPacketFrom(message);
        ByteBuf payload = packet.payload();
        // Only the first byte is used to tell message types apart on the wire.
        try { return payload.getUnsignedByte(payload.readerIndex()); }
        finally { payload.release(); }
    }

    static void install(Minecraft mc) throws Exception {
        // Refuses to install unless the evmevel.reprolab system property is set.
        if (System.getProperty("evmevel.reprolab") == null) throw new IllegalStateException("Repro-only wire probe");
        vehicleId = discriminator(new VehicleNetwork.Packet(14));
        couplerId = discriminator(new MessageCoupler(-1, "", true, true));
        gearId = discriminator(new MessageGearMotion());
        client = mc.func_147114_u().func_147298_b().channel();
        // The lookup runs on the server thread and waits for its result; it takes the first
        // connected player, so it throws if none is connected.
        server = mc.func_71401_C().func_175586_a(() -> mc.func_71401_C().func_184103_al().func_181057_v().get(0).field_71135_a.field_147371_a.channel()).get();
        // Direction 0 is client-to-server and 1 is server-to-client, matching the labels in
        // `dump`.
        attach(client, 0);
        attach(server, 1);
    }

    private static void attach(Channel channel, int direction) throws Exception {
        // The handler is added on the channel's own event loop, and sync blocks until it is in
        // place.
        channel.eventLoop().submit(() -> channel.pipeline().addLast("vandor_coupler_wire", new ChannelOutboundHandlerAdapter() {
            @Override public void write(ChannelHandlerContext context, Object message, ChannelPromise promise) throws Exception {
                ByteBuf data = null; String channelName = null;
                if (message instanceof FMLProxyPacket) { data = ((FMLProxyPacket)message).payload(); channelName = ((FMLProxyPacket)message).channel(); }
                else if (message instanceof SPacketCustomPayload) { data = ((SPacketCustomPayload)message).func_180735_b(); channelName = ((SPacketCustomPayload)message).func_149169_c(); }
                else if (message instanceof CPacketCustomPayload) { data = ((CPacketCustomPayload)message).func_180760_b(); channelName = ((CPacketCustomPayload)message).func_149559_c(); }
                if (data != null && "evmevel".equals(channelName) && data.isReadable()) {
                    // Any message that matches no known id is counted as type 5, "other".
                    int index = data.readerIndex(), id = data.getUnsignedByte(index), type = 5;
                    if (id == couplerId) type = 0; else if (id == gearId) type = 3;
                    else if (id == vehicleId && data.readableBytes() > 1) {
                        int action = data.getUnsignedByte(index + 1);
                        // For vehicle packets the second byte selects the type: 14 gives
                        // vehicle-tile, 3 vehicle-snapshot, 6 vehicle-state, anything else other.
                        type = action == 14 ? 1 : action == 3 ? 2 : action == 6 ? 4 : 5;
                    }
                    // counters are laid out as [phase][direction][type]
                    int counter = (phase * 2 + direction) * TYPES.length + type;
                    counts.incrementAndGet(counter); bytes.addAndGet(counter, data.readableBytes());
                }
                // The message is passed on unchanged and the payload's reader index is never
                // moved.
                context.write(message, promise);
            }
        })).sync();
    }

    /**
     * Waits for an empty task so earlier writes are counted; it is skipped on the loop's own
     * thread, where waiting would deadlock.
     */
    private static void drain(Channel channel) throws Exception { if (channel != null && !channel.eventLoop().inEventLoop()) channel.eventLoop().submit(() -> {}).sync(); }
    static void phase(int next) throws Exception { drain(client); drain(server); phase = next; }
    static void dump() throws Exception {
        drain(client); drain(server);
        // Only non-zero slots are printed, decoding each index back into phase, direction and
        // type.
        for (int p = 0; p < PHASES.length; p++) for (int d = 0; d < 2; d++) for (int t = 0; t < TYPES.length; t++) {
            int counter = (p * 2 + d) * TYPES.length + t; long messages = counts.get(counter);
            if (messages != 0L) System.out.println("[evmevel][reprolab] coupler-wire phase=" + PHASES[p] + " direction=" + (d == 0 ? "C2S" : "S2C") + " type=" + TYPES[t] + " messages=" + messages + " fmlPayloadBytes=" + bytes.get(counter));
        }
    }
}
