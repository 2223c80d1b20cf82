/*
 * Carries one observer-menu edit from client to server: the window id, a channel list, a range,
 * and an optional radar selector that is -1 when absent. On the wire it is an int window, an
 * unsigned short range, an unsigned short count, that many int channels, and then an optional
 * single byte. apply() resolves the player's menu through NativeObserverMenu.editing and branches
 * on the selector to pick which setting to change.
 */
package com.evmevel.neoforge.navigation.observer;

import com.evmevel.redstone.ChannelList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record NativeObserverPayload(int window, ChannelList channels, int range, int radar) implements CustomPacketPayload {
    private static final int SET_RECEIVING = 4;
    public static final Type<NativeObserverPayload> TYPE = new Type<>(ResourceLocation.parse("evmevel:observer"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeObserverPayload> CODEC = new StreamCodec<>() {
        @Override
        public NativeObserverPayload decode(RegistryFriendlyByteBuf buf) {
            // The fixed header is 8 bytes: the window int and two unsigned shorts.
            if (buf.readableBytes() < Integer.BYTES + Short.BYTES * 2) {
                throw new IllegalArgumentException("Truncated observer edit");
            }
            int window = buf.readInt();
            int range = buf.readUnsignedShort();
            int count = buf.readUnsignedShort();
            // At most 64 channels are allowed, and the remaining bytes must be exactly count×4, or
            // count×4 plus one selector byte. For example, count 3 accepts only 12 or 13 bytes, so
            // any trailing data is rejected.
            if (count > 64
                    || buf.readableBytes() != count * Integer.BYTES
                    && buf.readableBytes() != count * Integer.BYTES + Byte.BYTES) {
                throw new IllegalArgumentException("Observer edit length");
            }
            int[] values = new int[count];
            for (int i = 0; i < values.length; ++i) {
                values[i] = buf.readInt();
            }
            // The byte is read unsigned, so the values 5 to 255 are rejected by the compact
            // constructor's radar check.
            return new NativeObserverPayload(window, ChannelList.of(values), range,
                    buf.isReadable() ? buf.readUnsignedByte() : -1);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, NativeObserverPayload payload) {
            buf.writeInt(payload.window);
            // The range goes out as a short and is read back unsigned.
            buf.writeShort(payload.range);
            buf.writeShort(payload.channels.size());
            for (int channel : payload.channels.toArray()) {
                buf.writeInt(channel);
            }
            // A selector of -1 is sent by leaving the trailing byte out.
            if (payload.radar >= 0) {
                buf.writeByte(payload.radar);
            }
        }
    };

    public NativeObserverPayload(int window, ChannelList channels, int range) {
        this(window, channels, range, -1);
    }

    public NativeObserverPayload {
        // The selector must lie in -1..4 and the range must pass NativeObserverEntity.validRange.
        if (radar < -1 || radar > 4 || channels == null || !NativeObserverEntity.validRange(range)) {
            throw new IllegalArgumentException("Invalid observer edit");
        }
    }

    public static NativeObserverPayload receiving(int window, ChannelList channels) {
        // Range 16 is only there to pass validation, since selector 4 makes apply use the channels
        // alone.
        return new NativeObserverPayload(window, channels, 16, 4);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static boolean apply(ServerPlayer actor, NativeObserverPayload payload) {
        NativeObserverMenu menu = NativeObserverMenu.editing(actor, payload.window);
        if (menu == null) {
            return false;
        }
        // Selector mapping: -1 sets channels and range; 0 or 1 turns radar off or on; 2 or 3 turns
        // redstone activation off or on; 4 sets the receiving channels.
        if (payload.radar < 0) {
            menu.tile.configure(payload.channels, payload.range);
        } else if (payload.radar < 2) {
            menu.tile.setRadar(payload.radar == 1);
        } else if (payload.radar < 4) {
            menu.tile.setRedstoneActivation(payload.radar == 3);
        } else {
            menu.tile.configureReceiving(payload.channels);
        }
        return true;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork runs the handler on the main thread, which editing() requires through
        // isSameThread. Without it, apply would always find no menu.
        event.registrar("1").playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer actor) {
                apply(actor, payload);
            }
        }));
    }
}
