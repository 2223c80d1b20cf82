/*
 * Carries a copy request from the client to the server: a menu window id, a block position, an
 * operation code and the copy settings. The hand-written codec writes the fields in a fixed order,
 * and decode reads them back in that same order. Decode rejects a bad total length, an operation
 * code above 2, a chip byte other than 0 or 1, and any trailing bytes. The registered handler
 * queues the work onto the server thread and passes the payload to the open NativeCopyMenu.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.copier.core.CopySettings;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NativeCopySettingsPayload(
        int window,
        BlockPos pos,
        int operation,
        CopySettings choices
) implements CustomPacketPayload {
    public static final Type<NativeCopySettingsPayload> TYPE = new Type<>(NativeCopyBindings.id("copy_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCopySettingsPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public NativeCopySettingsPayload decode(RegistryFriendlyByteBuf buffer) {
                    // The fixed fields take 20 bytes: the int window (4), the block position
                    // packed as a long (8), three unsigned bytes, an int increment (4) and the
                    // chip byte. The shortest possible channel string adds a one-byte length
                    // prefix, so anything under 21 bytes cannot be a complete packet and is
                    // rejected before any field is read.
                    if (buffer.readableBytes() < 21 || buffer.readableBytes() > 4121) {
                        throw new IllegalArgumentException("Copy packet length");
                    }
                    int window = buffer.readInt();
                    BlockPos pos = buffer.readBlockPos();
                    int operation = buffer.readUnsignedByte();
                    int height = buffer.readUnsignedByte();
                    int increment = buffer.readInt();
                    int activation = buffer.readUnsignedByte();
                    int chip = buffer.readUnsignedByte();
                    ChannelList channels = ChannelList.parse(buffer.readUtf(1024));
                    // The payload must be read to its last byte. Operation codes 0 through 2 are
                    // accepted, and the chip flag must be exactly 0 or 1, which becomes the
                    // boolean in CopySettings.
                    if (buffer.isReadable() || operation > 2 || chip > 1) {
                        throw new IllegalArgumentException("Copy packet operation");
                    }
                    return new NativeCopySettingsPayload(
                            window,
                            pos,
                            operation,
                            new CopySettings(height, increment, activation, channels, chip == 1)
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, NativeCopySettingsPayload value) {
                    // The writes must stay in the exact order and widths that decode reads, with
                    // the channel list written last as a string of at most 1024 characters. A
                    // change on either side alone makes every packet fail decode's length or
                    // trailing-byte checks.
                    buffer.writeInt(value.window);
                    buffer.writeBlockPos(value.pos);
                    buffer.writeByte(value.operation);
                    buffer.writeByte(value.choices.height);
                    buffer.writeInt(value.choices.increment);
                    buffer.writeByte(value.choices.activation);
                    buffer.writeByte(value.choices.chip ? 1 : 0);
                    buffer.writeUtf(value.choices.channels.toString(), 1024);
                }
            };

    @Override
    public Type<NativeCopySettingsPayload> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The payload is registered under protocol version "1" and only for the client-to-server
        // direction. The work runs through enqueueWork, so menu state is touched on the server
        // thread. A sender that is not a ServerPlayer, or whose open container is not a
        // NativeCopyMenu, is ignored without error.
        event.registrar("1").playToServer(TYPE, CODEC, (message, context) ->
                context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer actor
                            && actor.containerMenu instanceof NativeCopyMenu menu) {
                        menu.apply(actor, message.window, message.pos, message.operation, message.choices);
                    }
                }));
    }
}
