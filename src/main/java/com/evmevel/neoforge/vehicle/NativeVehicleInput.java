/*
 * Carries one rider's pressed vehicle keys from client to server as an entity id and an 8-bit mask
 * built from the constants below. The codec reads exactly a 4-byte int and one byte, and the
 * record constructor rejects negative ids and masks outside 0 to 255. The handler, registered on
 * the mod bus under protocol version 1, runs on the server thread and applies keys only to the
 * vehicle the sender is riding.
 */
package com.evmevel.neoforge.vehicle;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public record NativeVehicleInput(int entity, int keys) implements CustomPacketPayload {
    public static final int FORWARD = 1, BACK = 2, LEFT = 4, RIGHT = 8;
    public static final int BRAKE = 16, DOWN = 32, SPRINT = 64, USE = 128;
    public static final CustomPacketPayload.Type<NativeVehicleInput> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "vehicle_input"));
    private static final StreamCodec<RegistryFriendlyByteBuf, NativeVehicleInput> CODEC = new StreamCodec<>() {
        @Override
        public NativeVehicleInput decode(RegistryFriendlyByteBuf buffer) {
            // Any length other than 5 bytes is rejected before anything is read.
            if (buffer.readableBytes() != 5) throw new IllegalArgumentException("Invalid vehicle input packet length");
            return new NativeVehicleInput(buffer.readInt(), buffer.readUnsignedByte());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, NativeVehicleInput input) {
            buffer.writeInt(input.entity);
            buffer.writeByte(input.keys);
        }
    };

    public NativeVehicleInput {
        if (entity < 0 || keys < 0 || keys > 0xFF) throw new IllegalArgumentException("Invalid vehicle input");
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork moves handling to the main server thread, and the id check drops input that
        // names a vehicle other than the one the sender rides.
        event.registrar("1").playToServer(TYPE, CODEC, (input, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer pilot
                    && pilot.getVehicle() instanceof NativeGroundVehicle craft && craft.getId() == input.entity) {
                craft.input(pilot, input.keys);
            }
        }));
    }
}
