/*
 * Carries a dimension id, an entity id, a three-part position offset and a yaw change, and applies
 * them when received. toBytes and fromBytes must keep the same field order: two ints, three
 * doubles, then one float, 36 bytes in all. The handler does its work in a lambda handed to
 * func_152344_a and returns null, so no reply is sent. The lambda drops the message unless every
 * check passes, then adds the offset to field_70165_t, field_70163_u and field_70161_v, and the
 * yaw to three angle fields.
 */
package com.evmevel.network;

import com.evmevel.turntable.EntityTurntable;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Moves and turns the local player by a small offset from a turntable. */
public final class MessageTurntableCarry implements IMessage {
    private int dimension;
    private int entity;
    private double x;
    private double y;
    private double z;
    private float yaw;

    /**
     * The no-argument constructor lets the message be created empty before fromBytes fills it.
     */
    public MessageTurntableCarry() {
    }

    public MessageTurntableCarry(int dimension, int entity, double x, double y, double z, float yaw) {
        this.dimension = dimension;
        this.entity = entity;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    @Override
    public void toBytes(ByteBuf b) {
        b.writeInt(dimension);
        b.writeInt(entity);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeFloat(yaw);
    }

    @Override
    public void fromBytes(ByteBuf b) {
        dimension = b.readInt();
        entity = b.readInt();
        x = b.readDouble();
        y = b.readDouble();
        z = b.readDouble();
        yaw = b.readFloat();
    }

    public static final class Handler implements IMessageHandler<MessageTurntableCarry, IMessage> {
        @Override
        public IMessage onMessage(MessageTurntableCarry m, MessageContext context) {
            Minecraft mc = Minecraft.func_71410_x();
            mc.func_152344_a(() -> {
                // Every bound is checked before anything moves. The dimension must match, and the
                // entity id must resolve to an EntityTurntable. The sum x+y+z is non-finite if any
                // part is NaN or infinite. The absolute components may sum to at most 8, so 3, -3,
                // 2 passes with 8 but 5, 0, -4 fails with 9. The yaw change must lie within ±10.
                if (mc.field_71439_g == null || mc.field_71441_e == null
                        || mc.field_71441_e.field_73011_w.getDimension() != m.dimension
                        || !(mc.field_71441_e.func_73045_a(m.entity) instanceof EntityTurntable)
                        || mc.field_71439_g.func_184218_aH() || mc.field_71439_g.field_71075_bZ.field_75100_b
                        || !Double.isFinite(m.x + m.y + m.z) || Math.abs(m.x) + Math.abs(m.y) + Math.abs(m.z) > 8d
                        || !Float.isFinite(m.yaw) || Math.abs(m.yaw) > 10f) {
                    return;
                }

                mc.field_71439_g.func_70107_b(mc.field_71439_g.field_70165_t + m.x,
                        mc.field_71439_g.field_70163_u + m.y, mc.field_71439_g.field_70161_v + m.z);
                // Adding the same yaw to all three angle fields leaves the differences between
                // them unchanged.
                mc.field_71439_g.field_70177_z += m.yaw;
                mc.field_71439_g.field_70759_as += m.yaw;
                mc.field_71439_g.field_70761_aq += m.yaw;
            });
            return null;
        }
    }
}
