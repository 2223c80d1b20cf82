/*
 * Carries a canopy settings edit from client to server and sends back the server's own view of the
 * result. The server handler runs on the main thread and checks the edit against the player's open
 * canopy menu in apply. When the edit is accepted for handling, it replies with a Result whose
 * edit holds the tile's settings after the attempt, plus a flag saying whether the change was
 * taken. On the client, each Result goes to whatever receiver bindResults last installed. That
 * receiver starts as a no-op, so replies that arrive before binding are dropped.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Synchronizes canopy configuration while preserving the screen it edits. */
public record CanopySettingsPayload(NativeCanopyEdit edit) implements CustomPacketPayload {
    public static final Type<CanopySettingsPayload> TYPE = new Type<>(
            ResourceLocation.parse("evmevel:canopy_settings"));

    /**
     * The request's wire form is only the edit's own encoding with no header, so this decode and
     * encode stay symmetric only as long as NativeCanopyEdit's are.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CanopySettingsPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public CanopySettingsPayload decode(RegistryFriendlyByteBuf b) {
                    return new CanopySettingsPayload(NativeCanopyEdit.decode(b));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf b, CanopySettingsPayload value) {
                    value.edit.encode(b);
                }
            };
    /**
     * Client-side sink for Result packets. bindResults replaces it as a whole, and every received
     * reply reads it, so only one receiver is active at a time.
     */
    private static Consumer<Result> RESULTS = value -> {};

    public CanopySettingsPayload {
        Objects.requireNonNull(edit);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Rejects null so that the client handler in register can call accept without a check.
     */
    public static void bindResults(Consumer<Result> receiver) {
        RESULTS = Objects.requireNonNull(receiver);
    }

    /**
     * Returns null when the edit is rejected, and the caller then sends no reply. Otherwise it
     * returns a Result even if menu.apply refused the settings, so the client still learns the
     * tile's current values.
     */
    public static Result apply(ServerPlayer player, NativeCanopyEdit edit) {
        // Only edits aimed at the player's open, still valid canopy screen are applied.
        if (!player.getServer().isSameThread()
                || !(player.containerMenu instanceof NativeCanopyMenu menu)
                || menu.containerId != edit.window()
                || !menu.tile.getBlockPos().equals(edit.pos())
                || !menu.stillValid(player)
                || !NativeConfigurationAccess.canConfigure(player)) return null;
        // The flag from menu.apply becomes Result.applied, and the reply is built whatever its
        // value.
        boolean applied = menu.apply(player, edit.window(), edit.pos(),
                edit.settings());
        // The reply keeps the client's position, window and request value but swaps in the
        // settings the tile holds now. For example, a refused edit comes back with the old
        // settings and applied false.
        return new Result(new NativeCanopyEdit(edit.pos(), edit.window(),
                edit.request(), menu.tile.settings()), applied);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both directions are registered under protocol version "1" of the same registrar.
        PayloadRegistrar registrar = event.registrar("1");
        // Work is queued onto the main thread because apply returns null off the server thread.
        // Contexts whose player is not a ServerPlayer are ignored.
        registrar.playToServer(TYPE, CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    Player current = context.player();
                    if (current instanceof ServerPlayer player) {
                        Result result = apply(player, packet.edit);
                        if (result != null)
                            PacketDistributor.sendToPlayer(player, result);
                    }
                }));
        // Hands each reply to the current RESULTS receiver on the client's main thread.
        registrar.playToClient(Result.TYPE, Result.CODEC,
                (packet, context) -> context.enqueueWork(() ->
                        RESULTS.accept(packet)));
    }

    /**
     * Server reply pairing the settings the tile actually holds, tagged with the request they
     * answer, with whether the requested change was accepted.
     */
    public record Result(
            NativeCanopyEdit authoritative,
            boolean applied
    ) implements CustomPacketPayload {
        public Result {
            Objects.requireNonNull(authoritative);
        }

        public static final Type<Result> TYPE = new Type<>(
                ResourceLocation.parse("evmevel:canopy_settings_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Result decode(RegistryFriendlyByteBuf b) {
                        // Encoding writes the boolean as one byte, so only 0 and 1 are valid. Any
                        // other byte fails decoding rather than being read as true.
                        int flag = b.readUnsignedByte();
                        if (flag > 1)
                            throw new IllegalArgumentException(
                                    "Canopy result flag");
                        return new Result(NativeCanopyEdit.decode(b),
                                flag != 0);
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf b, Result value) {
                        // The flag is written before the edit, matching the order decode reads
                        // them.
                        b.writeBoolean(value.applied);
                        value.authoritative.encode(b);
                    }
                };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

}
