/*
 * Carries one builder settings edit from client to server. The codec packs a window int, a block
 * position, three unsigned bytes and up to 64 channel ints. The registered handler passes the
 * decoded edit to NativeBuilderMenu.apply on the server thread. Registration is skipped when
 * NativeBuilderBindings reports builders disabled, so the payload type is then never registered.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public record NativeBuilderPayload(NativeBuilderEdit edit) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NativeBuilderPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "builder_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeBuilderPayload> CODEC = new StreamCodec<>() {
        @Override
        public NativeBuilderPayload decode(RegistryFriendlyByteBuf in) {
            // 15-byte header plus at most 64 four-byte channels
            if (in.readableBytes() < 15 || in.readableBytes() > 271)
                throw new IllegalArgumentException("Builder payload size");
            int window = in.readInt();
            BlockPos pos = in.readBlockPos();
            int operation = in.readUnsignedByte();
            int value = in.readUnsignedByte();
            int count = in.readUnsignedByte();
            // Count is read unsigned, so it can be 0 to 255 before the cap of 64. Exactly count
            // ints must remain after the header. A count of 3 needs 12 bytes, so any trailing or
            // short data is rejected.
            if (count > 64 || in.readableBytes() != count * 4)
                throw new IllegalArgumentException("Builder channel bound");
            int[] channels = new int[count];
            for (int i = 0; i < count; i++) channels[i] = in.readInt();
            return new NativeBuilderPayload(new NativeBuilderEdit(window, pos, operation, value, ChannelList.of(channels)));
        }
        @Override
        public void encode(RegistryFriendlyByteBuf out, NativeBuilderPayload message) {
            NativeBuilderEdit e = message.edit;
            out.writeInt(e.window());
            out.writeBlockPos(e.pos());
            out.writeByte(e.operation());
            out.writeByte(e.value());
            out.writeByte(e.channels().size());
            for (int i = 0; i < e.channels().size(); i++) out.writeInt(e.channels().get(i));
        }
    };

    @Override
    public Type<NativeBuilderPayload> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent e) {
        if (!NativeBuilderBindings.enabled()) return;
        PayloadRegistrar r = e.registrar("1");
        // enqueueWork moves the edit onto the server main thread. An edit whose context player is
        // not a ServerPlayer is dropped.
        r.playToServer(TYPE, CODEC, (NativeBuilderPayload message, IPayloadContext context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            if (sender instanceof ServerPlayer player) NativeBuilderMenu.apply(player, message.edit);
        }));
    }
}
