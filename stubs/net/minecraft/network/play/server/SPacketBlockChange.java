// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.server;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

/**
 * Server notice of one block's new state, taken from the world at construction and sent as the
 * position plus the state's numeric id.
 */
public class SPacketBlockChange implements Packet<INetHandlerPlayClient> {
    private net.minecraft.util.math.BlockPos blockPosition;
    public net.minecraft.block.state.IBlockState field_148883_d;
    public SPacketBlockChange() { }
    public SPacketBlockChange(net.minecraft.world.World world, net.minecraft.util.math.BlockPos pos) { this.blockPosition = pos; this.field_148883_d = world.func_180495_p(pos); }
    public void func_148837_a(PacketBuffer buf) throws IOException { blockPosition = buf.func_179259_c(); field_148883_d = net.minecraft.block.Block.func_176220_d(buf.func_150792_a()); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.func_179255_a(blockPosition); buf.func_150787_b(net.minecraft.block.Block.func_176210_f(field_148883_d)); }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleBlockChange(this); }
    public net.minecraft.util.math.BlockPos func_179827_b() { return blockPosition; }
    public net.minecraft.block.state.IBlockState func_180728_a() { return field_148883_d; }
}
