// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The in-process network: registered payload types, and the one client connection of the integrated server.
 * A payload sent is encoded by its StreamCodec into a real byte buffer, decoded again and handed to the
 * other side's handler at once.
 */
public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    /** The local client's player on the server side, and on the client side; set by the launcher. */
    public static Supplier<ServerPlayer> localServerPlayer = () -> null;
    public static Supplier<Player> localClientPlayer = () -> null;

    private NetworkRegistry() {
    }

    /**
     * The version and optional flag are stored but never compared with the other side, unlike
     * NeoForge, which checks payload versions when a connection is set up.
     */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler, String version, boolean optional) {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> toServer,
            IPayloadHandler<T> toClient, String version, boolean optional) {
        if (PAYLOADS.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " is already registered");
        PAYLOADS.put(type.id(), new Registration<>(type, codec, toServer, toClient, version, optional));
    }

    public static Map<ResourceLocation, Registration<?>> payloads() { return PAYLOADS; }

    public static void clear() { PAYLOADS.clear(); }

    /** Client to server, from the local client. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = localServerPlayer.get();
        if (sender == null) throw new IllegalStateException("No server connection to send " + payload.type().id() + " to");
        deliver(payload, true, sender);
    }

    /** Server to the given player's client; nothing arrives when that player has no client in this process. */
    public static void sendToPlayer(ServerPlayer target, CustomPacketPayload payload) {
        if (target == null || target != localServerPlayer.get()) return;
        Player client = localClientPlayer.get();
        if (client == null) return;
        deliver(payload, false, client);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload sent, boolean toServer, Player receiver) {
        Registration<T> reg = (Registration<T>) PAYLOADS.get(sent.type().id());
        if (reg == null) throw new IllegalStateException("Unknown payload " + sent.type().id());
        IPayloadHandler<T> handler = toServer ? reg.serverHandler() : reg.clientHandler();
        if (handler == null) throw new IllegalStateException("Payload " + sent.type().id() + " may not be sent " + (toServer ? "to the server" : "to a client"));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.level().registryAccess());
        reg.codec().encode(buf, (T) sent);
        T received = reg.codec().decode(buf);
        if (buf.readableBytes() > 0)
            throw new IllegalStateException("Payload " + sent.type().id() + " left " + buf.readableBytes() + " bytes unread");
        handler.handle(received, new Context(receiver, toServer));
    }

    private record Context(Player player, boolean toServer) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                System.err.println("Failed to process a payload's work on the " + (toServer ? "server" : "client") + ": " + e);
                e.printStackTrace();
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (toServer) sendToPlayer((ServerPlayer) player, payload);
            else sendToServer(payload);
        }

        @Override
        public void disconnect(Component reason) {
            // Throws at once instead of closing anything, whereas in NeoForge disconnect ends the
            // player's connection and shows the reason.
            throw new IllegalStateException("Disconnected: " + reason.getString());
        }
    }
}
