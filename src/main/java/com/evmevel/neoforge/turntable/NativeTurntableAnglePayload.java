/*
 * Carries a turntable's rotation angle from server to client. The codec writes the block position,
 * key UUID, sequence as a variable-length long and angle as a float, and reads them back in the
 * same order. Registration puts the payload on the play-to-client channel under protocol version
 * "1". On receipt, the work is queued onto the main thread through enqueueWork, and the values
 * then go to the NativeTurntableEntity at that position.
 */
package com.evmevel.neoforge.turntable;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

record NativeTurntableAnglePayload(BlockPos pos, UUID key, long sequence, float angle)
    implements CustomPacketPayload {
    private static final Type<NativeTurntableAnglePayload> TYPE = new Type<>(
        ResourceLocation.parse("evmevel:turntable_angle"));
    /**
     * The reader must consume fields in exactly the order the writer emits them; changing one side
     * alone shifts every later field.
     */
    static final StreamCodec<RegistryFriendlyByteBuf, NativeTurntableAnglePayload> CODEC = StreamCodec.of(
        (buffer, payload) -> {
            buffer.writeBlockPos(payload.pos);
            buffer.writeUUID(payload.key);
            buffer.writeVarLong(payload.sequence);
            buffer.writeFloat(payload.angle);
        },
        buffer -> new NativeTurntableAnglePayload(buffer.readBlockPos(), buffer.readUUID(),
            buffer.readVarLong(), buffer.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, CODEC, (payload, context) -> handle(payload, context));
    }

    private static void handle(NativeTurntableAnglePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Level world = context.player().level();
            // The isClientSide guard makes a server-side context a no-op, and hasChunkAt keeps
            // getBlockEntity from reaching into an unloaded chunk.
            if (world.isClientSide && world.hasChunkAt(payload.pos)) {
                BlockEntity target = world.getBlockEntity(payload.pos);
                if (target instanceof NativeTurntableEntity entity) {
                    // Key and sequence are passed through untouched, so deciding whether a stale
                    // or foreign update is ignored is left to readAngle.
                    entity.readAngle(payload.key, payload.sequence, payload.angle);
                }
            }
        });
    }
}
