/*
 * Carries one measured platform step for a player: a vertical move from before to after, plus an
 * optional horizontal shift and an optional support block, surface and progress. The sender builds
 * it with the player constructor and the with-methods. toBytes writes a fixed 60-byte core, then
 * an optional 12 or 20 byte support tail, and fromBytes accepts that and also shorter layouts. The
 * handler passes each received message to EvmeVel.proxy.platformMotion, and apply checks it
 * against the player before moving them. The static SENT and RECEIVED maps hold per-player
 * counters that every instance shares, so sequence numbers keep rising across messages.
 */
package com.evmevel.network;

import com.evmevel.EvmeVel;
import com.evmevel.motion.PlatformRiders;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class MessagePlatformMotion implements IMessage {
    /**
     * -1 marks no support surface; fromBytes resets it to -1, and toBytes only writes it when
     * support is set.
     */
    private int dimension,
            surface = -1;
    private long sequence;
    /**
     * Weakly keyed per-player counters, wrapped as synchronized maps: SENT numbers outgoing
     * messages from 1 upward, and RECEIVED holds the highest sequence already applied.
     */
    private static final Map<EntityPlayer, Long>
            SENT = Collections.synchronizedMap(new WeakHashMap<>()),
            RECEIVED = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * NaN in supportProgress means no progress value, and that keeps the progress double out of
     * the serialized tail.
     */
    private double x,
            z,
            before,
            after,
            dx,
            dz,
            supportProgress = Double.NaN;
    private BlockPos support;

    public MessagePlatformMotion withArm(BlockPos support, int surface) {
        // A null support or a negative surface leaves the message unchanged, so no support tail is
        // written.
        if (support == null || surface < 0) return this;
        this.support = support.func_185334_h();
        this.surface = surface;
        return this;
    }

    public MessagePlatformMotion withArm(BlockPos support, int surface, double progress) {
        withArm(support, surface);
        if (support != null) {
            // Progress must be finite and within 0 to 1; for example, 0.5 passes while 1.5 or NaN
            // throws. It is only checked and stored when support is non-null.
            if (!Double.isFinite(progress) || progress < 0 || progress > 1)
                throw new IllegalArgumentException("Invalid support progress");
            supportProgress = progress;
        }
        return this;
    }

    public double supportProgress() {
        return supportProgress;
    }

    public BlockPos supportPosition() {
        return support;
    }

    public int supportSurface() {
        return surface;
    }

    public MessagePlatformMotion withHorizontal(double dx, double dz) {
        this.dx = dx;
        this.dz = dz;
        return this;
    }

    public MessagePlatformMotion() {
    }

    public MessagePlatformMotion(EntityPlayer player, double before, double after) {
        // merge stores 1 for a player's first message and adds 1 after that, so successive
        // messages for one player carry 1, 2, 3 and so on.
        sequence = SENT.merge(player, 1L, (a, b) -> a + b);
        dimension = player.field_71093_bK;
        x = player.field_70165_t;
        z = player.field_70161_v;
        this.before = before;
        this.after = after;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // 36 bytes is the int and four doubles, 52 adds dx and dz, 60 adds the sequence long, 72
        // adds the support long and surface int, and 80 adds the progress double; any other length
        // throws.
        int length = buf.readableBytes();
        if (length != 36 && length != 52 && length != 60 && length != 72
                && length != 80) throw new IllegalArgumentException("Invalid platform motion length");
        // Defaults are reset first so that a shorter layout leaves no values behind from an
        // earlier read.
        support = null;
        surface = -1;
        supportProgress = Double.NaN;
        sequence = 0;
        dz = dx = 0;
        dimension = buf.readInt();
        x = buf.readDouble();
        z = buf.readDouble();
        before = buf.readDouble();
        after = buf.readDouble();
        if (buf.readableBytes() >= 16) {
            dx = buf.readDouble();
            dz = buf.readDouble();
        }
        if (buf.readableBytes() >= 8) sequence = buf.readLong();
        if (buf.readableBytes() >= 12) {
            support = BlockPos.func_177969_a(buf.readLong());
            surface = buf.readInt();
            if (surface < 0) throw new IllegalArgumentException("Invalid support surface");
        }
        // Exactly 8 remaining bytes at this point can only be the progress double of the 80-byte
        // layout.
        if (buf.readableBytes() == 8) {
            supportProgress = buf.readDouble();
            if (!Double.isFinite(supportProgress) || supportProgress < 0 || supportProgress > 1)
                throw new IllegalArgumentException("Invalid support progress");
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(dimension);
        buf.writeDouble(x);
        buf.writeDouble(z);
        buf.writeDouble(before);
        buf.writeDouble(after);
        buf.writeDouble(dx);
        buf.writeDouble(dz);
        buf.writeLong(sequence);
        if (support != null) {
            buf.writeLong(support.func_177986_g());
            buf.writeInt(surface);
            if (!Double.isNaN(supportProgress)) buf.writeDouble(supportProgress);
        }
    }

    public double verticalDisplacement() {
        return after - before;
    }

    public boolean apply(EntityPlayer player) {
        // A sequence of 0 comes from the no-argument constructor or from a layout without the
        // sequence field, and it is accepted without any ordering check.
        if (player == null || player.field_71093_bK != dimension || !Double.isFinite(x) || !Double.isFinite(z)
                || !Double.isFinite(before) || !Double.isFinite(after - before) || sequence < 0) return false;
        if (sequence > 0) {
            // A sequence must be strictly greater than the last one recorded for the player, so
            // repeated and out-of-order messages are dropped. It is recorded before the state
            // checks below, so a message rejected there still advances the counter.
            Long last = RECEIVED.get(player);
            if (last != null && sequence <= last) return false;
            RECEIVED.put(player, sequence);
        }
        if (player == null || player.field_71093_bK != dimension || player.field_70128_L || player.func_184218_aH()
                || player.field_70145_X || player.field_71075_bZ.field_75100_b
                || player.field_70181_x > 0.1D) return false;
        // feet is compared with both before and after, so a player who has already moved with the
        // platform still passes the 0.5 check.
        double feet = player.func_174813_aQ().field_72338_b;
        /* Reject oversized steps and players too far from where the motion was measured. */
        if (!Double.isFinite(dx) || !Double.isFinite(dz) || Math.abs(dx) > 4 || Math.abs(dz) > 4
                || !Double.isFinite(after) || Math.abs(player.field_70165_t - x) > .75
                || Math.abs(player.field_70161_v - z) > .75 || Math.min(Math.abs(feet - before),
                        Math.abs(feet - after)) > .5) return false;
        // Only the vertical term uses feet: adding after - feet puts the box bottom at after. For
        // example, feet 64.2 and after 65.0 lift the player by 0.8, while dx and dz are added as
        // given.
        player.func_70107_b(player.field_70165_t + dx, player.field_70163_u + after - feet,
                player.field_70161_v + dz);
        // After the move, the player is marked grounded with no fall distance or vertical speed,
        // and PlatformRiders is told they are supported.
        player.field_70122_E = true;
        player.field_70143_R = 0;
        player.field_70181_x = 0;
        PlatformRiders.supported(player);
        return true;
    }

    public static class Handler implements IMessageHandler<MessagePlatformMotion, IMessage> {
        @Override
        public IMessage onMessage(MessagePlatformMotion message, MessageContext context) {
            // No reply is sent; what happens to the message is left to the proxy.
            EvmeVel.proxy.platformMotion(message);
            return null;
        }
    }
}
