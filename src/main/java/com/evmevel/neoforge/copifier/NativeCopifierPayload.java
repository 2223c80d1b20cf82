/*
 * Carries the Copifier options a client sends for an open menu: the window id, the mask words and
 * three flags. The codec uses a fixed-length layout. On the server the handler queues work on the
 * main thread, where apply checks the open menu and passes the values to
 * NativeCopifierMenu.configure.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.items.DuplifierOptionCatalog;
import com.evmevel.items.DuplifierOptionMask;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NativeCopifierPayload(
        int window, long[] words, boolean connected,
        boolean ignoreDirectionality, boolean respectJoins)
        implements CustomPacketPayload {
    /**
     * One long per 64 options, rounded up, so a catalog of 65 options needs 2 words.
     */
    private static final int WORDS = (DuplifierOptionCatalog.size() + 63) / 64;
    private static final DuplifierOptionMask MASK = new DuplifierOptionMask(
            DuplifierOptionCatalog.size());

    public static final CustomPacketPayload.Type<NativeCopifierPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation
                    .parse("evmevel:copifier_options"));

    /**
     * Keeps the older four-flag form, with respect-joins set to false.
     */
    public NativeCopifierPayload(
            int window, long[] words, boolean connected,
            boolean ignoreDirectionality) {
        this(window, words, connected, ignoreDirectionality, false);
    }

    /**
     * Rejects masks the option policy does not accept, and stores a clone so the caller's array
     * cannot change the payload later.
     */
    public NativeCopifierPayload {
        if (!MASK.valid(words)) {
            throw new IllegalArgumentException("Invalid Copifier mask");
        }
        words = words.clone();
    }

    @Override
    public long[] words() {
        return words.clone();
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCopifierPayload>
            CODEC = new StreamCodec<>() {
        @Override
        public NativeCopifierPayload decode(RegistryFriendlyByteBuf buffer) {
            // The buffer must hold exactly a 4-byte window, the mask longs and two flag bytes.
            // With one word that is 14 bytes, and any extra or missing byte is rejected.
            if (buffer.readableBytes() != 4 + Long.BYTES * WORDS + 2) {
                throw new IllegalArgumentException(
                        "Invalid Copifier options length");
            }
            int window = buffer.readInt();
            long[] words = new long[WORDS];
            for (int i = 0; i < WORDS; i++) {
                words[i] = buffer.readLong();
            }
            // The first flag byte may only be 0 or 1. The second byte packs ignore-directionality
            // in bit 0 and respect-joins in bit 1, so any value above 3 is refused.
            int connected = buffer.readUnsignedByte();
            int ignore = buffer.readUnsignedByte();
            if (connected > 1 || ignore > 3) {
                throw new IllegalArgumentException("Invalid Copifier flag");
            }
            return new NativeCopifierPayload(
                    window, words, connected == 1, (ignore & 1) != 0,
                    (ignore & 2) != 0);
        }

        @Override
        public void encode(
                RegistryFriendlyByteBuf buffer, NativeCopifierPayload packet) {
            // Writes fields in the order decode reads them, building the second byte from the same
            // two bits.
            buffer.writeInt(packet.window);
            for (long word : packet.words) {
                buffer.writeLong(word);
            }
            buffer.writeBoolean(packet.connected);
            buffer.writeByte((packet.ignoreDirectionality ? 1 : 0)
                    | (packet.respectJoins ? 2 : 0));
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers under protocol version "1" as a client-to-server packet only.
        event.registrar("1").playToServer(
                TYPE, CODEC, (payload, context) -> handle(payload, context));
    }


    /**
     * Gives false if any check fails: thread, matching window id and menu type, or the menu's own
     * configure checks.
     */
    public static boolean apply(
            ServerPlayer player, NativeCopifierPayload packet) {
        return player.getServer().isSameThread()
                && player.containerMenu.containerId == packet.window
                && player.containerMenu instanceof NativeCopifierMenu menu
                && menu.configure(player, packet.words, packet.connected,
                packet.ignoreDirectionality, packet.respectJoins);
    }

    private static void handle(
            NativeCopifierPayload packet, IPayloadContext context) {
        // enqueueWork runs the body on the server's main thread, so the thread check in apply
        // passes. The boolean result is not used.
        context.enqueueWork(() -> {
            Player owner = context.player();
            if (owner instanceof ServerPlayer player) {
                apply(player, packet);
            }
        });
    }
}
