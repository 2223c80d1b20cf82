/*
 * Carries one ramp support correction: a dimension id, a sequence number, a sampled X/Z, the
 * support height before and after, and a horizontal shift. The codec writes the dimension string,
 * then one long and six doubles, and decoding rejects any buffer whose remaining length after the
 * string is not exactly those fields. On the client, apply runs three checks through
 * PlatformMotionPolicy: the header, the sequence order against the last sequence accepted for that
 * player, and physical plausibility. When all pass, it lands the player's feet on the new height
 * and shifts them by dx/dz. unload drops the remembered sequences for a level.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.motion.PlatformMotionPolicy;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record NativeRampMotionPayload(ResourceLocation dimension, long sequence, double x, double z, double before, double after, double dx, double dz) implements CustomPacketPayload {
    public NativeRampMotionPayload {
        Objects.requireNonNull(dimension);
    }

    public static final Type<NativeRampMotionPayload> TYPE = new Type<>(ResourceLocation.parse("evmevel:ramp_support"));
    private static final int MAX_BYTES = 98362;
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeRampMotionPayload> CODEC = new StreamCodec<>() {
        // Throws IllegalArgumentException instead of returning null, so a malformed buffer fails
        // the whole decode rather than yielding a partial payload.
        @Override public NativeRampMotionPayload decode(RegistryFriendlyByteBuf buffer) {
            // The dimension string must be followed by exactly one long and six doubles.
            if (buffer.readableBytes() <= (Long.BYTES + Double.BYTES * 6) || buffer.readableBytes() > MAX_BYTES) {
                throw new IllegalArgumentException("Ramp support length");
            }
            ResourceLocation dimension = ResourceLocation.parse(buffer.readUtf(Short.MAX_VALUE));
            // After the string exactly 56 bytes must remain (8 for the long plus 6 × 8 for the
            // doubles), so both a trailing extra byte and a short buffer are rejected.
            if (buffer.readableBytes() != Long.BYTES + Double.BYTES * 6) {
                throw new IllegalArgumentException("Ramp support fields");
            }
            return new NativeRampMotionPayload(dimension, buffer.readLong(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        }

        @Override public void encode(RegistryFriendlyByteBuf buffer, NativeRampMotionPayload payload) {
            buffer.writeUtf(payload.dimension.toString(), Short.MAX_VALUE);
            buffer.writeLong(payload.sequence);
            buffer.writeDouble(payload.x);
            buffer.writeDouble(payload.z);
            buffer.writeDouble(payload.before);
            buffer.writeDouble(payload.after);
            buffer.writeDouble(payload.dx);
            buffer.writeDouble(payload.dz);
        }
    };
    /**
     * Signed height change of the support, for example before 64.0 and after 64.5 gives 0.5.
     */
    public double verticalDisplacement() { return after - before; }

    /**
     * Mutable holder, so a newer sequence overwrites the stored entry in place instead of
     * inserting a new one.
     */
    private static final class Sequence { long value; Sequence(long value) { this.value = value; } }
    /**
     * Holds the last accepted sequence per player.
     */
    private static final NativeEntityMemo<Sequence> RECEIVED = new NativeEntityMemo<>(8192);

    public boolean apply(Player player) {
        if (player == null || !player.level().isClientSide) return false;
        NativeRampRiders.requireThread(player.level());
        if (!PlatformMotionPolicy.header(player.level().dimension().location().equals(dimension), sequence, x, z, before, after)) return false;
        Sequence previous = RECEIVED.get(player);
        // With no stored entry the policy gets false and 0.
        if (!PlatformMotionPolicy.ordered(sequence, previous != null, previous == null ? 0 : previous.value)) return false;
        // Only positive sequences are stored, so a zero or negative sequence never advances the
        // stored value.
        if (sequence > 0) {
            if (previous == null) RECEIVED.put(player, new Sequence(sequence));
            else previous.value = sequence;
        }

        // The bottom of the bounding box is used as the feet height because it is the surface that
        // rests on the ramp.
        double feet = player.getBoundingBox().minY;
        if (!PlatformMotionPolicy.physical(NativeRampRiders.available(player), player.getDeltaMovement().y,
                player.getX(), player.getZ(), feet, x, z, before, after, dx, dz)) return false;
        // Adding after minus feet moves the bounding box bottom onto the new height while keeping
        // any gap between getY and minY, for example Y 64.0, feet 64.0, after 64.5 gives Y 64.5.
        player.setPos(player.getX() + dx, player.getY() + after - feet, player.getZ() + dz);
        player.setOnGround(true);
        // Grounding the player, clearing fall distance and zeroing vertical velocity stop the
        // snapped move from counting as a fall or carrying downward speed into the next tick.
        player.fallDistance = 0F;
        Vec3 velocity = player.getDeltaMovement();
        player.setDeltaMovement(velocity.x, 0, velocity.z);
        NativeRampRiders.supported(player);
        return true;
    }

    static void unload(Level level) { RECEIVED.clearWorld(level); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
