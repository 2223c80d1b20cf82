// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.MessageToMessageEncoder;
import java.lang.reflect.Constructor;
import java.util.*;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;
import net.minecraftforge.fml.relauncher.Side;

/** One channel of indexed messages. A message sent from one side is written to that side's netty channel,
 *  encoded there (discriminator byte, then toBytes) into a real buffer, and handed in this process to the
 *  handler registered for the other side, which gets a fresh message filled by fromBytes. A reply returned
 *  by the handler goes back the same way. */
public class SimpleNetworkWrapper {
    private record Registration(Class<? extends IMessage> type, IMessageHandler<IMessage, ? extends IMessage> handler) {}

    private final String channelName;
    private final Map<Side, Channel> channels = new EnumMap<>(Side.class);
    private final Map<Class<?>, Integer> discriminators = new HashMap<>();
    private final Map<Side, Map<Integer, Registration>> handlers = new EnumMap<>(Side.class);
    private final Map<Integer, Class<? extends IMessage>> types = new HashMap<>();

    public SimpleNetworkWrapper(String channelName) {
        this.channelName = channelName;
        for (Side side : Side.values()) {
            handlers.put(side, new HashMap<>());
            channels.put(side, new EmbeddedChannel(new MessageToMessageEncoder<IMessage>() {
                @Override protected void encode(ChannelHandlerContext ctx, IMessage msg, List<Object> out) { out.add(getPacketFrom(msg)); }
            }));
        }
    }

    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handlerClass, Class<REQ> messageType, int discriminator, Side side) {
        try {
            Constructor<? extends IMessageHandler<REQ, REPLY>> c = handlerClass.getDeclaredConstructor();
            c.setAccessible(true);
            registerMessage(c.newInstance(), messageType, discriminator, side);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot construct message handler " + handlerClass.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            IMessageHandler<? super REQ, ? extends REPLY> handler, Class<REQ> messageType, int discriminator, Side side) {
        if (discriminator < 0 || discriminator > 255) throw new IllegalArgumentException("Discriminator out of range: " + discriminator);
        Class<? extends IMessage> known = types.get(discriminator);
        if (known != null && known != messageType) throw new IllegalArgumentException("Discriminator " + discriminator + " already used by " + known.getName());
        types.put(discriminator, messageType);
        discriminators.put(messageType, discriminator);
        handlers.get(side).put(discriminator, new Registration(messageType, (IMessageHandler<IMessage, ? extends IMessage>) handler));
    }

    /** Encodes a message as it goes on the wire: discriminator byte, then its toBytes. */
    public FMLProxyPacket getPacketFrom(IMessage message) {
        Integer d = discriminators.get(message.getClass());
        if (d == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + channelName);
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(d);
        message.toBytes(buf);
        return new FMLProxyPacket(buf, channelName);
    }

    /**
     * With no in-process client player the encoded packet is released and the message is dropped;
     * otherwise the server handler runs at once on the calling thread, where Forge runs message
     * handlers on its network thread.
     */
    public void sendToServer(IMessage message) {
        EntityPlayerMP player = NetworkRegistry.clientPlayer;
        FMLProxyPacket packet = write(Side.CLIENT, message);
        if (packet == null) return;
        if (player == null) { packet.payload().release(); return; }
        deliver(Side.SERVER, packet, player.field_71135_a, player);
    }

    public void sendTo(IMessage message, EntityPlayerMP player) {
        if (player != null && player == NetworkRegistry.clientPlayer) toClient(message);
    }

    /**
     * Only the single in-process client player can receive this, where Forge sends to every player
     * logged in.
     */
    public void sendToAll(IMessage message) {
        if (NetworkRegistry.clientPlayer != null) toClient(message);
    }

    public void sendToDimension(IMessage message, int dimensionId) {
        EntityPlayerMP p = NetworkRegistry.clientPlayer;
        if (p != null && p.field_71093_bK == dimensionId) toClient(message);
    }

    public void sendToAllAround(IMessage message, NetworkRegistry.TargetPoint point) {
        EntityPlayerMP p = NetworkRegistry.clientPlayer;
        if (p == null || p.field_71093_bK != point.dimension) return;
        double dx = point.x - p.field_70165_t, dy = point.y - p.field_70163_u, dz = point.z - p.field_70161_v;
        if (dx * dx + dy * dy + dz * dz < point.range * point.range) toClient(message);
    }

    /**
     * Only the dimension is checked, not the point's coordinates, where Forge sends to the players
     * that are tracking the chunk at that point.
     */
    public void sendToAllTracking(IMessage message, NetworkRegistry.TargetPoint point) {
        EntityPlayerMP p = NetworkRegistry.clientPlayer;
        if (p != null && p.field_71093_bK == point.dimension) toClient(message);
    }

    public void sendToAllTracking(IMessage message, Entity entity) {
        EntityPlayerMP p = NetworkRegistry.clientPlayer;
        if (p != null && p != entity && p.field_71093_bK == entity.field_71093_bK) toClient(message);
    }

    private void toClient(IMessage message) {
        FMLProxyPacket packet = write(Side.SERVER, message);
        if (packet != null) deliver(Side.CLIENT, packet, NetworkRegistry.clientHandler, null);
    }

    /** Writes the message through the sending side's channel; returns the encoded packet that left it. */
    private synchronized FMLProxyPacket write(Side from, IMessage message) {
        EmbeddedChannel channel = (EmbeddedChannel) channels.get(from);
        channel.writeAndFlush(message);
        channel.checkException();
        FMLProxyPacket result = null;
        for (Object out; (out = channel.readOutbound()) != null; ) {
            if (out instanceof FMLProxyPacket p && result == null) result = p;
            else if (out instanceof FMLProxyPacket p) p.payload().release();
        }
        return result;
    }

    private void deliver(Side to, FMLProxyPacket packet, Object netHandler, EntityPlayerMP sender) {
        IMessage reply;
        ByteBuf buf = packet.payload();
        try {
            int d = buf.readUnsignedByte();
            Registration r = handlers.get(to).get(d);
            if (r == null) return;
            IMessage received;
            try {
                Constructor<? extends IMessage> c = r.type().getDeclaredConstructor();
                c.setAccessible(true);
                received = c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Message " + r.type().getName() + " needs a no-argument constructor", e);
            }
            received.fromBytes(buf);
            reply = r.handler().onMessage(received, new MessageContext(netHandler, to));
        } finally {
            buf.release();
        }
        if (reply == null) return;
        if (to == Side.SERVER) { if (sender != null) sendTo(reply, sender); }
        else sendToServer(reply);
    }
}
