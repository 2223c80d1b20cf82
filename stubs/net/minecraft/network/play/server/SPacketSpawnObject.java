// Stand-in for Minecraft 1.12.2 with Forge's entity spawn data (no registry serves them): what the entity tracker sends.
package net.minecraft.network.play.server;

import io.netty.buffer.Unpooled;
import java.io.IOException;
import java.util.UUID;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;

/** An entity that came into a player's range: its registered type name, id, UUID, position and rotation, and the
 *  spawn data it writes itself (Forge's IEntityAdditionalSpawnData). */
public class SPacketSpawnObject implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private UUID uniqueId;
    private String type;
    private double x, y, z;
    private float yaw, pitch;
    private byte[] spawnData = new byte[0];
    public SPacketSpawnObject() { }
    public SPacketSpawnObject(Entity e) {
        // The type goes as a registered name, yaw and pitch as floats, and the spawn data inside;
        // Minecraft's packet carries a one-byte object type, angle bytes, a data int and velocity
        // shorts.
        entityId = e.func_145782_y(); uniqueId = e.func_110124_au(); type = String.valueOf(EntityList.func_191301_a(e));
        x = e.field_70165_t; y = e.field_70163_u; z = e.field_70161_v; yaw = e.field_70177_z; pitch = e.field_70125_A;
        if (e instanceof IEntityAdditionalSpawnData data) {
            io.netty.buffer.ByteBuf buf = Unpooled.buffer();
            data.writeSpawnData(buf);
            spawnData = new byte[buf.readableBytes()];
            buf.readBytes(spawnData);
            buf.release();
        }
    }
    public void func_148837_a(PacketBuffer buf) throws IOException {
        entityId = buf.func_150792_a(); uniqueId = buf.func_179253_g(); type = buf.func_150789_c(256);
        x = buf.readDouble(); y = buf.readDouble(); z = buf.readDouble(); yaw = buf.readFloat(); pitch = buf.readFloat();
        spawnData = buf.func_179251_a();
    }
    public void func_148840_b(PacketBuffer buf) throws IOException {
        buf.func_150787_b(entityId); buf.func_179252_a(uniqueId); buf.func_180714_a(type);
        buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z); buf.writeFloat(yaw); buf.writeFloat(pitch);
        buf.func_179250_a(spawnData);
    }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleSpawnObject(this); }
    public int func_149001_c() { return entityId; }
    public UUID func_186879_b() { return uniqueId; }

    /** Makes the client's copy through its type's registration: constructed from the world, placed and turned, then given its spawn data; null for a type the client cannot make. */
    public Entity create(net.minecraft.world.World world) {
        Entity e = EntityList.func_188429_b(new ResourceLocation(type), world);
        if (e == null) return null;
        e.func_145769_d(entityId);
        e.func_184221_a(uniqueId);
        e.func_70080_a(x, y, z, yaw, pitch);
        if (e instanceof IEntityAdditionalSpawnData data) data.readSpawnData(Unpooled.wrappedBuffer(spawnData));
        return e;
    }
}
