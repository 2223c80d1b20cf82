// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.Unpooled;
import net.minecraft.util.text.ITextComponent;

/** One end of a connection. Two ends joined in-process hand each packet, written to and read back from real bytes,
 *  to the other end's handler; an end with no partner drops them. */
public class NetworkManager {
    private final EnumPacketDirection direction;
    private INetHandler handler;
    private NetworkManager peer;
    private boolean open = true;
    private ITextComponent closeReason;

    private io.netty.channel.embedded.EmbeddedChannel channel;

    public NetworkManager(EnumPacketDirection direction) { this.direction = direction; }
    /** The receiving pipeline: packets read off the wire pass its handlers, the last of which ("packet_handler") runs them. */
    public synchronized io.netty.channel.Channel channel() {
        if (channel == null) {
            channel = new io.netty.channel.embedded.EmbeddedChannel();
            channel.pipeline().addLast("packet_handler", new io.netty.channel.ChannelInboundHandlerAdapter() {
                @SuppressWarnings({"unchecked", "rawtypes"})
                @Override public void channelRead(io.netty.channel.ChannelHandlerContext ctx, Object msg) {
                    if (msg instanceof Packet && handler != null) ((Packet) msg).func_148833_a(handler);
                }
            });
        }
        return channel;
    }
    public static NetworkManager[] connectLocal() {
        NetworkManager client = new NetworkManager(EnumPacketDirection.CLIENTBOUND), server = new NetworkManager(EnumPacketDirection.SERVERBOUND);
        client.peer = server; server.peer = client;
        return new NetworkManager[] {client, server};
    }
    public void func_150719_a(INetHandler handler) { this.handler = handler; }
    public INetHandler func_150729_e() { return handler; }
    public boolean func_150724_d() { return open; }
    public boolean func_150731_c() { return peer != null; }
    /**
     * Runs the handler's disconnect callback at once; the game closes the channel and calls it
     * later from its disconnect check.
     */
    public void func_150718_a(ITextComponent reason) { open = false; closeReason = reason; if (handler != null) handler.func_147231_a(reason); }
    public ITextComponent func_150730_f() { return closeReason; }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void func_179290_a(Packet<?> packet) {
        // A packet sent while closed is dropped; the game queues it instead.
        if (!open) return;
        if (peer == null || peer.handler == null) return;
        PacketBuffer bytes = new PacketBuffer(Unpooled.buffer());
        try {
            packet.func_148840_b(bytes);
            Packet copy = packet.getClass().getDeclaredConstructor().newInstance();
            copy.func_148837_a(bytes);
            io.netty.channel.Channel in = peer.channel();
            ((io.netty.channel.embedded.EmbeddedChannel) in).writeInbound(copy);
        } catch (java.io.IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Packet " + packet.getClass().getSimpleName() + " failed on the wire", e);
        } finally { bytes.release(); }
    }
}
