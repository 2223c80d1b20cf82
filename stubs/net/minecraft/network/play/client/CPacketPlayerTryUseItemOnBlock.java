// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.client;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;

/**
 * Client use of a held item on a block: position, face, hand and three floats, each read back in
 * the order written.
 */
public class CPacketPlayerTryUseItemOnBlock implements Packet<INetHandlerPlayServer> {
    private BlockPos position;
    private EnumFacing placedBlockDirection;
    private EnumHand hand;
    private float facingX, facingY, facingZ;

    public CPacketPlayerTryUseItemOnBlock() { }
    public CPacketPlayerTryUseItemOnBlock(BlockPos pos, EnumFacing side, EnumHand hand, float x, float y, float z) {
        this.position = pos; this.placedBlockDirection = side; this.hand = hand; this.facingX = x; this.facingY = y; this.facingZ = z;
    }
    public void func_148837_a(PacketBuffer buf) throws IOException {
        position = buf.func_179259_c(); placedBlockDirection = buf.func_179257_a(EnumFacing.class); hand = buf.func_179257_a(EnumHand.class);
        facingX = buf.readFloat(); facingY = buf.readFloat(); facingZ = buf.readFloat();
    }
    public void func_148840_b(PacketBuffer buf) throws IOException {
        buf.func_179255_a(position); buf.func_179249_a(placedBlockDirection); buf.func_179249_a(hand);
        buf.writeFloat(facingX); buf.writeFloat(facingY); buf.writeFloat(facingZ);
    }
    public void func_148833_a(INetHandlerPlayServer handler) { handler.processTryUseItemOnBlock(this); }
    public BlockPos func_187023_a() { return position; }
    public EnumFacing func_187024_b() { return placedBlockDirection; }
    public EnumHand func_187022_c() { return hand; }
    public float func_187026_d() { return facingX; }
    public float func_187025_e() { return facingY; }
    public float func_187020_f() { return facingZ; }
}
