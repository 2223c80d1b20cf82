/*
 * Carries a client request to change one chair armrest's channel list, value range and optional
 * kind, and applies it on the server. The stream codec writes the position and window id, then
 * three one-byte fields and a byte-counted list of int channels. It adds a trailing kind byte only
 * when kind is not negative; decoding reads one leftover byte as the kind and otherwise uses -1.
 * The compact constructor rejects out-of-range settings whenever a payload is built, so malformed
 * input fails during decode. The registered handler runs apply, which finds the chair through an
 * open seat menu or cockpit screen menu before configuring the armrest.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.screen.NativeScreenMenu;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record NativeChairArmrestPayload(BlockPos pos, int window, int index,
                                        int min, int max, ChannelList channels,
                                        int kind) implements CustomPacketPayload {
    private static final Type<NativeChairArmrestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "chair_armrest_settings"));
    private static final StreamCodec<RegistryFriendlyByteBuf, NativeChairArmrestPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public NativeChairArmrestPayload decode(RegistryFriendlyByteBuf buffer) {
                    BlockPos pos = buffer.readBlockPos();
                    int window = buffer.readInt();
                    // Index, min and max travel as unsigned bytes, and the compact constructor's
                    // limits keep all three within 0..15, so one byte is enough for each.
                    int index = buffer.readUnsignedByte();
                    int min = buffer.readUnsignedByte();
                    int max = buffer.readUnsignedByte();
                    int count = buffer.readUnsignedByte();
                    // Example: a count of 3 needs 12 readable bytes after the count byte. Then 12
                    // or 13 readable bytes pass and anything else is rejected, as is any count
                    // above 64.
                    int rawBytes = count * Integer.BYTES;
                    // The channel ints may be followed by at most one optional kind byte.
                    if (count > 64 || buffer.readableBytes() < rawBytes
                            || buffer.readableBytes() > rawBytes + Byte.BYTES)
                        throw new IllegalArgumentException("Invalid armrest channel count");
                    int[] values = new int[count];
                    for (int i = 0; i < count; i++) values[i] = buffer.readInt();
                    // An absent kind becomes -1, which apply turns into the armrest's current
                    // kind.
                    int kind = buffer.isReadable() ? buffer.readUnsignedByte() : -1;
                    return new NativeChairArmrestPayload(pos, window, index, min, max, ChannelList.of(values), kind);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, NativeChairArmrestPayload message) {
                    buffer.writeBlockPos(message.pos);
                    buffer.writeInt(message.window);
                    buffer.writeByte(message.index);
                    buffer.writeByte(message.min);
                    buffer.writeByte(message.max);
                    int[] values = message.channels.toArray();
                    // The count is read back with readUnsignedByte, and decode rejects values
                    // above 64.
                    buffer.writeByte(values.length);
                    for (int value : values) buffer.writeInt(value);
                    // A kind of -1 writes nothing, matching the isReadable check in decode.
                    if (message.kind >= 0) buffer.writeByte(message.kind);
                }
            };

    /**
     * Builds a payload without a kind, so applying it keeps the armrest's current kind.
     */
    public NativeChairArmrestPayload(BlockPos pos, int window, int index, int min, int max, ChannelList channels) {
        this(pos, window, index, min, max, channels, -1);
    }

    public NativeChairArmrestPayload {
        // Only armrest indices 3 and 4 are accepted, and kind must be -1 or 0..2. The range must
        // lie in 0..15 and span at least two steps: min 4 with max 6 passes, but min 4 with max 5
        // fails.
        if (pos == null || channels == null || index != 3 && index != 4
                || min < 0 || max > 15 || max - min < 2 || kind < -1
                || kind > 2)
            throw new IllegalArgumentException("Invalid armrest settings");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static boolean apply(ServerPlayer actor, NativeChairArmrestPayload message) {
        // The seat menu for this position and window is tried first, and a cockpit screen menu is
        // consulted only when that yields no chair.
        NativeSeatMenu seat = NativeSeatMenu.editing(actor, message.pos, message.window);
        NativeChairEntity chair = seat == null ? null : seat.tile;
        if (chair == null) {
            NativeScreenMenu cockpit = NativeScreenMenu.editing(actor, message.pos, message.window);
            if (cockpit != null && cockpit.cockpit()) chair = cockpit.cockpitOwner();
        }
        // The configure permission check is skipped only when no seat menu was found, even if the
        // chair itself came from the cockpit menu.
        if (chair == null || !chair.usesArmrests() || seat != null
                && !NativeConfigurationAccess.canConfigure(actor)) return false;
        NativeChairArmrest armrest = chair.armrest(message.index);
        return armrest != null && armrest.configure(message.channels, message.min, message.max,
                message.kind < 0 ? armrest.kind() : message.kind);
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "1"; the work is enqueued so apply runs on the server thread, and its
        // boolean result is discarded.
        event.registrar("1").playToServer(TYPE, CODEC, (message, context) ->
                context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer actor) apply(actor, message);
                }));
    }
}
